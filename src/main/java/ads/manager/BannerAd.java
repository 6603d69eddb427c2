/*
 * Runs one banner source through request, load, display and expiry. requestAd checks the loaded,
 * loading and interrupted flags, records the reason and hands off on the UI thread to one of three
 * loaders chosen by vendor. Every loader ends in handleLoaded or handleFailed. These update the
 * flags and notify both listeners; a success also resumes the manager's turns, and a failure puts
 * the item in the AdsManager retry queue. showFrom is only valid once isReady holds: it swaps the
 * view into the shared container and schedules the timer that marks the item expired and reports
 * it on the UI thread.
 */
package ads.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ad.AdCreative;
import app.ads.Analytics;
import promo.CreativeListener;
import promo.PromoAdCreativeManager;

/**
 * One banner ad unit of BannerAdManager: an AdMob / Ad Manager banner view, a cross-promo banner (custom format whose
 * "target_txt" is the promo JSON) or a network plugin's banner. It loads on request, shows its view in the shared
 * container for one refresh period (then it is expired), and goes to the AdsManager retry queue when a load fails.
 */
public class BannerAd {
    private static final String LOG_TAG = "BannerLog";
    /**
     * Serves both as the analytics event prefix and as the key this item uses with
     * PromoAdCreativeManager and its promo listener.
     */
    private static final String EVENT_PREFIX = "banner_";

    private Context context;
    private BannerAdManager manager;
    private BannerItemListener itemListener;
    private AdsListener adsListener;
    private AdVendor vendor;
    private String adUnitId;
    private String extra;
    private String prefix;
    /**
     * Only its size is read, as the count handed to AdsManager.cacheToQueue on a failed load.
     */
    private List<BannerAd> siblings;
    private MkAdContainer container;
    /**
     * Delay of the display timer; a new value takes effect at the next showFrom, not on a timer
     * already running.
     */
    private int refreshMs;
    /**
     * Logs print index + 1, so the first item shows as Ad_1; getPriority returns the same number.
     */
    private int index;

    /**
     * Banner and promo views are created once and reused across reloads, while the plugin path
     * replaces it with the plugin's banner view on every load.
     */
    private View adView;
    private MkAdBasePlugin adPlugin;
    private CreativeListener promoListener;
    private AdCreative promo;
    private ScheduledFuture<?> displayTimer;
    /**
     * The reason of the last request that actually started; it is only echoed in the loaded and
     * failed logs.
     */
    private String state = "";

    /**
     * These three flags are volatile because load callbacks, the scheduled timer thread and the UI
     * thread all read or write them.
     */
    private volatile boolean loaded = false;
    private volatile boolean loading = false;
    private volatile boolean expired = false;
    private boolean enabled = true;
    private boolean active = true;

    /**
     * Instances come only from Builder, which fills the fields directly.
     */
    private BannerAd(Context context) {
        this.context = context;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPriority() {
        return index;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdVendor getVendor() {
        return vendor;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void setRefreshMs(int refreshMs) {
        this.refreshMs = refreshMs;
    }

    /** Loaded, with its view ready to be shown. */
    public boolean isReady() {
        return loaded && adView != null;
    }

    /** Takes part in the rotation: false from a click (markHidden) until it loads again. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Shown for a whole refresh period since its last load. */
    public boolean isExpired() {
        return expired;
    }

    /** Not paused: the retry queue may request it. */
    public boolean isActive() {
        return active;
    }

    /**
     * Cleared here and set back to true only by handleLoaded.
     */
    public void markHidden() {
        enabled = false;
    }

    /** The loaded ad is used up: the next request loads a new one. */
    public void pauseLoad() {
        // The view is kept; only the flag is cleared, so the next requestAd passes its first check
        // and reloads into the same view.
        loaded = false;
    }

    /** Requests an ad, the reason (e.g. "initiate", "Expired") naming the item's new state. */
    public void updateState(String reason) {
        requestAd(reason);
    }

    /** Resumes the item and loads it if it holds no ad. */
    public void startLoad() {
        active = true;
        requestAd("startLoad");
    }

    /** Pauses the item: no queue retries and no display timer until startLoad. */
    public void detach() {
        active = false;
        cancelTimer();
    }

    /** A retry from the AdsManager queue; true when the item may leave the queue. */
    public boolean loadFromQueue(int queueNo) {
        // When the request is skipped because the item is loaded, it may still leave the queue if
        // its view exists. When it is skipped because it is loading or ads are interrupted, this
        // returns false unless isReady already holds.
        return requestAd("queue_" + queueNo) || isReady();
    }

    public void logEvent(String suffix) {
        Analytics.logAdsEvent(EVENT_PREFIX + suffix, adUnitId);
    }

    /** Puts this item's view in the container (in place of its siblings' views) and starts its display period. */
    public void showFrom(String reason) {
        TLog.d(LOG_TAG, "Show Ad_" + (index + 1) + " from [" + reason + "], id = " + adUnitId);
        // Requires a non-null adView. When this view is already in the container, nothing is
        // re-added or logged, and only the display timer restarts.
        if (adView.getParent() != container) {
            container.removeAllViews();
            container.addView(adView);
            if (promo != null) {
                promo.recordClick();
                PromoAdCreativeManager.getInstance().updateConfig(adUnitId, promo);
            }
            logEvent("ads_showed");
        }
        // Cancelling first leaves at most one pending expiry per item.
        cancelTimer();
        // The task sets expired on the pool thread and posts the listener call to the UI thread,
        // where the container is handled.
        displayTimer = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(() -> {
            expired = true;
            BaseApplication.runOnUiThread(() -> {
                if (itemListener != null) {
                    itemListener.onAdExpired(BannerAd.this);
                }
            });
        }, refreshMs, TimeUnit.MILLISECONDS);
    }

    /** Stops the display timer; the display period starts again with the next showFrom. */
    public synchronized void cancelTimer() {
        if (displayTimer != null) {
            // cancel(false) does not interrupt a task that has already started, so expired may
            // still become true right after this.
            displayTimer.cancel(false);
            displayTimer = null;
        }
    }

    /** Stops the display timer and ends the display period now. */
    public void pauseTimer() {
        cancelTimer();
        // Unlike cancelTimer, this ends the period at once, so the item reads as expired without
        // waiting refreshMs.
        expired = true;
    }

    /**
     * The timer is stopped and the item leaves the retry queue before the view and plugin are
     * released. Clearing the listeners means a load callback arriving later reaches neither of
     * them.
     */
    public void destroy() {
        cancelTimer();
        AdsManager.getInstance().removeFromQueue(this);
        if (adView instanceof BaseAdView) {
            ((BaseAdView) adView).destroy();
        }
        if (adPlugin != null) {
            adPlugin.onDestroy();
        }
        if (adView != null && adView.getParent() == container) {
            container.removeView(adView);
        }
        adView = null;
        loaded = false;
        itemListener = null;
        adsListener = null;
    }

    /**
     * Synchronized so two threads cannot both pass the loading check and start two loads. Returns
     * true only when a load is started; loading stays true until handleLoaded, handleFailed or the
     * promo's custom-ad callback clears it.
     */
    private synchronized boolean requestAd(String reason) {
        if (loaded) {
            TLog.d(LOG_TAG, "Ad_" + (index + 1) + ": new request is Canceled, Reason: [is loaded]. Ad id = " + adUnitId);
            return false;
        }
        if (loading) {
            TLog.d(LOG_TAG, "Ad_" + (index + 1) + ": new request is Canceled, Reason: [is loading]. Ad id = " + adUnitId);
            return false;
        }
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(LOG_TAG, "Ad_" + (index + 1) + ": new request is Canceled, Reason: [is interrupted]. Ad id = " + adUnitId);
            return false;
        }
        state = reason;
        loading = true;
        TLog.d(LOG_TAG, "Requesting Ad_" + (index + 1) + " ==> Case: [request reason: " + state + "]. Ad Unit id = " + adUnitId);
        Analytics.logAdsRequest(EVENT_PREFIX, adUnitId);
        // The loaders create and load views, so they run on the UI thread; the caller returns
        // without waiting for the result.
        BaseApplication.runOnUiThread(() -> {
            if (vendor == AdVendor.ADMOB || vendor == AdVendor.DFP) {
                loadBannerView();
            } else if (vendor == AdVendor.DFP_CUSTOM_PROMO) {
                loadPromo();
            } else {
                loadPlugin();
            }
        });
        return true;
    }

    private void loadBannerView() {
        // Built only on the first load; later loads call loadAd again on the same view.
        if (adView == null) {
            BaseAdView bannerView = vendor == AdVendor.DFP ? new AdManagerAdView(context) : new AdView(context);
            // On a tablet AppUtils may give a width and height pair. On a phone, or when it
            // returns null, the standard AdSize.BANNER is used.
            int[] size = AppUtils.isTablet(context) ? AppUtils.getAdjustBannerSize4Tablet(context) : null;
            bannerView.setAdSize(size != null ? new AdSize(size[0], size[1]) : AdSize.BANNER);
            bannerView.setAdUnitId(adUnitId);
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    handleLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    handleFailed(error.toString());
                }

                @Override
                public void onAdClicked() {
                    handleClick();
                }
            });
            adView = bannerView;
        }
        // The DFP path sends a plain Ad Manager request. The AdMob path adds each network extras
        // bundle that BaseApplication holds, keyed by adapter class.
        if (vendor == AdVendor.DFP) {
            ((BaseAdView) adView).loadAd(new AdManagerAdRequest.Builder().build());
        } else {
            AdRequest.Builder builder = new AdRequest.Builder();
            for (Map.Entry<Class<?>, Bundle> entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
                builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
            }
            ((BaseAdView) adView).loadAd(builder.build());
        }
    }

    private void loadPromo() {
        // Created once and reused; its key is EVENT_PREFIX, matching the key passed to
        // handleCreative and notifyUpdate below.
        if (promoListener == null) {
            promoListener = new CreativeListener() {
                @Override
                public void onCreativeUpdated(AdCreative config, String key, boolean cached) {
                    checkPromo();
                }

                @Override
                public String getKey() {
                    return EVENT_PREFIX;
                }
            };
        }
        new AdLoader.Builder(context, adUnitId).forCustomFormatAd(extra, customFormatAd -> {
            // Loading ends as soon as the custom ad arrives, but loaded stays false until
            // checkPromo finds the banner file ready.
            loading = false;
            CharSequence json = customFormatAd.getText("target_txt");
            // An empty target_txt asset goes through the normal failure path, so the item is
            // queued for retry.
            if (TextUtils.isEmpty(json)) {
                handleFailed("Promo ads json is empty");
                return;
            }
            // The JSON is handled on a worker thread. checkPromo runs here and again from the
            // listener on later updates, so it may run more than once per load.
            BaseInternalManager.getInstance().getThreadPool().execute(() -> {
                PromoAdCreativeManager.getInstance().handleCreative(EVENT_PREFIX, adUnitId, json.toString(), promoListener);
                PromoAdCreativeManager.getInstance().notifyUpdate(adUnitId, EVENT_PREFIX);
                checkPromo();
            });
        }, (customFormatAd, assetName) -> {
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                handleFailed(error.toString());
            }
        }).build().loadAd(new AdManagerAdRequest.Builder().build());
    }

    /** Shows the current promo creative once its banner (gif) file is downloaded. */
    private void checkPromo() {
        // Returns quietly when no creative is stored for this unit or its banner file is not ready
        // yet; a later onCreativeUpdated calls it again.
        AdCreative creative = PromoAdCreativeManager.getInstance().getConfig(adUnitId);
        if (creative == null || !creative.isBannerReady()) {
            return;
        }
        BaseApplication.runOnUiThread(() -> {
            // The click handler reads the promo field at click time, so it opens the URL of
            // whichever creative was shown last.
            if (adView == null) {
                adView = new ImageView(context);
                adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                adView.setOnClickListener(v -> {
                    AppUtils.openAppStore(context, promo.getGifClickUrl());
                    handleClick();
                });
            }
            promo = creative;
            String url = creative.getGifDownloadUrl();
            // The local file name is the MD5 of the download URL plus the URL's extension, inside
            // the app's files directory.
            File file = new File(context.getFilesDir(), MD5Util.encodeByMD5(url) + AppUtils.getFileExtFromUrl(url));
            Glide.with(context).load(file).into((ImageView) adView);
            // The guard keeps a creative update on an already loaded promo to a plain image
            // refresh, with no second loaded event.
            if (!loaded) {
                handleLoaded();
            }
        });
    }

    private void loadPlugin() {
        // The plugin class name comes from AdsManager for this prefix and is built by reflection
        // only once. Its setup passes the unit id, vendor name, extra as the slot and the
        // non-full-screen flag.
        if (adPlugin == null) {
            String className = AdsManager.getInstance().getAdPluginName(prefix);
            if (!TextUtils.isEmpty(className)) {
                try {
                    adPlugin = (MkAdBasePlugin) Class.forName(className).newInstance();
                    adPlugin.setup(new AdUnitConfig.Builder().setAdUnit(adUnitId).setAdVendorName(prefix)
                            .setIsFullScreenAd(false).setAdSlot(extra)
                            .setSupportAmazonAps(AdsManager.getInstance().isSupportAmazonAps())
                            .setAppId(AdsManager.getInstance().parseAppIDFromConfig(prefix)).build(), new MkAdPluginListener() {
                        @Override
                        public void onAdPluginBeforeToLoad() {
                        }

                        @Override
                        public void onAdPluginLoaded() {
                            // Each successful plugin load replaces adView with the plugin's
                            // current banner view before handleLoaded checks isReady.
                            adView = adPlugin.getBannerView();
                            handleLoaded();
                        }

                        @Override
                        public void onAdPluginFailedToLoad(String errorMsg) {
                            handleFailed(errorMsg);
                        }

                        @Override
                        public void onAdPluginOpened() {
                        }

                        @Override
                        public void onAdPluginClicked() {
                            handleClick();
                        }

                        @Override
                        public void onAdPluginClosed(AdCloseType adCloseType, String... reward) {
                        }

                        @Override
                        public void onAdPluginOpenFailed(String type) {
                        }
                    });
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    // A reflection failure is only printed and adPlugin stays null, so the check
                    // below reports the failure.
                    e.printStackTrace();
                }
            }
        }
        if (adPlugin == null) {
            // The "Internal ERROR:" prefix is what handleFailed maps to the internal_error
            // analytics reason.
            handleFailed("Internal ERROR: no ad plugin for " + prefix);
            return;
        }
        adPlugin.requestBannerAd();
    }

    /**
     * Resets expired and enabled as well as the load flags, so a clicked or expired item rejoins
     * the rotation. The manager's turns resume after both listeners are told.
     */
    private void handleLoaded() {
        TLog.i(LOG_TAG, "Ad_" + (index + 1) + " Loaded ==> Case: [loaded reason: " + state + "], Ad Unit id = " + adUnitId);
        loaded = true;
        loading = false;
        expired = false;
        enabled = true;
        Analytics.logAdsLoaded(EVENT_PREFIX, adUnitId);
        if (adsListener != null) {
            adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
        }
        if (itemListener != null) {
            itemListener.onAdLoaded(this);
        }
        manager.resumeTurns();
    }

    /**
     * Whatever the cause, the ads listener receives NETWORK_NO_FILL and the item is queued for
     * retry. For example, "Internal ERROR: no ad plugin for x" is logged as internal_error, and an
     * SDK LoadAdError string as no_fill_or_other_err.
     */
    private void handleFailed(String errorMsg) {
        TLog.i(LOG_TAG, "Ad_" + (index + 1) + " Failed ==> Case: [failed, request reason: " + state + "], Ad Unit id = "
                + adUnitId + "\nerror = " + errorMsg);
        loaded = false;
        loading = false;
        if (adsListener != null) {
            adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
        }
        if (itemListener != null) {
            itemListener.onAdFailed(this, errorMsg);
        }
        AdsManager.getInstance().cacheToQueue(siblings.size(), this);
        Bundle params = new Bundle();
        params.putString("ads_id", adUnitId);
        params.putString("failed_reason", errorMsg.startsWith("Internal ERROR:") ? "internal_error" : "no_fill_or_other_err");
        Analytics.logAdsLoadedFailed(EVENT_PREFIX, adUnitId, params);
    }

    /** A click leaves the app: the manager shows the next banner when the app comes back. */
    private void handleClick() {
        TLog.i(LOG_TAG, "Ad_" + (index + 1) + " Clicked. Ad Unit id = " + adUnitId);
        if (adsListener != null) {
            adsListener.onAdsClicked(AdType.AdTypeBannerAds);
        }
        if (itemListener != null) {
            itemListener.onAdClicked(this);
            itemListener.onAdDismissed(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal when vendor and unit id both match. hashCode uses only the unit id, which equal
        // items share, so the two stay consistent.
        return o instanceof BannerAd && ((BannerAd) o).vendor == vendor && TextUtils.equals(((BannerAd) o).adUnitId, adUnitId);
    }

    @Override
    public int hashCode() {
        return adUnitId == null ? 0 : adUnitId.hashCode();
    }

    /**
     * Each setter writes straight into one BannerAd, and build returns that same instance every
     * time.
     */
    public static class Builder {
        private final BannerAd item;

        public Builder(Context context) {
            item = new BannerAd(context);
        }

        public Builder setManager(BannerAdManager manager) {
            item.manager = manager;
            return this;
        }

        public Builder setItemListener(BannerItemListener itemListener) {
            item.itemListener = itemListener;
            return this;
        }

        public Builder setAdsListener(AdsListener adsListener) {
            item.adsListener = adsListener;
            return this;
        }

        public Builder setVendor(AdVendor vendor) {
            item.vendor = vendor;
            return this;
        }

        public Builder setUnitId(String unitId) {
            item.adUnitId = unitId;
            return this;
        }

        public Builder setExtra(String extra) {
            item.extra = extra;
            return this;
        }

        public Builder setPrefix(String prefix) {
            item.prefix = prefix;
            return this;
        }

        public Builder setSiblings(List<BannerAd> siblings) {
            item.siblings = siblings;
            return this;
        }

        public Builder setContainer(MkAdContainer container) {
            item.container = container;
            return this;
        }

        public Builder setRefreshMs(int refreshMs) {
            item.refreshMs = refreshMs;
            return this;
        }

        public Builder setIndex(int index) {
            item.index = index;
            return this;
        }

        public BannerAd build() {
            return item;
        }
    }
}
