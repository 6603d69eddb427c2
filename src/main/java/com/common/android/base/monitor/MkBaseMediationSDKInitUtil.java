package com.common.android.base.monitor;

import android.os.Bundle;

/**
 * Starts one mediation network's SDK. A subclass (public no-arg constructor) is named in meta-data
 * "&lt;VENDOR&gt;-InitializerClassName" and created by reflection; it gets its vendor key and then its jobs as a
 * Bundle ("ACTION", e.g. ACTION_INIT_SDK, and "APP_ID").
 */
public abstract class MkBaseMediationSDKInitUtil {
    public static final int ACTION_INIT_SDK = 1;

    protected String key;

    public void setKey(String key) {
        this.key = key;
    }

    public abstract void handleExtraWork(Bundle bundle);
}
