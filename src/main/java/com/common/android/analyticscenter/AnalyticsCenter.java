/*
 * Holds an optional FirebaseAnalytics handle that startSession creates only when the type mask has
 * the Firebase bit. Every send method funnels into sendEvent2Firebase, which logs in debug mode
 * and otherwise does nothing until that handle exists. The sendEvent and sendAdsEvents variants
 * differ only in how they pack their arguments into a Bundle. destroy drops the singleton, so the
 * next getInstace starts with no handle and debug off.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

import com.common.android.utils.TLog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The SDK's analytics: startSession turns on the back ends its type mask names (64 = Firebase Analytics); the
 * events then go to each. Before a session (analytics switched off) events are dropped.
 */
public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    /**
     * A bit flag tested with & in startSession, so one mask can name several back ends. For
     * example, 65 has this bit set and 1 does not.
     */
    public static final int TYPE_FIREBASE = 64;
    private static AnalyticsCenter instance;

    private FirebaseAnalytics firebaseAnalytics;
    private boolean debugMode = false;
    /**
     * Read only by the startSession log line.
     */
    private int plateform;

    public static synchronized AnalyticsCenter getInstace() {
        if (null == instance) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** The store code the app is built for. */
    public void setPlateform(int storeCode) {
        this.plateform = storeCode;
    }

    public void startSession(Context context, int analyticsTypes) {
        if ((analyticsTypes & TYPE_FIREBASE) != 0) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        TLog.d(TAG, "startSession: types = " + analyticsTypes + ", store = " + plateform);
    }

    public void sendEvent2Firebase(String event, Bundle params) {
        // Debug logging happens before the handle check, so events that are dropped still appear
        // in the log.
        if (debugMode) {
            TLog.d(TAG, "event: " + event + " " + params);
        }
        if (null != firebaseAnalytics) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    /**
     * The category becomes the Firebase event name, and action, label and value go in as its
     * parameters.
     */
    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        sendEvent2Firebase(category, params);
    }

    public void sendEvent(String eventName, String params) {
        Bundle bundle = new Bundle();
        bundle.putString("params", params);
        sendEvent2Firebase(eventName, bundle);
    }

    /** An ad event for one ad unit. */
    public void sendAdsEvents(String event, String adUnitId) {
        sendAdsEventsWithExtra(event, adUnitId, new Bundle());
    }

    public void sendAdsEventsWithExtra(String event, String adUnitId, Bundle params) {
        // Copying the caller's bundle keeps the added "ads_id" key out of the caller's object.
        Bundle bundle = new Bundle(params);
        bundle.putString("ads_id", adUnitId);
        sendEvent2Firebase(event, bundle);
    }
}
