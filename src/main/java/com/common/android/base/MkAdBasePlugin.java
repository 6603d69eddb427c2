package com.common.android.base;

import android.view.View;

import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;

/**
 * The SDK side of an ad network plugin. The SDK creates the plugin by class name (meta-data), hands it its ad unit
 * and a listener, and drives it; the plugin reports through the listener.
 */
public abstract class MkAdBasePlugin {
    protected AdUnitConfig adUnitConfig;
    protected MkAdPluginListener pluginListener;

    public void setup(AdUnitConfig adUnitConfig, MkAdPluginListener pluginListener) {
        this.adUnitConfig = adUnitConfig;
        this.pluginListener = pluginListener;
    }

    public abstract void requestFullScreenAd();

    public abstract boolean showInterstitialOrRewardAd();

    public abstract boolean isAdLoaded();

    public abstract void onDestroy();

    /** A banner plugin (AdUnitConfig.isFullScreenAd() false) requests its banner and reports through the listener. */
    public void requestBannerAd() {
    }

    /** The view of the banner a banner plugin has loaded. */
    public View getBannerView() {
        return null;
    }
}
