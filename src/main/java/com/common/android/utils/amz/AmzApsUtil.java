package com.common.android.utils.amz;

import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;

/**
 * Holds the Amazon APS initializer once AdsManager has started it, for the ad plugins that ask APS for bids.
 */
public class AmzApsUtil {
    public static final int ACTION_INIT_SDK = MkBaseMediationSDKInitUtil.ACTION_INIT_SDK;

    private static MkBaseMediationSDKInitUtil mediationSDKInitUtil;

    public static void setMediationSDKInitUtil(MkBaseMediationSDKInitUtil util) {
        mediationSDKInitUtil = util;
    }

    public static MkBaseMediationSDKInitUtil getMediationSDKInitUtil() {
        return mediationSDKInitUtil;
    }
}
