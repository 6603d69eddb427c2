/*
 * Attaches itself and its observers to BillingClientLifecycle's LiveData before asking it to
 * create the billing client. Each purchase update or query result is then turned into calls on
 * whichever hosts are set. The Android listener gets the objects, while Unity and the native side
 * get the same JSON string, built only when at least one of those two is present. initIAP must run
 * before setPublicKey or configSkus, because both use the lifecycle object it fetches.
 */
package com.common.android.iap;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.iap.billing.BillingClientLifecycle;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.utils.TLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MkSDK's way to Google Play billing: it starts BillingClientLifecycle, hands it the key and the product config,
 * keeps the setup result for a listener set later, and hands the purchases BillingClientLifecycle posts to the host:
 * a native Android app (AndroidIAPListener), Unity (UnityMessageListener) or cocos2d-x (native methods).
 */
public class SSCIAPHelper implements OnCustomIabSetupFinishedListener {
    private static final String TAG = "SSCIAPHelper";
    private static final String UNITY_GAME_OBJECT = "IAPManager";

    /**
     * Static, so every helper shares it; here it is only logged.
     */
    public static int platformCode;

    private final Context context;
    private boolean debugMode;
    private BillingClientLifecycle billingClientLifecycle;
    private OnCustomIabSetupFinishedListener setupBillingListener;
    private IabResult setupResult;
    private AndroidIAPListener androidIapListener;
    private UnityMessageListener unityMessageListener;
    private boolean nativeEnv;

    /**
     * These native methods resolve only after the engine has loaded its library, and calling one
     * before that throws UnsatisfiedLinkError.
     */
    public native void nativeInit();

    public native void nativeOnPurchasesUpdated(String jsonMsg);

    public native void nativeOnPurchasesQueried(String jsonMsg);

    public SSCIAPHelper(Context context) {
        this.context = context;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void initIAP() {
        TLog.d(TAG, "initIAP: platformCode = " + platformCode + ", debugMode = " + debugMode);
        // Passing the application context keeps the lifecycle object from holding on to an
        // activity.
        billingClientLifecycle = BillingClientLifecycle.getInstance((Application) context.getApplicationContext());
        billingClientLifecycle.setOnIabSetupFinishedListener(this);
        // observeForever has no lifecycle owner, so these observers stay until removed, and each
        // initIAP call registers a further set. The null product type marks a purchase-flow
        // result, and the two query streams pass INAPP or SUBS.
        billingClientLifecycle.purchases.observeForever(data -> onPurchases("OnPurchasesUpdated", null, data));
        billingClientLifecycle.queriedPurchases.observeForever(data -> onPurchases("OnPurchasesQueried", BillingClient.ProductType.INAPP, data));
        billingClientLifecycle.queriedSubscriptions.observeForever(data -> onPurchases("OnPurchasesQueried", BillingClient.ProductType.SUBS, data));
        billingClientLifecycle.inappProductWithDetails.observeForever(details -> {
            if (androidIapListener != null) {
                androidIapListener.onProductDetailsQueried(BillingClient.ProductType.INAPP, details);
            }
        });
        billingClientLifecycle.subsProductWithDetails.observeForever(details -> {
            if (androidIapListener != null) {
                androidIapListener.onProductDetailsQueried(BillingClient.ProductType.SUBS, details);
            }
        });
        // The setup listener and all observers are attached before create, so results posted
        // during setup have a receiver.
        billingClientLifecycle.create();
    }

    public void setPublicKey(String publicKey) {
        billingClientLifecycle.setPublicKey(publicKey);
    }

    /** The listener hears the setup result, also when the setup finished before it was set. */
    public void setSetupBillingListener(OnCustomIabSetupFinishedListener listener) {
        setupBillingListener = listener;
        // Replays the stored result at once, so when setup finished first, the new listener is
        // called inside this setter.
        if (setupResult != null) {
            listener.onIabSetupFinished(setupResult);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        TLog.d(TAG, "onIabSetupFinished: " + result.getMessage());
        // Stored before forwarding so that a listener set later can be replayed.
        setupResult = result;
        if (setupBillingListener != null) {
            setupBillingListener.onIabSetupFinished(result);
        }
    }

    public void configSkus(String iapConfigJson) {
        billingClientLifecycle.configProductIds(iapConfigJson);
    }

    /** Play Billing 5+ answers through PurchasesUpdatedListener, not onActivityResult: nothing to do here. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        TLog.d(TAG, "handleActivityResult: " + requestCode + ", " + resultCode);
    }

    /** cocos2d-x: the engine registers its side in nativeInit; the purchases then go to the native methods. */
    public void initNativeEnv() {
        try {
            nativeInit();
            // Set only after nativeInit returns, so a missing native library keeps purchase
            // messages from ever being sent to the native methods.
            nativeEnv = true;
        } catch (UnsatisfiedLinkError error) {
            TLog.e(TAG, "initNativeEnv: " + error.getMessage());
        }
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public void setAndroidIapListener(AndroidIAPListener androidIapListener) {
        this.androidIapListener = androidIapListener;
    }

    /**
     * @param productType null for the end of a purchase flow, else the type of the owned purchases queried
     */
    private void onPurchases(String event, String productType, ObserveData data) {
        if (androidIapListener != null) {
            // A null product type selects the purchase-flow callback; otherwise the query callback
            // receives the type.
            if (productType == null) {
                androidIapListener.onPurchasesUpdated(data.getResponseCode(), data.getPurchases());
            } else {
                androidIapListener.onPurchasesQueried(productType, data.getResponseCode(), data.getPurchases());
            }
        }
        // No JSON is built when neither Unity nor the native side would receive it.
        if (unityMessageListener == null && !nativeEnv) {
            return;
        }
        // {"responseCode":0, "productType":"inapp", "purchases":[{"originalJson":"...", "signature":"..."}]}
        JSONObject msg = new JSONObject();
        try {
            msg.put("responseCode", data.getResponseCode());
            // For purchase-flow updates productType is null, and JSONObject.put with a null value
            // removes the key, so those messages carry no productType field.
            msg.put("productType", productType);
            JSONArray purchases = new JSONArray();
            // A null purchase list still gives an empty "purchases" array rather than a missing
            // key.
            if (data.getPurchases() != null) {
                for (Purchase purchase : data.getPurchases()) {
                    purchases.put(new JSONObject().put("originalJson", purchase.getOriginalJson()).put("signature", purchase.getSignature()));
                }
            }
            msg.put("purchases", purchases);
        } catch (JSONException e) {
            // On a JSON error the message keeps the fields put before the failure and is still
            // sent below.
            e.printStackTrace();
        }
        if (unityMessageListener != null) {
            // Unity gets the event name as the method to call on the game object named by
            // UNITY_GAME_OBJECT.
            unityMessageListener.sendMessage(UNITY_GAME_OBJECT, event, msg.toString());
        }
        if (nativeEnv) {
            // The same null-productType split as for the Android listener picks which native
            // method receives the JSON.
            if (productType == null) {
                nativeOnPurchasesUpdated(msg.toString());
            } else {
                nativeOnPurchasesQueried(msg.toString());
            }
        }
    }
}
