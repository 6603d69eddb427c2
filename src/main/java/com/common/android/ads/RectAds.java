/*
 * Keeps a singleton that owns the RectAdManager instance and registers it for the application's
 * activity lifecycle callbacks, so the manager hears activity events. interruptRequests hides the
 * rect ad and recoveryRequests shows it again. recoveryRequests and preload both wait until
 * setInited(true). onDestroy unregisters the manager from the same application before destroying
 * it and clearing the singleton.
 */
package com.common.android.ads;

import android.app.Application;

import ads.manager.RectAdManager;
import app.ads.BaseRectAdManager;

import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.CustomActivityManager;

/**
 * The rect (native, in a list) ads of the host app or engine, over RectAdManager.
 */
public class RectAds {

    protected static RectAds instance = null;

    public BaseRectAdManager mRect;
    private boolean bInited = false;
    private boolean bDebugMode = false;

    protected RectAds() {
        mRect = RectAdManager.getInstance();
        // When CustomActivityManager has no application yet, the manager is never registered for
        // lifecycle callbacks by this instance.
        Application application = CustomActivityManager.getInstance().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(mRect);
        }
    }

    public static RectAds getInstance() {
        if (instance == null) {
            synchronized (RectAds.class) {
                if (instance == null) {
                    instance = new RectAds();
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
                // Unregistering before destroy keeps the application from calling back into a
                // manager that has already been destroyed.
                application.unregisterActivityLifecycleCallbacks(instance.mRect);
            }
            instance.mRect.destroy();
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
        mRect.setListener(listener);
    }

    /**
     * 中断流程请求
     */
    public void interruptRequests() {
        // Hiding is forwarded even before initialization, unlike showing and loading.
        mRect.hide();
    }

    // 恢复流程请求
    public void recoveryRequests() {
        if (isInited()) {
            mRect.show();
        }
    }

    /**
     * 预加载，只有在已初始化时才会执行
     */
    public void preload() {
        if (isInited()) {
            mRect.load();
        }
    }
}
