package com.mobile.bizo.tattoolibrary;

import android.graphics.drawable.Drawable;

/**
 * One row of the "select photo source" list: app icon, label and what to run when chosen.
 */
public class TattooChooserItem {
    private final Drawable icon;
    private final String label;
    private final Runnable action;

    public TattooChooserItem(Drawable icon, String label, Runnable action) {
        this.icon = icon;
        this.label = label;
        this.action = action;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public Runnable getAction() {
        return action;
    }
}
