package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * The events of an ad type, for the host app or engine.
 */
public interface AdsListener {
    void onAdsLoaded(AdType adType);

    void onAdsFailed(AdType adType, AdsErrorCode errorCode);

    void onAdsExpanded(AdType adType);

    void onAdsCollapsed(AdType adType);

    void onAdsClicked(AdType adType);
}
