// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, not served): initialisation answers on the
// main thread with an InitializationStatus; the request configuration set is kept and can be read back.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandInAdServer.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /** The stand-in has no mediation adapters to start, so there is nothing to turn off. */
    public static void disableMediationAdapterInitialization(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // A null configuration is stored here; the SDK rejects it.
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
