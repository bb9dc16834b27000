/*
 * Gives the content framework the application's users-content manager. It casts the Application to
 * TattooLibraryApp, so it only works with that application class.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;

import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.content.ContentManagerProvider;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

public class UsersContentProvider implements ContentManagerProvider {
	private static final long serialVersionUID = 1L;
	
	@Override
	public ContentManager getContentManager(Application application) {
		return ((TattooLibraryApp)application).getUsersContent();
	}
}
