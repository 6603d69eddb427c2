/*
 * Application base class that, on creation, records the start time, registers itself for activity
 * lifecycle callbacks, runs startup hooks and raises a persistent session counter. The lifecycle
 * callbacks feed CustomActivityManager with the top and paused activity and with a started/stopped
 * counter. Static members provide a main-thread runner, a per-class store of ad network extra
 * bundles, and forwarders that pass watchdog calls to an optional ReporterListener and do nothing
 * when none is set.
 */
package com.common.android.base.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.common.android.base.MkAnrReporter;
import com.common.android.receiververifier.LoadedApkHuaWei;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
    private static String TAG = "BaseApplication";

    public static ConcurrentHashMap<String, ArrayList<String>> groupedAdUnitIdMap;

    public static boolean isFullScreenAdShowing = false;

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class, and
     * runOnUiThread posts through it.
     */
    private static final Handler mHandler = new Handler();

    private static ReporterListener mReporterListener;

    /**
     * Keyed by network class; the first bundle registered for a class wins.
     */
    private static final Map<Class<?>, Bundle> adNetworkExtraBundles = new HashMap<>();

    public static long appStartTime = 0;
    /**
     * Counts launches across process restarts, stored as "App_Session" in the same "Local"
     * preferences that BaseInternalManager uses.
     */
    public static long appSessionNum = 0;

    public static ReporterListener getReporterListener() {
        return mReporterListener;
    }

    public static void setReporterListener(ReporterListener listener) {
        mReporterListener = listener;
    }

    public static void initAnrWatchDog(Application application) {
        if (getReporterListener() != null) {
            getReporterListener().OnInitReporterSDKs(application);
        }
    }

    public static void releaseAnrWatchDog() {
        if (getReporterListener() != null) {
            getReporterListener().OnReleaseAnrWatchDog();
        }
    }

    public static void keepRunningAnrWatchDog(boolean needStart) {
        if (getReporterListener() != null) {
            getReporterListener().OnKeepRunningAnrWatchDog(needStart);
        }
    }

    public static int checkWatchDogState() {
        // -1 means no listener is registered; any other value comes from the listener.
        return getReporterListener() != null ? getReporterListener().OnInitState() : -1;
    }

    public static void addNetworkExtraBundle(Class<?> networkClass, Bundle bundle) {
        // Later calls for a class already present are ignored, so a bundle cannot be replaced
        // through this method.
        if (!adNetworkExtraBundles.containsKey(networkClass)) {
            adNetworkExtraBundles.put(networkClass, bundle);
        }
    }

    public static Map<Class<?>, Bundle> getAdNetworkExtraBundles() {
        // Returns the live map, not a copy, so callers see later additions.
        return adNetworkExtraBundles;
    }

    public static void runOnUiThread(Runnable task) {
        // Runs inline when already on the main thread, keeping order with the caller; from any
        // other thread the task is queued.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            mHandler.post(task);
        }
    }

    @Override
    public void onCreate() {
        TLog.d(TAG, "onCreate");

        // Taken before super.onCreate() and the other startup work, so it marks the earliest point
        // of onCreate.
        appStartTime = System.currentTimeMillis();

        super.onCreate();

        AppUtils.syncIsDebug(this);

        // Registering here makes the callbacks cover every activity from the first one, which
        // CustomActivityManager relies on for its top activity and counter.
        registerActivityLifecycleCallbacks(this);
        CustomActivityManager.getInstance().filterAllInAppActivities(this);

        LoadedApkHuaWei.hookHuaWeiVerifier(this);

        MkAnrReporter.getInstance().initReporter();

        initAnrWatchDog(this);

        // App Session
        SharedPreferences sharedPreferences = getSharedPreferences("Local", Context.MODE_PRIVATE);
        // Read, increment, write: the first launch reads 0 and stores 1.
        appSessionNum = sharedPreferences.getLong("App_Session", 0);
        appSessionNum++;
        sharedPreferences.edit().putLong("App_Session", appSessionNum).apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        TLog.d(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context exists before the secondary dex
        // files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TLog.d("TActivity", "onActivityCreated:" + activity);
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        TLog.d("TActivity", "onActivityStarted:" + activity);
        CustomActivityManager.getInstance().addActivityCounter();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d("TActivity", "onActivityResumed:" + activity);
        // The top activity is set again on resume, so it is updated when an earlier activity
        // returns to the foreground.
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TLog.d("TActivity", "onActivityPaused:" + activity);
        CustomActivityManager.getInstance().setPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TLog.d("TActivity", "onActivityStopped:" + activity);
        // Paired with addActivityCounter in onActivityStarted, so the counter follows the number
        // of started activities.
        CustomActivityManager.getInstance().releaseActivityCounter();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Gives false for a key missing from the metadata, because that is Bundle.getBoolean's
     * default, but true when the package lookup fails.
     */
    private boolean getBooleanMeta(String key) {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isEnableAdsSDK() {
        return getBooleanMeta("mk_ads_sdk_enabled");
    }

    public boolean isEnableAnalyticsSDK() {
        // Inverts the deactivation flag, so a missing key reads as enabled.
        return !getBooleanMeta("firebase_analytics_collection_deactivated");
    }

    public boolean isEnableCrashlyticsSDK() {
        return getBooleanMeta("firebase_crashlytics_collection_enabled");
    }

    /**
     * Receives the calls from the static watchdog forwarders; the value from OnInitState is what
     * checkWatchDogState returns.
     */
    public interface ReporterListener {
        void OnInitReporterSDKs(Application application);
        void OnReleaseAnrWatchDog();
        void OnKeepRunningAnrWatchDog(boolean needStart);
        int OnInitState();
    }

    public interface ArcaReporterListener {
        void OnArcaReporter(Throwable throwable);
    }
}
