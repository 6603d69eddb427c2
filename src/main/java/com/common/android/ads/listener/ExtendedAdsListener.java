package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * The ad events with the ad object that sent them, and the reward.
 */
public interface ExtendedAdsListener extends AdsListenerWithRewarded {
    void onAdsLoadedWithInfo(AdType adType, Object adObj);

    void onAdsFailedWithInfo(AdType adType, AdsErrorCode errorCode, Object adObj);

    void onAdsClickedWithInfo(AdType adType, Object adObj);

    void onAdsCollapsedWithInfo(AdType adType, Object adObj);

    void onAdsExpandedWithInfo(AdType adType, Object adObj);
}
