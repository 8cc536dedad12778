/*
 * Process-wide singleton that owns the one BillingClient and the listener receiving purchase
 * updates. createClient must run before the other calls, since getBillingClient returns null until
 * then; it builds the client with pending one-time purchases enabled and starts connecting.
 * isReady combines the client's own state with mConnecting, which startConn sets before connecting
 * and both connection callbacks clear, so a second startConn during an attempt does nothing.
 * setBillingListener replaces the listener on each successful purchase launch, and updates go only
 * to the latest one.
 */
package com.zalvazo.GooglePaySDK;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class GoogleBillingManager {

    private static GoogleBillingManager instance;
    private BillingClient billingClient;
    private GoogleBillingListener billingListener;
    private boolean mConnecting = false;
    private GoogleBillingManager() {

    }

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static GoogleBillingManager getInstance() {
        if (instance == null) {
            synchronized (GoogleBillingManager.class) {
                if (instance == null) {
                    instance = new GoogleBillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建 BillingClient
     */
    public void createClient(Context context) {
        // A null context leaves billingClient as it was (null on a first call), so isReady stays
        // false.
        if (context == null) return;

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // The application context is used so the client keeps no reference to the Activity passed
        // in.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingListener != null){
                            // Whatever the response code, an update with null or empty purchases,
                            // as after a cancelled sheet, reaches the listener only as "3" without
                            // the Billing code; with no listener set the update is dropped.
                            if(null != purchases && purchases.size() != 0){
                                billingListener.onPurchasesUpdated(billingResult,purchases);
                            }else{
                                billingListener.onPurchasesFail("3","onPurchasesUpdated no purchases");
                            }
                        }
                    }
                })
                .build();

        startConn();
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * 设置支付回调接口
     * @param listener 支付回调的接口
     */
    public void setBillingListener(GoogleBillingListener listener) {
        this.billingListener = listener;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady() && !mConnecting;
    }

    /**
     * 客户端连接至Google Play，将启用安全异步消息传递。成功完成后，客户端便可以响应支付更新信息并进行其他请求了。
     */
    public void startConn() {
        // Returns early when already connected, or below when an attempt is still running, so
        // repeated calls from the bridge start at most one attempt at a time.
        if (this.isReady()){
            return;
        }
        if(mConnecting){
            return;
        }
        mConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("TAG", "连接成功，可以开始操作了~~~");
                }
                // Cleared on every setup result, OK or not, so a failed setup lets the next
                // startConn try again.
                mConnecting = false;
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e("TAG", "连接失败");
                mConnecting = false;
            }
        });
    }

    /**
     * 调用 endConnection()尽快释放不再使用的资源。与应用关联的 BillingClient 会持续进行对 Google Play 的调用并持有相关引用，这些资源会占用大量的内存。如果应用在activity上下文之外运行（例如在作为服务运行时），则可以在应用的onDestroy生命周期回调期间（或在您的应用不再需要 BillingClient 连接时）终止 BillingClient 连接。此方法结束后，您将无法再使用其他方法。
     */
    public void endConn() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
