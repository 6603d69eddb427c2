package com.common.android.base.callback;

import com.common.android.base.adunit.AdCloseType;

/**
 * What an ad network plugin reports back to the SDK about its ad.
 */
public interface MkAdPluginListener {
    void onAdPluginBeforeToLoad();

    void onAdPluginLoaded();

    void onAdPluginFailedToLoad(String errorMsg);

    void onAdPluginOpened();

    void onAdPluginClicked();

    void onAdPluginClosed(AdCloseType adCloseType, String... reward);

    void onAdPluginOpenFailed(String type);
}
