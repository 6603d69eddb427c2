/*
 * Keeps a map from each vendor key to the initializer started for it. setup walks a list of keys,
 * and initSpecifiedAdsSDK does the work for each one. For a new key it reads a class name from the
 * application's meta-data, creates that class by reflection, and gives it the key and an init-SDK
 * bundle. Only after that does it record the key, so a key whose start failed can be tried again
 * later.
 */
package com.common.android.base.monitor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the mediation networks' SDKs, once each: a vendor key such as "APPLOVIN-" names its initializer class in
 * meta-data "APPLOVIN-InitializerClassName" (as AdsManager does for "AMAZON-").
 */
public class MkMediationSDKsMonitor {
    private static final String TAG = "MkMediationSDKsMonitor";
    private static MkMediationSDKsMonitor instance;

    private final Map<String, MkBaseMediationSDKInitUtil> initUtils = new ConcurrentHashMap<>();

    public static synchronized MkMediationSDKsMonitor getInstance() {
        if (instance == null) {
            instance = new MkMediationSDKsMonitor();
        }
        return instance;
    }

    public void setup(List<String> vendorKeys) {
        // Duplicate keys in the list are harmless, because the second occurrence hits the map
        // check.
        for (String vendorKey : vendorKeys) {
            initSpecifiedAdsSDK(vendorKey);
        }
    }

    public void initSpecifiedAdsSDK(String vendorKey) {
        if (initUtils.containsKey(vendorKey)) {
            return;
        }
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        // Without an application context nothing is recorded, so a later call can retry this key.
        if (appContext == null) {
            return;
        }
        // The key is concatenated as is, so any separator the meta-data name needs must already be
        // part of the key.
        String className = AppUtils.getMetaData(appContext, vendorKey + "InitializerClassName");
        if (TextUtils.isEmpty(className)) {
            TLog.w(TAG, "No initializer class for " + vendorKey);
            return;
        }
        try {
            MkBaseMediationSDKInitUtil util = (MkBaseMediationSDKInitUtil) Class.forName(className).newInstance();
            util.setKey(vendorKey);
            Bundle bundle = new Bundle();
            bundle.putInt("ACTION", MkBaseMediationSDKInitUtil.ACTION_INIT_SDK);
            util.handleExtraWork(bundle);
            // Recording after handleExtraWork means an exception thrown from it leaves the key
            // unrecorded.
            initUtils.put(vendorKey, util);
            TLog.d(TAG, "Started " + vendorKey + " with " + className);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // A class that is found but is not an initializer throws ClassCastException, which
            // this catch does not cover.
            e.printStackTrace();
        }
    }
}
