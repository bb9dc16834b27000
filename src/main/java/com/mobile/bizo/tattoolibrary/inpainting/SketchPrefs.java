package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;

import com.mobile.bizo.tattoolibrary.UsageManager;

/**
 * Sketch credits offer: the credits product price and the sketch allowance of a new pro purchase,
 * kept in the UsageManager preferences like InpaintingPrefs.
 */
public class SketchPrefs extends UsageManager {
	private static final String creditsPriceKey = "sketchCreditsPrice";
	private static final String creditsPriceMicrosKey = "sketchCreditsPriceMicros";
	private static final String proLimitKey = "sketchProLimit";
	private static final String proCreditsKey = "sketchProCredits";

	public static void setCreditsPrice(Context context, String formattedPrice) {
		getPreferences(context).edit().putString(creditsPriceKey, formattedPrice).apply();
	}

	/**
	 * -1 when the price is unknown.
	 */
	public static void setCreditsPriceMicros(Context context, long priceMicros) {
		getPreferences(context).edit().putLong(creditsPriceMicrosKey, priceMicros).apply();
	}

	public static void setProLimit(Context context, int limit) {
		getPreferences(context).edit().putInt(proLimitKey, limit).apply();
	}

	public static void setProCredits(Context context, int credits) {
		getPreferences(context).edit().putInt(proCreditsKey, credits).apply();
	}
}
