/*
 * Abstract base for ad managers that preload an ad and show it on demand. Subclasses implement
 * show, preload, isPreloaded, interrupting and resuming requests, and destroy, while this class
 * only stores flags, timing defaults and listeners through plain setters.
 */
package app.ads;

import android.os.Handler;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;

import java.util.Timer;

public abstract class BaseAdManager {
    protected String unitId;
    protected boolean loading = false;
    protected boolean shown = false;
    protected Handler handler = null;
    protected int refreshInterval = 60000;
    /**
     * The base class never reads these defaults or flags; their use is up to subclasses.
     */
    protected int timeout = 10000;
    protected Timer refreshTimer = null;
    protected int retryCount = 0;
    protected AdsListener listener;
    protected AdsAnalyticsListener analyticsListener;
    protected boolean active = false;;
    protected boolean visible = false;
    protected boolean paused = false;

    protected BaseAdManager() {

    }

    public String getUnitId() {
        return unitId;
    }
    public void setPaused(boolean b) {
        paused = b;
    }

    public void setVisible(boolean vis) {
        visible = vis;
    }

    public void setAnalyticsListener(AdsAnalyticsListener l) {
        analyticsListener = l;
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the same field as setListener, so whichever is called last decides the listener.
     */
    public void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    public abstract boolean show();
    public abstract boolean isPreloaded();
    public abstract void preload();
    public abstract void interruptRequests();
    public abstract void recoveryRequests();
    public abstract void destroy();

    protected boolean adShowing = false;
    protected boolean debugMode = false;
    protected boolean autoShow = false;
    protected boolean preloadState = false;

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setAutoShow(boolean b) {
        autoShow = b;
    }

    public boolean isAutoShow() {
        return autoShow;
    }

    public void setPreloadState(boolean b) {
        preloadState = b;
    }

    /**
     * Another name for getUnitId; it returns null until a subclass assigns unitId.
     */
    public String getAdId() {
        return getUnitId();
    }
}
