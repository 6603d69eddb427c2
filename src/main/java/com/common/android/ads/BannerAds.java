package com.common.android.ads;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ads.manager.BannerAdManager;
import app.ads.AdProvider;

import com.common.android.ads.listener.AdsListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.CustomActivityManager;

/**
 * The banner ads of the host app or engine, over BannerAdManager: the banner sits at the bottom of the top
 * Activity unless a position or layout is set. The manager follows the Activities registered for banners
 * (AdsManager.registerContextForBanner).
 */
public class BannerAds {

    protected static BannerAds instance = null;

    public AdProvider mBanner;
    private boolean bInited = false;
    private boolean bDebugMode = false;

    protected BannerAds() {
        mBanner = BannerAdManager.getInstance();
        Application application = CustomActivityManager.getInstance().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(mBanner);
        }
    }

    public static BannerAds getInstance() {
        if (instance == null) {
            synchronized (BannerAds.class) {
                if (instance == null) {
                    instance = new BannerAds();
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
            Application application = CustomActivityManager.getInstance().getApplication();
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(instance.mBanner);
            }
            instance.mBanner.release();
            instance = null;
        }
    }

    public void setDebugMode(boolean debug) {
        bDebugMode = debug;
    }

    public void setInited(boolean b) {
        bInited = b;
    }

    public boolean isInited() {
        return bInited;
    }

    public void setAdsListener(AdsListener listener) {
        mBanner.setListener(listener);
    }

    /**
     * The banner's top-left corner at (x, y) px in the Activity's content.
     */
    public void setPosition(int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mBanner.getLayoutParams());
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = x;
        params.topMargin = y;
        mBanner.addToLayout(params);
    }

    /**
     * The banner centred horizontally, y px below the top of the Activity's content.
     */
    public void setPositionVertical(int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mBanner.getLayoutParams());
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = y;
        mBanner.addToLayout(params);
    }

    /**
     * @param layout the banner's place in the Activity's content, as android.view.Gravity flags
     */
    public void setLayout(int layout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mBanner.getLayoutParams());
        params.gravity = layout;
        params.leftMargin = 0;
        params.topMargin = 0;
        mBanner.addToLayout(params);
    }

    /**
     * 设置Banner广告刷新间隔，单位秒。
     */
    public void setRefreshInterval(int seconds) {
        mBanner.setRefreshInterval(seconds * 1000);
    }

    /**
     * @param visible false hides the banner without removing it
     */
    public void setVisible(boolean visible) {
        mBanner.setVisible(visible);
        BaseApplication.runOnUiThread(() -> mBanner.getView().setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * 中断流程请求
     */
    public void interruptRequests() {
        mBanner.pauseAds();
    }

    // 恢复流程请求：the banner on screen loads and turns again
    public void recoveryRequests() {
        if (isInited() && mBanner.getView().getParent() != null) {
            mBanner.show();
        }
    }

    /**
     * 预加载横幅广告，只有在已初始化时才会执行
     */
    public void preload() {
        if (isInited()) {
            mBanner.load();
        }
    }

    public void show() {
        mBanner.show();
    }

    public void remove() {
        mBanner.hide();
    }

    public int getAdViewHeight() {
        return mBanner.getHeight();
    }

    public int getAdViewWidth() {
        return mBanner.getWidth();
    }
}
