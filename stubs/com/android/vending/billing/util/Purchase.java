// Stand-in for the in-app billing helper class com.android.vending.billing.util.Purchase (sample code, never published).
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
