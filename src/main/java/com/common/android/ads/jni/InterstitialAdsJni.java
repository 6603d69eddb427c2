/*
 * Relays interstitial ad events to native code, mirroring the banner bridge. Construction links
 * the native side and registers this object with the base ads class as its listener. After that,
 * each listener callback calls one native method, and only failures carry data (the error code as
 * text).
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.listener.AdsListener;

public class InterstitialAdsJni extends InterstitialAds implements AdsListener {

    protected native void nativeInit();

    protected native void nativeOnInterstitialLoaded();

    protected native void nativeOnInterstitialFailed(String code);

    protected native void nativeOnInterstitialClicked();

    protected native void nativeOnInterstitialExpanded();

    protected native void nativeOnInterstitialCollapsed();

    protected InterstitialAdsJni() {
        try {
            // A missing native library only skips native setup. The singleton still exists and
            // still receives callbacks.
            nativeInit();
        } catch (UnsatisfiedLinkError error) {
        }

        super.setAdsListener(this);
    }

    public static InterstitialAds getInstance() {
        // The first check avoids locking once created, and the second check under the class lock
        // prevents a duplicate instance.
        if (instance == null) {
            synchronized (InterstitialAdsJni.class) {
                if (instance == null) {
                    instance = new InterstitialAdsJni();
                }
            }
        }
        return instance;
    }

    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        // Passing another listener here goes to the same base setter the constructor used to
        // register this object.
        super.setAdsListener(listener);
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnInterstitialLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode code) {
        // toString on the code means a null error code throws before reaching native code.
        nativeOnInterstitialFailed(code.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnInterstitialExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnInterstitialCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnInterstitialClicked();
    }
}
