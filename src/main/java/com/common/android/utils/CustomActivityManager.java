package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Follows the app's activities (fed by BaseApplication's lifecycle callbacks): the top one, the main (game) one,
 * the started-activity counter that tells the background state, and whether a resume comes back from another
 * of the app's own activities (an ad or store screen it opened) rather than from the background.
 */
public class CustomActivityManager {
    private static final String TAG = "CustomActivityManager";
    private static CustomActivityManager instance;

    private Application application;
    private WeakReference<Activity> topActivity;
    private WeakReference<Activity> mainActivity;
    private final Set<String> inAppActivities = new HashSet<>();
    private String lastPausedActivity;
    private boolean willIgnoreResume = false;
    private boolean resumedFromInApp = false;
    private int activityCounter = 0;

    public static synchronized CustomActivityManager getInstance() {
        if (null == instance) {
            instance = new CustomActivityManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        if (null != application) {
            this.application = application;
        }
    }

    public Context getApplicationContext() {
        if (null != application) {
            return application.getApplicationContext();
        }
        Activity activity = getTopActivity();
        return null != activity ? activity.getApplicationContext() : null;
    }

    /** Records the application and the activities its manifest declares. */
    public void filterAllInAppActivities(Application application) {
        setApplication(application);
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (null != info.activities) {
                for (ActivityInfo activityInfo : info.activities) {
                    inAppActivities.add(activityInfo.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "filterAllInAppActivities: " + e.getMessage());
        }
    }

    public Activity getTopActivity() {
        return null != topActivity ? topActivity.get() : null;
    }

    /** The host's own (game) activity: the latest top activity that is not an ad screen. */
    public Activity getMainActivity() {
        Activity activity = null != mainActivity ? mainActivity.get() : null;
        return null != activity ? activity : getTopActivity();
    }

    public void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
        String name = activity.getClass().getName();
        if (!name.startsWith("com.common.android.") && !name.startsWith("com.google.android.gms.ads.")) {
            mainActivity = new WeakReference<>(activity);
        }
        resumedFromInApp = willIgnoreResume
                || (null != lastPausedActivity && !lastPausedActivity.equals(name) && inAppActivities.contains(lastPausedActivity));
        willIgnoreResume = false;
    }

    public void setPausedActivity(Activity activity) {
        lastPausedActivity = activity.getClass().getName();
    }

    /** True when this resume comes back from another of the app's activities, or after setWillIgnoreResumeFlag(true). */
    public boolean resumeFromInAppActivity(Activity activity) {
        return resumedFromInApp;
    }

    public void setWillIgnoreResumeFlag(boolean ignore) {
        willIgnoreResume = ignore;
    }

    public void clearRecord() {
        lastPausedActivity = null;
    }

    public void addActivityCounter() {
        activityCounter++;
    }

    public void releaseActivityCounter() {
        if (activityCounter > 0) {
            activityCounter--;
        }
    }

    public boolean isAppBackground() {
        return activityCounter <= 0;
    }
}
