package com.mobile.bizo.common;

/**
 * Cross-promotion item for another app, shown by the base activity.
 */
public class PromoStoreLink extends StoreLink {

    public PromoStoreLink(int id, String title, StoreType storeType, String uri, int imageRes) {
        super(id, title, storeType, uri, imageRes);
    }
}
