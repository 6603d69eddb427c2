/*
 * Bridges rewarded-ad events to native code. The constructor calls nativeInit and then registers
 * this object as its own ads listener, so every manager callback is forwarded to the matching
 * native method; the AdType argument is dropped. An UnsatisfiedLinkError from nativeInit is
 * caught, so the Java object is still built when the native library is missing.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.AdsListenerWithRewarded;

public class RewardedAdsJni extends RewardedAds implements AdsListenerWithRewarded {

    public native void nativeInit();

    public native void nativeOnRewardedLoaded();

    public native void nativeOnRewardedFailed(String code);

    public native void nativeOnRewardedClicked();

    public native void nativeOnRewardedExpanded();

    public native void nativeOnRewardedCollapsed();

    public native void nativeOnRewarded(String rewardItem, int rewardAmount, boolean isSkipped);

    protected RewardedAdsJni() {
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError error) {

        }
        // The superclass constructor has already run init, so mRewarded is set and this
        // registration reaches the manager.
        super.setAdsListener(this);
    }

    /**
     * Hides RewardedAds.getInstance() and fills the same _instance field; if the parent's
     * getInstance ran first, this returns that plain RewardedAds instead of a bridge.
     */
    public static RewardedAds getInstance() {
        if (_instance == null) {
            synchronized (RewardedAdsJni.class) {
                if (_instance == null) {
                    _instance = new RewardedAdsJni();
                }
            }
        }
        return _instance;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnRewardedLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode code) {
        // The error code crosses to native code as its toString() text; a null code throws
        // NullPointerException here.
        nativeOnRewardedFailed(code.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnRewardedExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnRewardedCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnRewardedClicked();
    }

    @Override
    public void onRewarded(String rewardItem, int rewardAmount, boolean isSkipped) {
        nativeOnRewarded(rewardItem, rewardAmount, isSkipped);
    }
}
