/*
 * Gson-mapped remote configuration whose fields match JSON keys through their SerializedName
 * values. String fields start empty and nested config objects start null, so keys missing from the
 * response keep those defaults. The eleven common-key slots are read through getCommonKeyByIndex,
 * which maps a number to one of them. All fields are public, so callers may also read or overwrite
 * them directly.
 */
package com.common.android.beans;

import com.common.android.ads.RemoteAdsConfig;
import com.common.android.base.AdDFF;
import com.common.android.moregame.MoreGameBean;
import com.google.gson.annotations.SerializedName;

import dalvelin.DalveLinConfig;

public class AliYunRemoteConfig {
    /**
     * Unnumbered slot, returned by getCommonKeyByIndex for any index outside 1 to 10.
     */
    @SerializedName("common_key")
    public String commonKey = "";
    @SerializedName("common_key1")
    public String commonKey1 = "";
    @SerializedName("common_key2")
    public String commonKey2 = "";
    @SerializedName("common_key3")
    public String commonKey3 = "";
    @SerializedName("common_key4")
    public String commonKey4 = "";
    @SerializedName("common_key5")
    public String commonKey5 = "";
    @SerializedName("common_key6")
    public String commonKey6 = "";
    @SerializedName("common_key7")
    public String commonKey7 = "";
    @SerializedName("common_key8")
    public String commonKey8 = "";
    @SerializedName("common_key9")
    public String commonKey9 = "";
    @SerializedName("common_key10")
    public String commonKey10 = "";

    /**
     * Defaults to 1 when the response omits this key.
     */
    @SerializedName("disable_ad_onresume")
    public int disableAdOnResume = 1;// 是否禁止进入游戏触发广告

    @SerializedName("custom_icon_banner")
    public DalveLinConfig customDalveLin = null;

    @SerializedName("more_games")
    public MoreGameBean moreGames=null;

    @SerializedName("tag_for_child")
    public AdDFF  tagForChild=null;

    /**
     * Kept as a raw string rather than a flag, so callers decide how to read its value; empty when
     * absent.
     */
    @SerializedName("disable_subscription")
    public String disableSubscription="";//是否允许订阅

    @SerializedName("main_app_urls")
    public MainAppUrls mainAppUrls=null;

    @SerializedName("remote_config")
    public RemoteAdsConfig remoteConfig=null;

    @SerializedName("enable_ads_event")
    public String enableAdsEvent = "";

    @SerializedName("exclude_events")
    public String excludeEvents = "";

    @SerializedName("iap_config")
    public String iapConfig = "";

    /**
     *
     * @param index 1-10
     * @return
     */
    public String getCommonKeyByIndex(int index) {
        // Starting from the unnumbered commonKey makes it the fallback for 0, negatives or
        // anything above 10, none of which match a case. For example, index 3 returns commonKey3,
        // while index 11 returns commonKey.
        String paramOut = commonKey;
        switch (index){
            case 1:
                paramOut = commonKey1;
                break;
            case 2:
                paramOut = commonKey2;
                break;
            case 3:
                paramOut = commonKey3;
                break;
            case 4:
                paramOut = commonKey4;
                break;
            case 5:
                paramOut = commonKey5;
                break;
            case 6:
                paramOut = commonKey6;
                break;
            case 7:
                paramOut = commonKey7;
                break;
            case 8:
                paramOut = commonKey8;
                break;
            case 9:
                paramOut = commonKey9;
                break;
            case 10:
                paramOut = commonKey10;
                break;
        }
        return paramOut;
    }
}
