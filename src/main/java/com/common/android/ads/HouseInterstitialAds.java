package com.common.android.ads;

import ads.manager.HouseInterstitialManager;
import app.ads.BaseAdManager;

import com.common.android.ads.listener.AdsListener;

public class HouseInterstitialAds {

    private boolean bInited = false;
    public BaseAdManager mInterstitial;

    protected static HouseInterstitialAds instance = null;

    protected HouseInterstitialAds() {
        mInterstitial = HouseInterstitialManager.getInstance();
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
            instance = null;
        }
    }

    public void setAdsListener(AdsListener listener) {
        if (mInterstitial != null) {
            mInterstitial.setAdsListener(listener);
        }
    }

    /**
     * 中断流程请求
     */
    public void interruptRequests() {
        if (mInterstitial != null) {
            mInterstitial.interruptRequests();
        }
    }

    // 恢复流程请求
    public void recoveryRequests() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.recoveryRequests();
        }
    }

    public void setDebugMode(boolean debug) {
        if (mInterstitial != null) {
            mInterstitial.setDebugMode(debug);
        }
    }

    public void setInited(boolean b) {
        bInited = b;
    }

    public boolean isInited() {
        return bInited;
    }

    public boolean show() {
        if (mInterstitial != null) {
            return mInterstitial.show();
        }
        return false;
    }

    /**
     * 预加载互推插屏广告，只有在已初始化时才会执行
     */
    public void preload() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.preload();
        }
    }
}
