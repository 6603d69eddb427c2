/*
 * Holds billing state in two maps keyed by product id: product details and purchases. Callers fill
 * it through addProductDetails and addPurchase, then query ownership. Type-filtered lookups only
 * see purchases whose details were also added, so details need to be loaded before filtering.
 */
package com.common.android.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, ProductDetails> mSkuMap = new HashMap<String, ProductDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Inventory() {
    }

    public void addPurchase(Purchase p) {
        // Keys on the purchase's first product only, so a later purchase with the same first
        // product replaces the earlier one, and a purchase with an empty product list throws.
        mPurchaseMap.put(p.getProducts().get(0), p);
    }

    public void addProductDetails(ProductDetails d) {
        mSkuMap.put(d.getProductId(), d);
    }

    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    public List<String> getAllOwnedSkus(){
        // Returns a new list, so callers can change it without altering the inventory.
        return new ArrayList<String >(mPurchaseMap.keySet());
    }

    public List<String> getAllOwnedSkus(String productType) {
        List<String> result = new ArrayList<>();
        for (String sku : mPurchaseMap.keySet()) {
            // The hasDetails check guards the map lookup, so an owned sku without loaded details
            // is skipped instead of dereferencing null; e.g. owned {a, b} with details only for a,
            // of type subs, gives [a] for subs.
            if (hasDetails(sku) && mSkuMap.get(sku).getProductType().equals(productType)) result.add(sku);
        }
        return result;
    }
    public List<Purchase> getAllPurchases(){
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public ProductDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
