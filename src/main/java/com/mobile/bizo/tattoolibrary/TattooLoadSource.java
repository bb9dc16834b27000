/*
 * Loads a tattoo and reports to a TattooLoadListener once started.
 */
package com.mobile.bizo.tattoolibrary;

public interface TattooLoadSource {
	public void setListener(TattooLoadListener listener);
	public void start();
}
