/*
 * Abstract base for a banner ad that also acts as an Application activity-lifecycle callback.
 * Subclasses supply loading, layout, showing, hiding, refreshing, pausing and release, while the
 * base holds the shared state: unit id, load and visibility flags, refresh settings, container,
 * layout parameters and listeners. Only resume and pause of activities that AppUtils reports as
 * registered for banners reach the optional ActivityCallback. The other lifecycle events do
 * nothing beyond logging a creation.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public abstract class AdProvider implements Application.ActivityLifecycleCallbacks {
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Hook that onActivityResumed and onActivityPaused call for registered activities; it is
     * installed through setAnalytics and may stay null.
     */
    public interface ActivityCallback {
        void onResume(Activity activity);
        void onPause(Activity activity);
    }
    protected String adUnitId;
    protected boolean loaded;
    protected boolean visible;
    protected boolean started = false;
    protected int retryCount = 0;
    protected Handler handler = null;
    /**
     * Default refresh period, read through getRefreshInterval and replaced by setRefreshInterval;
     * how it is applied is left to subclasses.
     */
    protected int refreshInterval = 60000;
    protected int retryDelay = 5000;
    protected Timer refreshTimer = null;
    protected ViewGroup container;
    protected FrameLayout.LayoutParams layoutParams;
    protected AdsListener listener;
    protected AdsAnalyticsListener analyticsListener;
    protected ActivityCallback analytics;
    protected boolean destroyed = false;
    private static Map<Activity, ViewGroup> containers = new HashMap<>();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getHeight() {
        // Size comes from the subclass view: 0 when getView returns null, and also 0 before
        // Android has measured the view, because measured sizes stay 0 until a measure pass.
        int height = getView() != null ? getView().getMeasuredHeight() : 0;
        TLog.d("BaseBanner", "Banner width = " + height);
        return height;
    }

    public FrameLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getWidth() {
        int width = getView() != null ? getView().getMeasuredWidth() : 0;
        TLog.d("BaseBanner", "Banner width = " + width);
        return width;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public abstract void load();

    public void setAnalyticsListener(AdsAnalyticsListener l) {
        analyticsListener = l;
    }

    public void setDestroyed(boolean b) {
        destroyed = b;
    }

    public abstract void addToLayout(FrameLayout.LayoutParams params);
    public abstract View getView();
    public void onActivityStarted(Activity activity) {

    }
    public void onActivityResumed(Activity activity) {
        // Activities not registered for banners return before logging, so unrelated screens
        // neither log nor reach the callback.
        if (!AppUtils.isContextRegisteredForBanner(activity)) return;
        TLog.d("BaseBanner", this + " ==>onActivityResumed->" + activity);
        // With no callback set, a resume only produces the log line.
        if (analytics != null)
            analytics.onResume(activity);
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }

    public void setAnalytics(ActivityCallback callback) {
        analytics = callback;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!AppUtils.isContextRegisteredForBanner(activity)) return;
        TLog.d("BaseBanner", this + " ==>onActivityCreated->" + activity);
    }

    public void setLoaded(boolean loaded) {

    }

    /**
     * The log runs before the registration check here, so every activity's pause is logged even
     * when the callback is skipped.
     */
    public void onActivityPaused(Activity activity) {
        TLog.d("BaseBanner", this + " ==>onActivityPaused->" + activity);
        if (!AppUtils.isContextRegisteredForBanner(activity)) return;
        if (analytics != null)
            analytics.onPause(activity);
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public void onActivityDestroyed(Activity activity) {
    }
    public abstract void show();
    public abstract void hide();
    public abstract void refresh();
    public abstract void pauseAds();
    /**
     * Only stores the new value; a refresh schedule a subclass has already started is not changed
     * by this base method.
     */
    public void setRefreshInterval(int interval) {
        this.refreshInterval = interval;
    }
    public abstract void release();
}
