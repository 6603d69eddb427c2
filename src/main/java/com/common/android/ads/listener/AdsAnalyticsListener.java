package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * An ads analytics event: keys "Category", "Action" and "Label".
 */
public interface AdsAnalyticsListener {
    void onAdsAnalytics(HashMap<String, Object> event);
}
