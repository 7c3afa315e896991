// Stand-in for the Play Billing Library (a billing service, not served in a version with this API):
// the store answers unpaid. See BillingClient.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, title, description, price, priceCurrencyCode, subscriptionPeriod;
    private final long priceAmountMicros;

    /**
     * Here a SkuDetails is built straight from its field values. The library's SkuDetails is made
     * from the store's JSON text instead.
     */
    SkuDetails(String sku, String title, String description, String price, long priceAmountMicros,
               String priceCurrencyCode, String subscriptionPeriod) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
