/*
 * A singleton that turns a string map into a Bundle of string parameters and sends it as one event
 * through AnalyticsCenter's singleton. The event therefore reaches Firebase only after that center
 * has started a session. It also stores a Unity message listener passed in from outside.
 */
package com.common.android.analyticscenter;

import android.os.Bundle;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;

/** Sends the SDK parts' own events with their parameters, through AnalyticsCenter. */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static AnalyticsManager instance;

    private UnityMessageListener unityMessageListener;

    public static synchronized AnalyticsManager getInstance() {
        if (null == instance) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Dropping the singleton also drops the stored Unity listener.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    public void sendEventByMap(String eventName, HashMap<String, String> params) {
        TLog.d(TAG, "sendEventByMap: " + eventName + " " + params);
        Bundle bundle = new Bundle();
        // Each map entry becomes a string parameter under the same key. A null map throws at this
        // loop.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, bundle);
    }

    /** The Unity host, set by MkSDK with the other parts' listeners. */
    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }
}
