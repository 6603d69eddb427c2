/*
 * Gets the purchases a query returned, together with the query's billing response code.
 */
package com.common.android.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(int responseCode, List<Purchase> purchases);
}
