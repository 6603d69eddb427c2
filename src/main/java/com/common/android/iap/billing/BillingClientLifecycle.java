/*
 * Wraps the Play Billing client in one process-wide instance that a lifecycle owner drives.
 * create() builds a client and starts connecting, and destroy() ends that connection. Product ids
 * arrive as JSON and are split into in-app, subscription and consumable lists. Those lists are
 * then queried, and the resulting detail maps are posted to LiveData fields. Purchases from the
 * store callback and from queryPurchasesAsync go through processPurchases, which checks
 * signatures, consumes or acknowledges each purchase, caches it in memory and, once the store
 * confirms, writes it to a local purchase database.
 */
package com.common.android.iap.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.common.android.base.application.BaseApplication;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.QueryInventoryFinishedListener;
import com.common.android.iap.billing.beans.ObserveData;
import com.common.android.iap.billing.beans.Sku;
import com.common.android.iap.billing.beans.Skus;
import com.common.android.iap_googleplay.PurchaseDatabase;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

/**
 * This class takes care of setting up the [BillingClient] and acts as the
 * central
 * point of communication with billing operations. It's intended to be used as
 * the single interface for any Billing access. Clients should not directly
 * create
 * a [BillingClient] but should access it through this class.
 * The class:
 * * Connects to Google Play
 * * Informs clients of purchase updates via liveData
 * * Verifies purchases and acknowledges purchases if needed
 * * Provides details of products available for purchase
 * * Launches the Google Play billing flow for a user to make a purchase
 */
@SuppressWarnings("deprecation")
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener
{
    private static final String TAG = "SSCIAPHelper-Billing";

    /**
     * The application is used to build the billing client, open the purchase database and locate
     * the external files directory.
     */
    private Application app;

    /**
     * Ids are only appended and never removed, so configuring the same ids twice leaves duplicates
     * in these lists. Both lists are passed whole to queryProductDetailsAsync.
     */
    private List<String> inappProductIds = new ArrayList<>(), subsProductIds = new ArrayList<>();
    /**
     * processPurchases checks whether a purchase's first product id is in this list. If it is, the
     * purchase is consumed; if not, it is acknowledged.
     */
    private List<String> consumeProductIds = new ArrayList<>();
    /**
     * Passed to the signature check on non-debug builds. It stays null until setPublicKey is
     * called.
     */
    private String publicKey = null;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object. The instance holds the Application, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Assigned only in create(). Every method that queries, launches, consumes or acknowledges
     * dereferences it, so create() must run first.
     */
    private BillingClient billingClient;
    /**
     * Receives the result from onBillingSetupFinished. It must be set before the connection
     * completes, or that result is dropped.
     */
    private OnCustomIabSetupFinishedListener mOnCustomIabSetupFinishedListener;
    /**
     * In-memory cache of verified purchases, with at most one entry per first product id.
     * processPurchases fills it, getOldPurchase reads it, and nothing clears it.
     */
    private List<com.android.billingclient.api.Purchase> mPurchaseList = new ArrayList();

    /**
     * Private so that getInstance is the only way to get an instance. The purchase database is
     * opened here, once per process.
     */
    private BillingClientLifecycle(@NonNull Application app)
    {
        this.app = app;
        mPurchaseDatabase = PurchaseDatabase.getInstance(app.getApplicationContext());
    }

    /**
     * Only the Application passed on the first call is kept. Later calls return the existing
     * instance and ignore their argument.
     */
    public static BillingClientLifecycle getInstance(@NonNull Application app)
    {
        if (null == INSTANCE)
        {
            synchronized (BillingClientLifecycle.class)
            {
                if (null == INSTANCE)
                {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * LiveData streams for purchase results and queried product details.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /**
     * Posted by onPurchasesUpdated for every response code, with the raw list, which may be null.
     * Observers therefore also see cancellations and errors.
     */
    public SingleLiveEvent<ObserveData> purchases = new SingleLiveEvent<>();
    /**
     * Posted after an in-app purchase query, once processPurchases has started consuming or
     * acknowledging.
     */
    public SingleLiveEvent<ObserveData> queriedPurchases = new SingleLiveEvent<>();
    /**
     * Posted after a subscription query. It is not posted when subscriptions are unsupported.
     */
    public SingleLiveEvent<ObserveData> queriedSubscriptions = new SingleLiveEvent<>();
    /**
     * Maps product id to details. Each successful in-app detail response replaces the whole map
     * rather than merging into it.
     */
    public MutableLiveData<Map<String, ProductDetails>> inappProductWithDetails = new MutableLiveData<>();
    /**
     * Maps product id to details for subscriptions. Like the in-app map, it is replaced wholesale
     * by each successful subscription response.
     */
    public MutableLiveData<Map<String, ProductDetails>> subsProductWithDetails = new MutableLiveData<>();

    /**
     * Create a new BillingClient in onCreate().
     * Since the BillingClient can only be used once, we need to create a new
     * instance
     * after ending the previous connection to the Google Play Store in onDestroy().
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create()
    {
        Log.d(TAG, "ON_CREATE");
        // This instance is both the purchase listener and, through startConnection, the state
        // listener. Pending purchases must be enabled for build() to succeed.
        billingClient = BillingClient.newBuilder(app).setListener(this)
                .enablePendingPurchases().build();

        // A freshly built client is not ready, so the connection always starts here. The outcome
        // arrives later in onBillingSetupFinished.
        if (!billingClient.isReady())
        {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy()
    {
        Log.d(TAG, "ON_DESTROY");
        // The connection is closed only when it is ready. After endConnection the client cannot be
        // reused, and the next create() builds a new one.
        if (billingClient.isReady())
        {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * In order to make purchases, you need the [ProductDetails] for the
     * item or subscription. This is an interface to get the
     * [ProductDetails] of all SKUs from the UI.
     */
    public ProductDetails getProductDetails(String productId)
    {
        // Looks in the in-app map first and then in the subscription map, so an id present in both
        // resolves to the in-app details. Returns null before the details query has answered, or
        // for an unknown id.
        ProductDetails pd = null;
        if (inappProductWithDetails.getValue() != null)
        {
            pd = inappProductWithDetails.getValue().get(productId);
        }

        if (pd == null)
        {
            if (subsProductWithDetails.getValue() != null)
            {
                pd = subsProductWithDetails.getValue().get(productId);
            }
        }
        return pd;
    }

    /**
     * Query Google Play Billing for existing purchases.
     * New purchases will be provided to the PurchasesUpdatedListener.
     * You still need to check the Google Play Billing API to know when purchase
     * tokens are removed.
     */
    public void queryPurchasesAsync(String productType)
    {
        TLog.i(TAG, "queryPurchasesAsync called");
        // A productType other than INAPP or SUBS does nothing. Each callback runs processPurchases
        // before posting, so consuming and acknowledging begin before observers see the list.
        if (BillingClient.ProductType.INAPP.equals(productType))
        {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    (billingResult, list) -> {
                        processPurchases(list);
                        ObserveData data = new ObserveData(BillingClient.BillingResponseCode.OK, list);
                        queriedPurchases.postValue(data);
                    });
        }
        if (BillingClient.ProductType.SUBS.equals(productType))
        {
            // When subscriptions are unsupported, no query is made and nothing is posted to
            // queriedSubscriptions.
            if (isSubscriptionSupported())
            {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        (billingResult, list) -> {
                            processPurchases(list);
                            ObserveData data = new ObserveData(BillingClient.BillingResponseCode.OK, list);
                            queriedSubscriptions.postValue(data);
                        });
            }
        }
    }

    /**
     * Keeps the token of the offer that owns the single cheapest pricing phase across all offers.
     * Example: offer A has phases of 0 and 9990000 micros, and offer B has one phase of 4990000.
     * Phase 0 is lowest, so A's token is returned.
     */
    public String leastPricedOfferToken(List<ProductDetails.SubscriptionOfferDetails> offerDetails)
    {
        if (offerDetails == null || offerDetails.isEmpty())
        {
            // A null or empty offer list returns an empty token.
            return "";
        }
        String offerToken = "";
        TLog.d(TAG, "leastPricedOfferToken:offerDetails size = " + offerDetails.size());
        // Starting at Long.MAX_VALUE means the first phase seen always sets the token. The strict
        // less-than keeps the earlier offer when two prices tie.
        long minPriceMicros = Long.MAX_VALUE;
        for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails)
        {
            List<ProductDetails.PricingPhase> pricingPhaseList = offerDetail.getPricingPhases().getPricingPhaseList();
            TLog.d(TAG, "leastPricedOfferToken:pricingPhaseList size = " + pricingPhaseList.size());
            for (ProductDetails.PricingPhase price : pricingPhaseList)
            {
                long itemPrice = price.getPriceAmountMicros();
                if (itemPrice < minPriceMicros)
                {
                    minPriceMicros = itemPrice;
                    offerToken = offerDetail.getOfferToken();
                }
            }
        }
        return offerToken;
    }

    /**
     * An empty string, or JSON that yields no skus, leaves every list unchanged and makes no
     * query. Otherwise the new ids are appended and details are requested for both accumulated
     * lists.
     */
    public void configProductIds(String productConfigJson)
    {
        if (!TextUtils.isEmpty(productConfigJson))
        {
            TLog.d(TAG, "product ids json: " + productConfigJson);
            Gson gson = new Gson();
            // Gson builds Skus straight from the JSON, so the field names in the JSON must match
            // the bean fields.
            Skus skus = gson.fromJson(productConfigJson, Skus.class);
            if (skus != null && !skus.getSkus().isEmpty())
            {
                List<String> subsIds = new ArrayList<>();
                List<String> inappIds = new ArrayList<>();
                List<String> consumeIds = new ArrayList<>();
                for (Sku sku : skus.getSkus())
                {
                    // Any type other than the subscription type counts as in-app. Example: id "a"
                    // with the subscription type goes to subsIds. Id "b" with another type and the
                    // consume flag goes to both inappIds and consumeIds.
                    if (sku.getType().equals(Sku.TYPE_SUBS))
                    {
                        subsIds.add(sku.getId());
                    }
                    else
                    {
                        inappIds.add(sku.getId());
                        // The consume flag is read only for in-app entries, so a subscription is
                        // never consumed.
                        if (sku.getFlag().equals(Sku.FLAG_CONSUME))
                        {
                            consumeIds.add(sku.getId());
                        }
                    }
                }

                initProductIds(BillingClient.ProductType.SUBS, subsIds);
                initProductIds(BillingClient.ProductType.INAPP, inappIds);

                initConsumeProductIds(consumeIds);

                // These queries use the full accumulated lists, so ids from earlier configuration
                // calls are requested again.
                queryProductDetailsAsync(BillingClient.ProductType.INAPP, getInappProductIds());
                queryProductDetailsAsync(BillingClient.ProductType.SUBS, getSubsProductIds());
            }
        }
    }

    /**
     * A null or empty list is ignored. So is a type that is neither INAPP nor SUBS.
     */
    public void initProductIds(String type, List<String> ids)
    {
        if (ids == null || ids.isEmpty())
        {
            return;
        }

        if (BillingClient.ProductType.INAPP.equals(type))
        {
            inappProductIds.addAll(ids);
        }
        if (BillingClient.ProductType.SUBS.equals(type))
        {
            subsProductIds.addAll(ids);
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the ids are appended, and duplicates are kept.
     */
    public void initConsumeProductIds(List<String> ids)
    {
        if (ids != null && !ids.isEmpty())
        {
            consumeProductIds.addAll(ids);
        }
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes alter the list used for
     * queries.
     */
    public List<String> getInappProductIds()
    {
        return inappProductIds;
    }

    public List<String> getSubsProductIds()
    {
        return subsProductIds;
    }

    public void setPublicKey(String publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * Query for product ids configured in Google Play Store
     *
     * @param productType
     * @param productIds
     */
    public void queryProductDetailsAsync(String productType, List<String> productIds)
    {
        // Rejects any other type, because each request is built for a single product type.
        if (!BillingClient.ProductType.INAPP.equals(productType) && !BillingClient.ProductType.SUBS.equals(productType))
        {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIds)
        {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }

        // No request is sent when there are no ids. Results arrive in onProductDetailsResponse on
        // this instance.
        if (!productList.isEmpty())
        {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            billingClient.queryProductDetailsAsync(params, this);
        }
    }

    /**
     * Launching the billing flow.
     * Launch the Google Play Billing flow. The response to this call is returned in
     * * [onPurchasesUpdated]
     *
     * @param activity     is referenced to launch the billing flow
     * @param billingFlowParams the billing flow parameters of the product to be purchased
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams)
    {
        // A client that is not ready is only logged. The launch is still attempted, and its
        // response code is returned.
        if (!billingClient.isReady())
        {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }

        // The code returned here only reports whether the flow started. The purchase outcome
        // arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + billingResult.getDebugMessage());

        return responseCode;
    }

    /**
     * Public acknowledgement by token. The response is only logged, and unlike
     * acknowledgeNonConsumablePurchasesAsync, it does not update the local database.
     */
    public void acknowledgePurchase(String purchaseToken)
    {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
            {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
        });
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list)
    {
        // Each query asks for one product type, so a response list is expected to hold one type.
        // That type is taken from the last element of the list.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse1: OK ");

                // Products are keyed by product id. A repeated id keeps the last details object
                // seen.
                Map<String, ProductDetails> details = new HashMap<>();
                String productType = null;
                for (ProductDetails productDetails : list)
                {
                    details.put(productDetails.getProductId(), productDetails);
                    productType = productDetails.getProductType();
                    TLog.d(TAG, "product id =" + productDetails.getProductId() + ", type=" + productType);
                    TLog.d(TAG, "ProductDetails =" + productDetails.toString());
                }


                // An OK response with an empty list leaves productType null, so neither map is
                // updated.
                if (BillingClient.ProductType.INAPP.equals(productType))
                {
                    inappProductWithDetails.postValue(details);
                }
                else if (BillingClient.ProductType.SUBS.equals(productType))
                {
                    subsProductWithDetails.postValue(details);
                }

                Log.i(TAG, "onProductDetailsResponse2: products count " + details.size());
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse4: " + responseCode + " " + debugMessage);
                break;
            // Google Play could not find the requested product.
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.e(TAG, "onProductDetailsResponse3: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "onProductDetailsResponse3: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onProductDetailsResponse5: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
    {
        // A null check kept even though the parameter is annotated non-null, to guard against
        // callers that ignore the annotation.
        if (billingResult == null)
        {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + "," + debugMessage);
        switch (responseCode)
        {
            // Only an OK response runs processPurchases. Every other code is just logged.
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onPurchasesUpdated: purchase OK");
                processPurchases(list);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }

        // Posted after the switch, so every response code reaches observers along with the list.
        purchases.postValue(new ObserveData(responseCode, list));
    }

    /**
     * Ideally your implementation will comprise a secure server, rendering this
     * check
     * unnecessary.
     *
     * @see Security
     */
    private boolean isSignatureValid(Purchase purchase)
    {
        // On debug builds the check is skipped and every purchase counts as valid. Otherwise the
        // stored public key, the purchase JSON and its signature go to Security.verifyPurchase.
        if (AppUtils.isDebug())
        {
            return true;
        }

        return Security.verifyPurchase(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    /**
     * If you do not acknowledge a purchase, the Google Play Store will provide a
     * refund to
     * the users within a few days of the transaction. Therefore you have to
     * implement
     * [BillingClient.acknowledgePurchase()] inside your app.
     */
    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumables)
    {
        // Each purchase gets its own asynchronous acknowledge call. The local database is written
        // only when that call returns OK, so a failed acknowledgement leaves no database record.
        if (nonConsumables == null || nonConsumables.isEmpty())
        {
            return;
        }

        for (Purchase purchase : nonConsumables)
        {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        updateCachedPurchaseDB(purchase);
                    }
                    else
                    {
                        TLog.d(TAG, "acknowledgeNonConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Consumable items are the same on the Play side
     * They are no different from regular INAPP items. It is just that you have to
     * consume them when you make them purchased.
     * If the user doesn't consume a purchased item, it
     * will remain "unpurchaseable".
     * A new purchase of the item would not be allowed.
     *
     * @param consumables
     */
    private void handleConsumablePurchasesAsync(List<Purchase> consumables)
    {
        // Each purchase gets its own asynchronous consume call, which makes the item purchasable
        // again. A response code of 0 is OK, and only then is the purchase written to the local
        // database.
        if (consumables == null || consumables.isEmpty())
        {
            return;
        }

        for (Purchase purchase : consumables)
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
                {
                    TLog.d(TAG, "handleConsumablePurchasesAsync:" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == 0)
                    {
                        updateCachedPurchaseDB(purchase);
                    }
                    else
                    {
                        TLog.d(TAG, "handleConsumablePurchasesAsync2:" + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Stores the token, the raw JSON and the signature. getPurchasedItemFromLocalDB later rebuilds
     * a Purchase from the JSON and signature.
     */
    private void updateCachedPurchaseDB(Purchase purchase)
    {
        mPurchaseDatabase.updatePurchase(purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * 使用本地文件来配置iap商品ids
     */
    @Deprecated
    public void loadSkusFromLocalFile()
    {
        // Reads the product config JSON from a file named iap.txt in the app's external files
        // directory and passes it to configProductIds. A missing file does nothing.
        if (app == null)
        {
            return;
        }

        try
        {
            String absPath = app.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
            File txt = new File(absPath + File.separator + "iap.txt");
            if (txt.exists())
            {
                TLog.d(TAG, "IAP txt path:" + txt.getAbsolutePath());
                String json = Utils.readJsonFile(txt.getAbsolutePath());
                configProductIds(json);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Test helper: consumes all valid in-app purchases.
     */
    public void queryPurchasesAsyncForConsume()
    {
        // Consumes every purchased in-app item whose signature is valid, whether or not its id is
        // in consumeProductIds. This makes each one purchasable again.
        TLog.i(TAG, "queryPurchasesAsyncForConsume called");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    Log.d(TAG, "For test, 消耗所有购买：processPurchases: " + list.size() + " purchase(s)");

                    List<Purchase> consumables = new ArrayList<>();
                    for (Purchase purchase : list)
                    {
                        // Purchase state 1 is PURCHASED and state 2 is PENDING, the same constants
                        // processPurchases uses by name.
                        if (purchase.getPurchaseState() == 1)
                        {
                            if (isSignatureValid(purchase))
                            {
                                consumables.add(purchase);
                            }
                        }
                        else if (purchase.getPurchaseState() == 2)
                        {
                            TLog.d(TAG, "Received a pending purchase of SKU:" + purchase.getProducts().get(0));
                        }
                    }
                    handleConsumablePurchasesAsync(consumables);
                    // The toast appears as soon as the consume calls are issued, before any
                    // consume result has arrived.
                    BaseApplication.runOnUiThread(() -> {
                        ToastCompat.makeText(CustomActivityManager.getInstance().getApplicationContext(), "【测试】：已成功强制消耗IAP", Toast.LENGTH_SHORT).show();
                    });
                });
    }

    /**
     * Checks whether the platform supports subscriptions.
     *
     * @return true if the subscriptions feature is supported
     */
    private boolean isSubscriptionSupported()
    {
        // This check is synchronous. A disconnected service, and any code other than OK, count as
        // unsupported.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // Google Play服务未与应用程序连接
                return false;
            case BillingClient.BillingResponseCode.OK:
                // 成功完成请求。
                return true;
            default:
                TLog.w(TAG, "isSubscriptionSupported() error:" + billingResult.getDebugMessage());
                return false;
        }
    }

    /**
     * Handle a new purchase or one that was pending.
     *
     * @param purchases the updated purchases.
     */
    private void processPurchases(@Nullable List<Purchase> purchases)
    {
        // Only purchases in the PURCHASED state with a valid signature are handled. Pending ones
        // are logged, and any other state is ignored.
        if (purchases != null)
        {
            Log.d(TAG, "processPurchases: " + purchases.size() + " purchase(s)");
        }
        else
        {
            Log.d(TAG, "processPurchases: with no purchases");
        }

        if (purchases != null)
        {
            List<Purchase> consumables = new ArrayList<>();
            List<Purchase> nonConsumables = new ArrayList<>();
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (isSignatureValid(purchase))
                    {
                        // The first product id decides the path. Example: with consumeProductIds
                        // holding "coins", a purchase of "coins" is consumed, and a purchase of
                        // "pro" is acknowledged.
                        if (consumeProductIds.contains(purchase.getProducts().get(0)))
                        {
                            consumables.add(purchase);
                        }
                        else
                        {
                            //但是只有非消耗型的，需要手动acknowledge
                            nonConsumables.add(purchase);
                        }
                        // Both consumables and non-consumables are cached, which lets
                        // getOldPurchase find them in this process.
                        cacheToPurchaseList(purchase);
                    }
                }
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                {
                    TLog.d(TAG, "Received a pending purchase of SKU:" + purchase.getProducts().get(0));
                }
            }

            // If you do not acknowledge a purchase, the Google Play Store will provide a
            // refund to
            // the users within a few days of the transaction. Therefore you have to
            // implement
            // [BillingClient.acknowledgePurchase()].
            handleConsumablePurchasesAsync(consumables);
            acknowledgeNonConsumablePurchasesAsync(nonConsumables);
        }
    }

    private void logAcknowledgementStatus(List<Purchase> purchases)
    {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases)
        {
            if (purchase.isAcknowledged())
            {
                ack_yes++;
            }
            else
            {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * Deduplicates by first product id. The first cached purchase of a product is kept, and a
     * later purchase of the same product does not replace it.
     */
    private void cacheToPurchaseList(Purchase purchase)
    {
        if (!isCachedInPurchaseList(purchase))
        {
            mPurchaseList.add(purchase);
        }
    }

    /**
     * Compares only the first product id of each cached entry. Null entries are skipped.
     */
    private boolean isCachedInPurchaseList(Purchase purchase)
    {
        boolean isCached = false;
        for (int i = 0; i < mPurchaseList.size(); i++)
        {
            Purchase p = mPurchaseList.get(i);
            if (p != null && p.getProducts().get(0).equals(purchase.getProducts().get(0)))
            {
                isCached = true;
                break;
            }
        }
        return isCached;
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchases)
    {
        return purchases == this.purchases.getValue();
    }

    /**
     * 本地数据库查询所有已购买商品
     *
     * @param listener
     */
    public void queryPurchasedItemFromLocalDB(PurchaseDatabase.SQLiteQueryListener listener)
    {
        // Hands the lookup to the database, which reports its results through the listener.
        mPurchaseDatabase.queryAllPurchasedItems(listener);
    }

    /**
     * 本地数据库判断所有已购买商品里有没有某个id的商品
     *
     * @param productId
     * @return
     */
    public Purchase getPurchasedItemFromLocalDB(String productId)
    {
        // Scans every stored row and rebuilds a Purchase from its json and signature columns. It
        // returns the first one whose product list contains the id.
        Purchase purchase = null;

        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null)
        {
            return purchase;
        }

        while (cursor.moveToNext())
        {
            String purchaseInfo = cursor.getString(cursor.getColumnIndex("json"));
            // Rows with empty JSON are skipped. A row whose JSON fails to parse resets the result
            // to null, and the scan continues.
            if (!TextUtils.isEmpty(purchaseInfo))
            {
                try
                {
                    purchase = new Purchase(purchaseInfo, cursor.getString(cursor.getColumnIndex("signature")));
                } catch (JSONException e)
                {
                    purchase = null;
                }
                if (purchase != null && purchase.getProducts().contains(productId))
                {
                    break;
                }
                else
                {
                    // Clears the result for a non-matching row, so that reaching the end of the
                    // cursor returns null.
                    purchase = null;
                }
            }
        }
        // The cursor is closed once the loop exits, whether by a match or by reaching the end.
        cursor.close();

        return purchase;
    }

    /**
     * Assigned once in the constructor and used by every local-database method.
     */
    private PurchaseDatabase mPurchaseDatabase;

    /**
     * @param sku 旧的FlowParams配置
     * @return 从本地缓存队列获取可用于subscription.upgrade的老的Purchase
     */
    public Purchase getOldPurchase(String sku)
    {
        // Matches only the first product id, and only purchases cached by processPurchases since
        // this process started. Returns null otherwise.
        for (int i = 0; i < mPurchaseList.size(); i++)
        {
            Purchase p = mPurchaseList.get(i);
            if (p != null && p.getProducts().get(0).equals(sku))
            {
                return p;
            }
        }
        return null;
    }

    public void setOnIabSetupFinishedListener(OnCustomIabSetupFinishedListener listener)
    {
        this.mOnCustomIabSetupFinishedListener = listener;
    }

    /**
     * Called when the connection to the Google Play billing service is lost.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        // The disconnect is only logged. This class does not call startConnection again here.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Reports the setup result to the registered listener.
     *
     * @param billingResult
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult)
    {
        // OK maps to a success result. Every other code keeps its value and gets a failure
        // message. Without a registered listener, the result is dropped.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        IabResult result = new IabResult(responseCode, "Setup successfully.");
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            result = new IabResult(responseCode, "Setup failed.");
        }

        if (mOnCustomIabSetupFinishedListener != null)
        {
            mOnCustomIabSetupFinishedListener.onIabSetupFinished(result);
        }
    }

    /**
     * Query Google Play Billing for existing purchased in-app items and
     * subscriptions and report them to the listener.
     */
    public void queryPurchasesAsyncForRestore(@Nullable QueryInventoryFinishedListener queryInventoryFinishedListener)
    {
        // Gathers in-app purchases in the PURCHASED state first. It then gathers subscriptions
        // when they are supported, and reports them all in one list. No signature check,
        // consumption or acknowledgement happens here.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    List<Purchase> p2 = new ArrayList<>();
                    for (Purchase purchase : list)
                    {
                        if (purchase.getPurchaseState() == 1)
                        {
                            p2.add(purchase);
                        }
                    }

                    // Checked inside the in-app callback, so the subscription query is nested and
                    // p2 is shared across both callbacks.
                    if (isSubscriptionSupported())
                    {
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                (subsBillingResult, subsPurchaseList) -> {
                                    for (Purchase subsPurchase : subsPurchaseList)
                                    {
                                        if (subsPurchase.getPurchaseState() == 1)
                                        {
                                            p2.add(subsPurchase);
                                        }
                                    }

                                    if (queryInventoryFinishedListener != null)
                                    {
                                        // When both queries run, the listener receives the
                                        // subscription query's response code, not the in-app one.
                                        queryInventoryFinishedListener.onQueryInventoryFinished(subsBillingResult.getResponseCode(), p2);
                                    }

                                });
                    }
                    else
                    {
                        if (queryInventoryFinishedListener != null)
                        {
                            // Without subscription support, the listener receives the in-app
                            // response code and only the in-app purchases.
                            queryInventoryFinishedListener.onQueryInventoryFinished(billingResult.getResponseCode(), p2);
                        }
                    }
                });
    }
}
