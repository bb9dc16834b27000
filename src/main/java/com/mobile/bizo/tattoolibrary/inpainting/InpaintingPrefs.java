/*
 * Static accessors over the SharedPreferences that UsageManager.getPreferences supplies, for
 * inpainting state. That state covers the current purchase id and time, counts of free and share
 * generations, one-shot ad and share unlock flags, result-feedback state, and the generatesCWPB
 * and resultCWPB integers. Counters default to 0, flags to false, and the purchase time and both
 * CWPB values to -1 when nothing is stored. Every write uses apply(), so it reaches the in-memory
 * preferences at once and is saved to disk in the background. consumeGenerate combines the
 * counters and flags into a single step that uses up one generation.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;

import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;

public class InpaintingPrefs extends UsageManager {
	/**
	 * These strings are the stored preference names. Renaming one makes values already saved under
	 * the old name unreachable.
	 */
	private static final String generateAdUnlockedKey = "generateAdUnlocked";

	private static final String generateShareUnlockedKey = "generateShareUnlocked";

	private static final String currentPurchaseIdKey = "currentPurchaseId";

	private static final String currentPurchaseTimeKey = "currentPurchaseTime";

	private static final String freeGeneratesDoneCountKey = "freeGeneratesDoneCount";

	private static final String shareGeneratesDoneCountKey = "shareGeneratesDoneCount";

	private static final String resultFeedbackClosedCountKey = "resultFeedbackClosedCount";

	private static final String resultFeedbackClickedKey = "resultFeedbackClicked";

	private static final String generatesCWPBKey = "generatesCWPB";

	private static final String resultCWPBKey = "resultCWPB";

	public static String getCurrentPurchaseId(Context context) {
		return getPreferences(context).getString(currentPurchaseIdKey, "");
	}

	/**
	 * Returns -1 when no purchase has been recorded. InpaintingHandler treats a negative purchase
	 * time as having no usage.
	 */
	public static Long getCurrentPurchaseTime(Context context) {
		return getPreferences(context).getLong(currentPurchaseTimeKey, -1);
	}

	public static int getFreeGeneratesDoneCount(Context context) {
		return getPreferences(context).getInt(freeGeneratesDoneCountKey, 0);
	}

	public static int getGeneratesCWPB(Context context) {
		// Returns -1 until a value has been set.
		return getPreferences(context).getInt(generatesCWPBKey, -1);
	}

	public static int getResultFeedbackClosedCount(Context context) {
		return getPreferences(context).getInt(resultFeedbackClosedCountKey, 0);
	}

	public static int getResultCWPB(Context context) {
		return getPreferences(context).getInt(resultCWPBKey, -1);
	}

	public static int getShareGeneratesDoneCount(Context context) {
		return getPreferences(context).getInt(shareGeneratesDoneCountKey, 0);
	}

	public static void incrementFreeGeneratesDoneCount(Context context) {
		// The increment reads and then writes. Because apply() updates the in-memory values at
		// once, back-to-back calls on one thread each see the previous value.
		getPreferences(context).edit().putInt(freeGeneratesDoneCountKey, getFreeGeneratesDoneCount(context) + 1).apply();
	}

	public static void incrementResultFeedbackClosedCount(Context context) {
		getPreferences(context).edit().putInt(resultFeedbackClosedCountKey, getResultFeedbackClosedCount(context) + 1).apply();
	}

	public static void incrementShareGeneratesDoneCount(Context context) {
		getPreferences(context).edit().putInt(shareGeneratesDoneCountKey, getShareGeneratesDoneCount(context) + 1).apply();
	}

	public static boolean isGenerateAdUnlocked(Context context) {
		return getPreferences(context).getBoolean(generateAdUnlockedKey, false);
	}

	public static boolean isGenerateShareUnlocked(Context context) {
		return getPreferences(context).getBoolean(generateShareUnlockedKey, false);
	}

	public static boolean isResultFeedbackClicked(Context context) {
		return getPreferences(context).getBoolean(resultFeedbackClickedKey, false);
	}

	public static void setCurrentPurchaseId(Context context, String purchaseId) {
		getPreferences(context).edit().putString(currentPurchaseIdKey, purchaseId).apply();
	}

	public static void setCurrentPurchaseTime(Context context, long purchaseTime) {
		getPreferences(context).edit().putLong(currentPurchaseTimeKey, purchaseTime).apply();
	}

	public static void setGenerateAdUnlocked(Context context, boolean unlocked) {
		getPreferences(context).edit().putBoolean(generateAdUnlockedKey, unlocked).apply();
	}

	public static void setGenerateShareUnlocked(Context context, boolean unlocked) {
		getPreferences(context).edit().putBoolean(generateShareUnlockedKey, unlocked).apply();
	}

	public static void setGeneratesCWPB(Context context, int generatesCWPB) {
		getPreferences(context).edit().putInt(generatesCWPBKey, generatesCWPB).apply();
	}

	public static void setResultFeedbackClicked(Context context, boolean resultFeedbackClicked) {
		getPreferences(context).edit().putBoolean(resultFeedbackClickedKey, resultFeedbackClicked).apply();
	}

	public static void setResultCWPB(Context context, int resultCWPB) {
		getPreferences(context).edit().putInt(resultCWPBKey, resultCWPB).apply();
	}

	/**
	 * Called after a successful generation: uses up what GenerateUnlockManager let it run on, in
	 * its order: the free allowance, else an ad unlock, else a share unlock (counted). Pro users
	 * past the free allowance without an unlock use nothing.
	 */
	public static void consumeGenerate(TattooLibraryApp app) {
		// For example, with a free allowance of 2 and 1 used, the count goes to 2. The next call
		// finds 2 not below 2 and moves on to the ad unlock.
		if (getFreeGeneratesDoneCount(app) < app.getFreeGeneratesCount()) {
			incrementFreeGeneratesDoneCount(app);
		} else if (isGenerateAdUnlocked(app)) {
			setGenerateAdUnlocked(app, false);
		} else if (isGenerateShareUnlocked(app)) {
			setGenerateShareUnlocked(app, false);
			// The share unlock is cleared like the ad unlock, but it also leaves a lasting count
			// behind.
			incrementShareGeneratesDoneCount(app);
		}
	}
}
