/*
 * Wraps Google Play Billing calls for product lookup, purchase-history queries, launching the
 * purchase sheet and finishing a purchase, and reports each outcome to a GoogleBillingListener as
 * a string code plus message. It keeps no state: every method takes the shared BillingClient from
 * the GoogleBillingManager singleton, and three of the five first check its isReady. The usual
 * chain starts with onQuerySkuDetailsAsync, whose success hands ProductDetails to the listener,
 * which calls onOpenGooglePlay. That installs the listener on the manager so the later purchase
 * update reaches it, and onConsumeAsync (one-time) or onConsumeSubsAsync (subscription) then
 * closes the purchase. Codes "0", "1", "2", "-1" and "-2" are this class's own; other codes are
 * Billing response codes turned into text.
 */
package com.zalvazo.GooglePaySDK;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillHelper {

    /**
     * Used as the log and toast tag for the debug messages sent through
     * GooglePaySDKBridge.showToast.
     */
    public static final String TAG = "GoogleBillHelper";

    /**
     * 查询商品信息
     */
    public void onQuerySkuDetailsAsync(GoogleBillingListener billingListener, @BillingClient.ProductType String productType, String... skuIdList) {
        // A null or empty id list fails with code "0" before readiness is checked, so the caller
        // sees the same code and text as for a client that is not ready.
        if (skuIdList == null || skuIdList.length == 0){
            if (null != billingListener)
                billingListener.onPurchasesFail("0","GoogleBilling not Ready");
            return;
        }

        //如果客户端未就绪，则直接回调失败并且返回一个错误码
        if (!GoogleBillingManager.getInstance().isReady()) {
            // Reached when the manager is not ready (no client, not connected, or a connection
            // attempt still running); no query is sent.
            if (null != billingListener)
                billingListener.onPurchasesFail("0","GoogleBilling not Ready");
            return;
        }

        // Each id becomes one Product entry sharing the same product type, so one call cannot mix
        // one-time and subscription ids; e.g. ids "a" and "b" with SUBS give two SUBS entries in a
        // single request.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for(String skuId : skuIdList) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(productType)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        // Only the first id goes into the debug message; index 0 exists because empty lists were
        // rejected above.
        GooglePaySDKBridge.showToast(TAG, "onQuerySkuDetailsAsync:" + productType + skuIdList[0]);
        // The request is asynchronous: this method returns at once and the lambda below delivers
        // the result later.
        GoogleBillingManager.getInstance().getBillingClient().queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    GooglePaySDKBridge.showToast(TAG, "onQuerySkuDetailsAsync billingResult:" + billingResult.getResponseCode());
                    // Success with a null or empty list still counts as a failure for the caller
                    // and is sent as code "1". With no listener the result is only logged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        if (null != billingListener) {
                            if (null != productDetailsList && productDetailsList.size() > 0){
                                // The whole list is passed on, but both listeners in
                                // GooglePaySDKBridge use only its first element.
                                billingListener.onProductDetailsSus(productDetailsList);
                            }
                            else{
                                Log.e("TAG", "没有查询到相关产品~~~~");
                                billingListener.onPurchasesFail("1","no product");
                            }
                        }else{
                            GooglePaySDKBridge.showToast(TAG, "onQuerySkuDetailsAsync billingListener is null:" + billingResult.getResponseCode());
                        }
                    } else {
                        GooglePaySDKBridge.showToast("TAG", "code : " + billingResult.getResponseCode() + " message : " + billingResult.getDebugMessage());
                        if (null != billingListener) {
                            // The numeric response code is sent as text, e.g. a code of 3 becomes
                            // "3", together with the library's debug message.
                            billingListener.onPurchasesFail(billingResult.getResponseCode()+"",billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }

    /**
     * Lists the purchases Play reports for one product type; readiness is checked by the calling
     * bridge method, not here, and any non-OK result becomes onQueryFail("-1") without the Billing
     * code.
     */
    public void QueryAllPurchasesAsync(GoogleBillingListener billingListener, @BillingClient.ProductType String productType) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        GoogleBillingManager.getInstance().getBillingClient().queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK result passes the list unchanged; the bridge's listeners loop over it,
                    // so an empty list sends nothing on to Unity.
                    billingListener.onQuerySus(list);
                }else{
                    billingListener.onQueryFail("-1","no Purchases");
                }
            }
        });
    }

    /**
     * 拉起Google支付窗口
     * @param productDetails
     */
    public void onOpenGooglePlay(GoogleBillingListener listener, Activity activity, ProductDetails productDetails) {
        // A null product returns without any listener callback.
        if (productDetails == null) return;

        GooglePaySDKBridge.showToast(TAG, productDetails.getProductType() + "onOpenGooglePlay start:" + productDetails.getProductId());

        // Exactly one entry is built, so the purchase sheet always covers a single product.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // Every type other than INAPP takes the subscription path, which needs an offer token.
        if(productDetails.getProductType().equals(BillingClient.ProductType.INAPP))
        {
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
        }else
        {
            // The first subscription offer is always used, so getSubscriptionOfferDetails must
            // hold at least one offer for get(0) to succeed.
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        GooglePaySDKBridge.showToast(TAG, productDetails.getProductType() + "onOpenGooglePlay:" + productDetails.getProductId());

        // launchBillingFlow only tells whether the sheet could be shown; the purchase outcome
        // arrives later through the PurchasesUpdatedListener built in
        // GoogleBillingManager.createClient.
        BillingResult billingResult = GoogleBillingManager.getInstance().getBillingClient().launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        GooglePaySDKBridge.showToast(TAG, "onOpenGooglePlay responseCode:" + responseCode);
        // The listener is installed in GoogleBillingManager only when the flow launched (OK).
        // It replaces the previous one and receives the later purchase update. On any other code
        // the caller gets "2" and the manager keeps its old listener.
        if(responseCode == BillingClient.BillingResponseCode.OK)
            GoogleBillingManager.getInstance().setBillingListener(listener);
        else if (null != listener)
              listener.onPurchasesFail("2","onOpenGooglePlay error");
    }

    /**
     * 消耗当前订单
     * @param billingListener
     * @param purchase
     */
    public void onConsumeAsync(GoogleBillingListener billingListener, Purchase purchase) {
        // When not ready it returns without calling the listener, so the caller gets no consume
        // result at all.
        if (!GoogleBillingManager.getInstance().isReady()) return;
        // 创建一个消耗性商品参数
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // 设置消费者
        ConsumeResponseListener consumeResponseListener = (billingResult, s) -> {
            // With no listener the result is dropped; on OK, s is the purchase token reported by
            // the consume call and becomes onConsumeSus's second argument.
            if(null != billingListener)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingListener.onConsumeSus(purchase,s);
                } else {
                    Log.e(TAG, "消费失败 code : " + billingResult.getResponseCode() + " message : " + billingResult.getDebugMessage());
                    billingListener.onPurchasesFail(billingResult.getResponseCode()+"",billingResult.getDebugMessage());
                }
            }
        };

        // Consuming by purchase token is what lets a one-time product be bought again later.
        GoogleBillingManager.getInstance().getBillingClient().consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Closes a subscription by acknowledging instead of consuming and reports success through
     * onConsumeSus, so both product types share one success callback. Not ready returns silently,
     * an already acknowledged purchase gives "-1", and any state other than PURCHASED, such as
     * PENDING, gives "-2".
     */
    public void onConsumeSubsAsync(GoogleBillingListener billingListener, Purchase purchase) {
        if (!GoogleBillingManager.getInstance().isReady()) return;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {

                // 创建确认订单参数
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // 确认订阅
                GoogleBillingManager.getInstance().getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d("pay","-------消费订阅商品成功");
                                    // The token argument is "" here, unlike onConsumeAsync, which
                                    // passes on the token reported by the consume call.
                                    billingListener.onConsumeSus(purchase,"");
                                } else {
                                    Log.e(TAG, "消费订阅商品失败 code : " + billingResult.getResponseCode() + " message : " + billingResult.getDebugMessage());
                                    billingListener.onPurchasesFail(billingResult.getResponseCode()+"",billingResult.getDebugMessage());

                                }

                            }
                        });

            }else{
                billingListener.onPurchasesFail("-1","订阅商品已消耗");
            }
        }else{
            billingListener.onPurchasesFail("-2","订阅商品未购买");
        }
    }
}
