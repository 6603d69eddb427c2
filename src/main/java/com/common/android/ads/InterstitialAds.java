/*
 * Wraps one BaseAdManager behind a lazily created singleton and forwards the listener, debug, show
 * and request-control calls to it, each guarded against a null manager. A local inited flag, set
 * from outside through setInited, gates preload and recoveryRequests, so neither reaches the
 * manager before setInited(true). The other forwarded calls are not gated. onDestroy destroys the
 * manager and drops the singleton, after which getInstance builds a fresh wrapper.
 */
package com.common.android.ads;

import ads.manager.InterstitialManager;
import app.ads.BaseAdManager;

import com.common.android.ads.listener.AdsListener;

public class InterstitialAds {

    private boolean bInited = false;
    public BaseAdManager mInterstitial;

    protected static InterstitialAds instance = null;

    protected InterstitialAds() {
        this(InterstitialManager.getInstance());
    }

    /**
     * Subclasses pass their own manager here, while the no-arg constructor passes
     * InterstitialManager's instance.
     */
    protected InterstitialAds(BaseAdManager manager) {
        mInterstitial = manager;
    }

    public static InterstitialAds getInstance() {
        if (instance == null) {
            synchronized (InterstitialAds.class) {
                if (instance == null) {
                    instance = new InterstitialAds();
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
        // Resuming is skipped until setInited(true), but interruptRequests has no such check, so
        // an interrupt sent before init still reaches the manager.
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

    /**
     * Returns the manager's own answer, or false when there is no manager.
     */
    public boolean show() {
        if (mInterstitial != null) {
            return mInterstitial.show();
        }
        return false;
    }

    /**
     * 预加载插屏广告，只有在已初始化时才会执行
     */
    public void preload() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.preload();
        }
    }
}
