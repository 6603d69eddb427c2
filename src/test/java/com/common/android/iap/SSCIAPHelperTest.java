/*
 * Billing tests that start SSCIAPHelper in MkSDK's call order and then drive
 * BillingClientLifecycle as a host app would. BillingClient's test hooks supply the products, the
 * outcome of the next purchase flow and the owned purchases. The helper's listeners record every
 * callback as a string in events and every purchase in heard. Purchases from unverified carry a
 * signature the check rejects, so tests assert that they reach the listeners but are never
 * consumed, acknowledged or cached. tearDown resets BillingClient and nulls both singletons so
 * each test builds fresh ones.
 */
package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.CustomActivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Billing as MkSDK starts it (SSCIAPHelper) and a host app drives it (BillingClientLifecycle), in release mode. */
@RunWith(RobolectricTestRunner.class)
public class SSCIAPHelperTest {
    /**
     * Three SKUs: coins is a consumable in-app product, noads a non-consumable in-app product and
     * vip a subscription; their order here fixes the order of the ID lists.
     */
    private static final String CONFIG = "{\"skus\":[{\"id\":\"coins\",\"type\":\"inapp\",\"flag\":\"consume\"},"
            + "{\"id\":\"noads\",\"type\":\"inapp\",\"flag\":\"none\"},{\"id\":\"vip\",\"type\":\"subs\",\"flag\":\"none\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private SSCIAPHelper helper;
    private BillingClientLifecycle billing;
    /**
     * Event formats are "updated <code> <count|null>", "queried <type> <code> <count>" and
     * "details <type> <ids>", for example "updated 0 1".
     */
    private final List<String> events = new ArrayList<>();
    private final List<Purchase> heard = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        BillingClient.resetForTest();
        // Clearing each INSTANCE field by reflection forces getInstance to build a new object;
        // otherwise products and purchases from one test would leak into the next.
        for (Class<?> c : new Class<?>[]{BillingClientLifecycle.class, PurchaseDatabase.class}) {
            Field instance = c.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CustomActivityManager.destroy();
    }

    /** MkSDK's order: initIAP, then the key, then the setup listener. */
    private void startAsMkSDK(OnCustomIabSetupFinishedListener setupListener) {
        // A static field, set before the helper is constructed.
        SSCIAPHelper.platformCode = 32;
        helper = new SSCIAPHelper(app);
        helper.setDebugMode(false);
        helper.initIAP();
        helper.setPublicKey("the-app-key");
        // Setup finishes during this idle, before any listener is attached; the first test proves
        // the result is still delivered to the listener set afterwards.
        idle();
        helper.setSetupBillingListener(setupListener);
        helper.setAndroidIapListener(new AndroidIAPListener() {
            public void onPurchasesUpdated(int code, List<Purchase> purchases) {
                // A null purchase list is printed as "null", so a cancelled flow reads "updated 1
                // null".
                events.add("updated " + code + " " + (purchases == null ? null : purchases.size()));
                if (purchases != null) heard.addAll(purchases);
            }

            public void onPurchasesQueried(String type, int code, List<Purchase> purchases) {
                events.add("queried " + type + " " + code + " " + purchases.size());
            }

            public void onProductDetailsQueried(String type, Map<String, ProductDetails> details) {
                events.add("details " + type + " " + details.keySet());
            }
        });
        billing = BillingClientLifecycle.getInstance(app);
    }

    private void startWithCatalogue(String config) {
        startAsMkSDK(result -> { });
        // configSkus is followed by an idle so the product-detail queries for the catalogue
        // complete before the test asserts.
        helper.configSkus(config);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The offers array is added only when it is not null; for example, ("coins", "inapp", null)
     * gives {"productId":"coins","type":"inapp"}.
     */
    private static void register(String id, String type, String offers) throws Exception {
        BillingClient.registerProductForTest("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\""
                + (offers == null ? "" : ",\"subscriptionOfferDetails\":" + offers) + "}");
    }

    /** A purchase from the stand-in's own test call: its signature is not Play's, so the check refuses it. */
    private static Purchase unverified(String productId, String token) throws Exception {
        // The purchase is unacknowledged and in purchaseState 0, with an order ID built from the
        // token, e.g. "GPA.t-coins".
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.common.android")
                .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false).toString();
        return new Purchase(json, "not-a-Play-signature");
    }

    private int buy(String productId) {
        // launchBillingFlow needs a running activity, so a fully set-up one is built for each
        // purchase.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(billing.getProductDetails(productId)).build())).build();
        // The returned code reports only the launch; the purchase outcome reaches
        // onPurchasesUpdated during the idle that follows.
        int code = billing.launchBillingFlow(activity, params);
        idle();
        return code;
    }

    private List<Purchase> restore() {
        List<Purchase> owned = new ArrayList<>();
        // The callback fills owned only during the idle below and fails the test unless the code
        // is OK.
        billing.queryPurchasesAsyncForRestore((code, purchases) -> {
            assertEquals(BillingClient.BillingResponseCode.OK, code);
            owned.addAll(purchases);
        });
        idle();
        return owned;
    }

    @Test
    public void setupResultReachesTheListenerSetAfterInitIAP() {
        List<IabResult> results = new ArrayList<>();
        startAsMkSDK(results::add);
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
    }

    @Test
    public void catalogueFromConfigAnswersDetailsAndTheCheapestOffer() throws Exception {
        register("coins", "inapp", null);
        register("noads", "inapp", null);
        // prices above 2147 units in micros (e.g. IDR, KRW)
        register("vip", "subs", "[{\"offerIdToken\":\"monthly\",\"pricingPhases\":[{\"priceAmountMicros\":5000000000}]},"
                + "{\"offerIdToken\":\"intro\",\"pricingPhases\":[{\"priceAmountMicros\":3000000000},{\"priceAmountMicros\":5000000000}]}]");
        // The vip prices, in the billions of micros, exceed the int range (2,147,483,647), so they
        // must be handled as long values.
        startWithCatalogue(CONFIG);

        // In-app IDs keep CONFIG's order, and vip goes only to the subscription list.
        assertEquals(Arrays.asList("coins", "noads"), billing.getInappProductIds());
        assertEquals(Collections.singletonList("vip"), billing.getSubsProductIds());
        assertEquals("noads", billing.getProductDetails("noads").getProductId());
        assertTrue(events.contains("details subs [vip]"));
        // intro wins because it holds the lower price: its cheaper phase is 3,000,000,000 micros,
        // against monthly's only phase of 5,000,000,000.
        assertEquals("intro", billing.leastPricedOfferToken(billing.getProductDetails("vip").getSubscriptionOfferDetails()));
    }

    @Test
    public void emptySubscriptionReplyKeepsTheInappDetails() throws Exception {
        register("coins", "inapp", null);
        // Only coins is registered, so the subscription query comes back empty, and that empty
        // reply must not wipe the in-app details already received.
        startWithCatalogue(CONFIG);
        assertNotNull(billing.getProductDetails("coins"));
        assertNull(billing.getProductDetails("vip"));
    }

    @Test
    public void refusedPurchasesAreHandedOnButNeitherConsumedAcknowledgedNorCached() throws Exception {
        register("coins", "inapp", null);
        register("noads", "inapp", null);
        startWithCatalogue(CONFIG);
        List<String> unity = new ArrayList<>();
        // Each Unity message is stored as "<method> <msg>".
        helper.setUnityMessageListener((object, method, msg) -> unity.add(method + " " + msg));

        Purchase coins = unverified("coins", "t-coins");
        // Queues the purchase that the next launched flow completes with.
        BillingClient.completeNextPurchaseFlowForTest(coins);
        assertEquals(BillingClient.BillingResponseCode.OK, buy("coins"));
        BillingClient.completeNextPurchaseFlowForTest(unverified("noads", "t-noads"));
        buy("noads");

        // the host hears both, as posted
        assertTrue(events.contains("updated 0 1"));
        // heard keeps delivery order, so the first product is coins and the second noads.
        assertEquals(Arrays.asList("coins", "noads"), Arrays.asList(heard.get(0).getProducts().get(0), heard.get(1).getProducts().get(0)));
        // The Unity payload is JSON that starts with response code 0 and includes the purchase's
        // signature unchanged.
        assertTrue(unity.get(0).startsWith("OnPurchasesUpdated {\"responseCode\":0"));
        assertTrue(unity.get(0).contains(coins.getSignature()));
        // the consumable is not used up: the store still owns both
        assertEquals(2, restore().size());
        // nothing acknowledged or consumed reaches the local DB or the purchase cache
        assertNull(billing.getPurchasedItemFromLocalDB("coins"));
        // A refused purchase leaves no local DB entry and no cached old purchase.
        assertNull(billing.getPurchasedItemFromLocalDB("noads"));
        assertNull(billing.getOldPurchase("noads"));
    }

    @Test
    public void unpaidStoreCancelsTheFlowAndOwnsNothing() throws Exception {
        register("noads", "inapp", null);
        startWithCatalogue(CONFIG);
        // No purchase is queued, so the launch still returns OK but the update then reports
        // USER_CANCELED with a null list.
        assertEquals(BillingClient.BillingResponseCode.OK, buy("noads"));
        assertTrue(events.contains("updated " + BillingClient.BillingResponseCode.USER_CANCELED + " null"));
        assertTrue(restore().isEmpty());
        // A query by type reports through onPurchasesQueried during the idle, here as code 0 with
        // no purchases.
        billing.queryPurchasesAsync(BillingClient.ProductType.INAPP);
        idle();
        assertTrue(events.contains("queried inapp 0 0"));
        assertNull(billing.getPurchasedItemFromLocalDB("noads"));
    }

    @Test
    public void ownedPurchasesAreQueriedByTypeAndRestoredButNotCached() throws Exception {
        startWithCatalogue(CONFIG);
        // Owned purchases are added per product type after setup, so only the queries below can
        // find them.
        BillingClient.addOwnedPurchaseForTest(BillingClient.ProductType.INAPP, unverified("noads", "t-noads"));
        BillingClient.addOwnedPurchaseForTest(BillingClient.ProductType.SUBS, unverified("vip", "t-vip"));

        // Each type is queried and idled separately; each produces its own "queried" event.
        billing.queryPurchasesAsync(BillingClient.ProductType.INAPP);
        idle();
        billing.queryPurchasesAsync(BillingClient.ProductType.SUBS);
        idle();
        assertTrue(events.contains("queried inapp 0 1"));
        assertTrue(events.contains("queried subs 0 1"));
        // Restore covers both types, noads (in-app) and vip (subscription), giving 2.
        assertEquals(2, restore().size());
        assertNull(billing.getPurchasedItemFromLocalDB("noads"));
        assertNull(billing.getPurchasedItemFromLocalDB("vip"));
        assertNull(billing.getOldPurchase("vip"));
    }
}
