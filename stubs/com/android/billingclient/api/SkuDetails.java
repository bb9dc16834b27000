// Stand-in for the Play Billing Library SkuDetails; com.android.billingclient:billing is not usable here.
package com.android.billingclient.api;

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
