/*
 * Only one check chain runs at a time: setNetworkListener cancels any queued check before posting
 * a new one. check reads the listener once, so a listener replaced during its callbacks does not
 * get the recheck. Each failed check shows the loading view when allowed and schedules another
 * check RECHECK_DELAY_MS later. The first connected check hides the view and ends the chain. The
 * view is added to the top Activity's content frame, and at most one exists at a time.
 */
package com.common.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.common.android.listener.AnalyticsListener;

/**
 * The network check MkSDK waits for: while a listener is set, it checks the connection on the main thread
 * (onPreCheck, then onPostCheck with the result) and checks again every few seconds until connected. When allowed,
 * a loading view covers the top Activity while it waits.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final long RECHECK_DELAY_MS = 3000;
    private static NetworkUtil instance;

    /**
     * Bound to the main looper, so checks and view changes run on the UI thread whichever thread
     * sets the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending recheck.
     */
    private final Runnable checkTask = this::check;
    private AnalyticsListener.NetworkListener networkListener;
    private boolean allowedToCheckNetwork = true;
    private boolean allowedToShowLoadingView = false;
    private ProgressBar loadingView;

    public static synchronized NetworkUtil getInstance() {
        if (null == instance) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public boolean isAllowedToCheckNetwork() {
        return allowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        allowedToCheckNetwork = allowed;
    }

    public void setAllowedToShowLoadingView(boolean allowed) {
        allowedToShowLoadingView = allowed;
    }

    /** Starts the check for this listener; null stops it. */
    public void setNetworkListener(AnalyticsListener.NetworkListener listener) {
        networkListener = listener;
        handler.removeCallbacks(checkTask);
        if (null != listener) {
            handler.post(checkTask);
        } else {
            hideLoadingView();
        }
    }

    private boolean isNetworkConnected() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    private void check() {
        AnalyticsListener.NetworkListener listener = networkListener;
        if (null == listener) {
            return;
        }
        listener.onPreCheck(this);
        boolean connected = isNetworkConnected();
        TLog.d(TAG, "network connected: " + connected);
        if (connected) {
            hideLoadingView();
        } else {
            showLoadingView();
        }
        listener.onPostCheck(this, connected);
        // Skipped when a callback replaced or cleared the listener. Without this, a new listener
        // set from onPostCheck would get both its own freshly posted check and this recheck,
        // running two chains.
        if (!connected && listener == networkListener) {
            handler.postDelayed(checkTask, RECHECK_DELAY_MS);
        }
    }

    private void showLoadingView() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // Nothing is shown when the view is not allowed, is already shown, or no top Activity is
        // known. The view stays where it is if the top Activity later changes.
        if (!allowedToShowLoadingView || null != loadingView || null == activity) {
            return;
        }
        loadingView = new ProgressBar(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(loadingView, params);
    }

    private void hideLoadingView() {
        if (null != loadingView && null != loadingView.getParent()) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        // Cleared even when it was never attached, so the next failed check can show a fresh one.
        loadingView = null;
    }
}
