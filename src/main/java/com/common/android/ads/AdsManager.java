/*
 * Configures the per-type ad controllers, spreads ad units over two request queues for each ad
 * type, and drains those queues with periodic tasks. setup() picks the Java or JNI ad classes by
 * platform, registers this manager as their listener, takes a snapshot of the configured ad ids
 * and marks the manager ready; most public calls return early until then. Ad objects enter a queue
 * through cacheToQueue(), where canCacheInQueue1() chooses queue 1 or 2 from the remote config or
 * from a local half-split rule. Each scheduled task tries the head of one queue and removes it
 * once loadFromQueue reports it taken. interruptAds() and recoveryAds() stop and restart those
 * tasks, and the init methods prepare the Google Mobile Ads SDK, the child-directed settings, the
 * advertising id and the mediation vendors named in a config fetched with Volley.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ads.manager.AdVendor;
import ads.manager.AdSlot;
import ads.manager.VendorAdUnit;
import ads.manager.BannerAd;
import ads.manager.RewardedPlaceholder;

import app.ads.cache.AdEntryCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.MkRectAd;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.beans.AdmobCLDResponse;
import com.common.android.beans.AdmobInitializationSettings;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener callbacks from the ad controllers arrive here; the click, collapse, expand and reward
 * callbacks are forwarded as small JSON messages to the Unity listener when one is set, while load
 * and failure callbacks are only logged.
 */
public class AdsManager implements ExtendedAdsListener {

    /**
     * Bit flags combined into setup's ads_bits: for example AD_BANNER | AD_INTERSTITIAL is 1 | 4 =
     * 5 and enables only those two controllers. startQueueTimer and the handle* methods use the
     * same constants one at a time as queue selectors.
     */
    public static final int AD_BANNER = (1 << 0);
    public static final int AD_RECT = (1 << 1);
    public static final int AD_INTERSTITIAL = (1 << 2);
    public static final int AD_HOUSE_INTERSITIAL = (1 << 3);
    public static final int AD_REWARDED = (1 << 4);
    public static final int AD_NATIVEBANNER = (1 << 5);


    /**
     * Created lazily by getInstance(); destroy() sets it back to null, so the next getInstance()
     * returns a fresh manager with empty queues and bInited false.
     */
    private static AdsManager instance = null;

    /**
     * Filled on a background thread by fetchAdvertisingIdInfo(); it stays null until that call
     * finishes and also stays null if the lookup throws.
     */
    private static AdvertisingIdClient.Info adIdInfo;

    private final static String TAG = "AdsManager";

    /**
     * Only the deprecated constructor sets this; the no-argument constructor leaves it null, and
     * the rest of the class gets its context from CustomActivityManager instead.
     */
    private Context context = null;

    /**
     * Set at the end of setup(); interruptAds, recoveryAds, preloadAll, showAd, removeAd and
     * initGoogleAdsSDKs do nothing, or return false, until it is true.
     */
    private boolean bInited = false;

    /**
     * Snapshot of every configured id string, split on commas at setup time. Arrays.asList gives a
     * fixed-size list, so add or remove on it throws; the field is null when no ids were found,
     * and isAdIdRepeat reads it.
     */
    public List<String> adsIdTmpList;

    /**
     * Queue 1 for each ad type. CopyOnWriteArrayList lets the scheduler threads read the head
     * while other threads add or remove entries. Index 0 is the next ad tried, so entries are
     * served in insertion order.
     */
    private List<BannerAd> cacheBannersQueue = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheHouseInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheRewardsQueue = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue = new CopyOnWriteArrayList<>();

    /**
     * Queue 2 for the same ad types, drained by its own periodic task with its own interval.
     * removeFromQueue clears an ad from both queues of its type.
     */
    private List<BannerAd> cacheBannersQueue2 = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheHouseInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<AdSlot> cacheRewardsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue2 = new CopyOnWriteArrayList<>();

    /**
     * True between interruptAds() and recoveryAds(); showAd refuses to show while it is set.
     */
    private boolean mAdsInterrupted = false;

    /**
     * Null means the local manifest metadata and the built-in interval defaults are used. Set it
     * before setup(), because the id snapshot reads it there, and before the timers start, because
     * the intervals are read when they are scheduled.
     */
    private RemoteAdsConfig mAdsRemoteConfig = null;

    /**
     * java.util.Timer handles that releaseTimerAndHandler purges and cancels when they are set;
     * the queue tasks themselves are scheduled through the futures below.
     */
    private Timer mTimer;

    private Timer mBannerQueue1Timer;
    private Timer mBannerQueue2Timer;
    private Timer mInterstitialQueue1Timer;
    private Timer mInterstitialQueue2Timer;
    private Timer mHouseInterstitialQueue1Timer;
    private Timer mHouseInterstitialQueue2Timer;

    /**
     * Handles of the periodic queue tasks. Cancelling one stops its future runs, and
     * releaseTimerAndHandler nulls each handle after cancelling it.
     */
    private ScheduledFuture<?> mBannerQueue1Future;
    private ScheduledFuture<?> mBannerQueue2Future;
    private ScheduledFuture<?> mInterstitialQueue1Future;
    private ScheduledFuture<?> mInterstitialQueue2Future;
    private ScheduledFuture<?> mHouseInterstitialQueue1Future;
    private ScheduledFuture<?> mHouseInterstitialQueue2Future;
    private ScheduledFuture<?> mRewardedQueue1Future;
    private ScheduledFuture<?> mRewardedQueue2Future;

    /**
     * Main-looper handler built by initHandler(), dropped by releaseTimerAndHandler() and built
     * again on recovery.
     */
    private Handler mHandler;

    /**
     * Intervals in seconds, defaulting to 10. At each timer start, initAllIntervalValues()
     * replaces them with any positive remote values. House interstitial and rewarded queues reuse
     * the two interstitial intervals.
     */
    private int mBannerQ1Interval = 10;
    private int mBannerQ2Interval = 10;
    private int mInterstitialQ1Interval = 10;
    private int mInterstitialQ2Interval = 10;
    /**
     * Minimum gap in seconds that canDoAdsReq requires between two requests.
     */
    private int mQ1Q2Interval = 3;

    /**
     * -1 means no request has been made yet; canDoAdsReq treats that as allowed at once.
     */
    private long mBannerLastReqTime = -1;
    private long mInterstitialLastReqTime = -1;
    private long mRectLastReqTime = -1;
    private long mRewardLastReqTime = -1;

    /**
     * Target passed as the first argument of every message sent to the Unity listener.
     */
    private String gameObjName;
    private UnityMessageListener unityMessageListener;

    /**
     * Set as soon as initGoogleAdsSDKs has scheduled the SDK initialization, so later calls do not
     * initialize it again.
     */
    private boolean bInitedMediationAdsSDK = false;

    /**
     * Created lazily by prepareAmzApsSDK through reflection; it stays null when no app id or
     * initializer class name is configured, or when instantiation fails.
     */
    private MkBaseMediationSDKInitUtil mAmzApsSDKUtil;

    /**
     * @param context: only application context is kept
     */
    @Deprecated
    private AdsManager(Context context) {
        // An Activity is swapped for its application context, so the long-lived singleton does not
        // keep the Activity alive.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else
            this.context = context;
    }

    /**
     * Used by getInstance(); context stays null.
     */
    private AdsManager() {

    }

    /**
     * Unlike getInstance(), this creates the instance without locking. Only the context of the
     * first caller is kept; later contexts are ignored.
     */
    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Double-checked creation: the second null check inside the lock stops two threads that both
     * saw null from each building their own instance.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Tears down all five controllers, cancels the queue tasks and handler of the current
     * instance, then clears the singleton; its queues are discarded with it, so setup() must run
     * again before ads work.
     */
    public static void destroy() {
        BannerAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        RectAds.onDestroy();

        if (instance != null) {
            instance.releaseTimerAndHandler();
        }

        instance = null;
    }

    /**
     * Unlike destroy(), this also resets AdEntryCache but leaves the instance, its queue tasks and
     * its queues in place.
     */
    @Deprecated
    public void destory() {
        BannerAds.onDestroy();
        RectAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        AdEntryCache.reset();
    }

    /**
     * Both methods delegate the banner context registration to AppUtils.
     */
    public static void registerContextForBanner(Context activityContext) {
        AppUtils.registerContextForBanner(activityContext);
    }

    public static void unRegisterContextForBanner(Context activityContext) {
        AppUtils.unRegisterContextForBanner(activityContext);
    }

    public RemoteAdsConfig getRemoteConfig() {
        return mAdsRemoteConfig;
    }

    public void setRemoteConfig(RemoteAdsConfig remoteConfig) {
        mAdsRemoteConfig = remoteConfig;
    }

    /**
     * On Android or Unity builds the Java controllers are configured and get this manager as
     * listener; on any other platform the JNI controllers are configured and no listener is set.
     * Queue timers are not started here; that takes startQueueTimer() or recoveryAds().
     */
    public void setup(int ads_bits, boolean bDebugMode) {
        if ((AppPlateform.isAndroid()) || AppPlateform.isUnity3D()) {
            if ((ads_bits & AD_BANNER) == AD_BANNER) {
                BannerAds.getInstance().setDebugMode(bDebugMode);
                BannerAds.getInstance().setInited(true);
                BannerAds.getInstance().setAdsListener(this);
            }
            if ((ads_bits & AD_RECT) == AD_RECT) {
                RectAds.getInstance().setDebugMode(bDebugMode);
                RectAds.getInstance().setInited(true);

                // JNI回调U3D
                if (AppPlateform.isUnity3D()) {
                    // The rect controller reports back to this manager only under Unity, where its
                    // callbacks can reach the Unity listener.
                    RectAds.getInstance().setAdsListener(this);
                }
            }
            if ((ads_bits & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAds.getInstance().setDebugMode(bDebugMode);
                InterstitialAds.getInstance().setInited(true);
                InterstitialAds.getInstance().setAdsListener(this);
            }
            if ((ads_bits & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAds.getInstance().setDebugMode(bDebugMode);
                HouseInterstitialAds.getInstance().setInited(true);
                HouseInterstitialAds.getInstance().setAdsListener(this);
            }
            if ((ads_bits & AD_REWARDED) == AD_REWARDED) {
                RewardedAds.getInstance().setDebugMode(bDebugMode);
                RewardedAds.getInstance().setInited(true);
                RewardedAds.getInstance().setAdsListener(this);
            }
        } else {
            if ((ads_bits & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setDebugMode(bDebugMode);
                BannerAdsJni.getInstance().setInited(true);
            }
            if ((ads_bits & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(bDebugMode);
                InterstitialAdsJni.getInstance().setInited(true);
            }
            // On the JNI path the house interstitial flag reuses the interstitial JNI object and
            // only sets its debug mode, not its inited flag.
            if ((ads_bits & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(bDebugMode);
            }
            if ((ads_bits & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setDebugMode(bDebugMode);
                RewardedAdsJni.getInstance().setInited(true);
            }
        }

        // cache all registered ad ids
        adsIdTmpList = cacheAdsIDtoTmpList();

        // The flag is raised only after the controllers and the id snapshot are ready, so the
        // gated methods run against a configured manager.
        bInited = true;

        // initHandler() keeps an existing handler and creates one only when none exists.
        initHandler();
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public void setUnityMsgLister(UnityMessageListener messageLister) {
        this.unityMessageListener = messageLister;
    }

    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }


    // start our interval timer
    public void startQueueTimer(int queueType) {
        // Only the single flags AD_BANNER, AD_INTERSTITIAL, AD_HOUSE_INTERSITIAL and AD_REWARDED
        // start anything; AD_RECT and combined bit values fall through. Each call schedules a new
        // pair of periodic tasks and stores their futures in the fields.
        switch (queueType) {
            case AD_BANNER: {
                initBannerQueueTimer();
            }
            break;
            case AD_INTERSTITIAL: {
                initInterstitialQueueTimer();
            }
            break;
            case AD_HOUSE_INTERSITIAL: {
                initHouseInterstitialQueueTimer();
            }
            break;
            case AD_REWARDED: {
                initRewardedQueueTimer();
            }
            break;
        }
    }

    public void setBannerPositionXY(int x, int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPosition(x, y);
        }
    }

    public void setBannerPositionY(int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPositionVertical(y);
        }
    }

    /**
     * Only banners take a layout; every other value maps to a type with no branch here and is
     * ignored.
     */
    public void setBannerPosition(int ad_type, int layout) {
        AdType eAdType = getAdType(ad_type);

        switch (eAdType) {
            case AdTypeNone: {

            }
            break;

            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setLayout(layout);
                }
            }
            break;
        }
    }

    /*
    设置Banner广告刷新间隔，单位秒。
    如果不设置刷新间隔，无需调用此函数。
     */
    public void setRefreshInterval(int adType, int intervalInSeconds) {
        AdType eAdType = getAdType(adType);
        // Any type other than banners lands in the default branch and is ignored.
        switch (eAdType) {
            case AdTypeBannerAds :
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setRefreshInterval(intervalInSeconds);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 对参数 hidden 的解释，请参见 BannerAds 中的api
     * @param ad_type
     * @param hidden
     */
    @Deprecated
    protected void setHidden(int ad_type, boolean hidden) {
        AdType eAdType = getAdType(ad_type);

        switch (eAdType) {
            case AdTypeNone: {

            }
            break;

            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    // NOTE: 这里别接口使用一致，所以这里实参需要取反后再传到具体的广告类去方法
                    BannerAds.getInstance().setVisible(!hidden);
                }
            }
            break;
        }
    }

    /**
     * Returns the manifest meta-data value for the key; null when the key is empty or no
     * application context is available.
     */
    public String getAdPluginName(String key) {
        if (!TextUtils.isEmpty(key)) {
            Context appContext = CustomActivityManager.getInstance().getApplicationContext();
            if (appContext != null) {
                return AppUtils.getMetaData(appContext, key);
            }
        }
        return null;
    }

    /**
     * Banners report the unit id of their current banner and both interstitial kinds report their
     * current ad's id. Rewarded, native, rect and unknown types leave the result empty, and a null
     * id is turned into "", so callers get a non-null string.
     */
    public String getAdid(int ad_type) {
        AdType eAdType = getAdType(ad_type);
        String adid = "";
        switch (eAdType) {
            case AdTypeNone: {

            }
            break;

            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    adid = BannerAds.getInstance().mBanner.getAdUnitId();
                }
            }
            break;

            case AdTypeInterstitialAds: {
                if (InterstitialAds.getInstance() != null) {
                    adid = InterstitialAds.getInstance().mInterstitial.getAdId();
                }
            }
            break;

            case AdTypeHouseInterstitialAds: {
                if (HouseInterstitialAds.getInstance() != null) {
                    adid = HouseInterstitialAds.getInstance().mInterstitial.getAdId();
                }
            }
            break;

            case AdTypeRewardedAds: {
                // This branch only touches the rewarded singleton and leaves adid as "".
                RewardedAds.getInstance();
            }
            break;

            case AdTypeNativeAds: {

            }
            break;
        }
        if (adid == null){
            adid = "";
        }

        return adid;
    }

    public boolean isAdsInterrupted()
    {
        return mAdsInterrupted;
    }

    /**
     * Interrupts the ads requests and releases the queue timers.
     */
    public void interruptAds() {
        // Only the first call after setup or recovery has any effect. It cancels the queue tasks
        // and the handler before telling each controller to stop requesting; the queued ads stay
        // in their lists, so recovery can resume them.
        if (bInited) {
            if (mAdsInterrupted == false) {
                mAdsInterrupted = true;
                releaseTimerAndHandler();
                BannerAds.getInstance().interruptRequests();
                InterstitialAds.getInstance().interruptRequests();
                HouseInterstitialAds.getInstance().interruptRequests();
                RectAds.getInstance().interruptRequests();
                RewardedAds.getInstance().interruptRequests();
            }
        }
    }

    /**
     * Rebuilds the handler first, then the timers, and then lets the controllers request again.
     * initTimers() restarts all four queue families, including any that startQueueTimer never
     * started before the interruption.
     */
    public void recoveryAds() {
        if (bInited) {
            if (mAdsInterrupted) {
                mAdsInterrupted = false;
                initHandler();
                initTimers();
                BannerAds.getInstance().recoveryRequests();
                InterstitialAds.getInstance().recoveryRequests();
                HouseInterstitialAds.getInstance().recoveryRequests();
                RectAds.getInstance().recoveryRequests();
                RewardedAds.getInstance().recoveryRequests();
            }
        }
    }

    /**
     * Each controller preloads only if setup() marked it inited, which depends on the bits passed
     * to setup().
     */
    public void preloadAll() {
        if (!bInited) {
            return;
        }
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preload();
        }
        if (RectAds.getInstance().isInited()) {
            RectAds.getInstance().preload();
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preload();
        }
        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().preload();
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preload();
        }
    }

    /**
     * Preloads a single ad type.
     *
     * @param ad_type
     */
    @Deprecated
    protected void preloadAd(int ad_type) {
        // Unlike preloadAll, this path does not check bInited; native and unknown types do
        // nothing.
        AdType eAdType = getAdType(ad_type);

        switch (eAdType) {
            case AdTypeNone: {

            }
            break;

            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().preload();
                }
            }
            break;

            case AdTypeRectAds: {
                if (RectAds.getInstance() != null) {
                    RectAds.getInstance().preload();
                }
            }
            break;

            case AdTypeInterstitialAds: {
                if (InterstitialAds.getInstance() != null) {
                    InterstitialAds.getInstance().preload();
                }
            }
            break;

            case AdTypeHouseInterstitialAds: {
                if (HouseInterstitialAds.getInstance() != null) {
                    HouseInterstitialAds.getInstance().preload();
                }
            }
            break;

            case AdTypeRewardedAds: {
                if (RewardedAds.getInstance() != null) {
                    RewardedAds.getInstance().preload();
                }
            }
            break;

            case AdTypeNativeAds: {

            }
            break;
        }
    }

    /**
     * Banners count as shown once show() is called, because that call returns no result; the
     * fullscreen types return what their controller reports. Native, none and unknown types return
     * false.
     */
    public boolean showAd(int ad_type) {
        if (!bInited) {
            return false;
        }

        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }

        boolean isShow = false;

        AdType eAdType = getAdType(ad_type);

        switch (eAdType) {
            case AdTypeNone: {

            }
            break;

            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().show();
                    isShow = true;
                }
            }
            break;

            case AdTypeInterstitialAds: {
                if (InterstitialAds.getInstance() != null) {
                    isShow = InterstitialAds.getInstance().show();
                }
            }
            break;

            case AdTypeHouseInterstitialAds: {
                if (HouseInterstitialAds.getInstance() != null) {
                    isShow = HouseInterstitialAds.getInstance().show();
                }
            }
            break;

            case AdTypeRewardedAds: {
                if (RewardedAds.getInstance() != null) {
                    isShow = RewardedAds.getInstance().show();
                }
            }
            break;

            case AdTypeNativeAds: {

            }
            break;
        }
        return isShow;
    }

    /**
     * Only banners can be removed; other types fall to the default branch.
     */
    public void removeAd(int ad_type) {
        if (!bInited) {
            return;
        }

        AdType eAdType = getAdType(ad_type);
        switch (eAdType) {
            case AdTypeBannerAds: {
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().remove();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Synchronized, so two callers cannot both pass a contains() check and add the same ad twice
     * to one list. unitCount is the number of units of that type and feeds only the local queue
     * rule. For example, a banner with priority 3 and unitCount 4 fails the local rule (3 < 4/2+1
     * = 3 is false) and goes to queue 2. Objects other than BannerAd and AdSlot are ignored.
     */
    public synchronized void cacheToQueue(int unitCount, Object adObj) {

        if (adObj == null) {
            return;
        }

        if (adObj instanceof BannerAd) {
            BannerAd adObject = (BannerAd) adObj;
            int indexRank = adObject.getPriority();

            //add to queue
            TLog.i(TAG, "Cache banner to request-queue:" + adObject.getAdUnitId());
            if (canCacheInQueue1(unitCount, indexRank, adObj)) {
                if (!cacheBannersQueue.contains(adObject)) {
                    cacheBannersQueue.add(adObject);
                }
            } else {
                if (!cacheBannersQueue2.contains(adObject)) {
                    cacheBannersQueue2.add(adObject);
                }
            }
        } else if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            int indexRank = adSlot.getPriority();

            TLog.i(TAG, "Cache fullscreen ad to request-queue:" + adSlot.getAdUnitId());
            // The AdSlot's own type picks the list family: house interstitial and rewarded have
            // their own lists, and every other type goes to the interstitial lists.
            if (adSlot.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (canCacheInQueue1(unitCount, indexRank, adObj)) {
                    if (!cacheHouseInterstitialsQueue.contains(adSlot)) {
                        cacheHouseInterstitialsQueue.add(adSlot);
                    }
                } else {
                    if (!cacheHouseInterstitialsQueue2.contains(adSlot)) {
                        cacheHouseInterstitialsQueue2.add(adSlot);
                    }
                }
            } else if (adSlot.getAdType() == AdType.AdTypeRewardedAds) {
                if (canCacheInQueue1(unitCount, indexRank, adObj)) {
                    if (!cacheRewardsQueue.contains(adSlot)) {
                        cacheRewardsQueue.add(adSlot);
                    }
                } else {
                    if (!cacheRewardsQueue2.contains(adSlot)) {
                        cacheRewardsQueue2.add(adSlot);
                    }
                }
            } else {
                if (canCacheInQueue1(unitCount, indexRank, adObj)) {
                    if (!cacheInterstitialsQueue.contains(adSlot)) {
                        cacheInterstitialsQueue.add(adSlot);
                    }
                } else {
                    if (!cacheInterstitialsQueue2.contains(adSlot)) {
                        cacheInterstitialsQueue2.add(adSlot);
                    }
                }
            }
        }
    }

    /**
     * queueNo 1 checks queue 1 and any other value checks queue 2; a null object is never reported
     * as contained.
     */
    public boolean checkContainedInQueue(Object adObj, int queueNo) {
        boolean isContained = false;
        if (adObj == null) {
            return isContained;
        }
        if (adObj instanceof BannerAd) {
            if (queueNo == 1) { //startQueue_1
                isContained = cacheBannersQueue.contains(adObj);
            } else {
                isContained = cacheBannersQueue2.contains(adObj);
            }
        } else if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            if (adSlot.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (queueNo == 1) { //startQueue_1
                    isContained = cacheHouseInterstitialsQueue.contains(adObj);
                } else {
                    isContained = cacheHouseInterstitialsQueue2.contains(adObj);
                }
            } else if (adSlot.getAdType() == AdType.AdTypeRewardedAds) {
                if (queueNo == 1) { //startQueue_1
                    isContained = cacheRewardsQueue.contains(adObj);
                } else {
                    isContained = cacheRewardsQueue2.contains(adObj);
                }
            } else {
                if (queueNo == 1) { //startQueue_1
                    isContained = cacheInterstitialsQueue.contains(adObj);
                } else {
                    isContained = cacheInterstitialsQueue2.contains(adObj);
                }
            }
        }
        return isContained;
    }

    /**
     * Removes the ad from both queues of its type, so a caller does not need to know which queue
     * holds it; a missing entry is skipped through the contains() checks.
     */
    public void removeFromQueue(Object adObj) {
        if (adObj == null) {
            return;
        }
        if (adObj instanceof BannerAd) {
            if (cacheBannersQueue.contains(adObj)) {
                cacheBannersQueue.remove(adObj);
            }
            if (cacheBannersQueue2.contains(adObj)) {
                cacheBannersQueue2.remove(adObj);
            }
        }
        if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            if (adSlot.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (cacheHouseInterstitialsQueue.contains(adObj)) {
                    cacheHouseInterstitialsQueue.remove(adObj);
                }
                if (cacheHouseInterstitialsQueue2.contains(adObj)) {
                    cacheHouseInterstitialsQueue2.remove(adObj);
                }
            } else if (adSlot.getAdType() == AdType.AdTypeRewardedAds) {
                if (cacheRewardsQueue.contains(adObj)) {
                    cacheRewardsQueue.remove(adObj);
                }
                if (cacheRewardsQueue2.contains(adObj)) {
                    cacheRewardsQueue2.remove(adObj);
                }
            } else {
                if (cacheInterstitialsQueue.contains(adObj)) {
                    cacheInterstitialsQueue.remove(adObj);
                }
                if (cacheInterstitialsQueue2.contains(adObj)) {
                    cacheInterstitialsQueue2.remove(adObj);
                }
            }
        }
    }

    /**
     * ad_type is compared against each AdType's getValue(), not against the AD_* bit constants of
     * this class; a value with no match becomes AdTypeNone, which the callers' switches treat as a
     * no-op.
     */
    private AdType getAdType(int ad_type) {
        AdType eAdType = AdType.AdTypeNone;

        if (ad_type == AdType.AdTypeBannerAds.getValue()) {
            eAdType = AdType.AdTypeBannerAds;
        } else if (ad_type == AdType.AdTypeInterstitialAds.getValue()) {
            eAdType = AdType.AdTypeInterstitialAds;
        } else if (ad_type == AdType.AdTypeHouseInterstitialAds.getValue()) {
            eAdType = AdType.AdTypeHouseInterstitialAds;
        } else if (ad_type == AdType.AdTypeRewardedAds.getValue()) {
            eAdType = AdType.AdTypeRewardedAds;
        } else if (ad_type == AdType.AdTypeNativeAds.getValue()) {
            eAdType = AdType.AdTypeNativeAds;
        } else if (ad_type == AdType.AdTypeNone.getValue()) {
            eAdType = AdType.AdTypeNone;
        } else if (ad_type == AdType.AdTypeRectAds.getValue()) {
            eAdType = AdType.AdTypeRectAds;
        }

        return eAdType;
    }

    /**
     * ad_type is not consulted here or in getAdBannerWidth; the banner controller's view size is
     * returned, or 0 without a controller.
     */
    public int getAdBannerHeight(int ad_type) {
        int height = 0;

        BannerAds bannerAds = BannerAds.getInstance();
        if (bannerAds != null) {
            height = bannerAds.getAdViewHeight();
        }

        return height;
    }

    public int getAdBannerWidth(int ad_type) {
        int width = 0;

        BannerAds bannerAds = BannerAds.getInstance();
        if (bannerAds != null) {
            width = bannerAds.getAdViewWidth();
        }

        return width;
    }

    @Override
    public void onAdsLoaded(AdType adType) {
        // Load events are only logged and are not forwarded to Unity.
        TLog.d("AdsManager", "call back onAdsLoaded----" + adType);
    }

    @Override
    public void onAdsLoadedWithInfo(AdType adType, Object args) {

    }

    /**
     * Failures are only logged here; the WithInfo variant does nothing.
     */
    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode errorCode) {
        TLog.d("AdsManager","call back onAdsFailed----"+adType);
    }

    @Override
    public void onAdsFailedWithInfo(AdType adType, AdsErrorCode errorCode, Object extraInfo) {

    }

    /**
     * Sends an "OnAdsClicked" message whose JSON holds ad_type as the string form of the enum's
     * value. If put() throws, the exception is printed and an empty JSON object is sent instead.
     */
    @Override
    public void onAdsClicked(AdType adType) {
        TLog.d("AdsManager", "call back onAdsClicked----" + adType);
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String msg = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", msg);
        }
    }

    @Override
    public void onAdsClickedWithInfo(AdType adType, Object args) {

    }

    /**
     * Same message shape as the click callback, sent under the method name "OnAdsCollapsed".
     */
    @Override
    public void onAdsCollapsed(AdType adType) {
        TLog.d("AdsManager"," call back onAdsCollapsed----"+adType);

        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String msg = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", msg);
        }
    }

    @Override
    public void onAdsCollapsedWithInfo(AdType adType, Object args) {

    }

    /**
     * Same message shape as the click callback, sent under the method name "OnAdsExpanded".
     */
    @Override
    public void onAdsExpanded(AdType adType) {
        TLog.d("AdsManager","call back onAdsExpanded----"+adType);

        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String msg = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", msg);
        }
    }

    /**
     * Sends under the same "OnAdsExpanded" name as the plain callback, adding ad_id when the
     * argument is a banner or AdSlot with a non-empty unit id, so the receiver must accept both
     * shapes.
     */
    @Override
    public void onAdsExpandedWithInfo(AdType adType, Object args) {
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
                String ad_id = getAdIdFromAdObj(args);
                if (!TextUtils.isEmpty(ad_id)) {
                    jsonObject.put("ad_id", ad_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String msg = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", msg);
        }
    }

    /**
     * Both amount and the skip flag are sent as strings; the flag is "1" when skipped and "0"
     * otherwise, so a 5-coin reward that was not skipped sends amount "5" and isskipped "0".
     */
    @Override
    public void onRewarded(String rewardItemName, int amount, boolean isSkipped) {
        TLog.d("AdsManager", "call back onRewarded----");

        if (unityMessageListener != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("item_name", rewardItemName);
                jsonObject.put("amount", String.valueOf(amount));
                jsonObject.put("isskipped", String.valueOf(isSkipped ? 1 : 0));
                String msg = jsonObject.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While creation keeps failing, every call tries prepareAmzApsSDK again.
     */
    public MkBaseMediationSDKInitUtil getAmzApsSDKUtil() {

        if (mAmzApsSDKUtil == null) {
            prepareAmzApsSDK();
        }

        return mAmzApsSDKUtil;
    }

    /**
     * True only once the initializer object has been created.
     */
    public boolean isSupportAmazonAps() {
        return getAmzApsSDKUtil() != null;
    }

    /**
     * Reads the app id from the manifest and, if its format matches, fetches the remote config
     * over Volley. The adapter class names listed in its initializer settings are turned into
     * vendor aliases for MkMediationSDKsMonitor. Returns quietly without an application context,
     * without an app id, or when the id has a different format.
     */
    public void init3rdPartyAdsSDKsForGMA() {

        final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return;
        }

        String appId = AppUtils.getMetaData(appContext, "ADMOB_APP_ID");
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        // A matching id is "ca-app-pub-", 16 digits, '~' and 10 digits, so it is always exactly 38
        // characters long.
        boolean isAdmobAppId = appId.matches("^ca-app-pub-[0-9]{16}~[0-9]{10}$");
        if (isAdmobAppId) {
            // "ca-app-pub-" is 11 characters and the 16 digits bring index 27 to the '~', so
            // client takes characters 0 to 26 and appCC takes the 10 digits after the '~'.
            String client = appId.substring(0, 27);
            String appCC = appId.substring(28);

            // use admob's server
            final int CLD_MODE_USE_CLD = 1;
            // The request always asks for cld_mode 1, built with the device locale.
            String fetchCldUrl = String.format(Locale.getDefault(), "https://googleads.g.doubleclick.net/getconfig/pubsetting?client=%1$s&admob_appcc=%2$s&cld_mode=%3$d", client, appCC, CLD_MODE_USE_CLD);

            String rdIdParam = null;
            // The advertising id is appended only if fetchAdvertisingIdInfo has already finished
            // and ad tracking is not limited; otherwise the URL goes out without rdid.
            String advertisingId = getAdvertisingId();
            if (advertisingId != null) {
                rdIdParam = String.format("&rdid=%1$s&idtype=adid", advertisingId);
                fetchCldUrl = fetchCldUrl.concat(rdIdParam);
            } else {
                TLog.w(TAG, "Advertising id is null ");
            }

            // A new request queue is created for each call and stopped in both the success and
            // error callbacks, so it serves only this one request.
            RequestQueue queue = Volley.newRequestQueue(appContext);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, fetchCldUrl, null, response -> {
                queue.stop();

                AdmobInitializationSettings initializerSettings = getInitializerSettingsFromCLDJson(response);

                // If the response yields no initializer settings, the monitor is not set up at
                // all.
                if (initializerSettings != null) {

                    List<String> mediationSDK = new ArrayList<>();

                    for (String className : initializerSettings.getConfig().keySet()) {
                        TLog.d(TAG, "initializationSettings: adapter class name = " + className);

                        // Adapter classes outside the known six give null and are skipped; known
                        // ones are upper-cased before being passed on.
                        String adSdkKey = getAdSdkAliasByMediationAdapterClassName(className);
                        if (!TextUtils.isEmpty(adSdkKey)) {
                            mediationSDK.add(adSdkKey.toUpperCase());
                        }
                    }

                    MkMediationSDKsMonitor.getInstance().setup(mediationSDK);
                }
            }, error -> queue.stop());

            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Skips the remote config and asks the monitor to initialize one vendor SDK directly by its
     * vendor name.
     */
    public void init3dPartAdsSDKDirectly() {
        MkMediationSDKsMonitor.getInstance().initSpecifiedAdsSDK(AdVendor.APPLOVIN.getVendorName());
    }

    public void fetchAdvertisingIdInfo() {
        // The lookup runs on its own thread because AdvertisingIdClient blocks and must not be
        // called on the main thread. Any exception is swallowed, leaving adIdInfo with its
        // previous value.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdsManager.adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(CustomActivityManager.getInstance().getApplicationContext());
                } catch (Exception e) {

                }
            }
        });
        thread.start();
    }

    public static String getAdvertisingId() {
        // Null when the info has not been fetched yet or the user has limited ad tracking.
        return adIdInfo != null && !adIdInfo.isLimitAdTrackingEnabled() ? adIdInfo.getId() : null;
    }

    /**
     * In the background nothing is loaded and the ad stays at the head, so the next tick tries it
     * again. An inactive ad is also left in place. When loadFromQueue reports the ad taken, it is
     * removed from both queues of its type; otherwise it stays at the head. Logged ad numbers are
     * priority + 1, so priority 0 appears as Ad_1.
     */
    private void doInterstitialReq(AdSlot ad, int queueNo) {
        String logTag = AdSlot.logTagFor(ad);
        boolean isInBackground = CustomActivityManager.getInstance().isAppBackground();
        if (!isInBackground) {
            if (ad.isActive()) {
                boolean isRemoved = ad.loadFromQueue(queueNo);
                if (isRemoved) {
                    removeFromQueue(ad);
                    TLog.d(logTag, "Ad_" + (ad.getPriority() + 1) + " is removed from queue_" + queueNo);
                } else {
                    TLog.d(logTag, "Ad_" + (ad.getPriority() + 1) + " can not be removed from queue_" + queueNo + ",since request was canceled!");
                }
            }
        } else {
            TLog.d(logTag, "App in background? Queue_" + queueNo + "'s timer keeps running to wait for Interstitial Ads resume!");
        }
    }

    /**
     * Same flow as doInterstitialReq for banners: it waits while the app is in the background,
     * skips inactive ads, and removes the head only when loadFromQueue reports it taken.
     */
    private void doBannerReq(BannerAd ad, int queueNo) {
        boolean isInBackground = CustomActivityManager.getInstance().isAppBackground();
        if (!isInBackground) {
            if (ad.isActive()) {
                boolean isRemoved = ad.loadFromQueue(queueNo);
                if (isRemoved) {
                    TLog.d("BannerLog", "Ad_" + (ad.getPriority() + 1) + " is removed from queue_" + queueNo);
                    removeFromQueue(ad);
                } else {
                    TLog.d("BannerLog", "Ad_" + (ad.getPriority() + 1) + " can not be removed from queue_" + queueNo + ",since request was canceled!");
                }
            }
        } else {
            TLog.d("BannerLog", "App in background? Queue_" + queueNo + "'s timer keeps running to wait for Banner Ads resume!");
        }
    }

    private void doRewardReq(RewardedPlaceholder ad) {
    }

    private void doRectReq(MkRectAd ad) {
    }

    private long getFirstTime(int intervalSeconds) {
        // Converts seconds to milliseconds for the first delay, which equals the period: 10 gives
        // 10000, so the first run comes one full interval after scheduling.
        return intervalSeconds * 1000;
    }

    /**
     * Starts all four queue families; used by recoveryAds().
     */
    private void initTimers() {
        initBannerQueueTimer();
        initInterstitialQueueTimer();
        initHouseInterstitialQueueTimer();
        initRewardedQueueTimer();
    }

    private void initAllIntervalValues() {
        // This runs at the start of every init*QueueTimer call, so newly scheduled tasks pick up
        // the current remote values, while tasks already running keep their old period.
        if (mAdsRemoteConfig != null) {
            // a timer the remote config leaves out (-1) keeps its default
            mQ1Q2Interval = positiveOr(mAdsRemoteConfig.getRequestTimeInterval(), mQ1Q2Interval);
            mBannerQ1Interval = positiveOr(mAdsRemoteConfig.getBannerQ1Timer(), mBannerQ1Interval);
            mBannerQ2Interval = positiveOr(mAdsRemoteConfig.getBannerQ2Timer(), mBannerQ2Interval);
            mInterstitialQ1Interval = positiveOr(mAdsRemoteConfig.getInterstitialQ1Timer(), mInterstitialQ1Interval);
            mInterstitialQ2Interval = positiveOr(mAdsRemoteConfig.getInterstitialQ2Timer(), mInterstitialQ2Interval);
        }
    }

    private static int positiveOr(int value, int defaultValue) {
        // Example: a remote value of 15 gives 15, while 0 or -1 keeps the default.
        return value > 0 ? value : defaultValue;
    }

    /**
     * Schedules the two banner queue tasks on the shared scheduled pool, so they run on pool
     * threads rather than the main thread. With Q1 = 10 and Q2 = 20, queue 1 is tried at 10 s, 20
     * s, 30 s and so on after scheduling, and queue 2 at 20 s, 40 s and so on.
     */
    private void initBannerQueueTimer() {
        initAllIntervalValues();

        mBannerQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue(AD_BANNER);
            }}, getFirstTime(mBannerQ1Interval), mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mBannerQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue2(AD_BANNER);
            }}, getFirstTime(mBannerQ2Interval), mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Same scheduling as the banner queues, using the two interstitial intervals.
     */
    private void initInterstitialQueueTimer() {
        initAllIntervalValues();

        mInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AdsManager.AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AdsManager.AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * House interstitial queues reuse the two interstitial intervals and the shared interstitial
     * queue handlers, selected by AD_HOUSE_INTERSITIAL.
     */
    private void initHouseInterstitialQueueTimer() {
        initAllIntervalValues();

        mHouseInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AdsManager.AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mHouseInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AdsManager.AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Rewarded queues also reuse the two interstitial intervals and are drained by the
     * interstitial handlers through AD_REWARDED.
     */
    private void initRewardedQueueTimer() {
        initAllIntervalValues();

        mRewardedQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AdsManager.AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mRewardedQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AdsManager.AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the head entry is tried on each tick, so with a 10-second interval and three queued
     * banners the third is reached no sooner than the third tick, and only if the first two were
     * removed.
     */
    private void handleBannerRequestInQueue(int queueType) {
        switch (queueType) {
            case AD_BANNER:
                if (!cacheBannersQueue.isEmpty ()) {
                    doBannerReq (cacheBannersQueue.get (0), 1);
                }
                break;
            case AD_RECT:
                if (!cacheRectsQueue.isEmpty ()) {
                    doRectReq (cacheRectsQueue.get (0));
                }
                break;
        }
    }

    /**
     * Queue 2 counterpart of handleBannerRequestInQueue; it logs and loads with queue number 2.
     */
    private void handleBannerRequestInQueue2(int queueType) {
        switch (queueType) {
            case AD_BANNER:
                if (!cacheBannersQueue2.isEmpty()) {
                    doBannerReq(cacheBannersQueue2.get(0), 2);
                }
                break;
            case AD_RECT:
                if (!cacheRectsQueue2.isEmpty()) {
                    doRectReq(cacheRectsQueue2.get(0));
                }
                break;
        }
    }

    /**
     * All three fullscreen types share doInterstitialReq; the flag only selects which queue 1 list
     * supplies the head.
     */
    private void handleInterstitialRequestInQueue(int queueType) {
        switch (queueType) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue.isEmpty ()) {
                    doInterstitialReq(cacheInterstitialsQueue.get(0), 1);
                }
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue.isEmpty ()) {
                    doInterstitialReq(cacheHouseInterstitialsQueue.get(0), 1);
                }
                break;
            case AD_REWARDED:
                if (!cacheRewardsQueue.isEmpty ()) {
                    doInterstitialReq(cacheRewardsQueue.get(0), 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queue 2 counterpart; the head is loaded with queue number 2.
     */
    private void handleInterstitialRequestInQueue2(int queueType) {
        switch (queueType) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue2.isEmpty()) {
                    doInterstitialReq(cacheInterstitialsQueue2.get(0), 2);
                }
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue2.isEmpty()) {
                    doInterstitialReq(cacheHouseInterstitialsQueue2.get(0), 2);
                }
                break;
            case AD_REWARDED:
                if (!cacheRewardsQueue2.isEmpty ()) {
                    doInterstitialReq(cacheRewardsQueue2.get(0), 2);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The message codes in the switch map onto the same queue handlers that the periodic tasks
     * call, but run them on the main thread when such a message is delivered.
     */
    private void initHandler() {
        // dispatches queued ad requests posted as messages
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case 70002:
                            handleBannerRequestInQueue(AD_BANNER);
                            break;
                        case 70003:
                            handleBannerRequestInQueue2(AD_BANNER);
                            break;
                        case 70004:
                            handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                            break;
                        case 70005:
                            handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                            break;
                        case 70006:
                            handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                            break;
                        case 70007:
                            handleInterstitialRequestInQueue2 (AD_HOUSE_INTERSITIAL);
                            break;
                        case 70008:
                            handleInterstitialRequestInQueue(AD_REWARDED);
                            break;
                        case 70009:
                            handleInterstitialRequestInQueue2 (AD_REWARDED);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    private void releaseTimerAndHandler() {

        // Each Timer is purged and then cancelled, which discards its scheduled tasks; the field
        // is then nulled so a later call skips it.
        if (mBannerQueue1Timer != null) {
            mBannerQueue1Timer.purge();
            mBannerQueue1Timer.cancel();
            mBannerQueue1Timer = null;
        }
        if (mBannerQueue2Timer != null) {
            mBannerQueue2Timer.purge();
            mBannerQueue2Timer.cancel();
            mBannerQueue2Timer = null;
        }
        if (mInterstitialQueue1Timer != null) {
            mInterstitialQueue1Timer.purge();
            mInterstitialQueue1Timer.cancel();
            mInterstitialQueue1Timer = null;
        }
        if (mInterstitialQueue2Timer != null) {
            mInterstitialQueue2Timer.purge();
            mInterstitialQueue2Timer.cancel();
            mInterstitialQueue2Timer = null;
        }

        if (mBannerQueue1Future != null) {
            // cancel(false) lets a run already in progress finish but stops all later runs.
            mBannerQueue1Future.cancel(false);
            mBannerQueue1Future = null;
        }
        if (mBannerQueue2Future != null) {
            mBannerQueue2Future.cancel(false);
            mBannerQueue2Future = null;
        }
        if (mInterstitialQueue1Future != null) {
            mInterstitialQueue1Future.cancel(false);
            mInterstitialQueue1Future = null;
        }
        if (mInterstitialQueue2Future != null) {
            mInterstitialQueue2Future.cancel(false);
            mInterstitialQueue2Future = null;
        }
        if (mHouseInterstitialQueue1Future != null) {
            mHouseInterstitialQueue1Future.cancel(false);
            mHouseInterstitialQueue1Future = null;
        }
        if (mHouseInterstitialQueue2Future != null) {
            mHouseInterstitialQueue2Future.cancel(false);
            mHouseInterstitialQueue2Future = null;
        }
        if (mRewardedQueue1Future != null) {
            mRewardedQueue1Future.cancel(false);
            mRewardedQueue1Future = null;
        }
        if (mRewardedQueue2Future != null) {
            mRewardedQueue2Future.cancel(false);
            mRewardedQueue2Future = null;
        }

        // Pending messages with these codes are removed and the handler is dropped, so
        // initHandler() builds a new one on recovery.
        if (mHandler != null) {
            mHandler.removeMessages(70002);
            mHandler.removeMessages(70003);
            mHandler.removeMessages(70004);
            mHandler.removeMessages(70005);
            mHandler.removeMessages(70008);
            mHandler.removeMessages(70009);
            mHandler = null;
        }
    }

    /**
     * With the default gap of 3 seconds, a last request at 10000 ms and a current time of 12500 ms
     * gives 2500 < 3000, so false; at 13000 ms it gives true. -1 means nothing was requested yet
     * and always passes.
     */
    private boolean canDoAdsReq(long lastReqTime) {
        if (lastReqTime == -1) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        return ((currentTime - lastReqTime) >= mQ1Q2Interval * 1000);
    }

    private boolean checkValueAvliable(String value) {
        // A null or empty value is never usable.
        if (!TextUtils.isEmpty(value)) {
            // placeholder values are not usable
            return !value.startsWith("Replace to");
        }
        return false;
    }

    /**
     * Counts entries that contain targetId as a substring, so a target of "123" against ["x123",
     * "y123"] gives 2 and is a repeat, while a single match is not. A null snapshot gives false.
     */
    public boolean isAdIdRepeat(String targetId) {
        boolean isRepeat = false;
        if (adsIdTmpList != null) {
            int matchCount = 0;
            for (int i = 0; i < adsIdTmpList.size(); i++) {
                String tmpItem = adsIdTmpList.get(i);
                if (tmpItem.contains(targetId)) {
                    matchCount++;
                }
            }
            if (matchCount > 1) {
                isRepeat = true;
            }
        }
        return isRepeat;
    }

    /**
     * Banners and AdSlots give their unit id; any other object, or null, gives null.
     */
    private String getAdIdFromAdObj(Object adObj) {

        if (adObj == null) {
            return null;
        }

        String id = null;
        if (adObj instanceof BannerAd) {
            BannerAd adObject = (BannerAd) adObj;
            id = adObject.getAdUnitId();
        } else if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            id = adSlot.getAdUnitId ();
        }
        return id;
    }

    /**
     * Returns true when there is no remote config or it has no ids for the object's type, which
     * sends canCacheInQueue1 to the local rule. Objects that are neither banners nor AdSlots are
     * looked up as AdTypeNone.
     */
    private boolean isRemoteIdNullOrEmpty(Object adObj) {

        RemoteAdsConfig config = AdsManager.getInstance().getRemoteConfig();
        if (config == null) {
            return true;
        }
        final Context context =  CustomActivityManager.getInstance().getApplicationContext();
        AdType adType = AdType.AdTypeNone;
        if (adObj instanceof BannerAd) {
            adType = AdType.AdTypeBannerAds;
        } else if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            adType = adSlot.getAdType();
        }
        String ids = config.getAdsIds(context, adType);
        return TextUtils.isEmpty(ids);
    }

    /**
     * The two remote checks below compare against 1-based seat numbers, so priority 0 is seat 1.
     */
    private boolean canCacheInQueue1(int unitCount, int indexRank, Object adObj) {
        // ad types without a remote rule default to queue 1
        boolean isInQeueue1 = true;
        int seatIndex = indexRank + 1;

        String logTag = "Banner";
        if (adObj instanceof AdSlot) {
            AdSlot adSlot = (AdSlot) adObj;
            AdType adType = adSlot.getAdType();
            if (adType == AdType.AdTypeHouseInterstitialAds) {
                logTag = "House";
            } else if (adType == AdType.AdTypeRewardedAds) {
                logTag = "Reward";
            } else {
                logTag = "Interstitial";
            }
        }else if (adObj instanceof MkRectAd) {
            logTag = "Rect";
        }

        if (isRemoteIdNullOrEmpty(adObj)) {
            // Local rule: ranks below unitCount/2 + 1 go to queue 1. With 4 units the bound is 3,
            // so ranks 0 to 2 go to queue 1 and rank 3 to queue 2; with 5 units the bound is still
            // 3, so ranks 3 and 4 go to queue 2.
            isInQeueue1 = (indexRank < ((unitCount / 2) + 1));
            TLog.d(TAG,"Local Queue Rule -> "+ logTag +" Local ID" + seatIndex + (!isInQeueue1 ? " in Queue2" : " in Queue1 "));
        } else {
            RemoteAdsConfig config = AdsManager.getInstance().getRemoteConfig();
            if (adObj instanceof BannerAd) {
                List<Integer> ids = config.getBannerInQ1Ids();
                // Remote rule: for example, with bannerInQ1Ids [1, 3], a banner with priority 1
                // sits in seat 2 and goes to queue 2.
                isInQeueue1 = ids.contains(seatIndex);
                BannerAd adObject = (BannerAd) adObj;
                TLog.d(TAG,"Remote Queue Rule ->"+logTag+" Remote ID:" + adObject.getAdUnitId() + ",index = "+seatIndex + (!isInQeueue1 ? " in Queue2" : " in Queue1 "));
            } else if (adObj instanceof AdSlot) {
                AdSlot adSlot = (AdSlot) adObj;
                AdType adType = adSlot.getAdType();
                List<Integer> ids = null;
                // Each fullscreen type has its own list of seats for queue 1; any type other than
                // house or rewarded uses the interstitial list.
                if (adType == AdType.AdTypeHouseInterstitialAds) {
                    ids = config.getInterstitialCrossInQ1Ids();
                } else if (adType == AdType.AdTypeRewardedAds) {
                    ids = config.getRewardInQ1Ids();
                } else {
                    //Interstitial
                    ids = config.getInterstitialInQ1Ids();
                }
                isInQeueue1 = ids.contains(seatIndex);
                TLog.d(TAG,"Remote Queue Rule ->"+logTag+" Remote ID:" + adSlot.getAdUnitId() + ",index = "+seatIndex + (!isInQeueue1 ? " in Queue2" : " in Queue1 "));

            }
        }
        return isInQeueue1;
    }

    /**
     * Only six known mediation adapter class names are recognised; any other name gives null.
     */
    private String getAdSdkAliasByMediationAdapterClassName(String adapterClassName) {
        String adSdk = null;

        if ("com.google.ads.mediation.applovin.AppLovinMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.APPLOVIN.getVendorName();
        } else if ("com.google.ads.mediation.facebook.FacebookMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.FAN.getVendorName();
        } else if ("com.google.ads.mediation.ironsource.IronSourceMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.IRON_SOURCE.getVendorName();
        } else if ("com.google.ads.mediation.unity.UnityMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.UNITY.getVendorName();
        } else if ("com.google.ads.mediation.mopub.MoPubMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.MOPUB.getVendorName();
        } else if ("com.google.ads.mediation.adcolony.AdColonyMediationAdapter".equals(adapterClassName)) {
            adSdk = AdVendor.ADCOLONY.getVendorName();
        }

        return adSdk;
    }

    /**
     * Splits all registered ids on commas, trims each, and groups the unit ids under their vendor
     * name without duplicates. Empty segments are skipped, ids whose vendor cannot be parsed are
     * logged and dropped, and empty input gives an empty map.
     */
    private ConcurrentHashMap<String, ArrayList<String>> groupAdUnitIDbyVendor() {
        String allAds = getAllRegiterdAdsID();
        String[] ads;
        ConcurrentHashMap<String, ArrayList<String>> adsGroup = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(allAds)) {
            ads = null;
        } else {
            ads = allAds.split(",");

            for (String ad : ads) {
                String adKey = ad.trim();

                if (!TextUtils.isEmpty(adKey)) {
                    VendorAdUnit adUnitConfig = VendorAdUnit.parse(adKey);
                    AdVendor provider = adUnitConfig.getVendor();
                    if (provider == null) {
                        // 无效的配置
                        TLog.e(TAG, "Group the id occurs error, id = " + adKey);
                    } else {
                        String alias = provider.getVendorName();

                        if (!adsGroup.containsKey(alias)) {
                            ArrayList<String> adSet = new ArrayList<>();
                            adSet.add(adUnitConfig.getUnitId());

                            adsGroup.put(alias, adSet);
                        } else {
                            ArrayList<String> adIDs = adsGroup.get(alias);

                            if (adIDs != null) {
                                if (!adIDs.contains(adUnitConfig.getUnitId())) {
                                    adIDs.add(adUnitConfig.getUnitId());
                                    adsGroup.put(alias, adIDs);
                                }
                            }
                        }
                    }
                }
            }
        }

        return adsGroup;
    }

    /**
     * Does nothing once the initializer exists. Otherwise it needs an app id for the vendor and a
     * meta-data entry named vendor name + "InitializerClassName". That class is created by
     * reflection, so it must have an accessible no-argument constructor and extend
     * MkBaseMediationSDKInitUtil. It is then asked to initialize the SDK with the app id and
     * registered with AmzApsUtil.
     */
    public void prepareAmzApsSDK() {
        if (mAmzApsSDKUtil == null) {
            String amazonVendorKey = AdVendor.AMAZON.getVendorName();
            String appId = parseAppIDFromConfig(amazonVendorKey);

            Context appContext = CustomActivityManager.getInstance().getApplicationContext();
            if (appContext != null && !TextUtils.isEmpty(appId)) {
                String initUtilClassName = AppUtils.getMetaData(appContext, amazonVendorKey + "InitializerClassName");
                if (!TextUtils.isEmpty(initUtilClassName)) {
                    try {
                        // If Class.forName or newInstance fails, the field keeps its null value,
                        // so getAmzApsSDKUtil() tries again on its next call.
                        mAmzApsSDKUtil = (MkBaseMediationSDKInitUtil) Class.forName(initUtilClassName).newInstance();
                        mAmzApsSDKUtil.setKey(amazonVendorKey);

                        Bundle bundle = new Bundle();
                        bundle.putInt("ACTION", AmzApsUtil.ACTION_INIT_SDK);
                        bundle.putString("APP_ID", parseAppIDFromConfig(amazonVendorKey));
                        mAmzApsSDKUtil.handleExtraWork(bundle);

                        // Only set when mAmzApsSDKUtil initialized
                        AmzApsUtil.setMediationSDKInitUtil(mAmzApsSDKUtil);
                    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A non-empty match in the remote app ids wins; otherwise the manifest "APP_IDS" value is
     * searched. The result is null when neither has an entry for the key.
     */
    public String parseAppIDFromConfig(String key) {
        RemoteAdsConfig config = getRemoteConfig();
        String appId = null;

        if (config != null) {
            String remoteAppIDs = config.getAppIds();
            TLog.d(TAG, "RemoteConfig APP IDs:" + remoteAppIDs);
            appId = getAppIDByKey(key, remoteAppIDs);
            if (!TextUtils.isEmpty(appId)) {
                return appId;
            }
        }

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            String localAppIDs = AppUtils.getMetaData(context, "APP_IDS");
            TLog.d(TAG, "LocalConfig APP IDs:" + localAppIDs);
            appId = getAppIDByKey(key, localAppIDs);
        }

        return appId;
    }

    /**
     * Returns the text after the key in the first comma-separated entry that starts with it: key
     * "ab" in "xy1,ab77" gives "77". The match is by prefix only, so "abc9" listed first would
     * give "c9". A null or empty key gives null.
     */
    private String getAppIDByKey(String key, String appIDsFromConfig) {

        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String targetAppIDInfo = null;

        if (!TextUtils.isEmpty(appIDsFromConfig)) {
            String[] ads = appIDsFromConfig.split(",");
            if (ads.length > 0) {
                for (String ad : ads) {
                    if (ad.startsWith(key)) {
                        targetAppIDInfo = ad.substring(key.length());
                        break;
                    }
                }
            }
        }

        return targetAppIDInfo;
    }

    private String getAllRegiterdAdsID() {

        final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return null;
        }

        // prefer the remote config when it exists
        RemoteAdsConfig remoteAdsConfig = getRemoteConfig();
        StringBuilder stringBuilder = new StringBuilder();
        // Each of the four types is appended followed by a comma, and the last comma is dropped:
        // ids "a,b", "c", "" and "d" give "a,b,c,,d". Empty segments are skipped later when the
        // string is split and trimmed.
        if (remoteAdsConfig != null) {

            AdType[] adTypes = new AdType[] {
                    AdType.AdTypeBannerAds, AdType.AdTypeInterstitialAds, AdType.AdTypeHouseInterstitialAds, AdType.AdTypeRewardedAds
            };

            for (AdType type : adTypes) {
                stringBuilder.append(remoteAdsConfig.getAdsIds(appContext, type));
                stringBuilder.append(",");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() -1);
        } else {
            // Without a remote config the manifest keys are read, the phone set or the tablet set
            // depending on the device; empty values are skipped and the others are joined with
            // commas.
            String[] keys = new String[] {
                    "Phone Banner", "Phone Interstitial", "Phone House Interstitial", "Phone Rewarded"
            };
            if (AppUtils.isTablet(appContext)) {
                keys = new String[] {
                        "Pad Banner", "Pad Interstitial", "Pad House Interstitial", "Pad Rewarded"
                };
            }

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                String ids = AppUtils.getMetaData(appContext, key);
                if (!TextUtils.isEmpty(ids)) {
                    TLog.w("getAdsIds(local)", "type:" + key + ",ids = " + ids);
                    stringBuilder.append(ids);
                    if (i < (keys.length - 1)) {
                        stringBuilder.append(",");
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null when no ids are configured, which isAdIdRepeat treats as no repeats.
     */
    private List<String> cacheAdsIDtoTmpList() {
        String allRegiterdAdsID = getAllRegiterdAdsID();
        if (!TextUtils.isEmpty(allRegiterdAdsID)) {
            String[] ads = allRegiterdAdsID.split(",");
            return Arrays.asList(ads);
        }
        return null;
    }

    /**
     * The JSON is re-serialised and mapped onto AdmobCLDResponse; a null result from the mapping
     * gives null settings.
     */
    private static AdmobInitializationSettings getInitializerSettingsFromCLDJson(JSONObject response) {
        AdmobInitializationSettings settings = null;
        AdmobCLDResponse cldResponse = AppUtils.fromJson(response.toString(), AdmobCLDResponse.class);
        if (cldResponse != null) {
            settings = cldResponse.getInitializerSettings();
        }
        return settings;
    }

    /**
     * Needs setup() to have run first and runs only once. The request configuration is applied
     * before MobileAds.initialize, which itself runs on the shared thread pool. The flag is set
     * right after scheduling, so a second call is ignored even while initialization is still
     * pending.
     */
    public void initGoogleAdsSDKs() {
        if (!bInitedMediationAdsSDK && bInited) {
            final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
            if (appContext == null) {

                return;
            }

            initGMAConfiguration();

            BaseInternalManager.getInstance().getThreadPool().execute(() -> {
                long startTime = System.currentTimeMillis();
                MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        TLog.e(TAG, "onInitializationComplete:" + (System.currentTimeMillis() - startTime) + " ms");
                    }
                });
            });

            bInitedMediationAdsSDK = true;
        }
    }

    private void initGMAConfiguration() {

        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // Debug builds apply a default configuration with no child-directed tag or rating limit;
        // other builds take both values from AdDFF, so initTagForChildAdsConfiguration should have
        // run before this.
        if (!AppUtils.isDebug()) {
            TLog.i(TAG, "tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = " + AdDFF.getInstance().getTagForChildDirectedTreatment()
                    + " MAX_AD_CONTENT_RATING = "
                    + AdDFF.getInstance().getMaxAdContentRating());
            builder.setTagForChildDirectedTreatment(AdDFF.getInstance().getTagForChildDirectedTreatment()).setMaxAdContentRating(AdDFF.getInstance().getMaxAdContentRating());
        }

        RequestConfiguration configuration = builder.build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Values stored in the local "tag_for_child" file take precedence; otherwise the manifest
     * entries are read, where "true" in any case sets child-directed treatment and any other
     * non-empty value clears it. The advertising id is fetched only when the app is not marked as
     * designed for families.
     */
    public void initTagForChildAdsConfiguration() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        String value = BaseInternalManager.getLocalValueFromFile("tag_for_child");
        if (!TextUtils.isEmpty(value)) {
            AdDFF object = AppUtils.fromJson(value, AdDFF.class);
            if (object != null) {
                AdDFF.getInstance().setTagForChildDirectedTreatment(object.getTagForChildDirectedTreatment());
                AdDFF.getInstance().setMaxAdContentRating(object.getMaxAdContentRating());
            }
        }else {
            if (appContext != null) {
                String contentRating = AppUtils.getMetaData(appContext, "DFF_MaxAdContentRating");
                if (!TextUtils.isEmpty(contentRating)) {
                    AdDFF.getInstance().setMaxAdContentRating(contentRating);
                }

                String tagForChildDirectedTreatment = AppUtils.getMetaData(appContext, "DFF_TagForChildren");
                if (!TextUtils.isEmpty(tagForChildDirectedTreatment)) {
                    if ("true".equalsIgnoreCase(tagForChildDirectedTreatment)) {
                        AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                    } else {
                        AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
                    }
                }
            }
        }
        if (!AdDFF.getInstance().isDesignForFamily()) {
            fetchAdvertisingIdInfo();
        }
    }
}
