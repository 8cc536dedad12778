/*
 * Entry point called from Unity: static methods post work to the main thread, drive
 * GoogleBillHelper and GoogleBillingManager, and return every result to a Unity GameObject through
 * UnitySendMessage. bind must come first; it records the GameObject and Activity and creates the
 * billing client, and later binds are ignored. StartPay and StartSubscribe check readiness and
 * feature support, then query one product; the matching listener then opens the purchase sheet,
 * consumes or acknowledges each updated purchase and forwards its fields to Unity as one
 * '#'-joined string. Failures reach Unity as "code:<code> msg:<text>".
 */
package com.zalvazo.GooglePaySDK;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GooglePaySDKBridge {

    /**
     * Every billing entry point posts to this main-thread handler, so the work runs on the main
     * thread whichever thread Unity calls from, and posts run in the order they were made.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only when bind's posted runnable runs; until then showToast shows nothing and
     * onOpenGooglePlay would receive null.
     */
    private static Activity sCurrentActivity;

    // 当前GameObject
    private static String curGameObject = "";

    private static String TAG = "GooglePaySDKBridge";

    /**
     * Controls Log output in showToast; with bIsShowToast below, both start false, so showToast is
     * silent until enableDebug is called.
     */
    private static boolean bIsDebug = false;

    private static boolean bIsShowToast = false;

    /**
     * Set before the post in bind, so a second bind returns at once even if the first runnable has
     * not run yet, and never changes the GameObject or Activity.
     */
    private static boolean bHasInit = false;

    /**
     * One helper shared by all calls; it keeps no state of its own.
     */
    private static GoogleBillHelper billProxy = new GoogleBillHelper();

    /**
     * Handles one-time products, from StartPay onward.
     */
    private static GoogleBillingListenerImpl billingListenerImpl = new GoogleBillingListenerImpl();

    /**
     * Handles subscriptions from StartSubscribe and also receives StartQuery results for both
     * product types.
     */
    private static GoogleSubsBillingListenerImpl billingSubsListenerImpl = new GoogleSubsBillingListenerImpl();

    public static void enableDebug(boolean isDebug, boolean ShowToast) {
        bIsDebug = isDebug;
        bIsShowToast = ShowToast;
        showToast(TAG, "enableDebug");
    }

    public static void bind(final Activity activity, final String gameObject) {
        if(!bHasInit){
            bHasInit = true;
            // The GameObject is stored at once, while the Activity and client are set on the main
            // thread; a StartPay posted afterwards runs after this runnable because posts keep
            // their order.
            curGameObject = gameObject;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sCurrentActivity = activity;
                    GoogleBillingManager.getInstance().createClient(activity);
                }
            });
        }
    }

    /**
     * Posted so that billing work already queued on the main thread runs before the connection
     * ends.
     */
    public static void onDestroy() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleBillingManager.getInstance().endConn();
            }
        });
    }

    /**
     * 是否支持订阅和应用内商品
     */
    public static boolean isFeatureSupported(int type) {
        // Maps 0 to PRODUCT_DETAILS, 1 to SUBSCRIPTIONS and anything else to PRODUCT_DETAILS, e.g.
        // 5 checks PRODUCT_DETAILS; it runs on the calling thread and needs the client that bind
        // creates.
        String billingType;
        switch (type){
            case 0: billingType = BillingClient.FeatureType.PRODUCT_DETAILS; break;
            case 1: billingType = BillingClient.FeatureType.SUBSCRIPTIONS;   break;
            default: billingType = BillingClient.FeatureType.PRODUCT_DETAILS;
        }
        BillingResult billingResult = GoogleBillingManager.getInstance().getBillingClient().isFeatureSupported(billingType);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 发起购买商品请求
     * @param ProductId 产品ID
     */
    public  static void StartPay(final String ProductId) {
        showToast(TAG, "StartPay：" + ProductId);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // When not ready a connection attempt starts and the request fails at once with
                // "4"; it is not queued, so Unity must call StartPay again after connecting.
                if (!GoogleBillingManager.getInstance().isReady()){
                    GoogleBillingManager.getInstance().startConn();
                    billingListenerImpl.onPurchasesFail("4","no Ready");
                }else{
                    // Product-details support is required because the next step uses
                    // queryProductDetailsAsync.
                    BillingResult billingResult = GoogleBillingManager.getInstance().getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        showToast(TAG, String.format("feature not supported %s", billingResult.toString()));
                        billingListenerImpl.onPurchasesFail("4", String.format("feature not supported %s", billingResult.toString()));
                    }else {
                        showToast(TAG, "onQuerySkuDetailsAsync：" + ProductId);
                        // One id is queried as a one-time product; a found product arrives at
                        // billingListenerImpl.onProductDetailsSus, which opens the purchase sheet.
                        billProxy.onQuerySkuDetailsAsync(billingListenerImpl, BillingClient.ProductType.INAPP, ProductId);
                    }
                }
            }
        });
    }

    /**
     * 发起购买订阅商品请求
     * @param ProductId 产品ID
     */
    public  static void StartSubscribe(final String ProductId) {
        showToast(TAG, "StartSubscribe：" + ProductId);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!GoogleBillingManager.getInstance().isReady()){
                    GoogleBillingManager.getInstance().startConn();
                    billingSubsListenerImpl.onPurchasesFail("4","no Ready");
                }else{
                    // Subscriptions need their own feature check; products found go on to
                    // billingSubsListenerImpl.
                    BillingResult billingResult = GoogleBillingManager.getInstance().getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        showToast(TAG, String.format("feature not supported %s", billingResult.toString()));
                        billingSubsListenerImpl.onPurchasesFail("4", String.format("feature not supported %s", billingResult.toString()));
                    } else {
                        showToast(TAG, "onQuerySkuDetailsAsync：" + ProductId);
                        billProxy.onQuerySkuDetailsAsync(billingSubsListenerImpl, BillingClient.ProductType.SUBS, ProductId);
                    }
                }
            }
        });
    }

    /**
     * 查询当前所有已购商品（"0" 为应用内商品，其余为订阅商品）
     *
     */
    public  static void StartQuery(final String ProductType) {
        showToast(TAG, "StartQuery：" + ProductType);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!GoogleBillingManager.getInstance().isReady()){
                    GoogleBillingManager.getInstance().startConn();
                    // Not ready reports through onQueryFail, while an unsupported feature below
                    // reports through onPurchasesFail, so Unity receives these two failures on
                    // different methods.
                    billingSubsListenerImpl.onQueryFail("4", "no Ready");
                }else{
                    BillingResult billingResult = GoogleBillingManager.getInstance().getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        showToast(TAG, String.format("feature not supported %s", billingResult.toString()));
                        billingSubsListenerImpl.onPurchasesFail("4", String.format("feature not supported %s", billingResult.toString()));
                    } else {
                        // Only "0" selects one-time products; any other string, null included,
                        // selects subscriptions.
                        if("0".equals(ProductType))
                            billProxy.QueryAllPurchasesAsync(billingSubsListenerImpl, BillingClient.ProductType.INAPP);
                        else
                            billProxy.QueryAllPurchasesAsync(billingSubsListenerImpl, BillingClient.ProductType.SUBS);
                    }
                }
            }
        });
    }

    public static void showToast(String tag, final String message) {
        if(bIsDebug)
            Log.i(tag, message);
        // The toast is posted to the main handler and reads sCurrentActivity when it runs, not
        // when showToast was called.
        if(bIsShowToast && sCurrentActivity != null){
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sCurrentActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //给Unity发送消息
    private static void SendMessageToUnity(String methodName, String message) {
        try {
            showToast(TAG, "curGameObject:" + curGameObject + " methonName:" + methodName + " message:" + message);
            // Any exception from UnitySendMessage is logged as a warning and swallowed, so the
            // listener methods calling this keep going.
            UnityPlayer.UnitySendMessage(curGameObject, methodName, message);
        } catch (Exception e) {
            Log.w(TAG, "UnitySendMessage failed" + e.getMessage());
        }
    }

    /**
     * Listener for one-time products: opens the sheet, consumes each purchase and reports every
     * step to Unity.
     */
    private static class GoogleBillingListenerImpl implements GoogleBillingListener {
        public void onProductDetailsSus(List<ProductDetails> productDetailsList)
        {
            // Only the first product is used; GoogleBillHelper calls this only with a non-empty
            // list, so get(0) exists.
            showToast(TAG, "onProductDetailsSus:" + productDetailsList.get(0).getProductId());
            billProxy.onOpenGooglePlay(this, sCurrentActivity, productDetailsList.get(0));
        }

        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            for(Purchase purchase : purchases)
            {
                // Consuming starts before Unity is told; its result comes back later through
                // onConsumeSus, so Unity gets onPurchasesUpdated before onConsumeSus. Fields
                // follow in the order token, order id, signature, state, time in seconds (e.g.
                // 12345678 ms becomes 12345), quantity, raw JSON, first product id.
                billProxy.onConsumeAsync(this, purchase);

                // Unity调用
                SendMessageToUnity("onPurchasesUpdated",
                        purchase.getPurchaseToken() + "#" +
                                purchase.getOrderId() + "#" +
                                purchase.getSignature() + "#" +
                                purchase.getPurchaseState() + "#" +
                                purchase.getPurchaseTime() / 1000 + "#" +
                                purchase.getQuantity() + "#" +
                                purchase.getOriginalJson() + "#" +
                                purchase.getProducts().get(0)
                );
            }
        }

        /**
         * purchaseToken is the token reported by the consume call, sent as the first field in
         * place of the Purchase's own token.
         */
        public void onConsumeSus(Purchase purchase, String purchaseToken)
        {
            Log.e("TAG", "消费结束，处理自己的业务逻辑~~~");

            // Unity调用
            SendMessageToUnity("onConsumeSus",
                    purchaseToken +"#"+
                            purchase.getOrderId() +"#"+
                            purchase.getSignature() +"#"+
                            purchase.getPurchaseState() +"#"+
                            purchase.getPurchaseTime()/1000+"#"+
                            purchase.getQuantity() +"#"+
                            purchase.getOriginalJson() +"#"+
                            purchase.getProducts().get(0) );
        }

        public void onPurchasesFail(String errno,String err_msg)
        {
            // E.g. a missing product arrives in Unity as "code:1 msg:no product".
            SendMessageToUnity("onPurchasesFail","code:"+errno+" msg:"+err_msg);
        }

        public void onQuerySus(List<Purchase> purchases)
        {
            // One Unity message per purchase, in the same field order as onPurchasesUpdated; an
            // empty list sends none.
            for(Purchase purchase : purchases)
            {
                // Unity调用
                SendMessageToUnity("onQuerySus",
                        purchase.getPurchaseToken() + "#" +
                                purchase.getOrderId() + "#" +
                                purchase.getSignature() + "#" +
                                purchase.getPurchaseState() + "#" +
                                purchase.getPurchaseTime() / 1000 + "#" +
                                purchase.getQuantity() + "#" +
                                purchase.getOriginalJson() + "#" +
                                purchase.getProducts().get(0)
                );
            }
        }

        public void onQueryFail(String errno,String err_msg)
        {
            SendMessageToUnity("onQueryFail","code:"+errno+" msg:"+err_msg);
        }
    }
    /**
     * Subscription listener; it matches the one-time listener except that each updated purchase is
     * acknowledged through onConsumeSubsAsync rather than consumed.
     */
    private static class GoogleSubsBillingListenerImpl implements GoogleBillingListener {
        public void onProductDetailsSus(List<ProductDetails> productDetailsList)
        {
            showToast(TAG, "Subs onProductDetailsSus:" + productDetailsList.get(0).getProductId());
            billProxy.onOpenGooglePlay(this, sCurrentActivity, productDetailsList.get(0));
        }

        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            for(Purchase purchase : purchases)
            {
                // Acknowledgement results reach this object's onConsumeSus with an empty token, or
                // onPurchasesFail with "-1", "-2" or a Billing code.
                billProxy.onConsumeSubsAsync(this, purchase);

                // Unity调用
                SendMessageToUnity("onPurchasesUpdated",
                        purchase.getPurchaseToken() + "#" +
                                purchase.getOrderId() + "#" +
                                purchase.getSignature() + "#" +
                                purchase.getPurchaseState() + "#" +
                                purchase.getPurchaseTime() / 1000 + "#" +
                                purchase.getQuantity() + "#" +
                                purchase.getOriginalJson() + "#" +
                                purchase.getProducts().get(0)
                );
            }
        }

        /**
         * For acknowledgements purchaseToken is "", so the string sent starts with "#" followed by
         * the order id.
         */
        public void onConsumeSus(Purchase purchase, String purchaseToken)
        {
            Log.e("TAG", "消费结束，处理自己的业务逻辑~~~");

            // Unity调用
            SendMessageToUnity("onConsumeSus",
                    purchaseToken +"#"+
                            purchase.getOrderId() +"#"+
                            purchase.getSignature() +"#"+
                            purchase.getPurchaseState() +"#"+
                            purchase.getPurchaseTime()/1000+"#"+
                            purchase.getQuantity() +"#"+
                            purchase.getOriginalJson() +"#"+
                            purchase.getProducts().get(0) );
        }

        public void onPurchasesFail(String errno,String err_msg)
        {
            // Also carries the "4" failures from StartSubscribe and StartQuery, with the same
            // "code:<code> msg:<text>" layout.
            SendMessageToUnity("onPurchasesFail","code:"+errno+" msg:"+err_msg);
        }

        public void onQuerySus(List<Purchase> purchases)
        {
            // Receives StartQuery results for both one-time products and subscriptions, one Unity
            // message per purchase.
            for(Purchase purchase : purchases)
            {
                // Unity调用
                SendMessageToUnity("onQuerySus",
                        purchase.getPurchaseToken() + "#" +
                                purchase.getOrderId() + "#" +
                                purchase.getSignature() + "#" +
                                purchase.getPurchaseState() + "#" +
                                purchase.getPurchaseTime() / 1000 + "#" +
                                purchase.getQuantity() + "#" +
                                purchase.getOriginalJson() + "#" +
                                purchase.getProducts().get(0)
                );
            }
        }

        public void onQueryFail(String errno,String err_msg)
        {
            // Reached from StartQuery when not ready ("4") and from QueryAllPurchasesAsync on any
            // non-OK result ("-1").
            SendMessageToUnity("onQueryFail","code:"+errno+" msg:"+err_msg);
        }
    }
}
