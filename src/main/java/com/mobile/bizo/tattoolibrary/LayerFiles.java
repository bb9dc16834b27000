package com.mobile.bizo.tattoolibrary;

import android.content.Context;

/**
 * Stored tattoo layers (TattooPreferences of the ids 1..EffectFragment.MAX_TATTOOS).
 */
public final class LayerFiles {

    private LayerFiles() {
    }

    /**
     * Deletes all stored layers.
     */
    public static void clear(Context context) {
        for (int id = 1; id <= EffectFragment.MAX_TATTOOS; ++id) {
            new TattooPreferences(context, id).clearPrefs();
        }
    }
}
