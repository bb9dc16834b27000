// Stand-in for the in-app billing helper class com.android.vending.billing.util.Inventory (sample code, never published).
package com.android.vending.billing.util;

import java.util.List;
import java.util.Map;

public class Inventory {
    private final List<Purchase> purchases;
    private final Map<String, SkuDetails> skuDetails;

    public Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuDetails) {
        this.purchases = purchases;
        this.skuDetails = skuDetails;
    }

    /**
     * Returns the stored list itself, where the sample returns a copy.
     */
    public List<Purchase> getAllPurchases() {
        return purchases;
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
