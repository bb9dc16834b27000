/*
 * Restyles the inherited more-apps list with a black background and a white, upper-cased title in
 * the app's localized typeface.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.os.Bundle;

import com.mobile.bizo.moreapps.MoreAppsList;

import java.util.Locale;

/**
 * "More apps" list activity
 *
 */
public class TattooMoreAppsActivity extends MoreAppsList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootView.setBackgroundColor(Color.BLACK);
		// Upper-casing uses the default locale, matching the localized title string.
		titleView.setText(getString(R.string.menu_more).toUpperCase(Locale.getDefault()));
		titleView.setTextColor(Color.WHITE);
		((TattooLibraryApp)getApplication()).getLocalizedTypeface().applyTo(titleView);
	}

}
