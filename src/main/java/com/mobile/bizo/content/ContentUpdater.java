package com.mobile.bizo.content;

import android.content.Context;

/**
 * Schedules a delayed download check of one content set.
 */
public class ContentUpdater {
    protected final ContentBase content;

    public ContentUpdater(ContentBase content) {
        this.content = content;
    }

    public void scheduleCheck(Context context, boolean force, long delayMs) {
        content.downloadConfig(context, force, delayMs);
    }
}
