package com.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

/** What the SDK's parts ask of the app: installed apps, URLs, cached keys. */
public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    private static InternalInterfaceManager instance;

    public static synchronized InternalInterfaceManager getInstance() {
        if (null == instance) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /** Removes a key from prefs "Local" (saveLocalValueToSP keeps no empty value). */
    public static void cleanLocalValuce(String key) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (null != context) {
            context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    public boolean checkAppInstalled(String packageName) {
        try {
            CustomActivityManager.getInstance().getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in a browser, from the top Activity when there is one. */
    public void openUrlInAPP(String url) {
        Context context = CustomActivityManager.getInstance().getTopActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (null == context) {
            context = CustomActivityManager.getInstance().getApplicationContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            TLog.e(TAG, "openUrlInAPP: " + e.getMessage());
        }
    }

    /** The cached "common_key" remote config. */
    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValueFromFile("common_key");
    }
}
