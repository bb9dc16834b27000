package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;

import com.mobile.bizo.tattoolibrary.UsageManager;

/**
 * Local generation counters and overrides that decide whether InpaintingGenerateTask asks the
 * server for the pro usage count; kept in the UsageManager preferences like InpaintingPrefs.
 */
public class InpaintingSettings extends UsageManager {
	private static final String maxResultCountOverrideKey = "maxResultCountOverride";
	private static final String needsResetKey = "inpaintingNeedsReset";
	private static final String needsRetryKey = "inpaintingNeedsRetry";
	private static final String usageCountKey = "inpaintingUsageCount";

	/**
	 * A value <= 0 means no override.
	 */
	public static int getMaxResultCountOverride(Context context) {
		return getPreferences(context).getInt(maxResultCountOverrideKey, 0);
	}

	public static boolean needsReset(Context context) {
		return getPreferences(context).getBoolean(needsResetKey, false);
	}

	public static void setNeedsReset(Context context, boolean needsReset) {
		getPreferences(context).edit().putBoolean(needsResetKey, needsReset).apply();
	}

	public static boolean needsRetry(Context context) {
		return getPreferences(context).getBoolean(needsRetryKey, false);
	}

	public static void setNeedsRetry(Context context, boolean needsRetry) {
		getPreferences(context).edit().putBoolean(needsRetryKey, needsRetry).apply();
	}

	public static void clearRetryState(Context context) {
		getPreferences(context).edit().remove(needsRetryKey).apply();
	}

	/**
	 * Generations started without the server-side usage check.
	 */
	public static long getUsageCount(Context context) {
		return getPreferences(context).getLong(usageCountKey, 0);
	}

	public static void incrementUsageCount(Context context) {
		getPreferences(context).edit().putLong(usageCountKey, getUsageCount(context) + 1).apply();
	}
}
