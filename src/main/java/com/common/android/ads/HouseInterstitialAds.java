/*
 * Lazily builds its own singleton over the inherited InterstitialAds calls, bound to
 * HouseInterstitialManager's instance instead of the regular interstitial manager. The static
 * instance field hides the parent's, so this singleton and the plain InterstitialAds one are kept
 * apart and can both exist.
 */
package com.common.android.ads;

import ads.manager.HouseInterstitialManager;

/**
 * 互推插屏广告：与插屏广告相同的接口，管理器为 HouseInterstitialManager
 */
public class HouseInterstitialAds extends InterstitialAds {

    protected static HouseInterstitialAds instance = null;

    protected HouseInterstitialAds() {
        super(HouseInterstitialManager.getInstance());
    }

    public static HouseInterstitialAds getInstance() {
        if (instance == null) {
            synchronized (HouseInterstitialAds.class) {
                if (instance == null) {
                    instance = new HouseInterstitialAds();
                }
            }
        }
        return instance;
    }

    /**
     * 释放广告管理器并清除单例
     */
    public static void onDestroy() {
        if (instance != null) {
            if (instance.mInterstitial != null) {
                instance.mInterstitial.destroy();
            }
            // Clearing the field lets the next getInstance build a new wrapper over
            // HouseInterstitialManager.getInstance().
            instance = null;
        }
    }
}
