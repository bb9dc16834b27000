/*
 * Stores two boolean flags of the rating prompt, rated and dialog shown, in a private
 * SharedPreferences file. Reads default to false, and nothing here clears a flag once it is set.
 */
package com.mobile.bizo.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences file of the rating state: rated flag and whether the rating dialog was shown.
 */
public class RatingPreferences {
    private static final String PREFS_NAME = "rating_preferences";
    private static final String RATED_KEY = "rated";
    private static final String DIALOG_SHOWN_KEY = "dialogShown";

    private RatingPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean wasRated(Context context) {
        return getPreferences(context).getBoolean(RATED_KEY, false);
    }

    /**
     * Package-private, like setDialogShown, so only the rating package records these flags;
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    static void setRated(Context context) {
        getPreferences(context).edit().putBoolean(RATED_KEY, true).apply();
    }

    public static boolean wasDialogShown(Context context) {
        return getPreferences(context).getBoolean(DIALOG_SHOWN_KEY, false);
    }

    static void setDialogShown(Context context) {
        getPreferences(context).edit().putBoolean(DIALOG_SHOWN_KEY, true).apply();
    }
}
