package com.zalvazo.GooglePaySDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs as Unity calls them, read from what the game receives. The bridge and the manager keep
 * static state across tests: bind takes effect once, and each test leaves the client connected.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePaySDKBridgeTest {

    /**
     * Splits a purchase message on '#': group 1 is the leading field, 2 the order id GPA.n, then
     * the fixed signature, 3 the state digit, 4 the purchase time, a literal quantity 1, 5 the
     * JSON and 6 the product id, as in "t#GPA.3#unsigned#1#42#1#{...}#gold".
     */
    private static final Pattern PURCHASE = Pattern.compile("(.*)#(GPA\\.\\d+)#unsigned#(\\d)#(\\d+)#1#(\\{.*\\})#(.*)");

    @Before
    public void bind() {
        GooglePaySDKBridge.bind(Robolectric.buildActivity(Activity.class).setup().get(), "Game");
        frame();
    }

    @Test
    public void bindConnectsAndDebugShowsEachStep() {
        assertTrue(GoogleBillingManager.getInstance().isReady());
        GooglePaySDKBridge.enableDebug(true, true);
        GooglePaySDKBridge.StartQuery("0");
        frame();
        // Debug flags are static, so they are switched off before any assert can fail and leave
        // them on for later tests.
        GooglePaySDKBridge.enableDebug(false, false);
        assertTrue(ShadowToast.showedToast("StartQuery：0"));
        assertTrue(ShadowLog.getLogsForTag("GooglePaySDKBridge").stream().anyMatch(log -> log.msg.equals("StartQuery：0")));
    }

    @Test
    public void featuresAreSupported() {
        assertTrue(GooglePaySDKBridge.isFeatureSupported(0));
        assertTrue(GooglePaySDKBridge.isFeatureSupported(1));
    }

    @Test
    public void payConsumesThePurchase() {
        BillingClient.setTestPurchaseState(Purchase.PurchaseState.PURCHASED);
        GooglePaySDKBridge.StartPay("gold");
        frame();
        Matcher updated = purchase(received("onPurchasesUpdated"));
        assertEquals("1", updated.group(3));
        assertEquals("gold", updated.group(6));
        // Ties field 4 to the JSON: a purchase time of 42 means the JSON holds "purchaseTime":42.
        assertTrue(updated.group(5).contains("\"purchaseTime\":" + updated.group(4)));
        // A consumed in-app purchase is echoed to onConsumeSus as the whole update message.
        assertEquals(List.of(updated.group(0)), received("onConsumeSus"));

        GooglePaySDKBridge.StartQuery("0");
        frame();
        // Consuming removed the token from the store, so the in-app query sends nothing to
        // onQuerySus.
        assertEquals(List.of(), received("onQuerySus"));
    }

    @Test
    public void unpaidPayFails() {
        BillingClient.setTestPurchaseState(Purchase.PurchaseState.UNSPECIFIED_STATE);
        GooglePaySDKBridge.StartPay("gold");
        frame();
        assertEquals(List.of("code:3 msg:onPurchasesUpdated no purchases"), received("onPurchasesFail"));
    }

    @Test
    public void subscribeAcknowledgesAndQueryFindsIt() {
        BillingClient.setTestPurchaseState(Purchase.PurchaseState.PURCHASED);
        GooglePaySDKBridge.StartSubscribe("vip");
        frame();
        Matcher updated = purchase(received("onPurchasesUpdated"));
        assertEquals("vip", updated.group(6));
        // For a subscription, onConsumeSus gets the update message without its leading field, so
        // it starts at "#GPA.".
        assertEquals(List.of(updated.group(0).substring(updated.group(1).length())), received("onConsumeSus"));

        GooglePaySDKBridge.StartQuery("1");
        frame();
        // Subscriptions stay in the shared store after acknowledgement, so other tests' ones may
        // come back too; hence anyMatch on this purchase's leading field.
        assertTrue(received("onQuerySus").stream().anyMatch(message -> message.startsWith(updated.group(1) + "#")));
    }

    @Test
    public void pendingSubscriptionFails() {
        BillingClient.setTestPurchaseState(Purchase.PurchaseState.PENDING);
        GooglePaySDKBridge.StartSubscribe("vip");
        frame();
        // A pending purchase still reaches onPurchasesUpdated, with state 2, and then fails with
        // code -2.
        assertEquals("2", purchase(received("onPurchasesUpdated")).group(3));
        assertEquals(List.of("code:-2 msg:订阅商品未购买"), received("onPurchasesFail"));
    }

    @Test
    public void notReadyAfterDestroy() {
        GooglePaySDKBridge.onDestroy();
        frame();
        GooglePaySDKBridge.StartPay("gold");
        GooglePaySDKBridge.StartQuery("0");
        frame();
        assertEquals(List.of("code:4 msg:no Ready"), received("onPurchasesFail"));
        assertEquals(List.of("code:4 msg:no Ready"), received("onQueryFail"));
    }

    @Test
    public void helperErrorPaths() throws Exception {
        GoogleBillHelper helper = new GoogleBillHelper();
        List<String> fails = new ArrayList<>();
        GoogleBillingListener listener = new GoogleBillingListener() {
            public void onConsumeSus(Purchase purchase, String purchaseToken) {}
            public void onQuerySus(List<Purchase> purchaseQueryList) {}
            public void onQueryFail(String errcode, String err_msg) {}
            public void onProductDetailsSus(List<ProductDetails> productDetailsList) {}
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}
            public void onPurchasesFail(String errcode, String err_msg) {
                fails.add(errcode);
            }
        };
        helper.onQuerySkuDetailsAsync(listener, BillingClient.ProductType.INAPP);
        helper.onConsumeSubsAsync(listener, new Purchase("{\"purchaseState\":1,\"acknowledged\":true}", ""));
        helper.onConsumeAsync(listener, new Purchase("{\"purchaseToken\":\"not-owned\"}", ""));
        frame();
        assertEquals(List.of("0", "-1", String.valueOf(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)), fails);
    }

    private static Matcher purchase(List<String> messages) {
        // Exactly one message is expected; passing it to assertTrue shows it when the pattern
        // fails.
        assertEquals(1, messages.size());
        Matcher matcher = PURCHASE.matcher(messages.get(0));
        assertTrue(messages.get(0), matcher.matches());
        return matcher;
    }

    /** What the game object received through the given method, in order. */
    private static List<String> received(String method) {
        // Matches the "gameObject method message" format, so "Game onQuerySus abc" yields "abc".
        // Robolectric clears ShadowLog between tests, so only this test's messages count.
        String prefix = "Game " + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
            if (log.msg.startsWith(prefix)) {
                messages.add(log.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
