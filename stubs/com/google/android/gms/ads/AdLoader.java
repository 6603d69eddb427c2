// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads, not served): loads a native ad (headline =
// text asset "headline"), or a custom-format ad, whose text assets a test's own call supplies (StandInAdServer), then
// reports loaded; or no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.Map;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.customFormatListener = builder.customFormatListener;
        this.adListener = builder.adListener;
    }

    /**
     * The request is ignored: no fill and the text assets come only from StandInAdServer for this
     * ad unit. With both listeners set, the native one is always used, whereas in the library the
     * served ad decides.
     */
    public void loadAd(AdRequest adRequest) {
        StandInAdServer.post(() -> {
            if (StandInAdServer.isNoFill(adUnitId)) {
                adListener.onAdFailedToLoad(StandInAdServer.noFillError());
                return;
            }
            final Map<String, String> texts = StandInAdServer.getCustomFormatTexts(adUnitId);
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(new NativeAd() {
                    @Override
                    public String getHeadline() {
                        return texts == null ? null : texts.get("headline");
                    }

                    @Override
                    public void destroy() {
                    }
                });
            } else if (customFormatListener != null) {
                customFormatListener.onCustomFormatAdLoaded(new NativeCustomFormatAd() {
                    @Override
                    public CharSequence getText(String assetName) {
                        return texts == null ? null : texts.get(assetName);
                    }

                    @Override
                    public void destroy() {
                    }
                });
            }
            adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        /** The stand-in's ads have no creative to click, so the click listener is never called. */
        public Builder forCustomFormatAd(String customFormatId,
                                         NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            // The format ID is ignored, so this listener gets an ad whatever format is asked for.
            this.customFormatListener = loadedListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
