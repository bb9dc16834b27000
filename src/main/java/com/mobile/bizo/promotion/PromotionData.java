package com.mobile.bizo.promotion;

/**
 * One active promotion: the discounted SKU and its time window.
 */
public class PromotionData {
    private final String sku;
    private final long start;
    private final long end;

    public PromotionData(String sku, long start, long end) {
        this.sku = sku;
        this.start = start;
        this.end = end;
    }

    public String getSku() {
        return sku;
    }

    boolean isActive(long now) {
        return now >= start && now < end;
    }
}
