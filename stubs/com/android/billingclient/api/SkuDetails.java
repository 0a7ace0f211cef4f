// Stand-in for Google Play Billing (3.x API), which is a service and not rebuilt here.
package com.android.billingclient.api;

/** An in-app product of the stand-in store's catalogue. */
public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
