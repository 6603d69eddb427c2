// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest (Google Mobile Ads, not served): an Ad
// Manager request with custom targeting and network extras.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class AdManagerAdRequest extends AdRequest {
    /**
     * Never read here; the SDK exposes it through getCustomTargeting().
     */
    private final Map<String, String> customTargeting;

    private AdManagerAdRequest(Map<Class<?>, Bundle> networkExtras, Map<String, String> customTargeting) {
        super(networkExtras);
        this.customTargeting = customTargeting;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final Map<String, String> customTargeting = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(networkExtras, customTargeting);
        }
    }
}
