package com.common.android.iap;

import com.android.billingclient.api.BillingClient;

/** The result of the billing setup: a BillingResponseCode and a message. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    public String getMessage() {
        return message;
    }
}
