// Stand-in for the Play Billing Library Purchase; com.android.billingclient:billing is not usable here.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> skus;

    public Purchase(List<String> skus) {
        this.skus = skus;
    }

    public List<String> getSkus() {
        return skus;
    }
}
