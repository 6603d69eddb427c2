/*
 * Callbacks the host implements to receive analytics events, either as a name with a parameter
 * string or as category, action, label and value, plus the network-check hooks.
 */
package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

public interface AnalyticsListener {
    void onAnalytics(String eventName, String params);

    void onAnalytics(String category, String action, String label, long value);

    /** NetworkUtil's check: before each check, and its result. */
    interface NetworkListener {
        void onPreCheck(NetworkUtil networkUtil);

        void onPostCheck(NetworkUtil networkUtil, boolean isConnected);
    }
}
