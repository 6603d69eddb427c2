/*
 * Abstract base for rectangle ads shown inside lists. Subclasses supply item views, bind ads into
 * RecyclerView holders or into a start-to-stop range of a view group, and handle loading, showing,
 * hiding, refreshing and destroying. As an activity-lifecycle callback it forwards resume and
 * pause of activities that AppUtils reports as registered for rectangle ads to an optional
 * RectAdListener. Other lifecycle events are ignored or only logged.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public abstract class BaseRectAdManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Receives resume and pause for registered activities; it is set through setAnalytics and may
     * stay null.
     */
    public interface RectAdListener {
        void onResume(Activity activity);
        void onPause(Activity activity);
    }
    protected boolean loaded;
    protected boolean paused = false;
    protected int retryCount = 0;
    protected Handler handler = null;
    protected int refreshInterval = 60000;
    protected int retryDelay = 5000;
    protected Timer refreshTimer = null;
    protected AdsListener listener;
    protected AdsAnalyticsListener analyticsListener;
    protected RectAdListener analytics;
    private static Map<Activity, ViewGroup> containers = new HashMap<>();
    protected boolean visible = false;

    public void setVisible(boolean vis) {
        visible = vis;
    }

    /**
     * The count is passed straight to the subclass, which decides how many views to return and
     * what bounds apply.
     */
    public abstract List<View> getItemViews(int count);

    public boolean isLoaded() {
        return loaded;
    }

    public abstract void load();

    public void onActivityResumed(Activity activity) {
        // Uses the rectangle registration check, separate from the banner check, so an activity
        // registered only for banners gets no callback here.
        if (!AppUtils.isContextRegisteredForRect(activity)) return;
        TLog.d("BaseRect", this + " ==>onActivityResumed->" + activity);
        if (analytics != null)
            analytics.onResume(activity);
    }

    public abstract void bindView(int start, int stop, ViewGroup recyclerView);

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder);

    public void setAnalyticsListener(AdsAnalyticsListener l) {
        analyticsListener = l;
    }

    public abstract View getView();

    public abstract void show();

    public void onActivityPaused(Activity activity) {
        if (!AppUtils.isContextRegisteredForRect(activity)) return;
        TLog.d("BaseRect", this + " ==>onActivityPaused->" + activity);
        // With no listener set, a pause of a registered activity only logs.
        if (analytics != null) analytics.onPause(activity);
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }
    public abstract void hide();
    public void setAnalytics(RectAdListener callback) {
        analytics = callback;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Unlike resume and pause, creation is logged for every activity, with no registration
        // check.
        TLog.d("BaseRect", this + " ==>onActivityCreated->" + activity);
    }

    public  abstract void refresh();

    public void onActivityStarted(Activity activity) {

    }
    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public void onActivityDestroyed(Activity activity) {
    }
    public abstract void destroy();
}
