/* Stand-in for Google Play Billing Library (com.android.billingclient:billing 5-7), which no registry serves. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
