package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One Remote Config value (a JSON object) under configKey. update() stores the value and writes
 * each of its entries into the default preferences, where {@link PrefsUtil} reads them.
 */
public class ConfigManager {
    protected static final String PREFS_NAME = "configManager";

    protected final Context context;
    protected final String tag;
    protected final String configKey;

    public ConfigManager(Context context, String tag, String configKey) {
        this.context = context.getApplicationContext();
        this.tag = tag;
        this.configKey = configKey;
    }

    /** The last stored value, or null before the first update with a value. */
    public String getConfig() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(configKey, null);
    }

    /**
     * Reads the active Remote Config value; an empty or unchanged value (unless force) leaves the
     * stored one as it is.
     */
    public void update(boolean force) {
        String value;
        try {
            value = FirebaseRemoteConfig.getInstance().getString(configKey);
        } catch (IllegalStateException e) {
            Logger.warn(tag, "Remote Config not available", e);
            return;
        }
        if (value.isEmpty() || (!force && value.equals(getConfig()))) {
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object entry = json.get(key);
                if (entry instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) entry);
                } else if (entry instanceof Integer || entry instanceof Long) {
                    editor.putLong(key, ((Number) entry).longValue());
                } else {
                    editor.putString(key, String.valueOf(entry));
                }
            }
            editor.apply();
        } catch (JSONException e) {
            Logger.warn(tag, "Config " + configKey + " is not a JSON object", e);
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(configKey, value).apply();
    }
}
