package com.common.android.base;

import com.google.gson.annotations.SerializedName;

/**
 * "Designed for Families" ad settings: the remote config "tag_for_child" (Gson) and, in the singleton, the values in
 * force (passed on to the Google Mobile Ads request configuration, whose values the constants share).
 */
public class AdDFF {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

    private static AdDFF instance;

    /** -1 = unspecified. */
    @SerializedName("tag_for_child_directed_treatment")
    private int tagForChildDirectedTreatment = -1;

    /** "" = unspecified; else "G", "PG", "T" or "MA". */
    @SerializedName("max_ad_content_rating")
    private String maxAdContentRating = "";

    public static synchronized AdDFF getInstance() {
        if (null == instance) {
            instance = new AdDFF();
        }
        return instance;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public void setMaxAdContentRating(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    /** The app's ads are child-directed. */
    public boolean isDesignForFamily() {
        return tagForChildDirectedTreatment == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
    }
}
