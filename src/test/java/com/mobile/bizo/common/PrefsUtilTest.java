/*
 * Checks PrefsUtil's typed getters against values written straight into the default shared
 * preferences, stored as a mix of booleans, longs and strings. It covers conversion between those
 * types, and falls back to the given default for missing keys and unparseable text.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mobile.bizo.tattoolibrary.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** PrefsUtil reads remote config values in the types ConfigManager stores them (Boolean, Long, else String). */
@RunWith(AppTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void convertsStoredValuesAndFallsBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // apply() updates the in-memory preferences at once, so the getters below see these values
        // in the same test.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("flag_bool", false)
                .putString("flag_text", " TRUE ")
                .putLong("flag_number", 1L)
                .putString("flag_bad", "yes")
                .putString("duration", "2.5")
                .putLong("limit", 7L)
                .putString("limit_text", "3")
                .putString("limit_bad", "many")
                .apply();

        assertFalse(PrefsUtil.getBoolean(context, "flag_bool", true));
        // A string is trimmed and read case-insensitively, so " TRUE " counts as true.
        assertTrue(PrefsUtil.getBoolean(context, "flag_text", false));
        // A stored long of 1 is read as true.
        assertTrue(PrefsUtil.getBoolean(context, "flag_number", false));
        // Text that is not a boolean, such as "yes", yields the default, here true.
        assertTrue(PrefsUtil.getBoolean(context, "flag_bad", true));
        assertFalse(PrefsUtil.getBoolean(context, "flag_missing", false));

        // getDouble parses the string "2.5" to 2.5.
        assertEquals(2.5, PrefsUtil.getDouble(context, "duration", 0), 0);
        assertEquals(Long.valueOf(7), PrefsUtil.getLong(context, "limit", 0L));
        // getLong parses numeric text. "many" and a missing key both give the default of 25.
        assertEquals(Long.valueOf(3), PrefsUtil.getLong(context, "limit_text", 0L));
        assertEquals(Long.valueOf(25), PrefsUtil.getLong(context, "limit_bad", 25L));
        assertEquals(Long.valueOf(25), PrefsUtil.getLong(context, "limit_missing", 25L));

        // getString turns the stored long 7 into its decimal text "7".
        assertEquals("7", PrefsUtil.getString(context, "limit", ""));
        assertEquals("UniPCMultistep", PrefsUtil.getString(context, "scheduler_missing", "UniPCMultistep"));
    }
}
