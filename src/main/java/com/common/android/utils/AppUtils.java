package com.common.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final Gson gson = new Gson();
    private static boolean isDebug = false;

    /** The SDK's debug switch: manifest meta-data "DebugMode". */
    public static void syncIsDebug(Context context) {
        Bundle metaData = getMetaDataBundle(context);
        isDebug = null != metaData && metaData.getBoolean("DebugMode", false);
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static String getMetaData(Context context, String key) {
        Bundle metaData = getMetaDataBundle(context);
        if (null == metaData || null == metaData.get(key)) {
            return null;
        }
        return String.valueOf(metaData.get(key));
    }

    private static Bundle getMetaDataBundle(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "getMetaData: " + e.getMessage());
        }
        return null;
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            TLog.e(TAG, "fromJson: " + e.getMessage());
        }
        return null;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String getString(int resId) {
        return CustomActivityManager.getInstance().getApplicationContext().getString(resId);
    }

    /** Opens a store page (a market:// or web URL, or a bare package name) in the Play Store, else on the web. */
    public static void openAppStore(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.contains("://")) {
            url = "market://details?id=" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {
                openAppStore(context, "https://play.google.com/store/apps/" + url.substring("market://".length()));
            } else {
                TLog.e(TAG, "openAppStore: " + e.getMessage());
            }
        }
    }

    /** The last path segment's extension with its dot, lower-cased (".mp4"); "" when it has none. */
    public static String getFileExtFromUrl(String url) {
        String fileName = getFileNameFromUrl(url);
        int dot = fileName.lastIndexOf(".");
        return dot < 0 ? "" : fileName.substring(dot).toLowerCase();
    }

    /** The URL's last path segment, without the query or fragment. */
    public static String getFileNameFromUrl(String url) {
        String path = TextUtils.isEmpty(url) ? "" : url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The activities the host registered for banners: the banner follows their resume and pause. */
    private static final Set<Context> bannerContexts = Collections.newSetFromMap(new WeakHashMap<>());

    public static synchronized void registerContextForBanner(Context context) {
        bannerContexts.add(context);
    }

    public static synchronized void unRegisterContextForBanner(Context context) {
        bannerContexts.remove(context);
    }

    public static synchronized boolean isContextRegisteredForBanner(Context context) {
        return bannerContexts.contains(context);
    }

    /** Running in Firebase Test Lab: no ad units are loaded there. */
    public static boolean isTestAds(Context context) {
        return "true".equals(android.provider.Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    /** The tablet banner's size in dp: the 728x90 leaderboard. */
    public static int[] getAdjustBannerSize4Tablet(Context context) {
        return new int[]{728, 90};
    }

    /** Rect ads follow the same activities as banners: those the host registered for banners. */
    public static synchronized boolean isContextRegisteredForRect(Context context) {
        return bannerContexts.contains(context);
    }
}
