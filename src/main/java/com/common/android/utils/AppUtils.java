package com.common.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;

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

    /** True on a large or extra-large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
