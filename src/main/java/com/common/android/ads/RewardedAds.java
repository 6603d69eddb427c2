/*
 * Wraps the shared RewardedAdManager in a lazily created singleton and forwards each call to it.
 * Every call is guarded by a null check on mRewarded, so it does nothing or returns false when
 * there is no manager. preload and recoveryRequests also need bInited, which only a caller can set
 * through setInited(true). onDestroy destroys the manager and clears the singleton, so the next
 * getInstance builds a new wrapper that fetches the manager again in init.
 */
package com.common.android.ads;

import app.ads.BaseAdManager;

import ads.manager.RewardedAdManager;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

public class RewardedAds {

    private boolean bInited = false;
    private BaseAdManager mRewarded;

    protected RewardedAds() {
        init();
    }

    /**
     * 广告获取接口
     *
     * @return RewardedAds instance
     */
    public static RewardedAds getInstance() {
        // Double-checked locking; it relies on _instance being volatile so other threads see a
        // fully built object.
        if (_instance == null) {
            synchronized (RewardedAds.class) {
                if (_instance == null) {
                    _instance = new RewardedAds();
                }
            }
        }
        return _instance;
    }

    /**
     * Shared with subclasses, so whichever getInstance variant runs first decides the concrete
     * class of the single instance.
     */
    protected static volatile RewardedAds _instance = null;
    protected Context context;

    /**
     * 释放广告管理器并清除单例
     */
    public static void onDestroy() {
        if (_instance != null) {
            if (_instance.mRewarded != null) {
                _instance.mRewarded.destroy();
            }
            // Clearing the reference lets the next getInstance build a new instance instead of
            // handing out one whose manager was destroyed.
            _instance = null;
        }
    }

    @Deprecated
    protected RewardedAds(Context ctx) {
        // Make sure we're working with the Application context to avoid leaks
        if (ctx instanceof Activity) {
            context = ctx.getApplicationContext();
        } else {
            context = ctx;
        }
        init();
    }

    @Deprecated
    public static RewardedAds getInstance(Context context) {
        if (_instance == null) {
            _instance = new RewardedAds(context);
        }
        return _instance;
    }

    /**
     * Called from both constructors before any other method, so mRewarded is set before a subclass
     * constructor body runs.
     */
    public void init() {
        mRewarded = RewardedAdManager.getInstance();
    }

    public void setAdsListener(AdsListener listener) {
        if (mRewarded != null) {
            mRewarded.setAdsListener(listener);
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener listener) {
        if (mRewarded != null) {
            mRewarded.setAnalyticsListener(listener);
        }
    }

    /**
     * 中断流程请求
     */
    public void interruptRequests() {
        if (mRewarded != null) {
            mRewarded.interruptRequests();
        }
    }

    // 恢复流程请求
    public void recoveryRequests() {
        // Unlike interruptRequests, resuming needs the inited flag, so requests interrupted before
        // setInited(true) stay stopped.
        if (mRewarded != null && isInited()) {
            mRewarded.recoveryRequests();
        }
    }

    @Deprecated
    protected void setAutoShow(boolean autoShow) {
        if (mRewarded != null) {
            mRewarded.setAutoShow(autoShow);
        }
    }

    /**
     * @return true, if auto show mode is enabled
     */
    @Deprecated
    protected boolean isAutoShow() {
        if (mRewarded != null) {
            return mRewarded.isAutoShow();
        }
        return false;
    }

    /**
     * Enables or disables debug mode.
     */
    public void setDebugMode(boolean debug) {
        if (mRewarded != null) {
            mRewarded.setDebugMode(debug);
        }
    }

    /**
     * Nothing in this class sets the flag, so the caller must call setInited(true) before preload
     * or recoveryRequests take effect.
     */
    public void setInited(boolean b) {
        bInited = b;
    }

    public boolean isInited() {
        return bInited;
    }

    @Deprecated
    protected void setPreloadState(boolean isPreload) {
        if (mRewarded != null) {
            mRewarded.setPreloadState(isPreload);
        }
    }

    /**
     * function to show RewardedAds.
     *
     * @return the result of the show request, or false if there is no ad manager.
     */

    public boolean show() {
        if (mRewarded != null) {
            return mRewarded.show();
        }
        return false;
    }

    public boolean isPreloaded() {
        if (mRewarded != null) {
            return mRewarded.isPreloaded();
        }
        return false;
    }

    /**
     * <p>
     * 预加载激励广告，只有在已初始化时才会执行
     */
    public void preload() {
        if (mRewarded != null && isInited()) {
            mRewarded.preload();
        }
    }

}
