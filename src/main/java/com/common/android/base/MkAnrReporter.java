package com.common.android.base;

import com.common.android.utils.TLog;

/**
 * The SDK's crash reporter: logs an uncaught exception with its thread before the previous handler takes it.
 * ANR watchdogs are the host's, through BaseApplication.ReporterListener.
 */
public class MkAnrReporter {
    private static final String TAG = "MkAnrReporter";
    private static MkAnrReporter instance;
    private boolean inited = false;

    public static synchronized MkAnrReporter getInstance() {
        if (null == instance) {
            instance = new MkAnrReporter();
        }
        return instance;
    }

    public void initReporter() {
        if (inited) {
            return;
        }
        inited = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            TLog.e(TAG, "uncaught on " + thread.getName() + ": " + throwable);
            if (null != previous) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
