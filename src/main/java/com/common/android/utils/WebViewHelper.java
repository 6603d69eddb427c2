package com.common.android.utils;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * Gets WebView ready for the ads SDKs before they start: on Android 9+ a process other than the app's main one
 * needs its own WebView data directory (WebView refuses to share one between processes). Then runs onDone.
 */
public class WebViewHelper {
    private static final String TAG = "WebViewHelper";

    public static void initWebComponents(Application application, Runnable onDone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (null != processName && !application.getPackageName().equals(processName)) {
                TLog.d(TAG, "WebView data directory suffix: " + processName);
                WebView.setDataDirectorySuffix(processName);
            }
        }
        onDone.run();
    }
}
