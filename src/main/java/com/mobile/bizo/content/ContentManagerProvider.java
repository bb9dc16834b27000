package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ContentManager;

import java.io.Serializable;

/**
 * Looks up the live ContentManager of a content set in the Application (after a ContentBase was
 * unparcelled in a worker).
 */
public interface ContentManagerProvider extends Serializable {
    ContentManager getContentManager(Application application);
}
