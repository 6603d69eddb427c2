package com.common.android.utils;

import android.content.Context;
import android.text.TextUtils;

/** The store the app is built for: manifest meta-data "PlatformCode" (32 = Google Play, the default). */
public class PlatformCode {
    public static final int GOOGLE_PLAY = 32;

    public static int getStoreCode(Context context) {
        String code = AppUtils.getMetaData(context, "PlatformCode");
        return TextUtils.isEmpty(code) ? GOOGLE_PLAY : Integer.parseInt(code);
    }

    /** "gp" for Google Play; other stores go by their code. */
    public static String getAppStoreName(Context context) {
        int code = getStoreCode(context);
        return code == GOOGLE_PLAY ? "gp" : String.valueOf(code);
    }
}
