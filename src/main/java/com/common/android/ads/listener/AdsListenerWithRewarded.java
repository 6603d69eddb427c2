package com.common.android.ads.listener;

/**
 * AdsListener plus the reward of a rewarded ad.
 */
public interface AdsListenerWithRewarded extends AdsListener {
    void onRewarded(String rewardItem, int rewardAmount, boolean isSkipped);
}
