/*
 * Describes one ad unit and has no setters of its own, because its only constructor is private and
 * only the nested Builder writes its fields. Each builder setter writes straight into a single
 * config object and returns the builder for chaining, and build hands that same object back.
 * Fields that are never set keep Java defaults: null strings and false flags.
 */
package com.common.android.base.adunit;

/**
 * The ad unit an ad network plugin (MkAdBasePlugin) serves.
 */
public class AdUnitConfig {
    private String adUnit;
    private String adVendorName;
    private boolean fullScreenAd;
    private String adSlot;
    private boolean rewardAd;
    private boolean supportAmazonAps;
    private String appId;

    private AdUnitConfig() {
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdVendorName() {
        return adVendorName;
    }

    public boolean isFullScreenAd() {
        return fullScreenAd;
    }

    public String getAdSlot() {
        return adSlot;
    }

    public boolean isRewardAd() {
        return rewardAd;
    }

    public boolean isSupportAmazonAps() {
        return supportAmazonAps;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        /**
         * The builder owns exactly one config, so calling build twice returns the same object.
         * Setters called after build still change the object already handed out.
         */
        private final AdUnitConfig config = new AdUnitConfig();

        public Builder setAdUnit(String adUnit) {
            config.adUnit = adUnit;
            return this;
        }

        public Builder setAdVendorName(String adVendorName) {
            config.adVendorName = adVendorName;
            return this;
        }

        public Builder setIsFullScreenAd(boolean fullScreenAd) {
            config.fullScreenAd = fullScreenAd;
            return this;
        }

        public Builder setAdSlot(String adSlot) {
            config.adSlot = adSlot;
            return this;
        }

        public Builder setIsRewardAd(boolean rewardAd) {
            config.rewardAd = rewardAd;
            return this;
        }

        public Builder setSupportAmazonAps(boolean supportAmazonAps) {
            config.supportAmazonAps = supportAmazonAps;
            return this;
        }

        public Builder setAppId(String appId) {
            config.appId = appId;
            return this;
        }

        public AdUnitConfig build() {
            return config;
        }
    }
}
