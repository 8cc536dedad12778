package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's BillingClient: not the library and no billing service, only
 * what this plug-in calls. An in-memory store plays Google Play, shared by every client as the
 * device's one store is. It answers unpaid: a billing flow ends in USER_CANCELED with no purchases,
 * unless a test's own call to setTestPurchaseState makes the next flows end in a purchase.
 * Callbacks are posted to the main looper, as the library's are.
 */
public class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** The stand-in has no Play signing key, so its purchases carry this in place of a signature. */
    private static final String SIGNATURE = "unsigned";

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    /** The store's purchases by token: the fields of each one's original JSON. */
    private static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();

    private static int testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private static int orders = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests alone: the next billing flows end in a purchase in this state (PURCHASED or
     * PENDING); UNSPECIFIED_STATE makes the store unpaid again.
     */
    public static void setTestPurchaseState(int purchaseState) {
        testPurchaseState = purchaseState;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.PRODUCT_DETAILS.equals(feature) || FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return OK;
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature " + feature + " is not supported");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            productDetailsList.add(new ProductDetails(product.productId, product.productType));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(OK, productDetailsList));
    }

    /** The flow buys the first product of the params; the store answers through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "the user canceled"), null));
        } else {
            ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
            Map<String, Object> fields = new HashMap<>();
            fields.put("orderId", "GPA." + ++orders);
            fields.put("productId", productDetails.getProductId());
            fields.put("productType", productDetails.getProductType());
            fields.put("purchaseToken", UUID.randomUUID().toString());
            fields.put("purchaseTime", System.currentTimeMillis());
            fields.put("purchaseState", testPurchaseState);
            fields.put("quantity", 1);
            fields.put("acknowledged", false);
            owned.put((String) fields.get("purchaseToken"), fields);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase(fields));
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(OK, purchases));
        }
        return OK;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, Object> fields : owned.values()) {
            if (fields.get("productType").equals(params.productType)) {
                purchases.add(purchase(fields));
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(OK, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = owned.remove(params.purchaseToken) != null ? OK : notOwned(params.purchaseToken);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Map<String, Object> fields = owned.get(params.purchaseToken);
        if (fields != null) {
            fields.put("acknowledged", true);
        }
        BillingResult result = fields != null ? OK : notOwned(params.purchaseToken);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult notOwned(String purchaseToken) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "the store owns no purchase " + purchaseToken);
    }

    private static Purchase purchase(Map<String, Object> fields) {
        try {
            return new Purchase(new JSONObject(fields).toString(), SIGNATURE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            purchasesUpdatedListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(purchasesUpdatedListener);
        }
    }
}
