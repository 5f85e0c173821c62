/*
 * Stand-in for the in-app billing helper's product details (com.android.vending.billing; not
 * served as a jar).
 */
package com.android.vending.billing;

public class SkuDetails {
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrency;

    public SkuDetails(String price, long priceAmountMicros, String priceCurrency) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrency = priceCurrency;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmount() {
        return priceAmountMicros;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }
}
