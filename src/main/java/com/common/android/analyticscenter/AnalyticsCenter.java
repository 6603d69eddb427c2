package com.common.android.analyticscenter;

import android.os.Bundle;

import com.common.android.utils.TLog;

/** Where the SDK's analytics events go: here the members app.ads.Analytics calls, each event to the SDK's log. */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    private static AnalyticsCenter instance;

    public static synchronized AnalyticsCenter getInstace() {
        if (null == instance) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public void sendAdsEvents(String event, String key) {
        TLog.i(TAG, event + " ads_id=" + key);
    }

    public void sendEvent2Firebase(String event, Bundle params) {
        TLog.i(TAG, event + " " + params);
    }

    public void sendAdsEventsWithExtra(String event, String key, Bundle params) {
        TLog.i(TAG, event + " ads_id=" + key + " " + params);
    }
}
