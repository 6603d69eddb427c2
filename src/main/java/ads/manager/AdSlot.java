/*
 * Wraps one full-screen ad unit and loads and shows it through one of several paths, chosen by its
 * AdVendor: Google Mobile Ads interstitial or rewarded, Ad Manager interstitial or rewarded, a
 * native ad shown in its own activity, an Ad Manager custom-format promo, or a plugin created by
 * reflection. loadAd checks a set of state flags, records the request reason and then, on the UI
 * thread, runs the loader for the vendor. Each loader counts its request in pendingLoads, and its
 * callbacks end in handleLoaded or handleFailed, which set loaded and release the count. show
 * picks the show method for the vendor, and the SDK, plugin, native and promo callbacks all return
 * through handleOpened and handleClosed, which keep the loaded and showing flags, the show
 * timeout, the reward and the listener calls in step. Instances are built with the nested Builder,
 * whose build step sets the log tag and creates the plugin from the configured vendor, unit and
 * type.
 */
package ads.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithRewarded;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import ad.AdCreative;
import ad.AdEntry;
import ad.AdShowListener;
import ad.AdRegistry;
import app.ads.Analytics;
import app.ads.cache.AdEntryCache;
import app.ads.cache.AdEntryListener;
import tornenor.TorneNorManager;
import promo.CreativeListener;
import promo.PromoAdCacheManager;
import promo.PromoAdCreativeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The three interfaces let Ad Manager app events, the native ad cache and the promo interstitial
 * activity call back into this same slot.
 */
public class AdSlot implements AppEventListener, AdEntryListener, AdShowListener {

    private final static String LOG_TAG = "InterstitialLog";
    private static final String LOG_TAG_HOUSE = "HouseLog";
    private static final String LOG_TAG_REWARDED = "RewardedLog";
    /**
     * Starts as the interstitial tag; Builder.build replaces it with the result of logTagFor once
     * the ad type is known.
     */
    private String logTag = LOG_TAG;

    /**
     * Created only in initAdapter when the resolved adapter class name is not empty. While it is
     * null, requestPluginFullScreenAd does nothing and showPluginAd returns false.
     */
    private MkAdBasePlugin adPlugin = null; // for extra ad network

    private Context context;
    /**
     * Set true only by handleLoaded. It is cleared before a plugin load, on close, on show
     * timeout, when a native ad is launched and by resetLoaded. For promo, UNITY and IRON_SOURCE
     * vendors, isLoaded overwrites it from outside state before returning it.
     */
    private boolean loaded = false;

    protected Handler handler = null;
    /**
     * Delay used when a resume check (message 70001) arrives while the slot is paused, so the
     * check is posted again 10000 ms later.
     */
    protected int checkResumeDelayMs = 10000;
    protected Timer retryTimer = null;
    /**
     * Counts requests in flight. Each loader adds one just before calling the SDK, while
     * handleLoaded and handleFailed each remove one only if it is above zero. shouldSkipRequest
     * refuses every new load while it is positive.
     */
    protected int pendingLoads = 0;

    /**
     * Once true, loadPromoJson stops parsing promo JSON for this slot. Nothing in this class sets
     * it back to false.
     */
    private boolean promoJsonHandled;
    private String adUnitId = null;
    private AdVendor adVendor = null;
    private String adSlot = null;
    private String adapterClassName = null;
    /**
     * True from handleOpened until handleClosed or the promo close path, and shouldSkipRequest
     * refuses loads while it is set.
     */
    private boolean showing = false;
    /**
     * Defaults to -1. Logs print priority + 1, so priority 0 appears as Ad_1 and the default as
     * Ad_0.
     */
    private int priority = -1;

    private AdType adType = AdType.AdTypeInterstitialAds;
    /**
     * Only its size is read, in addToQueue, where it is handed to AdsManager.cacheToQueue together
     * with this slot.
     */
    private List<AdSlot> queue = new ArrayList<>();

    /**
     * Used only by the Google rewarded paths. It is set true before each show and cleared by the
     * reward callback, and the dismiss callback turns it into SKIPPED or COMPLETED.
     */
    private boolean skippable = true;
    /**
     * Epoch seconds of the last successful load, or -1 after a failure or a close.
     */
    private long loadTimeSeconds = -1;
    private Timer showTimer;

    /**
     * If the ad has not opened 6000 ms after a show starts, the task from scheduleShowTimeout
     * runs. handleOpened cancels that task through cancelTimers.
     */
    private int showTimeoutMs = 6 * 1000;

    /**
     * Cleared by pause. handleClosed and the promo close path set it true again, so a close also
     * resumes a paused slot.
     */
    private boolean active = true;
    private String requestReason = "";
    private String sessionId = UUID.randomUUID().toString();
    /**
     * Counts resume calls, so only the second and later calls start a load.
     */
    private int resumeCount = 0;
    private int adCount = 0;

    /**
     * The loaders keep the ad they receive in one of these fields, and each show method needs its
     * matching field to be non-null. The full-screen callback clears the two AdMob fields on show,
     * dismiss and show failure.
     */
    private InterstitialAd admobInterstitialAd;
    private AdManagerInterstitialAd dfpInterstitialAd;
    private RewardedAd admobRewardedAd;
    private RewardedAd dfpRewardedAd;
    private NativeAd adNativeAd;
    private NativeCustomFormatAd nativeCustomFormatAd;
    private AdCreative currentPromo;

    private AdsListener adsListener;
    private AdSlotListener slotListener;
    private FullScreenContentCallback fullScreenCallback;
    private CreativeListener promoListener = null;

    /**
     * Keeps only the application context, so the slot holds no Activity. The main-looper handler
     * is created here and again by recover and resume after release or destroy has dropped it.
     */
    public AdSlot(Context context) {
        this.context = context.getApplicationContext();
        initHandler();
    }

    /**
     * Maps the configured adapter name through AdsManager. An empty result means the slot has no
     * plugin.
     */
    private String resolveAdapterClassName() {
        return AdsManager.getInstance().getAdPluginName(getAdapterClassName());
    }

    /**
     * Builds, on first use, one callback that is shared by every Google full-screen ad this slot
     * loads: the AdMob and Ad Manager interstitial and rewarded ads. destroy sets it to null, so a
     * later call builds a new one.
     */
    private FullScreenContentCallback getFullScreenCallback() {
        if (fullScreenCallback == null) {
            fullScreenCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // With the AdMob references cleared, a later show fails its null check until a
                    // new load has stored a fresh ad.
                    admobInterstitialAd = null;
                    admobRewardedAd = null;
                    // Non-rewarded ads always close as COMPLETED. A rewarded ad closes as
                    // COMPLETED only if the reward callback cleared skippable, and as SKIPPED
                    // otherwise.
                    if (!isRewardedType()) {
                        handleClosed(AdCloseType.COMPLETED);
                    } else {
                        handleClosed(skippable ? AdCloseType.SKIPPED : AdCloseType.COMPLETED);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // handleClosed resets the flags and schedules the listener calls first. Only
                    // after that is the show failure logged with the SDK message.
                    handleClosed(AdCloseType.ERROR);
                    reportShowFailed(adError.getMessage());
                    admobInterstitialAd = null;
                    admobRewardedAd = null;
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    TLog.d(logTag, "GMA callback: onAdImpression, " + getAdUnitId());
                    // The impression is treated as the moment the ad opens. That is where showing
                    // becomes true and the show timeout is cancelled.
                    handleOpened();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Dropping the AdMob references once the ad is on screen stops the same ad
                    // object from being shown a second time.
                    admobInterstitialAd = null;
                    admobRewardedAd = null;
                }
            };
        }

        TLog.d(logTag, "googleAdsListener:" + fullScreenCallback);

        return fullScreenCallback;
    }

    private int getAdCount() {
        return adCount;
    }

    /**
     * For promo slots the reason is the current key held by PromoAdCreativeManager, which is
     * shared and not kept per slot. This matches how setRequestReason stores it.
     */
    private String getRequestReason() {
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            return PromoAdCreativeManager.getInstance().getCurrentKey();
        }

        return requestReason;
    }

    /**
     * Creates the listener once and reuses it. Its key is the event prefix, and when the promo
     * manager reports an updated creative it marks the slot loaded through handleLoaded.
     */
    private void initPromoListener() {
        if (promoListener == null) {
            promoListener = new CreativeListener() {
                @Override
                public String getKey() {
                    return getEventPrefix();
                }

                @Override
                public void onCreativeUpdated(AdCreative config, String eventPrefix, boolean imgHadChanged) {
                    handleLoaded();
                }
            };
        }
    }

    /**
     * Does nothing if a handler already exists, so it is safe to call before each reload. Messages
     * are handled on the main thread.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60100: reload request, 70001: check whether the slot can resume loading
                    if (msg.what == 60100) {
                        // The counter is lowered first so that loadAd can pass the pendingLoads
                        // check in shouldSkipRequest.
                        pendingLoads--;
                        loadAd("MSG_RELOAD_INTERSTITIAL");
                    } else if (msg.what == 70001) {
                        if (isActive()) {
                            pendingLoads--;
                            loadAd("MSG_CHECK_TO_RESUME");
                        } else {
                            // While the slot is paused, the same check is posted again through
                            // scheduleRetry, so polling goes on every checkResumeDelayMs until
                            // resume.
                            scheduleRetry(checkResumeDelayMs, 70001);
                        }
                    }
                }
            };
        }
    }

    private boolean isRewardedType() {
        return getAdType() == AdType.AdTypeRewardedAds;
    }

    /**
     * Checks run in a fixed order, and the first that matches logs its reason and returns true.
     * For example, a slot that is paused and also loaded logs only the paused reason. For promo
     * vendors, the call to isLoaded can also start an async promo JSON parse.
     */
    private boolean shouldSkipRequest() {
        if (!isActive()) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is paused]. Ad id = " + getAdUnitId());
            return true;
        }
        if (isLoaded()) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is loaded]. Ad id = " + getAdUnitId());
            return true;
        }
        if (pendingLoads > 0) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is loading/re-loading]. Ad id = " + getAdUnitId());
            return true;
        }
        if (isShowing()) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is showing]. Ad id = " + getAdUnitId());
            return true;
        }
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is interrupted]. Ad id = " + getAdUnitId());
            return true;
        }
        // A rewarded promo slot is refused when AdsManager reports its unit id as repeated.
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO
                && isRewardedType() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + ": new request is Canceled, Reason: [is is repeated]. Ad id = " + getAdUnitId());
            return true;
        }

        return false;
    }

    /**
     * Does nothing without a plugin. Success and failure come back through the MkAdPluginListener
     * set up in initAdapter.
     */
    private void requestPluginFullScreenAd() {
        if (adPlugin != null) {
            adPlugin.requestFullScreenAd();
        }
    }

    private void handleClick() {
        TLog.i(logTag, "Ad_" + (getPriority() + 1) + " Clicked. priority = " + (getPriority() + 1) + ", Ad Unit id = " + getAdUnitId());
        if (adsListener != null) {
            adsListener.onAdsClicked(getAdType());
        }

        // The event name is the prefix plus "ads_clicked", for example "reward_ads_clicked" for a
        // rewarded slot.
        Analytics.logAdsEvent(getEventPrefix() + "ads_clicked", getAdUnitId());
    }

    /**
     * Every vendor ends here on a successful load. It sets the flag and load time, notifies the
     * ads listener, logs analytics, stops the retry timer and releases one pending request.
     */
    private void handleLoaded() {
        TLog.i(logTag, "Ad_" + (getPriority() + 1) + " Loaded. time_interval =" + Analytics.getTimeInterval() +
                "==> Case: [loaded reason:  " + getRequestReason() + "], " +
                "priority = " + (getPriority() + 1) + ", Ad Unit id = " + getAdUnitId());

        loaded = true;
        markLoadTime();

        if (adsListener != null) {
            adsListener.onAdsLoaded(getAdType());
        }

        // A rewarded promo slot whose unit id is repeated is logged with the "interstitial_"
        // prefix instead of its own "reward_" prefix.
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO
                && isRewardedType() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())) {
            Analytics.logAdsLoaded("interstitial_", getAdUnitId());
        } else {
            Analytics.logAdsLoaded(getEventPrefix(), getAdUnitId());
        }

        cancelRetryTimer();
        // The guard keeps the counter from going below zero. For example, a plugin pre-load hook
        // raises it to 1 and this load lowers it back to 0, while a second success report leaves
        // it at 0.
        if (pendingLoads > 0) {
            pendingLoads--;
        }
    }

    /**
     * Called by every "opened" callback: Google impressions, plugin opens, promo onAdShown and
     * native onNativeAdShown. An ExtendedAdsListener gets the slot itself, while a plain
     * AdsListener only gets the ad type.
     */
    private void handleOpened() {
        TLog.i(logTag, "Ad_" + (getPriority() + 1) + " Opened. priority = " + (getPriority() + 1) + ", Ad Unit id= " + getAdUnitId());

        showing = true;
        if (slotListener != null) {
            slotListener.onAdOpened(this);
        }

        if (adsListener != null && adsListener instanceof ExtendedAdsListener) {
            ((ExtendedAdsListener) adsListener).onAdsExpandedWithInfo(getAdType(), this);
        } else if (adsListener != null) {
            adsListener.onAdsExpanded(getAdType());
        }
        // Promo slots do not log ads_showed here. Every other vendor logs it with the ad count and
        // time interval.
        if (getAdVendor() != AdVendor.DFP_CUSTOM_PROMO) {
            Bundle params = new Bundle();
            params.putString("is_new_creative", "1");
            params.putInt("ads_number", getAdCount());
            params.putLong("time_interval", Analytics.getTimeInterval());
            Analytics.logAdsEventWithExtra(getEventPrefix() + "ads_showed", getAdUnitId(), params);
        }
        // Stops the show timeout so that the 6-second fallback does not fire for an ad that did
        // open, and hides the mask.
        cancelTimers();
    }

    /**
     * Removing every pending message stops queued reloads and resume checks from running. With the
     * handler null, a retry timer that fires later sends nothing.
     */
    private void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void resetLoadTime() {
        this.loadTimeSeconds = -1;
    }

    private void logRequest() {
        TLog.d(logTag, "Requesting Ad_" + (getPriority() + 1) + ". time_interval = " + Analytics.getTimeInterval()
                + " ==> Case: [request reason: " + getRequestReason() + "]. Ad Unit id =" + getAdUnitId());
        Analytics.logAdsRequest(getEventPrefix(), getAdUnitId());
    }

    /**
     * Returns false when no plugin exists. Otherwise it returns what the plugin reports.
     */
    private boolean showPluginAd() {
        if (adPlugin != null) {
            return adPlugin.showInterstitialOrRewardAd();
        }
        return false;
    }

    private void markLoadTime() {
        // Whole seconds since the epoch. For example, 1,700,000,123,456 ms becomes 1,700,000,123.
        loadTimeSeconds = System.currentTimeMillis() / 1000;
    }

    public String getAdSlot(){
        return adSlot;
    }

    public int getPriority() {
        return priority;
    }

    public AdVendor getAdVendor() {
        return adVendor;
    }

    /**
     * Called from Builder.build, so the unit id, vendor, slot and type must already be set,
     * because the plugin config is built from them. The plugin is created through its no-argument
     * constructor only once. If the class cannot be found or created, the stack trace is printed
     * and adPlugin stays null.
     */
    public void initAdapter() {

        String adapterClassName = resolveAdapterClassName();
        if (!TextUtils.isEmpty(adapterClassName)) {
            TLog.i(logTag, "adapterClassName : " + adapterClassName);
            if (adPlugin == null) {
                try {
                    // The instance is assigned before setup runs, and the listener below forwards
                    // every plugin event to the same handlers the SDK paths use.
                    adPlugin = (MkAdBasePlugin) Class.forName(adapterClassName).newInstance();
                    AdUnitConfig.Builder configBuilder = new AdUnitConfig.Builder()
                            .setAdUnit(getAdUnitId())
                            .setAdVendorName(getAdVendor().getVendorName())
                            .setIsFullScreenAd(true)
                            .setAdSlot(getAdSlot())
                            .setIsRewardAd(isRewardedType())
                            .setSupportAmazonAps(AdsManager.getInstance().isSupportAmazonAps())
                            .setAppId(AdsManager.getInstance().parseAppIDFromConfig(getAdapterClassName()));
                    adPlugin.setup(configBuilder.build(), new MkAdPluginListener() {
                        @Override
                        public void onAdPluginBeforeToLoad() {
                            // Mirrors what the SDK loaders do before a request: the slot counts as
                            // not loaded and one more request is in flight.
                            loaded = false;
                            pendingLoads++;
                        }

                        @Override
                        public void onAdPluginLoaded() {
                            handleLoaded();
                        }

                        @Override
                        public void onAdPluginFailedToLoad(String errorMsg) {
                            handleFailed(errorMsg);
                        }

                        @Override
                        public void onAdPluginOpened() {
                            handleOpened();
                        }

                        @Override
                        public void onAdPluginClicked() {
                            handleClick();
                        }

                        @Override
                        public void onAdPluginClosed(AdCloseType adCloseType, String... reward) {
                            handleClosed(adCloseType, reward);
                        }

                        @Override
                        public void onAdPluginOpenFailed(String type) {
                            // A failure to open is treated as an ERROR close, which resets the
                            // flags and skips the ads_closed event, and is then logged as a show
                            // failure with the plugin's type string.
                            handleClosed(AdCloseType.ERROR);
                            reportShowFailed(type);
                        }
                    });
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void release() {
        releaseHandler();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * For promo vendors this starts an async JSON parse and then reads the stored config. Because
     * the parse runs on another thread, the config read on the next line may not reflect it yet,
     * and a null config leaves the flag unchanged. For UNITY and IRON_SOURCE the plugin's own
     * state is used. Every other vendor returns the flag.
     */
    public synchronized boolean isLoaded() {
        switch (getAdVendor()) {
            case DFP_CUSTOM_PROMO:
                if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    loadPromoJson(false, null);
                    currentPromo = PromoAdCreativeManager.getInstance().getConfig(getAdUnitId());
                    if (currentPromo != null) {
                        loaded = currentPromo.canPreload();
                    } else {
                        TLog.w(logTag, "mCurrentDfpCustomPromo = null, id =" + getAdUnitId());
                    }
                }
                break;
            case UNITY:
            case IRON_SOURCE:
                if (adPlugin != null) {
                    loaded = adPlugin.isAdLoaded();
                }
                break;
            default:
                break;
        }

        return loaded;
    }

    public synchronized boolean isShowing() {
        return showing;
    }

    /**
     * Asks PromoAdCreativeManager to send an update for this unit id under this slot's event
     * prefix. loadPromoJson calls it only after JSON has been handled and when reporting was
     * requested.
     */
    public void reportPromoRender() {
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            PromoAdCreativeManager.getInstance().notifyUpdate(getAdUnitId(), getEventPrefix());
        }
    }

    /**
     * Only clears the flag. Requests already in flight still finish, but loadAd refuses new ones
     * until resume or a close sets the flag again.
     */
    public void pause() {
        this.active = false;
    }

    /**
     * Rebuilds the handler and then requests a load with reason "recovery". The request is still
     * subject to every check in shouldSkipRequest.
     */
    public void recover() {
        initHandler();
        loadAd("recovery");
    }

    public void resetLoaded() {
        loaded = false;
    }

    /**
     * The first call only marks the slot active, moving resumeCount from 0 to 1. Every later call
     * also starts a load with reason "resume", and the time spent is logged.
     */
    public synchronized void resume() {
        active = true;
        long timeBeforeStart = System.currentTimeMillis();
        if (resumeCount > 0) {
            initHandler();
            loadAd("resume");
        }
        long timeSpend = System.currentTimeMillis() - timeBeforeStart;
        TLog.d(logTag, "resume time = " + timeSpend);
        resumeCount++;
    }

    /**
     * Returns whether showing was started, not whether the ad opened. The SDK shows run later on
     * the UI thread, and the DFP video and image native cases always return false.
     */
    public synchronized boolean show() {
        boolean shown;
        switch (getAdVendor()) {
            case DFP:
                shown = showDfp();
                break;
            case ADMOB:
                shown = showAd();
                break;
            case ADMOB_NATIVE:
                shown = showNativeAd();
                break;
            case DFP_CUSTOM_PROMO:
                shown = showPromo();
                break;
            case DFP_VIDEO_NATIVE:
                shown = isNativeVideoReady();
                break;
            case DFP_IMAGE_NATIVE:
                shown = isNativeImageReady();
                break;
            default:
                shown = showPluginAd();
                break;
        }
        return shown;
    }

    /**
     * Ad Manager app events named "click" open the app store with the event data and log a click.
     * handleClick is not called, so the ads listener gets no click callback.
     */
    @Override
    public void onAppEvent(String name, String data) {
        if (!TextUtils.isEmpty(name)) {
            if (name.equals("click")) {
                AppUtils.openAppStore(context, data);
                Analytics.logAdsEvent(getEventPrefix() + "ads_clicked", getAdUnitId());
            }
        }
    }

    /**
     * Rewarded is checked last. House interstitials get the house tag, and every other type keeps
     * the interstitial tag.
     */
    public static String logTagFor(AdSlot adSlot) {
        String tag = LOG_TAG;
        if (adSlot.getAdType() == AdType.AdTypeHouseInterstitialAds) {
            tag = LOG_TAG_HOUSE;
        }
        if (adSlot.getAdType() == AdType.AdTypeRewardedAds) {
            tag = LOG_TAG_REWARDED;
        }
        return tag;
    }

    private boolean showInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        // Needs the main activity, a stored ad and a true isLoaded, and returns false before
        // touching the UI if any of them is missing.
        if (activity == null || admobInterstitialAd == null || !isLoaded()) {
            return false;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timeout is armed on the UI thread right before the SDK show, so it measures
                // from the moment the show is actually started.
                scheduleShowTimeout();
                admobInterstitialAd.show(activity);
            }
        });
        return true;
    }

    /**
     * The loaded native ad goes into AdEntryCache with this slot, so that the native interstitial
     * activity, started with the same unit id, can find it. A native ad this slot held before is
     * destroyed first, and video starts muted.
     */
    private void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                if (adNativeAd != null) {
                    adNativeAd.destroy();
                }
                adNativeAd = nativeAd;

                // This is the cache's own AdEntry class, which is different from the imported
                // ad.AdEntry used by the promo path.
                AdEntryCache.getInstance().put(new app.ads.cache.AdEntry(getAdUnitId(),
                        AdSlot.this, adNativeAd));
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(
                new AdListener() {

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        handleClick();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        // The SDK error text does not start with "Internal ERROR:", so
                        // handleFailed logs it as no_fill_or_other_err.
                        handleFailed("" + errorCode.toString());
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        handleLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                }).build();

        // Counted before the request is built, so the handleFailed or handleLoaded call that
        // follows releases it.
        pendingLoads++;
        AdRequest.Builder builderRequest = new AdRequest.Builder();
        // Every class and extras bundle pair supplied by the application is attached to the
        // request, and null entries are skipped.
        Map<?, ?> networkExtrasBundleMap = BaseApplication.getAdNetworkExtraBundles();
        for (Map.Entry<?, ?> classBundleEntry : networkExtrasBundleMap.entrySet()) {
            if (classBundleEntry != null) {
                builderRequest.addNetworkExtrasBundle((Class) classBundleEntry.getKey(), (Bundle) classBundleEntry.getValue());
            }
        }

        adLoader.loadAd(builderRequest.build());
    }

    private void loadRewardedAd() {
        AdRequest.Builder builderRequest = new AdRequest.Builder();
        Map<?, ?> networkExtrasBundleMap = BaseApplication.getAdNetworkExtraBundles();
        for (Map.Entry<?, ?> classBundleEntry : networkExtrasBundleMap.entrySet()) {
            if (classBundleEntry != null) {
                builderRequest.addNetworkExtrasBundle((Class) classBundleEntry.getKey(), (Bundle) classBundleEntry.getValue());
            }
        }
        AdRequest adRequestAdmob = builderRequest.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        // Without a main activity the load fails at once as an internal error, before pendingLoads
        // is raised, so the counter stays balanced.
        if (activity == null) {
            handleFailed("Internal ERROR: activity is null");
            return;
        }
        pendingLoads++;
        RewardedAd.load(activity, getAdUnitId(), adRequestAdmob, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                admobRewardedAd = rewardedAd;
                // The shared full-screen callback gives this ad the same close, fail and
                // impression handling as the other Google formats.
                admobRewardedAd.setFullScreenContentCallback(getFullScreenCallback());
                handleLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                handleFailed(loadAdError.toString());
                admobRewardedAd = null;
            }
        });
    }

    /**
     * skippable is set true before each show and the reward callback clears it. A dismissal
     * without a reward therefore closes as SKIPPED, which gives a reward amount of 0.
     */
    private boolean showRewarded() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null || admobRewardedAd == null || !isLoaded()) {
            return false;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleShowTimeout();
                skippable = true;
                admobRewardedAd.show(activity, rewardItem -> {
                    skippable = false;  //completed!
                });
            }
        });
        return true;
    }

    /**
     * For promo slots the reason is kept in PromoAdCreativeManager's current key, which is shared
     * across slots, so getRequestReason reads it back from there.
     */
    private void setRequestReason(String requestReason) {
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            PromoAdCreativeManager.getInstance().setCurrentKey(requestReason);
        } else {
            this.requestReason = requestReason;
        }
    }

    /**
     * The per-unit flag works like a lock. If it is already set, another slot is loading the same
     * unit, so this slot adds promoListener to that unit's creative and returns without a request
     * or a pending count. Otherwise the old custom-format ad is destroyed, the flag is set and the
     * request is built on the thread pool.
     */
    private void preloadPromo() {
        if (PromoAdCreativeManager.getInstance().getFlag(getAdUnitId())) {
            TLog.w(logTag, "Custom Promo Preload is canceled, " +
                    "because the same ad unit is already doing jobs by other object. ID = " + getAdUnitId());
            // Another object is already loading this ad unit; get notified when it finishes.
            initPromoListener();
            PromoAdCacheManager creative = PromoAdCreativeManager.getInstance().getCreative(getAdUnitId());
            if (creative != null) {
                creative.addListener(promoListener);
            }
            return;
        }
        if (nativeCustomFormatAd != null) {
            nativeCustomFormatAd.destroy();
            nativeCustomFormatAd = null;
        }
        PromoAdCreativeManager.getInstance().enableFlag(getAdUnitId());
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
                // The custom-format id comes from adSlot. If it is null, the flag is released and
                // the method returns without reporting a failure.
                String loadId = getAdSlot();
                if (loadId == null) {
                    PromoAdCreativeManager.getInstance().disableFlag(getAdUnitId());
                    return;
                }
                long time = System.currentTimeMillis();
                builder.forCustomFormatAd(loadId,
                        new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                            @Override
                            public void onCustomFormatAdLoaded(NativeCustomFormatAd adData) {
                                // The flag is released as soon as a result arrives, before the ad
                                // is parsed. The failure listener below also releases it.
                                PromoAdCreativeManager.getInstance().disableFlag(getAdUnitId());
                                nativeCustomFormatAd = adData;
                                String txt = null;
                                try {
                                    // The "target_txt" text asset carries the promo JSON. If the
                                    // asset is missing and an exception is thrown, it is caught
                                    // and txt stays null, which leads to handleFailed.
                                    txt = nativeCustomFormatAd.getText("target_txt").toString();
                                } catch (Exception e) {
                                    TLog.e(logTag, e.getMessage());
                                }

                                if (TextUtils.isEmpty(txt)) {
                                    handleFailed("target_txt is empty");
                                    return;
                                }

                                TLog.i(logTag, "Promo ads json: " + txt);
                                TLog.i(logTag, "Promo ads json, get data from server cost: " + (System.currentTimeMillis() - time) + " ms");
                                // handleLoaded is not called on this path. The slot becomes loaded
                                // through promoListener's callback or through isLoaded reading the
                                // stored config.
                                loadPromoJson(true, txt);
                            }
                        },
                        new NativeCustomFormatAd.OnCustomClickListener() {
                            @Override
                            public void onCustomClick(NativeCustomFormatAd nativeCustomFormatAd, String assetName) {
                            }
                        });

                AdLoader adLoader = builder.withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                handleFailed("" + adError);
                                PromoAdCreativeManager.getInstance().disableFlag(getAdUnitId());
                            }
                        }).build();

                // The count is raised on the worker thread, just before the request is sent.
                pendingLoads++;
                adLoader.loadAd(new AdManagerAdRequest.Builder().build());
            }
        });
    }

    /**
     * Uses the top activity rather than the main one and needs a stored config that can preload.
     * The first failing condition is logged as render_err_case and reported as render_error.
     */
    private boolean showPromo() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || currentPromo == null || !currentPromo.canPreload()) {
            String reason;

            if (activity == null) {
                reason = "context_is_null";
            } else if (currentPromo == null) {
                reason = "obj_is_null";
            } else if (!currentPromo.canPreload()) {
                reason = "obj_can_not_show";
            } else {
                reason = "unknown";
            }
            Bundle bundle = new Bundle();
            bundle.putString("ads_id", getAdUnitId());
            bundle.putString("reason", reason);
            Analytics.logEvent("render_err_case", bundle);
            reportShowFailed("render_error");
            return false;
        }

        // The config is updated through recordClick and saved back to the manager before the promo
        // activity starts.
        currentPromo.recordClick();
        PromoAdCreativeManager.getInstance().updateConfig(getAdUnitId(), currentPromo);
        TLog.i(logTag, "handlePromoAdCreativeJson,DfpCustomPromo OBJ:" + currentPromo.toString());
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The registry entry is keyed by the promo request id, with this slot as its
                // listener. The activity gets that same id as UNIT_ID, and its callbacks return
                // through onAdShown, onAdClicked and onAdClosed. No show timeout is armed on this
                // path.
                AdEntry adEntry = new AdEntry(currentPromo.getRequestId(),
                        AdSlot.this, currentPromo);
                adEntry.setAdId(getAdUnitId());
                TLog.e(logTag, adEntry.toString());
                AdRegistry.getInstance().addEntry(adEntry);

                Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
                intent.putExtra("UNIT_ID", currentPromo.getRequestId());
                intent.putExtra("AD_EVENT_PREFIX", getEventPrefix());
                intent.putExtra("AD_PLACEMENT_NUM_KEY", getAdCount());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * The Ad Manager vendor loads a rewarded ad or an interstitial depending on the ad type, and
     * showDfp makes the same choice when showing.
     */
    private void loadDfp() {
        if (isRewardedType()) {
            loadDfpRewarded();
        } else {
            loadDfpInterstitial();
        }
    }

    private boolean showDfp() {
        if (isRewardedType()) {
            return showDfpRewarded();
        }
        return showDfpInterstitial();
    }

    /**
     * Uses the stored application context, so no activity is needed. Any exception is reported as
     * an internal error, and if it came after pendingLoads was raised, handleFailed releases the
     * count.
     */
    private void loadDfpInterstitial() {
        if (context == null) {
            handleFailed("Internal ERROR: context is null");
            return;
        }
        try {
            AdManagerAdRequest.Builder adManagerAdBuilder = new AdManagerAdRequest.Builder();
            adManagerAdBuilder.addCustomTargeting("openInStore", "_yes");
            AdManagerAdRequest adRequest = adManagerAdBuilder.build();

            pendingLoads++;
            AdManagerInterstitialAd.load(context, getAdUnitId(), adRequest, new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    dfpInterstitialAd = interstitialAd;
                    // Registering this slot as the app event listener routes Ad Manager "click"
                    // events to onAppEvent.
                    dfpInterstitialAd.setAppEventListener(AdSlot.this);
                    dfpInterstitialAd.setFullScreenContentCallback(getFullScreenCallback());
                    handleLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    handleFailed(loadAdError.toString());
                    dfpInterstitialAd = null;
                }
            });
        } catch (Exception e) {
            handleFailed("Internal ERROR: Unknown error");
        }
    }

    private boolean showDfpInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        // Same requirements as the AdMob interstitial: main activity, a stored ad and a true
        // isLoaded.
        if (activity == null || dfpInterstitialAd == null || !isLoaded()) {
            return false;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleShowTimeout();
                dfpInterstitialAd.show(activity);
            }
        });
        return true;
    }

    /**
     * Same flow as the AdMob rewarded load, but it builds an Ad Manager request with the same
     * network extras and stores the ad in dfpRewardedAd.
     */
    private void loadDfpRewarded() {
        AdManagerAdRequest.Builder builderRequest = new AdManagerAdRequest.Builder();
        Map<?, ?> networkExtrasBundleMap = BaseApplication.getAdNetworkExtraBundles();
        for (Map.Entry<?, ?> classBundleEntry : networkExtrasBundleMap.entrySet()) {
            if (classBundleEntry != null) {
                builderRequest.addNetworkExtrasBundle((Class) classBundleEntry.getKey(), (Bundle) classBundleEntry.getValue());
            }
        }
        AdManagerAdRequest adRequest = builderRequest.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null) {
            handleFailed("Internal ERROR: activity is null");
            return;
        }
        pendingLoads++;
        RewardedAd.load(activity, getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                dfpRewardedAd = rewardedAd;
                dfpRewardedAd.setFullScreenContentCallback(getFullScreenCallback());
                handleLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                handleFailed(loadAdError.toString());
                dfpRewardedAd = null;
            }
        });
    }

    /**
     * Shows with a reward callback that clears skippable, so a close after the reward counts as
     * COMPLETED.
     */
    private boolean showDfpRewarded() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null || dfpRewardedAd == null || !isLoaded()) {
            return false;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleShowTimeout();
                skippable = true;
                dfpRewardedAd.show(activity, rewardItem -> {
                    skippable = false;  //completed!
                });
            }
        });
        return true;
    }

    /**
     * Returns true without loading once destroy has cleared the context, false when
     * shouldSkipRequest refuses, and true after a load is posted. The reason is stored before
     * logging so that the request log includes it. Vendors not listed, including UNITY and
     * IRON_SOURCE, go to the plugin.
     */
    public boolean loadAd(String reason) {
        if (context == null) {
            return true;
        }
        if (shouldSkipRequest()) {
            return false;
        }

        setRequestReason(reason);
        logRequest();

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getAdVendor()) {
                    case ADMOB:
                        loadAdmob();
                        break;
                    case ADMOB_NATIVE:
                        loadNativeAd();
                        break;
                    case DFP_CUSTOM_PROMO:
                        preloadPromo();
                        break;
                    case DFP:
                        loadDfp();
                        break;
                    default:
                        requestPluginFullScreenAd();
                        break;
                }
            }
        });
        return true;
    }

    public void setAdapterClassName(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSlot(String adSlot) {
        this.adSlot = adSlot;
    }

    /**
     * Timers and handler messages are stopped first, then ad references, the promo creative and
     * the plugin are released. The context is cleared last, so cancelTimers can still post the
     * mask hide, and from then on loadAd returns without loading.
     */
    public void destroy() {
        cancelRetryTimer();
        cancelTimers();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        switch (getAdVendor()) {
            case ADMOB:
                admobInterstitialAd = null;
                break;
            case DFP:
                dfpInterstitialAd = null;
                break;
            default:
                break;
        }

        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            PromoAdCreativeManager.releaseCreative(getAdUnitId());
        }
        if (adPlugin != null) {
            adPlugin.onDestroy();
        }

        slotListener = null;
        adsListener = null;
        fullScreenCallback = null;
        context = null;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * Runs after every load failure and passes the queue size and this slot to
     * AdsManager.cacheToQueue.
     */
    private void addToQueue() {
        int unitCount = queue.size();
        AdsManager.getInstance().cacheToQueue(unitCount, this);
    }

    /**
     * Stops both the old Timer and the scheduled show timeout. cancel(false) does not interrupt a
     * timeout task that is already running. The mask is hidden on the UI thread only while the
     * context is still set.
     */
    private void cancelTimers() {
        if (showTimer != null) {
            showTimer.purge();
            showTimer.cancel();
            showTimer = null;
        }

        if (showTimeoutFuture != null) {
            showTimeoutFuture.cancel(false);
            showTimeoutFuture = null;
        }

        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TorneNorManager.getInstance().hideMask();
                }
            });
        }
    }

    /**
     * Cancels and drops the retry Timer, so any task it has not run yet is discarded.
     */
    public void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.purge();
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Maps the ad type to the analytics prefix, for example AdTypeRewardedAds to "reward_". Types
     * not listed get an empty prefix, so their events go out under their bare names.
     */
    public String getEventPrefix() {
        String prefix = "";
        switch (getAdType()) {
            case AdTypeBannerAds:
                prefix = "banner_";
                break;
            case AdTypeInterstitialAds:
            case AdTypeHouseInterstitialAds:
                prefix = "interstitial_";
                break;
            case AdTypeRewardedAds:
                prefix = "reward_";
                break;
        }
        return prefix;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Only one retry timer exists at a time, and nothing is scheduled while ads are interrupted.
     * The TimerTask runs on the timer's thread and only posts the message to the main-looper
     * handler. It reads the handler into a local so that a release in between just skips the send.
     */
    @Deprecated
    protected synchronized void scheduleRetry(int delayMs, final int msgWhat) {

        cancelRetryTimer();
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(logTag, "Ad_" + (getPriority() + 1) + " timer was interrupted,(id = " + getAdUnitId() + ")");
            return;
        }
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler currentHandler = handler;
                if (currentHandler != null) {
                    currentHandler.sendEmptyMessage(msgWhat);
                }
            }
        }, delayMs);
    }

    /**
     * The AdMob interstitial load needs the main activity and the application's network extras.
     * Like the rewarded load, it fails as an internal error before counting when no activity
     * exists.
     */
    private void loadInterstitial() {
        AdRequest.Builder builderRequest = new AdRequest.Builder();
        Map<?, ?> networkExtrasBundleMap = BaseApplication.getAdNetworkExtraBundles();
        for (Map.Entry<?, ?> classBundleEntry : networkExtrasBundleMap.entrySet()) {
            if (classBundleEntry != null) {
                builderRequest.addNetworkExtrasBundle((Class) classBundleEntry.getKey(), (Bundle) classBundleEntry.getValue());
            }
        }
        AdRequest adRequestAdmob = builderRequest.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null) {
            handleFailed("Internal ERROR: activity is null");
            return;
        }

        pendingLoads++;
        TLog.d(logTag, "Current thread:" + Thread.currentThread().getName());
        InterstitialAd.load(activity, getAdUnitId(), adRequestAdmob, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                admobInterstitialAd = interstitialAd;
                admobInterstitialAd.setFullScreenContentCallback(getFullScreenCallback());
                handleLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                handleFailed(loadAdError.toString());
                admobInterstitialAd = null;
            }
        });
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    private boolean showAd() {
        if (isRewardedType()) {
            return showRewarded();
        }
        return showInterstitial();
    }

    /**
     * An empty type becomes "show_failed_error_null". Types of 100 or more characters are cut to
     * their first 98, so a 120-character SDK message is logged as 98 characters.
     */
    private void reportShowFailed(final String errorType) {
        String type = errorType;
        if (TextUtils.isEmpty(type)) {
            type = "show_failed_error_null";
        }
        if (!TextUtils.isEmpty(type) && type.length() >= 100) {
            type = type.substring(0, 98);
        }
        Analytics.logFailureWithId(getEventPrefix() + "ads_show_failed", type, getAdCount(), getAdUnitId());
    }

    private ScheduledFuture<?> showTimeoutFuture;

    /**
     * After showTimeoutMs (6000 ms) the task moves to the UI thread, clears loaded, asks for a
     * reload with reason "show time out", tells the slot listener the ad was dismissed and logs a
     * show failure. handleOpened and handleClosed cancel it first through cancelTimers. A mask is
     * also shown over the top activity while the show is pending.
     */
    private void scheduleShowTimeout() {
        showTimeoutFuture = BaseInternalManager.getInstance().getScheduledThreadPool()
                .schedule(() -> BaseApplication.runOnUiThread(new Runnable() {
                    public void run() {
                        loaded = false;
                        loadAd("show time out");
                        TLog.d(logTag,
                                getAdVendor().getVendorName() + " Ad_" + (getPriority() + 1)
                                        + " showing-time-out error occured,"
                                        + "ad unit id = " + getAdUnitId());
                        if (slotListener != null) {
                            slotListener.onAdDismissed(AdSlot.this);
                        }

                        reportShowFailed("show ad timeout");
                    }
                }), showTimeoutMs, TimeUnit.MILLISECONDS);
        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getTopActivity();
                    if (activity == null) {
                        return;
                    }
                    TorneNorManager.getInstance().showMask(activity, -1000, 153);
                }
            });
        }

    }

    /**
     * The promo activity reports its impression here, and it is handled like any other open.
     */
    @Override
    public void onAdShown(String adId) {
        TLog.d(logTag, "Cross Promo callback: onCustomCrossAdsImpression," + adId);
        handleOpened();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void onAdClicked(String adId) {
        handleClick();
    }

    /**
     * Uses the top activity. loaded is cleared before the native activity starts, so this slot
     * does not launch the same ad twice. The activity reads the ad from AdEntryCache by unit id,
     * and no show timeout is armed.
     */
    private boolean showNativeAd() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || !isLoaded()) {
            return false;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                Intent intent = new Intent(activity, AdmobNativeInterstitialActivity.class);
                intent.putExtra("UNIT_ID", getAdUnitId());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * The queue number becomes part of the request reason, for example 2 gives "queue_2".
     */
    public boolean loadFromQueue(int queueNo) {
        return loadAd("queue_" + queueNo);

    }

    public void setSlotListener(AdSlotListener slotListener) {
        this.slotListener = slotListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public void setAdVendor(AdVendor adVendor) {
        this.adVendor = adVendor;
    }

    public void setQueue(List<AdSlot> queue) {
        this.queue = queue;
    }

    /**
     * Both readiness helpers return false, so show reports failure for the DFP video and image
     * native vendors.
     */
    private boolean isNativeVideoReady() {
        return false;
    }

    private boolean isNativeImageReady() {
        return false;
    }

    public boolean isDeferred() {
        return false;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    /**
     * Every failure, SDK or internal, ends here. The ads listener always gets NETWORK_NO_FILL,
     * whatever the message. The slot listener gets the raw message, one pending request is
     * released and the slot is handed to AdsManager's queue.
     */
    private void handleFailed(String errorMsg) {
        resetLoadTime();

        TLog.i(logTag, "Ad_" + (getPriority() + 1) + " Failed, time_interval =" + Analytics.getTimeInterval() +
                " ==> Case: [failed, request reason: " + getRequestReason() + "], " +
                "Ad Unit id = " + getAdUnitId() + "\nerror = " + errorMsg + ", " +
                "priority = " + (getPriority() + 1));

        if (adsListener != null) {
            adsListener.onAdsFailed(getAdType(), AdsErrorCode.NETWORK_NO_FILL);
        }
        if (slotListener != null) {
            slotListener.onAdError(this, errorMsg);
        }

        if (pendingLoads > 0) {
            pendingLoads--;
        }
        addToQueue();

        Bundle params = new Bundle();
        params.putString("ads_id", getAdUnitId());

        // Messages built by this class start with "Internal ERROR:". For example, "Internal ERROR:
        // activity is null" is logged as internal_error, and any SDK error as
        // no_fill_or_other_err.
        if (errorMsg.startsWith("Internal ERROR:")) {
            params.putString("failed_reason", "internal_error");
        } else {
            params.putString("failed_reason", "no_fill_or_other_err");
        }
        Analytics.logAdsLoadedFailed(getEventPrefix(), getAdUnitId(), params);
    }

    /**
     * Flags are reset before listeners hear of the close, so a listener that reloads at once is
     * not refused as loaded or showing. A paused slot becomes active again here.
     */
    private void handleClosed(AdCloseType adCloseType, String... rewardAmount) {
        boolean wasActive = isActive();
        if (!wasActive) {
            active = true;
        }

        loaded = false;
        resetLoadTime();
        showing = false;
        TLog.i(logTag, "Ad_" + (getPriority() + 1) +
                " closed. priority = " + (getPriority() + 1) + ", Ad Unit id = " + getAdUnitId() + ",bLoaded = " + loaded);

        if (isRewardedType()) {
            // COMPLETED gives amount 1 and skipped false. SKIPPED or ERROR gives amount 0 and
            // skipped true.
            boolean skipped = adCloseType != AdCloseType.COMPLETED;
            int rewardAmt = skipped ? 0 : 1;
            rewardUser(rewardAmt, skipped);
        }

        // Slot and ads listeners are called 300 ms later on the main thread, not during the close
        // callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slotListener != null) {
                    slotListener.onAdClosed(AdSlot.this);
                }

                if (adsListener != null) {
                    adsListener.onAdsCollapsed(getAdType());
                }
            }
        }, 300);

        cancelTimers();

        // ERROR closes come from failed shows and do not log ads_closed, because reportShowFailed
        // logs those.
        if (adCloseType != AdCloseType.ERROR) {
            Analytics.logAdsEvent(getEventPrefix() + "ads_closed", getAdUnitId());
        }
    }

    /**
     * Only an ads listener that implements AdsListenerWithRewarded receives the reward, and others
     * just get the log line.
     */
    private void rewardUser(int amount, boolean skipped) {
        if (skipped) {
            TLog.i(logTag, "用户跳过了Reward Ad:" + getAdUnitId());
        }
        if (adsListener != null && adsListener instanceof AdsListenerWithRewarded) {
            ((AdsListenerWithRewarded) adsListener).onRewarded(getAdUnitId(), amount, skipped);
            TLog.i(logTag, "用户获奖状态：skipped == " + skipped);
        }
    }

    /**
     * A promo slot with a config runs its own close steps. They keep loaded and the load time,
     * always give a reward of 1 that is not skipped and leave the registry entry in place. Every
     * other case closes as COMPLETED and removes the registry entry for adId.
     */
    @Override
    public void onAdClosed(String adId) {
        if (getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            if (currentPromo != null) {
                boolean wasActive = isActive();
                if (!wasActive) {
                    active = true;
                }
                showing = false;
                TLog.i(logTag, "onCustomCrossAdsClose: Ad_" + (getPriority() + 1) +
                        " closed . priority = " + (getPriority() + 1) + ", Ad Unit id = " + getAdUnitId());

                if (isRewardedType()) {
                    rewardUser(1, false);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (slotListener != null) {
                            slotListener.onAdClosed(AdSlot.this);
                        }

                        if (adsListener != null) {
                            adsListener.onAdsCollapsed(getAdType());
                        }
                    }
                }, 300);

                cancelTimers();
                Analytics.logAdsEvent(getEventPrefix() + "ads_closed", getAdUnitId());
            } else {
                handleClosed(AdCloseType.COMPLETED);
                AdRegistry.getInstance().removeEntry(adId);
            }
        } else {
            handleClosed(AdCloseType.COMPLETED);
            AdRegistry.getInstance().removeEntry(adId);
        }
    }

    @Override
    public void onNativeAdShown(String adId) {
        handleOpened();
    }

    /**
     * Closes as COMPLETED and removes the native ad's cache entry so the activity cannot find it
     * again.
     */
    @Override
    public void onNativeAdClosed(String adId) {
        handleClosed(AdCloseType.COMPLETED);
        AdEntryCache.getInstance().remove(adId);
    }

    private void loadAdmob() {
        if (isRewardedType()) {
            loadRewardedAd();
        } else {
            loadInterstitial();
        }
    }

    /**
     * Runs on the thread pool and parses JSON only once per slot. Once parsing has happened, any
     * JSON passed in is ignored and only the render report can run. isLoaded calls it with (false,
     * null) to parse the stored value without reporting, and the promo load calls it with the
     * downloaded text and reporting turned on.
     */
    private void loadPromoJson(boolean canReport, String jsonString) {
        initPromoListener();
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (!promoJsonHandled) {
                    // An empty argument falls back to the JSON the promo manager has stored for
                    // this unit id. If both are empty, nothing is parsed and the flag stays false.
                    String json = TextUtils.isEmpty(jsonString) ? PromoAdCreativeManager.getInstance().getValue(getAdUnitId()) : jsonString;
                    if (!TextUtils.isEmpty(json)) {
                        long time = System.currentTimeMillis();
                        PromoAdCreativeManager.getInstance().handleCreative(getEventPrefix(), getAdUnitId(), json, promoListener);
                        promoJsonHandled = true;

                        TLog.i(logTag, "Promo ads json, handle json cost: " + (System.currentTimeMillis() - time) + " ms");
                    }
                }

                if (canReport && promoJsonHandled) {
                    reportPromoRender();
                }
            }
        });
    }

    /**
     * Each setter changes the same AdSlot instance, so the order of setters does not matter, but
     * everything must be set before build.
     */
    public static class Builder {
        private AdSlot adSlot;

        public Builder(Context context) {
            adSlot = new AdSlot(context);
        }

        public Builder setListener(AdsListener listener) {
            adSlot.setAdsListener(listener);
            return this;
        }

        public Builder setAdapterClassName(String className) {
            adSlot.setAdapterClassName(className);
            return this;
        }

        public Builder setAdSlot(String adSlot) {
            this.adSlot.setAdSlot(adSlot);
            return this;
        }

        public Builder setSlotListener(AdSlotListener slotListener) {
            adSlot.setSlotListener(slotListener);
            return this;
        }

        public Builder setVendor(AdVendor adVendor) {
            adSlot.setAdVendor(adVendor);
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            adSlot.setAdUnitId(adUnitId);
            return this;
        }

        public Builder setPriority(int priority) {
            adSlot.setPriority(priority);
            return this;
        }

        public Builder setQueue(List<AdSlot> queue) {
            adSlot.setQueue(queue);
            return this;
        }

        public Builder setAdType(AdType adType) {
            adSlot.setAdType(adType);
            return this;
        }

        /**
         * The log tag is computed from the ad type and then the plugin is created from the vendor,
         * unit, slot and type, so setAdType and setVendor must come first.
         */
        public AdSlot build() {
            adSlot.logTag = AdSlot.logTagFor(adSlot);
            adSlot.initAdapter();
            return adSlot;
        }
    }
}
