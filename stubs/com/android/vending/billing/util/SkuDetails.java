// Stand-in for the in-app billing helper class com.android.vending.billing.util.SkuDetails (sample code, never published).
package com.android.vending.billing.util;

public class SkuDetails {
    private final String price;
    private final long priceAmountMicros;

    public SkuDetails(String price, long priceAmountMicros) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
