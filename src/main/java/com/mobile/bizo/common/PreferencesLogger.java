package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last maxEntries lines in the SharedPreferences file prefsName, as a ring buffer: the
 * line keys are "0".."maxEntries-1" and NEXT_KEY holds the slot the next line overwrites.
 */
public class PreferencesLogger extends AppLogger {
    protected static final String NEXT_KEY = "next";

    protected final SharedPreferences prefs;
    protected final int maxEntries;

    public PreferencesLogger(Context context, String prefsName, int maxEntries) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.maxEntries = maxEntries;
    }

    protected synchronized void store(String line) {
        int next = prefs.getInt(NEXT_KEY, 0);
        prefs.edit().putString(String.valueOf(next), System.currentTimeMillis() + " " + line).putInt(NEXT_KEY, (next + 1) % maxEntries).apply();
    }

    @Override
    public void log(String message) {
        super.log(message);
        store(message);
    }

    @Override
    public void e(String message) {
        super.e(message);
        store("E " + message);
    }

    @Override
    public void logException(Throwable t) {
        super.logException(t);
        store("E " + CommonUtils.getStackTraceString(t));
    }
}
