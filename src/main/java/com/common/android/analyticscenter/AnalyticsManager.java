package com.common.android.analyticscenter;

import com.common.android.utils.TLog;

import java.util.HashMap;

/** Sends the SDK parts' own events with their parameters. */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance;

    public static synchronized AnalyticsManager getInstance() {
        if (null == instance) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void sendEventByMap(String eventName, HashMap<String, String> params) {
        TLog.d(TAG, "sendEventByMap: " + eventName + " " + params);
    }
}
