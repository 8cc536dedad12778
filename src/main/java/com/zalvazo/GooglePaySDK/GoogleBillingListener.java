/*
 * Callback set through which GoogleBillHelper and GoogleBillingManager report billing outcomes:
 * one method per kind of success, and two failure methods taking a string code and a message.
 */
package com.zalvazo.GooglePaySDK;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface GoogleBillingListener {

    void onConsumeSus(Purchase purchase, String purchaseToken);

    void onQuerySus(List<Purchase> purchaseQueryList);

    void onQueryFail(String errcode,String err_msg);

    void onProductDetailsSus(List<ProductDetails> productDetailsList);

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    void onPurchasesFail(String errcode,String err_msg);
}
