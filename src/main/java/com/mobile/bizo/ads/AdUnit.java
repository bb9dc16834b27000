/*
 * Marker type for the ads that AdPresenter takes; it adds nothing to Ad.
 */
package com.mobile.bizo.ads;

public interface AdUnit extends Ad {
}
