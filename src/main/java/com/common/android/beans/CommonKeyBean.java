/*
 * Gson fills these remote settings as strings. The helpers turn the close-button size and alpha
 * into numbers and read extra keys, so callers need no null checks.
 */
package com.common.android.beans;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/** The "common_key" remote config. */
public class CommonKeyBean {
    @SerializedName("show_fake_close_btn")
    public String showFakeCloseBtn = "";
    /** Seconds before the promo video's close button shows, "-1" = the default. */
    @SerializedName("video_delay_time")
    public String videoDelayTime = "-1";
    @SerializedName("show_count_down_timer")
    public String showCountDownTimer = "";
    /** dp, "-1" = the default. */
    @SerializedName("ad_close_btn_size")
    public String adCloseBtnSize = "-1";
    /** 0..1, "-1" = the default. */
    @SerializedName("ad_close_btn_alpha")
    public String adCloseBtnAlpha = "-1";
    @SerializedName("extra")
    public Map<String, String> extra;

    public String getExtraDataByKey(String key) {
        // A missing map, a missing key or a null value all come back as the empty string.
        return null != extra && null != extra.get(key) ? extra.get(key) : "";
    }

    public int getAdCloseBtnSize(Context context) {
        // Parses the string as a float and truncates it, so "24.7" gives 24. An empty string gives
        // -1, and a non-numeric one throws NumberFormatException.
        return TextUtils.isEmpty(adCloseBtnSize) ? -1 : (int) Float.parseFloat(adCloseBtnSize);
    }

    public float getAdCloseBtnAlpha(Context context) {
        return TextUtils.isEmpty(adCloseBtnAlpha) ? -1 : Float.parseFloat(adCloseBtnAlpha);
    }
}
