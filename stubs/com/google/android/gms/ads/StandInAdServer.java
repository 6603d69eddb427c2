// Stand-in for the Google Mobile Ads ad server (com.google.android.gms:play-services-ads is not served): every
// request fills, unless a test's own call marks the unit as no-fill; custom-format text assets come from a test's own
// call. Answers arrive on the main thread, as from the real SDK.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInAdServer {
    /** GMA's error code for "no ad to show". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Set<String> noFillUnits = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, String>> customFormatTexts = new ConcurrentHashMap<>();

    private StandInAdServer() {
    }

    /** Test hook: requests for this unit fail with no fill (or fill again). */
    public static void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            noFillUnits.add(adUnitId);
        } else {
            noFillUnits.remove(adUnitId);
        }
    }

    /** Test hook: the text assets of the native or custom-format ad this unit serves. */
    public static void setCustomFormatTexts(String adUnitId, Map<String, String> texts) {
        customFormatTexts.put(adUnitId, texts);
    }

    /** Test hook: back to "every unit fills, no custom-format texts". */
    public static void reset() {
        noFillUnits.clear();
        customFormatTexts.clear();
    }

    public static boolean isNoFill(String adUnitId) {
        return noFillUnits.contains(adUnitId);
    }

    public static Map<String, String> getCustomFormatTexts(String adUnitId) {
        return customFormatTexts.get(adUnitId);
    }

    public static LoadAdError noFillError() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Answers a full-screen ad request: the ad when the unit fills, else no fill. */
    public static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, AdT ad) {
        post(() -> {
            if (isNoFill(adUnitId)) {
                callback.onAdFailedToLoad(noFillError());
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /** Plays a full-screen ad: showed, impression, the reward (rewarded ads), then dismissed. */
    public static void present(FullScreenContentCallback callback, Runnable reward) {
        post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (reward != null) {
                reward.run();
            }
            callback.onAdDismissedFullScreenContent();
        });
    }
}
