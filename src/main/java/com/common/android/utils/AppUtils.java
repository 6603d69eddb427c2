package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

    /** A large or bigger screen: the "Pad" ad units and sizes apply. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The extension of the URL's file name, with its dot (".mp4"), or "". */
    public static String getFileExtFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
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
}
