package com.google.android.gms.ads.nativead;

/** Stand-in for Google Mobile Ads' custom-format native ad (play-services-ads, not served): its text assets. */
public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);

    void destroy();

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
