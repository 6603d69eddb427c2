/*
 * Told when the billing setup ends; IabResult.isSuccess() means the code was OK.
 */
package com.common.android.iap;

public interface OnCustomIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
