package com.common.android.utils;

import android.os.SystemClock;

/**
 * Tells a second click or call that comes within the interval after the last one let through.
 */
public class CheckDoubleClickOrCall {
    private static long lastTime = 0;

    public static synchronized boolean isFastDoubleClickOrCall(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastTime;
        if (lastTime > 0 && elapsed >= 0 && elapsed < intervalMs) {
            return true;
        }
        lastTime = now;
        return false;
    }
}
