/*
 * Data holder that Gson fills from the JSON fields id, is_valid and id_prefix; all three are kept
 * as strings, and any field absent from the JSON stays null.
 */
package com.common.android.iap;

import com.google.gson.annotations.SerializedName;

public class SubscriptionItem {
    @SerializedName("id")
    private String id = null;

    @SerializedName("is_valid")
    private String isValid = null;

    @SerializedName("id_prefix")
    private String preFix = null;

    public String getId() {
        return id;
    }

    /**
     * Validity is returned as the raw string, not parsed into a boolean.
     */
    public String getIsValid() {
        return isValid;
    }

    public String getPreFix() {
        return preFix;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public void setPreFix(String preFix) {
        this.preFix = preFix;
    }
}
