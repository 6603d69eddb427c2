package com.common.android.datasync;

import com.common.android.utils.MD5Util;

public class EncryptUtil {
    /** The hex MD5 digest used as a database key (account, package name). */
    public static String MD5(String text) {
        return MD5Util.encodeByMD5(text);
    }
}
