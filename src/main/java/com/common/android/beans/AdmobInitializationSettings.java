package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * "initializer_settings" of Google's CLD answer: its config is keyed by the mediation adapter class names.
 */
public class AdmobInitializationSettings {
    @SerializedName("config")
    private Map<String, Object> config;

    public Map<String, Object> getConfig() {
        return config;
    }
}
