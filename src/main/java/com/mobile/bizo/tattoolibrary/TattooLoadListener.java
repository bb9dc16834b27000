/*
 * Receives either a finished tattoo load's result or an error message with an optional code.
 */
package com.mobile.bizo.tattoolibrary;

public interface TattooLoadListener {
	public void onLoaded(TattooLoadSource source, TaskResult result, Object payload);

	public void onError(String message, Integer code);
}
