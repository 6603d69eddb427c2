// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads, not served): a native ad that
// AdLoader delivers, read through its headline.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
