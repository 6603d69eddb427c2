// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads, not served): the events of a
// shown full-screen ad; each is empty until overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
