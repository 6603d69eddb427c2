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

    public abstract void setRefreshEnabled(boolean b);

    public void setVisible(boolean vis) {
        visible = vis;
    }

    public void setAnalyticsListener(AdsAnalyticsListener l) {
        analyticsListener = l;
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }
    public abstract void show();
    public abstract boolean isReady();
    public abstract boolean isLoaded();
    public abstract boolean hasFailed();
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
    public abstract boolean isShowing();
}
