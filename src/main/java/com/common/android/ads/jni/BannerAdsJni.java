/*
 * Forwards banner ad events to native code. The constructor links the native side and registers
 * this object as its ads listener. Each load, failure, expand, collapse and click callback then
 * calls a matching native method, dropping the ad type.
 */
package com.common.android.ads.jni;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.BannerAds;
import com.common.android.ads.listener.AdsListener;

public class BannerAdsJni extends BannerAds implements AdsListener {

    public native void nativeInit();

    public native void nativeOnBannerClicked();

    public native void nativeOnBannerFailed(String code);

    public native void nativeOnBannerLoaded();

    public native void nativeOnBannerCollapsed();

    public native void nativeOnBannerExpanded();

    protected BannerAdsJni() {
        try {
            // If the native library is not loaded, the link error is swallowed, so the object is
            // still built and registered as listener below.
            nativeInit();
        } catch (UnsatisfiedLinkError error) {

        }

        super.setAdsListener(this);
    }

    public static BannerAds getInstance() {
        // Double-checked locking on the inherited instance field: the recheck inside the lock
        // stops two threads from each constructing one.
        if (instance == null) {
            synchronized (BannerAdsJni.class) {
                if (instance == null) {
                    instance = new BannerAdsJni();
                }
            }
        }
        return instance;
    }

    @Override
    @Deprecated
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        nativeOnBannerLoaded();
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode code) {
        // The error code crosses to native code as its string form, so a null code would throw
        // here.
        nativeOnBannerFailed(code.toString());
    }

    @Override
    public void onAdsExpanded(AdType adType) {
        nativeOnBannerExpanded();
    }

    @Override
    public void onAdsCollapsed(AdType adType) {
        nativeOnBannerCollapsed();
    }

    @Override
    public void onAdsClicked(AdType adType) {
        nativeOnBannerClicked();
    }
}
