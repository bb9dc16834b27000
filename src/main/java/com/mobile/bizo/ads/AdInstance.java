/*
 * Marker type for the ads that AdManager takes; it adds nothing to Ad.
 */
package com.mobile.bizo.ads;

public interface AdInstance extends Ad {
}
