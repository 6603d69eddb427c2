/*
 * Central Android SDK entry point: a singleton that the nested Builder configures and whose
 * build() runs one-time setup of billing, analytics, network-check flags and native or platform
 * glue. After the host calls preProcess with an Activity, the flow is privacy consent outside the
 * "gp" store, then a network check, then remote configuration. That configuration comes from
 * Firebase Remote Config, or from a downloaded JSON file when InternalInterfaceManager reports
 * isCN, optionally followed by anonymous sign-in and user-data sync. Every config key passes
 * through initConfigs, which persists non-empty values or falls back to the cached copy; the
 * remote_config key then sets up and preloads ads and reports network readiness to the engine. The
 * static instance, bSdkInited and bFetchConfigTimeout are shared state; a 5 second timer races the
 * Firebase fetch, and destroy clears only the init flag, so the next getInstance reinitialises the
 * same object.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.ads.Analytics;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RemoteAdsConfig;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.auth.AuthListener;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.MainAppUrls;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.listener.AnalyticsListener;
import com.common.android.listener.FileLoadListener;
import com.common.android.moregame.MoreGameBean;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import dalvelin.DalveLinConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Both listener interfaces are implemented by forwarding each event unchanged to AnalyticsCenter;
 * everything else in the class is the singleton described above.
 */
public class MkSDK implements AnalyticsListener, AdsAnalyticsListener {
    private static final String TAG = "MkSDK";
    /**
     * True between init() and destroy(); getInstance reads it to decide whether to run init
     * lazily, and init throws if it is already set.
     */
    private static boolean bSdkInited = false;

    /**
     * Assigned by the constructor, so an MkSDK made by any Builder is already the global instance
     * before its build() runs init.
     */
    private static MkSDK instance;

    /**
     * Created only by initIAP, and only for the Google Play store code; it stays null otherwise,
     * which is why each use in this class checks it first.
     */
    protected SSCIAPHelper mIAPHelper;
    private Context context;
    private Application application = null;
    /**
     * Platform code pushed into AppPlateform; initMoreGames and loadMoreGames switch on the values
     * 1, 2 and 4.
     */
    private int appPlatform = 1;
    private int appStoreCode = PlatformCode.GOOGLE_PLAY;
    /**
     * -1 means unset: setupAds replaces it with 31 just before calling AdsManager.setup.
     */
    private int adType = -1;
    /**
     * -1 means unset: initAnalytics replaces it with AnalyticsCenter.TYPE_FIREBASE before starting
     * the session.
     */
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    /**
     * Android 端可由 Java 层 UI 控制loading
     */
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    private boolean needIAP = true;
    private boolean needAds = true;
    private boolean needAnalytics = true;
    private boolean needCrashlytics = true;
    /**
     * Cleared by loadAds once the first preloadAll has been issued.
     */
    private boolean bFirstPreloadAds = true;
    private boolean bFirstPreloadAdsRunning = false;
    private boolean bUnityIsReady = false;
    private boolean bEnableMediationAdapterInitialization = false;
    /**
     * Used as the Firebase Remote Config minimum fetch interval; with 0, cached values count as
     * expired and each fetchAndActivate goes to the backend.
     */
    private long cacheExpirationSeconds = 0;
    /**
     * When false, fetchRemoteConfigOrNot skips both remote sources and applies only cached or
     * bundled values.
     */
    private boolean enableRemoteConfig = true;
    /**
     * Local default for ads events, consulted only when the enable_ads_event config value is
     * empty.
     */
    private boolean enableAdsEvent = false;

    /**
     * Shared by the Firebase completion listener and the 5 s timeout task: once true, a late
     * successful fetch is only cached, not applied.
     */
    private boolean bFetchConfigTimeout = false;

    private String mSkusForGP = null;

    private UnityMessageListener unityMessageListener;

    private InternalInterfaceManager.NetworkCheckListener networkCheckLister;

    /**
     * Overwritten in lower case by isAdmobAsMediationProvider whenever that method receives a
     * non-empty provider name.
     */
    private String mMediationProvider = "max";

    /**
     * SharedPreferences key whose value "yes" records that the privacy dialog was accepted.
     */
    private String keyPrivacy = "PrivacyAgreed";

    /**
     * Keeps the application context when given an Activity, so the long-lived singleton does not
     * hold on to the Activity; it also publishes itself as the static instance that getInstance
     * can lazily initialise.
     */
    protected MkSDK(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }

        instance = this;
    }

    /**
     * Persists freshly fetched Firebase values without applying them, for a fetch that finished
     * after the timeout had already applied local configs. The storage per key matches
     * getCachedTypeByKey: enable_ads_event and disable_subscription go to SharedPreferences, the
     * rest to files. These nine keys are cached here; common_key1 to common_key10, exclude_events
     * and iap_config are not.
     */
    private void cacheFetchedValueAfterTimeout(FirebaseRemoteConfig firebaseRemoteConfig) {
        BaseInternalManager.saveLocalValueToFile("remote_config",
                firebaseRemoteConfig.getString("remote_config"));

        BaseInternalManager.saveLocalValueToSP("enable_ads_event",
                firebaseRemoteConfig.getString("enable_ads_event"));

        BaseInternalManager.saveLocalValueToFile("test_lab",
                firebaseRemoteConfig.getString("test_lab"));

        BaseInternalManager.saveLocalValueToFile("main_app_urls",
                firebaseRemoteConfig.getString("main_app_urls"));

        BaseInternalManager.saveLocalValueToSP("disable_subscription",
                firebaseRemoteConfig.getString("disable_subscription"));

        BaseInternalManager.saveLocalValueToFile("more_games",
                firebaseRemoteConfig.getString("more_games"));

        BaseInternalManager.saveLocalValueToFile(
                "common_key",
                firebaseRemoteConfig.getString("common_key")
        );
        BaseInternalManager.saveLocalValueToFile(
                "custom_icon_banner",
                firebaseRemoteConfig.getString("custom_icon_banner")
        );
        BaseInternalManager.saveLocalValueToFile(
                "tag_for_child",
                firebaseRemoteConfig.getString("tag_for_child")
        );

    }

    /**
     * Starts the post-consent work: the config fetch and, when data sync is allowed, anonymous
     * sign-in. With network checking allowed, this waits for NetworkUtil to report a connection;
     * otherwise it runs at once.
     */
    private void checkNetwork(Activity activity) {
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(new AnalyticsListener.NetworkListener() {
                @Override
                public void onPreCheck(NetworkUtil networkUtil) {

                }

                @Override
                public void onPostCheck(NetworkUtil networkUtil, boolean isConnected) {
                    if (isConnected) {
                        // 连接络网应该开始做的事情
                        fetchRemoteConfigOrNot();
                        // data sync
                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                            signInAnonymous(activity);
                        }
                        // Removing the listener after the first connected result stops later
                        // connectivity changes from fetching config and signing in again; a
                        // not-connected result leaves it registered to keep waiting.
                        NetworkUtil.getInstance().setNetworkListener(null);
                    }
                }
            });
        } else {

            fetchRemoteConfigOrNot();
            // data sync
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                signInAnonymous(activity);
            }
        }
    }

    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    /**
     * Tears down the managers and clears bSdkInited but leaves the static instance set, so a later
     * getInstance runs init again on the same object with its previous settings.
     */
    public static void destroy() {
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    /**
     * The sync-finished callback is registered before userDataSync starts so the result is
     * forwarded to the engine through notifyDataSyncStatus2GameEngine.
     */
    private void doDataSync() {
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new DataBackupSyncListener() {
            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    /**
     * Config source used when isCN: it downloads
     * <base>/android/json/<store>/<package>/<version>.json into the files directory as
     * <version>.json and applies it through initAliCloudConfig. A download error falls back to
     * cached values. It needs setApplication to have been called, otherwise it returns without
     * applying anything.
     */
    private void fetchRemoteConfigFromAliYun() {
        if (application == null) return;

        String packageName = application.getPackageName();
        String version = InternalInterfaceManager.getInstance().getAppCurrentVersion();
        String platform = PlatformCode.getAppStoreName(getApplication());

        // All three values form the URL path; if any is empty the method returns, and no config at
        // all, cached or remote, is applied on this path.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(version) || TextUtils.isEmpty(platform)) {
            TLog.e(TAG, "fetchRemoteConfigFromAliYun Failed, parameters error!!");
            return;
        }

        String cdnUrl = AppUtils.getMetaData(context, "RemoteConfigCdnUrl");
        StringBuilder urlBuilder = new StringBuilder();
        // The RemoteConfigCdnUrl manifest meta-data replaces the built-in base. Example: store
        // name S, package com.x.y and version 2.1 give
        // <base>/android/json/S/com.x.y/2.1.json?t=<current millis>; the timestamp makes each
        // request URL distinct.
        urlBuilder.append(TextUtils.isEmpty(cdnUrl) ? "https://remote-config-cdn.example" : cdnUrl)
                .append("/android/json/")
                .append(platform)
                .append("/")
                .append(packageName)
                .append("/")
                .append(version)
                .append(".json")
                .append("?t=")
                .append(System.currentTimeMillis());
        String url = urlBuilder.toString();
        TLog.i(TAG, "fetchRemoteConfigFromAliYun: URL = " + url);
        File targetDirFile = context.getFilesDir();
        String targetDirPath = targetDirFile.getAbsolutePath();
        if (!TextUtils.isEmpty(url)) {

            String fileName = version + ".json";
            StringBuilder fileNameBuilder = new StringBuilder();
            fileNameBuilder.append(targetDirPath)
                    .append(File.separator)
                    .append(fileName);
            final File cachedFile = new File(fileNameBuilder.toString());

            // Removes a copy left by an earlier run, so the file read after the download is the
            // new one.
            if (cachedFile.exists()) {
                Log.e(TAG, "fetchRemoteConfigFromAliYun: File is deleted");
                cachedFile.delete();
            }

            if (!cachedFile.exists()) {
                TLog.d(TAG, "fetchRemoteConfigFromAliYun: File downloading,url:" + url);
                PRDownloader.download(url, targetDirPath, fileName).build().start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                        // The whole file is read in one call sized by available(); on IOException
                        // json stays null and nothing is applied.
                        String json = null;
                        try {
                            FileInputStream inputStream = new FileInputStream(cachedFile);
                            byte[] buffer = new byte[inputStream.available()];
                            inputStream.read(buffer);
                            inputStream.close();
                            json = new String(buffer, "UTF-8");
                        } catch (IOException e) {
                            e.printStackTrace();

                        }

                        // A download that completes but yields empty text applies nothing, and
                        // unlike onError it does not fall back to cached values.
                        if (!TextUtils.isEmpty(json)) {
                            TLog.i(TAG, "fetchRemoteConfigFromAliYun: json=" + json);
                            AliYunRemoteConfig aliYunRemoteConfig = AppUtils.fromJson(json, AliYunRemoteConfig.class);
                            initAliCloudConfig(aliYunRemoteConfig);
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        // Download failures apply the cached or bundled values instead.
                        initLocalOrCachedConfigs();
                        if (error != null) {
                            TLog.e(TAG, "fetchRemoteConfigFromAliYun, " + error.getServerErrorMessage());
                        }
                    }
                });
            }

        }

    }

    /**
     * Chooses the config source: cached values only when remote config is disabled, the downloaded
     * JSON when isCN, and otherwise Firebase Remote Config raced against a 5 second timer.
     */
    private void fetchRemoteConfigOrNot() {
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            return;
        }
        if (InternalInterfaceManager.getInstance().isCN()) {
            fetchRemoteConfigFromAliYun();
        } else {
            // Get Remote Config instance.
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpirationSeconds)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            // The start time is sent with rc_timeout or rc_complete, so each event carries the
            // fetch duration as a start and end pair.
            final long requestRCStartTime = Analytics.currentTimeMillis();
            final Timer timer = new Timer();
            // Runs on the Timer's own background thread after 5000 ms if the fetch has not
            // completed. It applies cached values and sets the flag, so the eventual result is
            // only cached.
            final TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    TLog.i(TAG, " remote time out, use local config");
                    initLocalOrCachedConfigs();
                    bFetchConfigTimeout = true;
                    if (needAnalytics) {
                        Bundle params = new Bundle();
                        params.putLong("start_time", requestRCStartTime);
                        params.putLong("end_time", Analytics.currentTimeMillis());
                        AnalyticsCenter.getInstace().sendEvent2Firebase("rc_timeout", params);
                    }
                }
            };
            timer.schedule(timeoutTask, 5000);
            // fetch parameter values for your app.
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // TimerTask.cancel returns false once the task has run or started, meaning
                    // local configs were or are being applied. Setting the flag here covers a task
                    // that started but has not yet set it itself.
                    if (!timeoutTask.cancel()) {
                        bFetchConfigTimeout = true; // the timer has begun: it applies the local configs
                    }
                    // Ends the timer thread whether or not the task ran.
                    timer.cancel();
                    if (needAnalytics) {
                        Bundle params = new Bundle();
                        params.putLong("start_time", requestRCStartTime);
                        params.putLong("end_time", Analytics.currentTimeMillis());
                        AnalyticsCenter.getInstace().sendEvent2Firebase("rc_complete", params);
                    }
                    if (task.isSuccessful()) {
                        // When local values were already applied, the fetched ones are stored for
                        // the next launch instead of being applied a second time.
                        if (bFetchConfigTimeout) {
                            TLog.i(TAG, "Fetched successfully after time out(5s),cache value directly");
                            cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                            return;
                        }
                        // Each key goes through initConfigs with fromType 1: non-empty values are
                        // persisted and applied, empty ones fall back to the cache. tag_for_child
                        // is stored before remote_config, whose handler sets up the tag-for-child
                        // ads configuration.
                        String tagForChild = firebaseRemoteConfig.getString("tag_for_child");
                        initConfigs("tag_for_child", tagForChild, 1);
                        String remoteConfig = firebaseRemoteConfig.getString("remote_config");
                        initConfigs("remote_config", remoteConfig, 1);

                        String enableAdsEvent = firebaseRemoteConfig.getString("enable_ads_event");
                        initConfigs("enable_ads_event", enableAdsEvent, 1);

                        String testLab = firebaseRemoteConfig.getString("test_lab");
                        initConfigs("test_lab", testLab, 1);

                        String mainAppUrls = firebaseRemoteConfig.getString("main_app_urls");
                        initConfigs("main_app_urls", mainAppUrls, 1);
                        String disableSubscription = firebaseRemoteConfig.getString("disable_subscription");
                        initConfigs("disable_subscription", disableSubscription, 1);
                        String moreGames = firebaseRemoteConfig.getString("more_games");
                        initConfigs("more_games", moreGames, 1);

                        String commonKey = firebaseRemoteConfig.getString("common_key");
                        initConfigs("common_key", commonKey, 1);
                        // Ten more numbered keys, common_key1 to common_key10; getCachedTypeByKey
                        // stores every one of them in files because each contains "common_key".
                        for (int i = 1; i <= 10; i++) {
                            String rcKey = "common_key" + i;
                            String value = firebaseRemoteConfig.getString(rcKey);
                            initConfigs(rcKey, value, 1);
                        }
                        String customDalveLin = firebaseRemoteConfig.getString("custom_icon_banner");
                        initConfigs("custom_icon_banner", customDalveLin, 1);

                        String excludeEvent = firebaseRemoteConfig.getString("exclude_events");
                        initConfigs("exclude_events", excludeEvent, 1);

                        String iapConfigs = firebaseRemoteConfig.getString("iap_config");
                        initConfigs("iap_config", iapConfigs, 1);

                        // The fresh iap_config replaces the SKU set only when IAP is on, a
                        // GpIapKey exists and the helper was created; the cached or bundled config
                        // was already applied when billing setup finished.
                        if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus fetched remote iap config ==========");
                            mIAPHelper.configSkus(iapConfigs);
                        }

                        String anrEnable = firebaseRemoteConfig.getString("enable_anr_watchdog");
                        // Only "true", in any letter case, enables the watchdog; an empty or any
                        // other value disables it and releases it.
                        final boolean enableAnrWatchdog = TextUtils.isEmpty(anrEnable) ? false : "true".equalsIgnoreCase(anrEnable);
                        BaseApplication.keepRunningAnrWatchDog(enableAnrWatchdog);
                        if (!enableAnrWatchdog) {
                            BaseApplication.releaseAnrWatchDog();
                        }
                    } else if (!bFetchConfigTimeout) {
                        TLog.i(TAG, " remote failed, use local config ");
                        initLocalOrCachedConfigs();
                    }
                }
            });
        }

    }

    /**
     * Maps a config key to its store: 1 means BaseInternalManager file storage, 2
     * SharedPreferences. Examples: "more_games" gives 1, "common_key7" gives 1 through the
     * contains check, and "enable_ads_event" or "disable_subscription" give 2.
     */
    public static int getCachedTypeByKey(String key) {
        int type = 2;
        switch (key) {
            case "test_lab":
            case "reporter_config":
            case "main_app_urls":
            case "remote_config":
            case "exclude_events":
            case "iap_config":
            case "more_games":
            case "tag_for_child":
            case "custom_icon_banner":
                type = 1;
                break;
        }
        if (!TextUtils.isEmpty(key) && key.contains("common_key")) {
            type = 1;
        }
        return type;
    }

    /**
     * Reads the DebugMode boolean from manifest meta-data; if the package lookup fails it returns
     * true.
     */
    public static boolean getDebugMode(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Lazily runs init on an instance that was built but not initialised, or one left after
     * destroy; with no instance at all it throws.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance != null) {
                instance.init();
            } else {
                throw new RuntimeException("MkSDK need to be initialized first!");
            }
        }

        return instance;
    }

    /**
     * Reads the PlatformCode int from manifest meta-data, defaulting to GOOGLE_PLAY only when the
     * package lookup fails.
     */
    public static int getPlatformCode(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("PlatformCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return PlatformCode.GOOGLE_PLAY;
        }
    }

    /**
     * The flag is set before initSDK, so getInstance calls made during initialisation return the
     * instance instead of calling init again, which would throw.
     */
    private void init() {
        TLog.e(TAG, "--------MKSDK:init SDK--------");
        if (bSdkInited) {
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited = true;
        initSDK();
    }

    /**
     * Starts the analytics session with the debug mode and store code; when analytics is disabled
     * it returns before configuring anything.
     */
    private void initAnalytics() {
        AnalyticsCenter analyticsCenter = AnalyticsCenter.getInstace();

        if (!isNeedAnalytics()) {
            TLog.w(TAG, "MkSDK: Analytics is disabled, return");
            return;
        }


        if (getAnalyticsType() == -1) {
            analyticsType = AnalyticsCenter.TYPE_FIREBASE;
        }

        analyticsCenter.setDebugMode(isDebugMode());
        analyticsCenter.setPlateform(getAppStoreCode());
        analyticsCenter.startSession(context, analyticsType);
    }

    /**
     * Single path for every config key. fromType 1 marks a remote value and 2 a local one. A
     * non-empty value is written to the store chosen by getCachedTypeByKey, while a null or empty
     * value is replaced by the stored one, which may itself be empty. Only remote_config,
     * enable_ads_event and more_games cause actions; other keys are only persisted or read back.
     */
    private void initConfigs(String key, String value, int fromType) {
        if (TextUtils.isEmpty(value)) {
            // Fall back to the cached value when no remote value was provided
            if (getCachedTypeByKey(key) == 1) {
                value = BaseInternalManager.getLocalValueFromFile(key);
            } else {
                value = BaseInternalManager.getLocalValueFromSP(key);
            }
            TLog.d(TAG, "Local/Cached config: key = " + key + ",value = " + value);
        } else {
            if (getCachedTypeByKey(key) == 1) {
                BaseInternalManager.saveLocalValueToFile(key, value);
            } else {
                BaseInternalManager.saveLocalValueToSP(key, value);
            }
            TLog.d(TAG, "Remote config: key = " + key + ",value = " + value);
        }

        switch (key) {
            case "remote_config":
                // Ads setup is skipped until init has completed.
                if (!checkSDKInited()) {
                    return;
                }
                if (isNeedAds()) {
                    RemoteAdsConfig remoteAdsConfig = null;
                    // An empty value leaves adsConfig null; AdsManager receives it as is, and the
                    // mediation choice below then depends only on the Builder flag.
                    if (!TextUtils.isEmpty(value)) {
                        remoteAdsConfig = AppUtils.fromJson(value, RemoteAdsConfig.class);
                    }
                    final RemoteAdsConfig adsConfig = remoteAdsConfig;
                    // Supplied by setApplication through CustomActivityManager; without it ads are
                    // never set up or preloaded and network readiness is not reported from this
                    // path.
                    Application application = CustomActivityManager.getInstance().getApplication();
                    if (application != null) {
                        TLog.e(TAG, "--------MKSDK:initWebComponents--------");
                        WebViewHelper.initWebComponents(application, () -> {
                            TLog.e(TAG, "--------MKSDK:initWebComponents success, setup Ads config--------");
                            AdsManager.getInstance().initTagForChildAdsConfiguration();
                            AdsManager.getInstance().setRemoteConfig(adsConfig);
                            // Remote config takes precedence when it enables adapter
                            // initialisation with AdMob as provider, and this check also stores
                            // that provider. Otherwise the Builder flag decides, and when it is
                            // off the Google Mobile Ads mediation adapters are disabled before the
                            // Google ads SDK init below.
                            if (adsConfig != null && adsConfig.isMediationAdapterInitEnabled() && isAdmobAsMediationProvider(adsConfig.getMediationProvider())) {
                                AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();
                            } else {
                                if (isEnableMediationAdapterInitialization()) {
                                    AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();
                                } else {
                                    TLog.e(TAG, "--------MKSDK:disableMediationAdapterInitialization--------");
                                    MobileAds.disableMediationAdapterInitialization(context);
                                }
                            }
                            // Ads setup, Google Ads SDK init, preload and the network-ready notice
                            // run in this order on the UI thread, so preloadAll always follows
                            // setup.
                            BaseApplication.runOnUiThread(() -> {
                                TLog.e(TAG, "--------MKSDK:setup Ads sdk--------");
                                setupAds();
                                AdsManager.getInstance().initGoogleAdsSDKs();
                                loadAds();
                                notifyNetWorkStatus();
                            });
                        });
                    }

                } else {
                    TLog.w(TAG, "MkSDK: Ads is disabled, return");
                }

                break;
            case "enable_ads_event":
                // Example: "1" enables, an empty value falls back to the Builder's enableAdsEvent
                // flag, and "0" or any other text disables.
                if ("1".equals(value)) {
                    Analytics.enableAdsEvent();
                    TLog.d(TAG, "Enable ads event");
                } else if (TextUtils.isEmpty(value)) {
                    if (enableAdsEvent) {
                        Analytics.enableAdsEvent();
                        TLog.d(TAG, "Local Enable ads event");
                    } else {
                        Analytics.disableAdsEvent();
                        TLog.d(TAG, "Local Disable ads event1");
                    }
                } else {
                    Analytics.disableAdsEvent();
                    TLog.d(TAG, "Disable ads event2");
                }
                break;
            case "more_games":
                // The two methods use opposite codes: a remote value (1) here calls
                // initMoreGameConfig(2), and a local one (2) calls initMoreGameConfig(1), which
                // reseeds from assets when nothing is cached.
                if (fromType != 2) {
                    initMoreGameConfig(2);
                } else {
                    initMoreGameConfig(1);
                }
                break;
        }


    }

    /**
     * Only the Google Play store code creates a helper. It is created before the GpIapKey check,
     * so with no key mIAPHelper exists but initIAP is never called on it; for that reason the
     * remote paths also require the key before configSkus.
     */
    private void initIAP() {

        if (!isNeedIAP()) {
            TLog.w(TAG, "MkSDK: IAP is disabled, return");
            return;
        }

        if (getAppStoreCode() == PlatformCode.GOOGLE_PLAY) {
            SSCIAPHelper.platformCode = getAppStoreCode();
            mIAPHelper = new SSCIAPHelper(context);
            mIAPHelper.setDebugMode(isDebugMode());
            String publicKey = getGPBillingKey();
            if (TextUtils.isEmpty(publicKey)) {
                TLog.w("SSCIAPHelper", "'GpIapKey' 是必需的配置，否则无法正确初始化 Google-Play Billing sdk");
                return;
            }
            mIAPHelper.initIAP();

            mIAPHelper.setPublicKey(publicKey);
            // After billing setup succeeds, SKUs come from the cached iap_config file, or from the
            // bundled iap-config.json asset when nothing is cached; if the asset cannot be read,
            // configSkus is skipped.
            mIAPHelper.setSetupBillingListener(new OnCustomIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        TLog.i("SSCIAPHelper", "=======Billing support==========");
                        String iapConfig = BaseInternalManager.getLocalValueFromFile("iap_config");
                        if (TextUtils.isEmpty(iapConfig)) {
                            iapConfig = loadLocalJsonFromAssets("iap-config.json");
                            TLog.i("SSCIAPHelper", "iap-config 来自工程内置文件");
                        } else {
                            TLog.i("SSCIAPHelper", "iap-config 来自项目上次的缓存");
                        }
                        if (iapConfig != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus onIabSetupFinished ==========");
                            mIAPHelper.configSkus(iapConfig);
                        }
                    } else {
                        TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                    }
                }
            });
        }
    }

    /********************************* 国内版本使用阿云作为下载中心 ************************************/
    private void initAliCloudConfig(AliYunRemoteConfig aliYunRemoteConfig) {

        // Applies the downloaded JSON with the same keys and order as the Firebase path. Object
        // sections are serialised back to JSON so they are cached in the same string form; a
        // missing section is passed as null with fromType 2 so the cached copy is used.
        // custom_icon_banner is skipped entirely when absent.
        if (null == aliYunRemoteConfig) return;

        AdDFF tagForChild = aliYunRemoteConfig.tagForChild;
        if (tagForChild != null) {
            initConfigs("tag_for_child", AppUtils.toJson(tagForChild), 1);
        } else {
            initConfigs("tag_for_child", null, 2);
        }
        RemoteAdsConfig remoteConfig = aliYunRemoteConfig.remoteConfig;
        if (remoteConfig != null) {
            initConfigs("remote_config", AppUtils.toJson(remoteConfig), 1);
        } else {
            initConfigs("remote_config", null, 2);
        }

        String enableAdsEvent = aliYunRemoteConfig.enableAdsEvent;
        initConfigs("enable_ads_event", enableAdsEvent, 1);

        MainAppUrls mainAppUrls = aliYunRemoteConfig.mainAppUrls;
        if (mainAppUrls != null) {
            initConfigs("main_app_urls", AppUtils.toJson(mainAppUrls), 1);
        } else {
            initConfigs("main_app_urls", null, 2);
        }

        String disableSubscription = aliYunRemoteConfig.disableSubscription;
        initConfigs("disable_subscription", disableSubscription, 1);


        MoreGameBean moreGameBean = aliYunRemoteConfig.moreGames;
        if (moreGameBean != null) {
            initConfigs("more_games", AppUtils.toJson(moreGameBean), 1);
        } else {
            initConfigs("more_games", null, 2);
        }

        String commonKey = aliYunRemoteConfig.commonKey;
        initConfigs("common_key", commonKey, 1);
        for (int i = 1; i <= 10; i++) {
            String rcKey = "common_key" + i;
            String value = aliYunRemoteConfig.getCommonKeyByIndex(i);
            initConfigs(rcKey, value, 1);
        }

        DalveLinConfig dalveLinConfig = aliYunRemoteConfig.customDalveLin;
        if (dalveLinConfig != null) {
            initConfigs("custom_icon_banner", AppUtils.toJson(dalveLinConfig), 1);
        }

        String excludeEvent = aliYunRemoteConfig.excludeEvents;
        initConfigs("exclude_events", excludeEvent, 1);

        String iapConfigs = aliYunRemoteConfig.iapConfig;
        initConfigs("iap_config", iapConfigs, 1);
        // Same SKU refresh rule as the Firebase path: IAP on, a GpIapKey present and a helper
        // created.
        if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
            TLog.i("SSCIAPHelper", "=======configSkus fetched Aliyun remote iap config ==========");
            mIAPHelper.configSkus(iapConfigs);
        }
    }

    /**
     * Applies cached values for six keys; remote_config, enable_ads_event and more_games still
     * cause their actions, so this path also sets up ads and more games.
     */
    private void initLocalOrCachedConfigs() {
        initConfigs("remote_config", null, 2);
        initConfigs("enable_ads_event", null, 2);
        initConfigs("test_lab", null, 2);
        initConfigs("main_app_urls", null, 2);
        initConfigs("disable_subscription", null, 2);
        initConfigs("more_games", null, 2);
    }

    /**
     * With fromType 1 (local) the more_games file is seeded from LastMoreGameJson, or from a
     * bundled asset when that is empty; with fromType 2 (remote) the file is taken to hold the
     * fetched value already. Both then start the platform download with the same code.
     */
    private void initMoreGameConfig(int fromType) {
        // 从 assets 的配置文件中读取一份配置到本地文件;
        if (fromType == 1) {
            String localValue = BaseInternalManager.getLocalValueFromFile("LastMoreGameJson");
            String json;
            if (TextUtils.isEmpty(localValue)) {
                // Stores other than Google Play use a per-store asset, e.g. store name S gives
                // moregames-S.json; Google Play, or a null application, uses moregames.json.
                if (application != null && PlatformCode.getStoreCode(application) != PlatformCode.GOOGLE_PLAY) {
                    json = "moregames-" + PlatformCode.getAppStoreName(application) + ".json";
                } else {
                    // 默认读取 moregames.json
                    json = "moregames.json";
                }
                String localConfig = loadLocalJsonFromAssets(json);
                if (!TextUtils.isEmpty(localConfig)) {
                    BaseInternalManager.saveLocalValueToFile("more_games", localConfig);
                    TLog.d(TAG, "Force to read project's more games json :" + json);
                } else {
                    Log.e(TAG, "Parse local more games json failed");
                }
            } else {
                BaseInternalManager.saveLocalValueToFile("more_games", localValue);
            }
        }
        if (AppUtils.isDebug()) {
            String localConfig = BaseInternalManager.getLocalValueFromFile("more_games");
            TLog.d(TAG, (fromType == 1 ? "From Local" : "From Remote") + " moregame.json = " + localConfig);
        }
        loadMoreGames(fromType);
    }

    /**
     * Creates the more-games component per platform code: 2 uses MoreGamesJni, 1 and 4 use
     * MoreGames, and any other code creates nothing.
     */
    private void initMoreGames() {
        switch (AppPlateform.getPlateform()) {
            case 2:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
            case 1:
            case 4:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
        }
    }

    /**
     * Order matters: PRDownloader must be initialised before the config download, and initIAP must
     * precede registerUnityMessageListener and setupNativeEnvironment so the helper gets the
     * listener and its native env. The network and sync flags reach InternalInterfaceManager
     * before preProcess reads them.
     */
    private void initSDK() {
        printSDKInitInfo();

        AppPlateform.setPlateform(getAppPlatform());
        PRDownloader.initialize(context);
        // IAP初始化
        initIAP();
        registerUnityMessageListener();
        // analytics初始化
        initAnalytics();

        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());

        setupNativeEnvironment();
    }

    /**
     * Preloads every ad type through AdsManager and records that the first preload has been
     * issued.
     */
    private void loadAds() {
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    /**
     * Marks the network ready and loads ads; under Unity the status notice is sent only once
     * bUnityIsReady.
     */
    @Deprecated
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        TLog.d(TAG, "Unity:loadAdsAndNotifyNetWorkStatus2GameEngine");

        InternalInterfaceManager.getInstance().setNetworkIsReady(true);

        if (AppPlateform.isUnity3D()) {
            loadAds();
            if (bUnityIsReady) {
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }

        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }

    }

    /**
     * Fetches the more-games JSON over HTTPS on the BaseInternalManager thread pool. A 200
     * response with a non-empty body is stored under more_games in SharedPreferences and loaded as
     * remote; URL or IO errors load the local config instead. Other status codes and an empty body
     * return without calling the listener.
     */
    private void loadAliCloudMoreGamesConfig(FileLoadListener configLoadListener) {

        if (context == null) return;

        TLog.i(TAG, "China area, loading more games config from ali yun");
        final String url = "https://moregame-cdn.example/gp/json/" + context.getPackageName() + "/moregames.json";
        final File targetDirFile = context.getFilesDir();
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Deletes any moregames.json left in the files directory by an earlier run.
                final File cachedFile = new File(targetDirFile.getAbsolutePath() + "/moregames.json");
                if (cachedFile.exists()) {
                    cachedFile.delete();
                }
                try {
                    URL srcUrl = new URL(url);
                    HttpsURLConnection connection = (HttpsURLConnection) srcUrl.openConnection();
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        InputStream is = connection.getInputStream();
                        StringBuilder sb = new StringBuilder();
                        String line;
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        // readLine drops the line breaks, so the stored JSON is the response lines
                        // joined together.
                        while ((line = rd.readLine()) != null) {
                            sb.append(line);
                        }
                        is.close();
                        final String json = sb.toString();
                        if (!TextUtils.isEmpty(json)) {
                            TLog.d(TAG, "fetch ali moregame json = " + json);
                            BaseInternalManager.saveLocalValueToSP("more_games", json);
                            initMoreGameConfig(2);

                            TLog.e(TAG, "download success,ali:" + url);
                            if (configLoadListener != null) {
                                configLoadListener.onFileLoadedSuccess(cachedFile.getAbsolutePath());
                            }
                        } else {
                            return;
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onFileLoadFailed(e);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onFileLoadFailed(e);
                    }
                }
            }
        });
    }

    /**
     * loadType goes straight to the download; platform 4 also hands MoreGames the Unity listener
     * first, and codes other than 1, 2 and 4 start nothing.
     */
    private void loadMoreGames(int loadType) {
        switch (AppPlateform.getPlateform()) {
            case 2:
                MoreGamesJni.getInstance().download(loadType);
                break;
            case 1:
                MoreGames.getInstance(context, getAppStoreCode()).download(loadType);
                break;
            case 4:
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(loadType);
                break;
        }
    }

    /**
     * Null user data is sent as an empty string.
     */
    private void notifyDataSyncStatus2GameEngine() {
        String userData = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(userData)) userData = "";
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(userData);
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(userData);
        }
    }

    /**
     * Always marks the network ready; under Unity the notice waits for bUnityIsReady, and
     * unityIsReady sends it later.
     */
    private void notifyNetWorkStatus() {
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    private void printSDKInitInfo() {
        TLog.w(TAG, "=================================");
        TLog.w(TAG, (isNeedAds() ? "Enabled" : "Disabled") + " Ads SDK!");
        TLog.w(TAG, (isNeedAnalytics() ? "Enabled" : "Disabled") + " Analytics SDK!");
        TLog.w(TAG, (!isNeedCrashlytics() ? "Disabled" : "Enabled") + " Crashlytics SDK!");

        TLog.w(TAG, "=================================");
    }

    /**
     * Does nothing outside Unity. It runs from setUnityMessageListener, usually before init while
     * mIAPHelper is still null, and again from initSDK after initIAP, when the helper receives the
     * listener.
     */
    private void registerUnityMessageListener() {
        if (AppPlateform.isUnity3D()) {
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance().setUnityMessageListener(unityMessageListener);
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            if (mIAPHelper != null) {
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    /**
     * With ads disabled it returns before touching adType; otherwise an unset -1 becomes 31.
     */
    private void setupAds() {
        AdsManager adsManager = AdsManager.getInstance();

        if (!isNeedAds()) {
            TLog.w(TAG, "MkSDK: Ads is disabled, return");
            return;
        }

        if (getAdType() == -1) {
            adType = 31;
        }

        adsManager.setup(adType, isDebugMode());
    }

    /**
     * Data sync starts only after anonymous sign-in succeeds; a failed sign-in is ignored, so no
     * sync happens in that case.
     */
    private void signInAnonymous(final Activity activity) {
        AuthHelper.getInstance().signInAnonymously(new AuthListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {

            }
        });
    }

    /**
     * Starts the sync directly; the activity argument is not used on this path.
     */
    private void tryDataSyncPermissions(final Activity activity) {
        doDataSync();
    }

    /**
     * Sends the notices that were held while the engine was not ready: network status when the
     * network is already up, and sync data only when the network is up and the user data is
     * already synced.
     */
    private void unityIsReady() {
        TLog.e(TAG, "Unity Engine Called unityIsReady");
        bUnityIsReady = true;
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            notifyNetWorkStatus();
            if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    public void enableAdsEvent(boolean enableAdsEvent) {
        this.enableAdsEvent = enableAdsEvent;
    }

    public void enableMediationAdapterInitialization(boolean enable) {
        this.bEnableMediationAdapterInitialization = enable;
    }

    public void enableRemoteConfig(boolean enableRemoteConfig) {
        this.enableRemoteConfig = enableRemoteConfig;
    }

    public int getAdType() {
        return adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    public int getAppStoreCode() {
        return appStoreCode;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Reads GpIapKey from manifest meta-data on every call; returns null when it is missing or the
     * package lookup fails.
     */
    public String getGPBillingKey() {
        ApplicationInfo appInfo = null;
        String key = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key = appInfo.metaData.getString("GpIapKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    public String getMediationProvider() {
        return mMediationProvider;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Passes activity results to the billing helper when it exists, and always to
     * InternalInterfaceManager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has a side effect: a non-empty argument replaces mMediationProvider in lower case. Example:
     * "AdMob" stores "admob" and returns true; null or "" keeps the stored value, "max" by
     * default, and returns false.
     */
    public boolean isAdmobAsMediationProvider(String mMediationProvider) {
        if (!TextUtils.isEmpty(mMediationProvider)) {
            this.mMediationProvider = mMediationProvider.toLowerCase();
        }
        return "admob".equals(this.mMediationProvider);
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isEnableMediationAdapterInitialization() {
        return bEnableMediationAdapterInitialization;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isNeedAds() {
        return needAds;
    }

    public boolean isNeedAnalytics() {
        return needAnalytics;
    }

    public boolean isNeedCrashlytics() {
        return needCrashlytics;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    /**
     * Reads an asset in one read sized by available() and decodes it as UTF-8; a missing asset or
     * IO error returns null.
     */
    public String loadLocalJsonFromAssets(String jsonFileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(jsonFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public void onAdsAnalytics(HashMap<String, Object> event) {
        if (event == null || event.isEmpty()) return;
        String eventCategory = event.get("Category").toString();
        String eventAction = event.get("Action").toString();
        String eventLabel = event.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(eventCategory, eventAction, eventLabel, -1L);
    }

    @Override
    public void onAnalytics(String eventName, String params) {
        AnalyticsCenter.getInstace().sendEvent(eventName, params);
    }

    /**
     * Must run after init. Outside the "gp" store a user without a recorded consent sees the
     * privacy dialog: declining ends the process with System.exit(1), and accepting runs
     * checkNetwork, then stores "yes" so later launches go straight to checkNetwork.
     */
    public void preProcess(final Activity activity) {
        if (!checkSDKInited()) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }

        if (!"yes".equals(BaseInternalManager.getLocalValueFromSP(keyPrivacy)) && !"gp".equals(InternalInterfaceManager.getInstance().getAppStoreName())) {
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNetwork(activity);
                    BaseInternalManager.saveLocalValueToSP(keyPrivacy, "yes");
                }
        });
        } else {
            // 检测网络
            checkNetwork(activity);
        }
    }

    @Deprecated
    public void registerSkusForIAP(String skus) {
        this.mSkusForGP = skus;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    public void setAndroidDataSyncListener(InternalInterfaceManager.UserDataSyncListener listener) {
        getInternalManager().setDataSyncListener(listener);
    }

    /**
     * Outside Android native apps it only logs a warning; the listener is still set whenever the
     * helper exists.
     */
    public void setAndroidNativeIapListener(AndroidIAPListener listener) {
        if (!AppPlateform.isAndroid()) {
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }
        if (getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(listener);
        }
    }

    /**
     * Updates the global AppPlateform value at once, as well as the field that initSDK pushes into
     * it again.
     */
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    /**
     * Must be called before build(): initConfigs reads it back from CustomActivityManager to set
     * up ads, and the config download and the more-games asset choice read it too.
     */
    public void setApplication(Application application) {
        this.application = application;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setIapAlphaTest(boolean IapAlphaTest) {
        this.IapAlphaTest = IapAlphaTest;
    }

    public void setMediationProvider(String mMediationProvider) {
        this.mMediationProvider = mMediationProvider;
    }

    public void setNeedAds(boolean needAds) {
        this.needAds = needAds;
    }

    public void setNeedAnalytics(boolean needAnalytics) {
        this.needAnalytics = needAnalytics;
    }

    public void setNeedCrashlytics(boolean needCrashlytics) {
        this.needCrashlytics = needCrashlytics;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }

    /**
     * Registers at once with the managers that exist; the IAP helper gets it only when this runs
     * after initIAP or through the second registration in initSDK.
     */
    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        registerUnityMessageListener();
    }

    /**
     * Runs only when isCN or Play Services are available. Cocos2dx apps get the native
     * SystemFunction env, the helper's native env and the permission bridge; other apps create
     * SystemFunction and give PermissionHelper a null context. Both paths then create more-games
     * and save the app icon.
     */
    public void setupNativeEnvironment() {
        if (InternalInterfaceManager.getInstance().isCN() || Utils.checkPlayServices(context)) {
            if (AppPlateform.isCocos2dx()) {
                SystemFunction.getInstance(context, getAppStoreCode()).initNativeEnv();
                if (mIAPHelper != null) {
                    mIAPHelper.initNativeEnv();
                }
                // android 端权限
                PermissionJNI.setup();
            } else {
                SystemFunction.getInstance(context, getAppStoreCode());
                // 原生app需要明确指导下context
                PermissionHelper.getInstance().setContext(null);
            }
            // 初始化更多游戏
            initMoreGames();
            InternalInterfaceManager.getInstance().saveAppIcon();
        }
    }

    /**
     * track event
     */
    @Override
    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    /**
     * build() runs init, so this throws if the SDK is already initialised and has not been
     * destroyed.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
        instance = builder.build();
    }

    /**
     * Builds with default settings plus the application; the same double-init rule as
     * init(Builder) applies.
     */
    public static void init(Context context, Application application) {
        if (context == null) {
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
        instance = new Builder(context).setApplication(application).build();
    }

    /**
     * Each setter writes straight into the MkSDK made by the constructor, which is already the
     * static instance. Only build() runs init, so every option must be set before it.
     */
    public static class Builder {

        private MkSDK sdk;

        public Builder(Context context) {
            this.sdk = new MkSDK(context);
        }

        @Deprecated
        public Builder alphaTest(boolean alphaTest) {
            sdk.setIapAlphaTest(alphaTest);
            return this;
        }

        public Builder appPlatform(int platform) {
            sdk.setAppPlatform(platform);
            return this;
        }

        public Builder appStoreCode(int appStoreCode) {
            sdk.setAppStoreCode(appStoreCode);
            return this;
        }

        // 所有配置项必须登录init之前
        public MkSDK build() {
            // Calling build a second time throws, because init refuses to run while bSdkInited is
            // set.
            sdk.init();
            return sdk;
        }

        public Builder checkNetwork(boolean checkNetwork) {
            sdk.setCheckNetwork(checkNetwork);
            return this;
        }

        public Builder debugMode(boolean debug) {
            sdk.setDebugMode(debug);
            return this;
        }

        public Builder enableAdsEvent(boolean enableAdsEvent) {
            sdk.enableAdsEvent(enableAdsEvent);
            return this;
        }

        public Builder enableMediationAdapterInitialization(boolean bEnable) {
            sdk.enableMediationAdapterInitialization(bEnable);
            return this;
        }

        public Builder enableRemoteConfig(boolean enableRemoteConfig) {
            sdk.enableRemoteConfig(enableRemoteConfig);
            return this;
        }

        public Builder needAds(boolean needAds) {
            sdk.setNeedAds(needAds);
            return this;
        }

        public Builder needAnalytics(boolean needAnalytics) {
            sdk.setNeedAnalytics(needAnalytics);
            return this;
        }

        public Builder needCrashlytics(boolean needCrashlytics) {
            sdk.setNeedCrashlytics(needCrashlytics);
            return this;
        }


        public Builder needDataSync(boolean needSync) {
            sdk.setNeedDataSync(needSync);
            return this;
        }

        public Builder needIAP(boolean needIAP) {
            sdk.setNeedIAP(needIAP);
            return this;
        }

        public Builder needRateUsDialog(boolean needRateUsDlg) {
            sdk.setNeedRateUsDlg(needRateUsDlg);
            return this;
        }

        /**
         * 在java端显示进度条
         *
         * @param needShowLoadingView
         * @return
         */
        public Builder needShowNetwrokCheckingProgress(boolean needShowLoadingView) {
            sdk.setShowCheckNetworkProgress(needShowLoadingView);
            return this;
        }

        @Deprecated
        public Builder registerSkus(String skus) {
            sdk.registerSkusForIAP(skus);
            return this;
        }

        public Builder setAdTypes(int adTypes) {
            sdk.setAdType(adTypes);
            return this;
        }

        public Builder setAnalyticTypes(int analyticTypes) {
            sdk.setAnalyticsType(analyticTypes);
            return this;
        }

        /**
         * !Note: 必须在init之前使用
         *
         * @param application
         * @return
         */
        public Builder setApplication(Application application) {
            sdk.setApplication(application);
            return this;
        }

        public Builder setMediationProvider(String mMediationProvider) {
            sdk.setMediationProvider(mMediationProvider);
            return this;
        }

        public Builder setUnityMessageListener(UnityMessageListener unityMessageListener) {
            sdk.setUnityMessageListener(unityMessageListener);
            return this;
        }

    }

    public static String getPublicLibsVersion() {
        return "1.0.1";
    }

}
