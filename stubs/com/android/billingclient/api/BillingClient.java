// Stand-in for Google Play Billing (3.x API), which is a service and not rebuilt here: a small
// store held in memory. Its catalogue is filled by whoever drives it (in the real world, the Play
// Console), and it answers unpaid: only a test's own call makes the next purchase flow paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    // The store, shared by every client as Play's is.
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static int nextResponseCode = BillingResponseCode.OK;
    private static boolean nextFlowPaid = false;
    private static int orders = 0;

    /** Lists an in-app product with its price. */
    public static void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    /** Makes the next purchase flow paid. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** Makes the next answer of a connected client carry this response code. */
    public static void setNextResponseCode(int responseCode) {
        nextResponseCode = responseCode;
    }

    /** Drops the service connection of every connected client, as a stopped Play service does. */
    public static void disconnectService() {
        for (BillingClient client : connected) {
            client.ready = false;
            client.post(client.stateListener::onBillingServiceDisconnected);
        }
        connected.clear();
    }

    /** Empties the store. */
    public static void resetStore() {
        catalogue.clear();
        purchases.clear();
        connected.clear();
        nextResponseCode = BillingResponseCode.OK;
        nextFlowPaid = false;
        orders = 0;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here, whereas the real 3.x build() throws IllegalArgumentException
         * when no listener was set or enablePendingPurchases() was not called; this builder
         * accepts both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    // Answers come on the main thread, after the call returns, as the library's do.
    private void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private BillingResult answer() {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = nextResponseCode;
            nextResponseCode = BillingResponseCode.OK;
        }
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Stand-in store answered " + code);
    }

    /** Answers a call on the purchase with this token: ITEM_NOT_OWNED when the store holds none. */
    private BillingResult answerFor(String purchaseToken) {
        BillingResult result = answer();
        if (result.getResponseCode() == BillingResponseCode.OK && owned(purchaseToken) == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "");
        }
        return result;
    }

    private static Purchase owned(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        ready = true;
        BillingResult result = answer();
        ready = result.getResponseCode() == BillingResponseCode.OK;
        if (ready) {
            connected.add(this);
        }
        post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = answer();
        List<SkuDetails> details = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            details = new ArrayList<>();
            for (String sku : params.skus) {
                if (SkuType.INAPP.equals(params.skuType) && catalogue.containsKey(sku)) {
                    details.add(new SkuDetails(sku, catalogue.get(sku)));
                }
            }
        }
        final List<SkuDetails> answered = details;
        post(() -> responseListener.onSkuDetailsResponse(result, answered));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            post(() -> listener.onPurchasesUpdated(result, null));
        } else if (nextFlowPaid) {
            nextFlowPaid = false;
            orders++;
            Purchase purchase = new Purchase("GPA.STAND-IN-" + orders, context.getPackageName(),
                    params.skuDetails.getSku(), System.currentTimeMillis(), "token-" + orders,
                    params.obfuscatedAccountId);
            purchases.add(purchase);
            post(() -> listener.onPurchasesUpdated(result, Collections.singletonList(purchase)));
        } else {
            post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, ""), null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = answerFor(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            owned(params.purchaseToken).acknowledged = true;
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = answerFor(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchases.remove(owned(params.purchaseToken));
        }
        post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * skuType is ignored and every held purchase is returned, while the real call lists only
     * purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = answer();
        return new Purchase.PurchasesResult(result,
                result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(purchases) : null);
    }
}
