/* Stand-in for Google Play Billing Library (com.android.billingclient:billing 5-7), which no registry serves. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
