/*
 * Holds the remote ad settings, filled by Gson through the @SerializedName keys; fields with no
 * value in the payload keep their initial values: 0 for the two flags, -1 for the timers and null
 * for the strings. getAdsIds reads the device type once through AppUtils.isTablet and returns the
 * raw comma-separated id string for the requested AdType from the tablet or phone field. The Q1
 * getters turn their comma-separated strings into integer lists that keep first-seen order, drop
 * duplicates and skip bad tokens. The object is only read after deserialization, so there is no
 * shared mutable state.
 */
package com.common.android.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RemoteAdsConfig {

    /**
     * Flags are ints, not booleans; isMediationAdapterInitEnabled treats only the value 1 as on,
     * so 2 or -1 count as off.
     */
    @SerializedName("ENABLE_MediationAdapterInitialization")
    private int mediationAdapterInitEnabled = 0;// 是否初始化各个平台SDK
    @SerializedName("ENABLE_ADS_EVENT")
    private int adsEventEnabled = 0;// 是否打点ads相关的事件
    @SerializedName("ADMOB_APP_ID")
    private String admobAppId = null;// admob的App Id
    @SerializedName("APP_IDS")
    private String appIds = null;// app id
    @SerializedName("MEDIATION_PROVIDER")
    private String mediationProvider = null;
    @SerializedName("UNITY_GAME_ID")
    private String unityGameId = null;
    @SerializedName("MINTEGRAL_APP_ID")
    private String mintegralAppId = null;
    @SerializedName("MINTEGRAL_APP_KEY")
    private String mintegralAppKey = null;
    @SerializedName("PAD_BANNER_IDS")
    private String padBannerIds = null;// 平板横幅广告id
    @SerializedName("PHONE_BANNER_IDS")
    private String phoneBannerIds = null;// 手机横幅广告id
    @SerializedName("PHONE_INTERSTITIAL_IDS")
    private String phoneInterstitialIds = null;// 手机插页式广告id
    @SerializedName("PAD_INTERSTITIAL_IDS")
    private String padInterstitialIds = null;// 平板插页式广告id
    @SerializedName("PHONE_INTERSTITIAL_CROSS_IDS")
    private String phoneInterstitialCrossIds = null;// 手机引流广告id
    @SerializedName("PAD_INTERSTITIAL_CROSS_IDS")
    private String padInterstitialCrossIds = null;// 平板引流广告id
    @SerializedName("PHONE_REWARD_IDS")
    private String phoneRewardIds = null;// 手机激励广告id
    @SerializedName("PAD_REWARD_IDS")
    private String padRewardIds = null;// 平板激励广告id
    /**
     * Timers and intervals stay -1 when the payload lacks the key, so callers can tell "not
     * configured" apart from 0.
     */
    @SerializedName("BANNER_Q1_TIMER")
    private int bannerQ1Timer = -1;// Q1 横幅计时
    @SerializedName("BANNER_Q2_TIMER")
    private int bannerQ2Timer = -1;// Q2 横幅计时
    @SerializedName("INTERSTITIAL_Q1_TIMER")
    private int interstitialQ1Timer = -1;// Q1 插页计时
    @SerializedName("INTERSTITIAL_Q2_TIMER")
    private int interstitialQ2Timer = -1;// Q2 插页计时
    @SerializedName("REQUEST_TIME_INTERVAL")
    private int requestTimeInterval = -1;// 请求时间间隔
    @SerializedName("BANNER_REFRESH_TIMER")
    private int bannerRefreshTimer = -1;// 横幅刷新时间
    /**
     * Q1 values are comma-separated integers, such as "3, 5,3"; they are read through the list
     * getters, never returned raw.
     */
    @SerializedName("BANNER_IN_Q1")
    private String bannerInQ1 = null;// 横幅投放 Q1 广告ID
    @SerializedName("INTERSTITIAL_IN_Q1")
    private String interstitialInQ1 = null;// 插页投放 Q1 广告ID
    @SerializedName("INTERSTITIAL_CROSS_IN_Q1")
    private String interstitialCrossInQ1 = null;// 引流投放 Q1 广告ID
    @SerializedName("REWARD_IN_Q1")
    private String rewardInQ1 = null;// 激励视频投放 Q1 广告ID

    public String getAppIds() {
        return appIds;
    }

    public int getBannerQ1Timer() {
        return bannerQ1Timer;
    }

    public int getBannerQ2Timer() {
        return bannerQ2Timer;
    }

    public int getBannerRefreshTimer() {
        return bannerRefreshTimer;
    }

    public List<Integer> getInterstitialCrossInQ1Ids() {
        return parseIds(interstitialCrossInQ1);
    }

    /**
     * Same parsing as parseIds, written out inline for the banner field; keep both in step if the
     * format changes.
     */
    public List<Integer> getBannerInQ1Ids() {
        List<Integer> adsIds = new ArrayList<>();
        if (!TextUtils.isEmpty(bannerInQ1)) {
            String[] arr = bannerInQ1.split(",");
            if (arr.length > 0) {
                for (String id : arr) {
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    try {
                        int seatIndex = Integer.parseInt(id.trim());
                        if (!adsIds.contains(seatIndex))
                            adsIds.add(seatIndex);
                    } catch (NumberFormatException e) {
                        Log.e("AdsRemoteConfig", "msg: " + id);
                    }
                }
            }
        }
        return adsIds;
    }

    public int getInterstitialQ1Timer() {
        return interstitialQ1Timer;
    }

    public int getInterstitialQ2Timer() {
        return interstitialQ2Timer;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public List<Integer> getInterstitialInQ1Ids() {
        return parseIds(interstitialInQ1);
    }

    public String getPadBannerIds() {
        return padBannerIds;
    }

    public String getPadInterstitialCrossIds() {
        return padInterstitialCrossIds;
    }

    public String getPadInterstitialIds() {
        return padInterstitialIds;
    }

    public String getPadRewardIds() {
        return padRewardIds;
    }

    public String getPhoneBannerIds() {
        return phoneBannerIds;
    }

    public String getPhoneInterstitialCrossIds() {
        return phoneInterstitialCrossIds;
    }

    public String getPhoneInterstitialIds() {
        return phoneInterstitialIds;
    }

    public String getPhoneRewardIds() {
        return phoneRewardIds;
    }

    public int getRequestTimeInterval() {
        return requestTimeInterval;
    }

    public List<Integer> getRewardInQ1Ids() {
        return parseIds(rewardInQ1);
    }

    public boolean isMediationAdapterInitEnabled() {
        return mediationAdapterInitEnabled == 1;
    }

    /**
     * The four switch cases pick the tablet field when isPad is true and the phone field
     * otherwise. An AdType with no case keeps the initial "", while a matched but unset field
     * yields null. A null adsType throws NullPointerException at the switch.
     */
    public String getAdsIds(Context context, AdType adsType) {
        boolean isPad = AppUtils.isTablet(context);
        String ids = "";
        switch (adsType) {
            case AdTypeBannerAds:
                ids = isPad ? getPadBannerIds() : getPhoneBannerIds();
                break;
            case AdTypeInterstitialAds:
                ids = isPad ? getPadInterstitialIds() : getPhoneInterstitialIds();
                break;
            case AdTypeHouseInterstitialAds:
                ids = isPad ? getPadInterstitialCrossIds() : getPhoneInterstitialCrossIds();
                break;
            case AdTypeRewardedAds:
                ids = isPad ? getPadRewardIds() : getPhoneRewardIds();
                break;
        }
        // Logs the chosen ids, so a null or empty result shows up in the warning log.
        TLog.w("getAdsIds", "type:" + adsType.getValue() + ",ids = " + ids);
        return ids;
    }

    /**
     * Splits on commas and skips tokens that TextUtils.isEmpty finds empty, trims the rest and
     * parses them. Duplicates are dropped, and tokens that fail to parse are logged and skipped.
     * Example: "3, 5,,3,x" gives tokens "3", " 5", "", "3", "x", which become [3, 5]: " 5" trims
     * to 5, "" is skipped, the second 3 is dropped and "x" is logged. A whitespace-only token
     * passes the empty check, trims to "" and then fails the parse. Null or empty input gives an
     * empty list, never null.
     */
    private List<Integer> parseIds(String payload) {
        List<Integer> adsIds = new ArrayList<>();
        if (!TextUtils.isEmpty(payload)) {
            String[] arr = payload.split(",");
            if (arr.length > 0) {
                for (String id : arr) {
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    try {
                        int seatIndex = Integer.parseInt(id.trim());
                        // contains on a List is linear, which is fine for short id lists and keeps
                        // the order the ids first appeared in.
                        if (!adsIds.contains(seatIndex))
                            adsIds.add(seatIndex);
                    } catch (NumberFormatException e) {
                        Log.e("AdsRemoteConfig", "msg: " + id);
                    }
                }
            }
        }
        return adsIds;
    }
}
