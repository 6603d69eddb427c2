/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing 5-7), which no registry serves.
 * It answers as a Play store where nothing has been paid for: the connection comes up, but the catalogue holds only
 * the products a test registers, a purchase flow ends USER_CANCELED unless a test says which purchase it returns,
 * and nothing is owned unless a test adds it. Answers arrive on the main thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // the store's state: set only by a test's own calls below
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static Purchase nextFlowPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and every client shares the one static store below.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builds without a listener or a call to enablePendingPurchases, whereas the
         * library's build throws IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature name gets OK while connected, whereas the library asks the store about each
     * feature and can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        handler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (ready && details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            l.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        handler.post(() -> l.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                ready ? new ArrayList<>(ownedOf(params.productType)) : new ArrayList<>()));
    }

    /**
     * The activity is ignored and no purchase screen shows. The outcome is the purchase set by
     * completeNextPurchaseFlowForTest, which is then owned under the first product's type, or else
     * USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productType = params.productDetailsParamsList.get(0).productDetails.getProductType();
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        handler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                ownedOf(productType).add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK);
    }

    /**
     * This only checks that the token is owned and, unlike the library, records no acknowledgement
     * on the purchase.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(findOwned(params.purchaseToken) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        handler.post(() -> {
            Purchase purchase = findOwned(params.purchaseToken);
            if (purchase != null) {
                for (List<Purchase> list : owned.values()) {
                    list.remove(purchase);
                }
            }
            l.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }

    private static List<Purchase> ownedOf(String productType) {
        List<Purchase> list = owned.get(productType);
        if (list == null) {
            list = new ArrayList<>();
            owned.put(productType, list);
        }
        return list;
    }

    private static Purchase findOwned(String purchaseToken) {
        for (List<Purchase> list : owned.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "response " + responseCode);
    }

    // test hooks: the only ways to put anything in the store

    /** Adds a product to the catalogue, from its JSON ("productId", "type", "subscriptionOfferDetails"). */
    public static void registerProductForTest(String productDetailsJson) throws JSONException {
        ProductDetails details = new ProductDetails(productDetailsJson);
        catalogue.put(details.getProductId(), details);
    }

    /** The next purchase flow returns this purchase (then owned) instead of USER_CANCELED. */
    public static void completeNextPurchaseFlowForTest(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    public static void addOwnedPurchaseForTest(String productType, Purchase purchase) {
        ownedOf(productType).add(purchase);
    }

    /** Back to the empty store. */
    public static void resetForTest() {
        catalogue.clear();
        owned.clear();
        nextFlowPurchase = null;
    }
}
