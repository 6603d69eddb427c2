/*
 * Gson-mapped holder for a JSON response with an app id, initializer settings, a status and a
 * version. It has getters but no setters, so only deserialization fills it.
 */
package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

public class AdmobCLDResponse {
    @SerializedName("app_id")
    private String appId;
    @SerializedName("initializer_settings")
    private AdmobInitializationSettings initializerSettings;
    /**
     * Boxed Integer, so an absent status stays null rather than 0.
     */
    @SerializedName("status")
    private Integer status;
    @SerializedName("version")
    private String version;


    public String getAppId() {
        return appId;
    }

    public AdmobInitializationSettings getInitializerSettings() {
        return initializerSettings;
    }

    public Integer getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }
}
