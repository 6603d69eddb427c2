package ads.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ads.base.BaseRectAdManager;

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

    protected RectAdManager() {
        setRectAdListener(this);
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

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
    public synchronized void loadAd(int index, int delayMs, ViewGroup container) {
        // no-op
    }

    @Deprecated
    private MkRectAd getAdAt(int index) {
        return null;
    }

    @Deprecated
    @Override
    public View getCurrentView() {
        if (currentIndex<0) {
            currentIndex = getInitialIndex();
        }
        return getAdAt(currentIndex);
    }

    @Override
    public boolean isAdReady() {
        return super.isAdReady();
    }

    @Override
    public void release() {
        instance = null;
    }

    private final int flagValue = 0x00020000;

    @Override
    public List<View> getViews(int delay) {
        return views;
    }

    @Override
    public void onAttach(Activity activity) {
        // no-op
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // no-op
    }

    @Override
    public void onDetach(Activity activity) {
        // no-op
    }

    @Override
    public void onPause() {
        // no-op
    }

    @Override
    public void onResume() {
        // no-op
    }

    @Override
    public void onStop() {
        // no-op
    }

    private int currentIndex = -1;
    private boolean enabled = false;
    private List<View> views = new ArrayList<>();
    private List<MkRectAd> pendingAds = new ArrayList<>();
    ViewGroup container = null;
    private List<MkRectAd> shownAds = new ArrayList<>();

    @Override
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
