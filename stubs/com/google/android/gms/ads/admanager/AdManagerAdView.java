// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdView (Google Mobile Ads, not served): an Ad Manager
// banner (see BaseAdView).
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
