// Stand-in for com.google.android.gms.ads.BaseAdView (Google Mobile Ads, not served): a banner loads into a plain
// View of its ad size, filled with one solid colour in place of the creative, then reports loaded; or no fill
// (StandInAdServer).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fails without a listener set first, unlike the SDK, where the listener is optional.
     */
    public void loadAd(AdRequest adRequest) {
        StandInAdServer.post(() -> {
            if (StandInAdServer.isNoFill(adUnitId)) {
                adListener.onAdFailedToLoad(StandInAdServer.noFillError());
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            View creative = new View(getContext());
            creative.setBackgroundColor(0xFF1E88E5);
            addView(creative, new LayoutParams(Math.round(adSize.getWidth() * density),
                    Math.round(adSize.getHeight() * density)));
            adListener.onAdLoaded();
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
