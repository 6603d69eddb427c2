/*
 * Static helper for ad analytics that counts requests, loads and load failures per ad unit id in
 * process-wide maps. Each event is sent with a Bundle holding that count, usually the unit id, and
 * the milliseconds since the app start time kept in BaseApplication. Every send passes through a
 * gated log method, which drops the event while the enabled flag is false. The flag starts false,
 * so nothing reaches AnalyticsCenter until enable or enableAdsEvent is called. Counters still grow
 * while sending is disabled, because counting happens before the gate.
 */
package app.ads;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.application.BaseApplication;

import java.util.concurrent.ConcurrentHashMap;

public class Analytics {
    /**
     * Keyed by unit id, each map holds the running count for one event kind and lasts for the
     * whole process.
     */
    public static ConcurrentHashMap<String, Integer> loadedCounts = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Integer> failedCounts = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Integer> requestCounts = new ConcurrentHashMap<>();
    public static int loadedTotal = 0;
    public static int failedTotal = 0;
    public static int showCount = 0;
    public static int showRequestCount = 0;
    /**
     * Starts false; enable and enableAdsEvent set it, disable and disableAdsEvent clear it, so
     * each pair is interchangeable.
     */
    private static boolean enabled = false;
    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disableAdsEvent() {
        disable();
    }

    public static void enableAdsEvent() {
        enable();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    public static void logAdsEvent(String event, String key) {
        if (!enabled) return;
        AnalyticsCenter.getInstace().sendAdsEvents(event, key);
    }

    public static void logFirebaseEvent(String event, Bundle params) {
        if (!enabled) return;
        AnalyticsCenter.getInstace().sendEvent2Firebase(event, params);
    }

    public static void logEvent(String event, Bundle params) {
        logFirebaseEvent(event, params);
    }

    public static void logAdsEventWithExtra(String event, String key, Bundle params) {
        if (!enabled) return;
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(event, key, params);
    }

    public static void logAdEvent(String event, String key, Bundle params) {
        logAdsEventWithExtra(event, key, params);
    }

    public static long getElapsedTime() {
        // Subtracts the recorded start from the current clock: a start of 1000 and a current time
        // of 4500 give 3500.
        return System.currentTimeMillis() - BaseApplication.appStartTime;
    }

    public static long getTimeInterval() {
        return getElapsedTime();
    }

    public static void logAdsRequest(String adsType, String unitId) {
        Bundle bundle = new Bundle();
        // A missing entry counts as 0, so the first request for a unit sends ads_number 1 and the
        // second sends 2. The event name is adsType joined directly to "ads_request", so "banner_"
        // gives "banner_ads_request".
        int number = requestCounts.get(unitId) == null ? 0 : requestCounts.get(unitId);
        number += 1;
        requestCounts.put(unitId, number);
        bundle.putInt("ads_number", number);
        bundle.putString("ads_id", unitId);
        bundle.putLong("time_interval", Analytics.getElapsedTime());
        Analytics.logFirebaseEvent(adsType + "ads_request", bundle);
    }

    /**
     * The count is taken from the caller rather than a map. A null or empty message leaves
     * failed_reason out, because TextUtils.isEmpty is true for both.
     */
    public static void logFailure(String event, String message, int count) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(message))
            bundle.putString("failed_reason", message);
        bundle.putInt("ads_number", count);
        bundle.putLong("time_interval", Analytics.getElapsedTime());
        Analytics.logFirebaseEvent(event, bundle);
    }

    public static void logFailureWithId(String event, String message, int count, String unitId) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(message))
            bundle.putString("failed_reason", message);
        bundle.putInt("ads_number", count);
        bundle.putString("ads_id", unitId);
        bundle.putLong("time_interval", Analytics.getElapsedTime());
        Analytics.logFirebaseEvent(event, bundle);
    }

    /**
     * Unlike the request, loaded and failed events, this name adds its own underscore, so "banner"
     * becomes "banner_ads_placement".
     */
    public static void logAdsPlacement(String adsType, int retryCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("ads_number", retryCount);
        bundle.putLong("time_interval", Analytics.getElapsedTime());
        Analytics.logFirebaseEvent(adsType + "_ads_placement", bundle);
    }

    public static void logAdsLoaded(String adsType, String unitId) {
        Bundle bundle = new Bundle();
        int number = loadedCounts.get(unitId) == null ? 0 : loadedCounts.get(unitId);
        number += 1;
        loadedCounts.put(unitId, number);
        bundle.putInt("ads_number", number);
        bundle.putString("ads_id", unitId);
        bundle.putLong("time_interval", Analytics.getElapsedTime());
        Analytics.logFirebaseEvent(adsType + "ads_loaded", bundle);
    }

    /**
     * Count and time are written into the caller's bundle, so it must be non-null and is changed
     * in place; any unit id or reason has to be in it already.
     */
    public static void logAdsLoadedFailed(String adsType, String unitId, Bundle bundle) {
        int number = failedCounts.get(unitId) == null ? 0 : failedCounts.get(unitId);
        number += 1;
        failedCounts.put(unitId, number);
        bundle.putInt("ads_number", number);
        bundle.putLong("time_interval", Analytics.getElapsedTime());

        Analytics.logFirebaseEvent(adsType + "ads_loaded_failed", bundle);
    }
}
