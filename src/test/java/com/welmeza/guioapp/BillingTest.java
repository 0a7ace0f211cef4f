/*
 * Drives MainActivity's billing entry points against a scripted BillingClient store and checks the
 * exact, ordered calls that reach the native side through NativeSide.CALLS. The store is static,
 * so it is rebuilt before each test, and only then is the activity built on top of it. Most tests
 * first initialize the client, run the main looper so queued callbacks fire, and clear the log. A
 * purchase ends as canceled unless payNextFlow is armed, and a scripted response code sends the
 * next purchase down one of the message paths.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.welmeza.guioapp.java.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // The store is shared static state, so it is emptied before restocking; otherwise products
        // and purchases from an earlier test would leak into this one.
        BillingClient.resetStore();
        BillingClient.addProduct("coins", "$0.99");
        BillingClient.addProduct("gems", "$1.99");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Brings the client up with one product and drops the resulting initialized and
     * skuDetailsChanged calls, so each test asserts only on the calls it triggers itself.
     */
    private void initialize() {
        activity.initializeBillingClient(new String[] {"coins"});
        idleMainLooper();
        NativeSide.CALLS.clear();
    }

    /**
     * Arms the next purchase flow to be paid, buys coins for the account, and returns the first
     * logged call, which is productPurchased; the success message follows it at index 1.
     */
    private String buyCoins() {
        BillingClient.payNextFlow();
        activity.purchase("coins", "account-7");
        idleMainLooper();
        return NativeSide.CALLS.get(0);
    }

    @Test
    public void initializationReportsTheListedProductsThenADisconnect() {
        // not-listed is absent from the store, so only coins produces a skuDetailsChanged call.
        activity.initializeBillingClient(new String[] {"coins", "not-listed"});
        idleMainLooper();
        assertEquals(List.of("billingClientInitialized(true)", "skuDetailsChanged(coins, $0.99)"), NativeSide.CALLS);

        BillingClient.disconnectService();
        idleMainLooper();
        // The disconnect is reported as a third entry, after the two initialization calls, which
        // were not cleared here.
        assertEquals("billingClientInitialized(false)", NativeSide.CALLS.get(2));
    }

    @Test
    public void skuDetailsAreReportedForTheAskedProducts() {
        initialize();
        activity.getSkuDetails(new String[] {"gems"});
        idleMainLooper();
        assertEquals(List.of("skuDetailsChanged(gems, $1.99)"), NativeSide.CALLS);
    }

    @Test
    public void purchaseIsCanceledUnlessPaidThenReportedAndAcknowledged() {
        initialize();
        // Without payNextFlow the flow is canceled and only the canceled message is reported.
        activity.purchase("coins", "account-7");
        idleMainLooper();
        assertEquals(List.of("billingClientMessage(Purchase canceled)"), NativeSide.CALLS);

        NativeSide.CALLS.clear();
        String purchased = buyCoins();
        // Expected fields, in order: an order id, the purchase JSON holding productId coins, the
        // package name, token-1, an empty field, the product id and the account passed to
        // purchase; the last argument is the purchase time.
        assertTrue(purchased, purchased.matches("productPurchased\\(\\[GPA\\.STAND-IN-1, \\{.*\"productId\":\"coins\".*\\}, "
                + "com\\.welmeza\\.guioapp, token-1, , coins, account-7\\], \\d+\\)"));
        assertEquals("billingClientMessage(Purchase successful)", NativeSide.CALLS.get(1));

        // A second client over the same static store shows that the purchase was acknowledged
        // during the purchase flow itself.
        BillingClient store = BillingClient.newBuilder(activity).build();
        store.startConnection(null);
        assertTrue(store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0).isAcknowledged());
    }

    @Test
    public void queriedPurchasesAreReportedOrEmpty() {
        initialize();
        // No looper idling is needed here: the result is already logged when queryPurchases
        // returns.
        assertTrue(activity.queryPurchases());
        assertEquals(List.of("purchasesEmpty()"), NativeSide.CALLS);

        buyCoins();
        NativeSide.CALLS.clear();
        assertTrue(activity.queryPurchases());
        assertEquals(1, NativeSide.CALLS.size());
        assertTrue(NativeSide.CALLS.get(0).startsWith("productPurchased([GPA.STAND-IN-1,"));
    }

    @Test
    public void consumedPurchaseLeavesTheStore() {
        initialize();
        buyCoins();
        // token-1 is the token the store gave the purchase made by buyCoins.
        activity.consumePurchase("token-1");
        idleMainLooper();
        NativeSide.CALLS.clear();
        activity.queryPurchases();
        assertEquals(List.of("purchasesEmpty()"), NativeSide.CALLS);
    }

    @Test
    public void entryPointsReportAClientThatIsNotReady() {
        // initialize is not called, so the client is not ready; queryPurchases returns false and
        // each entry point reports its own code, from -1 to -4, in call order.
        assertFalse(activity.queryPurchases());
        activity.getSkuDetails(new String[] {"coins"});
        activity.purchase("coins", "account-7");
        activity.consumePurchase("token-1");
        assertEquals(List.of("billingClientError(-1, Billing client error.)", "billingClientError(-2, Billing client error)",
                "billingClientError(-3, Billing client error)", "billingClientError(-4, Billing client error)"),
                NativeSide.CALLS);
    }

    @Test
    public void otherResponseCodesReachTheNativeSideAsMessages() {
        initialize();
        Map<Integer, String> messages = Map.ofEntries(
                Map.entry(BillingResponseCode.BILLING_UNAVAILABLE, "Purchasing not supported (update Google Play)"),
                Map.entry(BillingResponseCode.DEVELOPER_ERROR, "Purchase error (developer)"),
                Map.entry(BillingResponseCode.ERROR, "Purchase error"),
                Map.entry(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Purchase feature not supported on device"),
                Map.entry(BillingResponseCode.ITEM_ALREADY_OWNED, "Purchase item already owned"),
                Map.entry(BillingResponseCode.ITEM_NOT_OWNED, "Purchase item not owned"),
                Map.entry(BillingResponseCode.ITEM_UNAVAILABLE, "Purchase item unavailable"),
                Map.entry(BillingResponseCode.SERVICE_DISCONNECTED, "Play Store service currently disconnected"),
                Map.entry(BillingResponseCode.SERVICE_TIMEOUT, "Play Store service timeout"),
                Map.entry(BillingResponseCode.SERVICE_UNAVAILABLE, "Purchase service unavailable (check network connection)"),
                Map.entry(99, "Unknown error: Stand-in store answered 99"));
        List<String> expected = new ArrayList<>();
        // Map.ofEntries has no defined iteration order, so the expected list is built in the same
        // loop rather than written out in advance.
        for (Map.Entry<Integer, String> message : messages.entrySet()) {
            BillingClient.setNextResponseCode(message.getKey());
            activity.purchase("coins", "account-7");
            idleMainLooper();
            expected.add("billingClientMessage(" + message.getValue() + ")");
            // Within this map, BILLING_UNAVAILABLE is the one code that also sends
            // purchasingUnsupported, right after its message.
            if (message.getKey() == BillingResponseCode.BILLING_UNAVAILABLE) {
                expected.add("purchasingUnsupported()");
            }
        }
        assertEquals(expected, NativeSide.CALLS);
    }
}
