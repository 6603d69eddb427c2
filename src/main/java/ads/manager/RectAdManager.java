/*
 * Provides a singleton rect ad manager that registers itself as its own analytics listener when
 * constructed. Its load, show, hide, refresh, bind and lifecycle methods do nothing. getView
 * yields null, and getItemViews returns the shared views list, which starts empty. destroy only
 * clears the singleton.
 */
package ads.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.BaseRectAdManager;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkRectAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * native rect adview, like in recycleview
 */
public class RectAdManager extends BaseRectAdManager implements  BaseRectAdManager.RectAdListener{
    private static RectAdManager instance;
    private List<MkRectAd> rectAds = new ArrayList<>();
    private long lastRefreshTime = 0L;
    private int refreshIntervalSec = 15;

    /**
     * Passes itself to setAdmits? no
     */
    protected RectAdManager() {
        setAnalytics(this);
    }

    @Override
    public void setListener(AdsListener listener) {
        super.setListener(listener);
    }

    /**
     * Creates the singleton lazily under a class lock; after destroy clears it, the next call
     * builds a new manager.
     */
    public static RectAdManager getInstance() {
        if (instance == null) {
            synchronized (RectAdManager.class) {
                if (instance == null) {
                    instance = new RectAdManager();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void bindView(int start, int stop, ViewGroup recyclerView) {
        // no-op
    }

    @Deprecated
    private MkRectAd getAdAt(int index) {
        return null;
    }

    /**
     * If currentIndex is negative it is replaced by getInitialIndex, which returns -1, and getAdAt
     * returns null, so this method returns null.
     */
    @Deprecated
    @Override
    public View getView() {
        if (currentIndex<0) {
            currentIndex = getInitialIndex();
        }
        return getAdAt(currentIndex);
    }

    @Override
    public boolean isLoaded() {
        return super.isLoaded();
    }

    /**
     * Clears only the singleton reference; the lists and fields of this instance are left as they
     * are.
     */
    @Override
    public void destroy() {
        instance = null;
    }

    private final int flagValue = 0x00020000;

    /**
     * Ignores count and hands back the same views list object on every call.
     */
    @Override
    public List<View> getItemViews(int count) {
        return views;
    }

    @Override
    public void onResume(Activity activity) {
        // no-op
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // no-op
    }

    @Override
    public void onPause(Activity activity) {
        // no-op
    }

    public void onPause() {
        // no-op
    }

    public void onResume() {
        // no-op
    }

    public void onStop() {
        // no-op
    }

    @Override
    public void load() {
        // no-op
    }

    @Override
    public void show() {
        // no-op
    }

    @Override
    public void hide() {
        // no-op
    }

    @Override
    public void refresh() {
        // no-op
    }

    private int currentIndex = -1;
    private boolean enabled = false;
    private List<View> views = new ArrayList<>();
    private List<MkRectAd> pendingAds = new ArrayList<>();
    ViewGroup container = null;
    private List<MkRectAd> shownAds = new ArrayList<>();

    public void onDestroy() {
        // no-op
    }

    private int getInitialIndex() {
        return -1;
    }

    private Thread workerThread = null;

    protected int timeoutMs = 10 * 1000;
    private boolean loading = true;
    private Timer refreshTimer = null;

    private boolean paused = false;

}
