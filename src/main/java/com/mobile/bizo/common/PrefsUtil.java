package com.mobile.bizo.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Typed reads from the app's default preferences, where {@link ConfigManager} stores the remote
 * config flags. A value may be stored under another type (e.g. "true" or 1 as a String or Long),
 * so it is converted; a missing or unconvertible value gives the default.
 */
public class PrefsUtil {

    private PrefsUtil() {
    }

    private static Object get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
    }

    /** true/false, "true"/"false" (any case), or a number (non-zero is true). */
    public static Boolean getBoolean(Context context, String key, Boolean def) {
        Object value = get(context, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return Boolean.valueOf(s);
            }
            Double number = parseDouble(s);
            if (number != null) {
                return number != 0;
            }
        }
        return def;
    }

    public static Long getLong(Context context, String key, Long def) {
        Double number = getNumber(context, key);
        return number != null ? Long.valueOf(number.longValue()) : def;
    }

    public static double getDouble(Context context, String key, double def) {
        Double number = getNumber(context, key);
        return number != null ? number : def;
    }

    public static String getString(Context context, String key, String def) {
        Object value = get(context, key);
        return value != null ? String.valueOf(value) : def;
    }

    private static Double getNumber(Context context, String key) {
        Object value = get(context, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value instanceof String ? parseDouble(((String) value).trim()) : null;
    }

    private static Double parseDouble(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
