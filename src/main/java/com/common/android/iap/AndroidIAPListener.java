package com.common.android.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Map;

/**
 * What a native Android app hears from the billing (MkSDK.setAndroidNativeIapListener): the events
 * BillingClientLifecycle posts.
 */
public interface AndroidIAPListener {
    /** The end of a purchase flow (BillingClientLifecycle.purchases); purchases is null when nothing was bought. */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

    /** The owned purchases of a type (BillingClientLifecycle.queriedPurchases / queriedSubscriptions). */
    void onPurchasesQueried(String productType, int responseCode, List<Purchase> purchases);

    /** The catalogue of a type (BillingClientLifecycle.inappProductWithDetails / subsProductWithDetails). */
    void onProductDetailsQueried(String productType, Map<String, ProductDetails> productDetails);
}
