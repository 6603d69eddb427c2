package com.common.android.ads;

/**
 * The ad types; each value is the AdsManager.AD_* bit that a host or engine passes for it.
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(1 << 0),
    AdTypeRectAds(1 << 1),
    AdTypeInterstitialAds(1 << 2),
    AdTypeHouseInterstitialAds(1 << 3),
    AdTypeRewardedAds(1 << 4),
    AdTypeNativeAds(1 << 5);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
