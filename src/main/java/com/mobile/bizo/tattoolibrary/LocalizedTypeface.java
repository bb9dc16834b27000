package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helper class for storing typeface associated with one or more app locales.
 */
public class LocalizedTypeface {

	/** Stored typeface */
	private Typeface typeface;

	/** Locales set for which this typeface should be applied */
	private Set<String> locales;

	/**
	 * Creates LocalizedTypeface from file placed in assets
	 */
	public LocalizedTypeface(Context context, String assetPath, String[] locales) {
		this(Typeface.createFromAsset(context.getAssets(), assetPath), locales);
	}

	/**
	 * Creates LocalizedTypeface from specified typeface
	 */
	public LocalizedTypeface(Typeface typeface, String[] locales) {
		this.typeface = typeface;

		// prepare locales list - set for fast contains() ops
		this.locales = new HashSet<String>();
		// Entries are lower-cased with Locale.US so matching ignores case and does not depend on
		// the device's own casing rules. A null array or a null entry throws here.
		for(String locale : Arrays.asList(locales)) {
			this.locales.add(locale.toLowerCase(Locale.US));
		}
	}

	/**
	 * Possibly replaces specified TextView's typeface with stored
	 *
	 * Returns true if view's typeface was replaced, false otherwise
	 */
	public boolean applyTo(TextView view) {
		// Matches either a bare language ("fr") or language plus country with no separator
		// ("frfr"). When neither matches, the view keeps its current typeface.
		boolean apply = locales.contains(getLanguageCode()) || locales.contains(getLocaleCode());
		if(apply) view.setTypeface(typeface);
		return apply;
	}

	/**
	 * Returns current app language code in lower case (like en, fr etc.)
	 */
	protected String getLanguageCode() {
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}

	/**
	 * Returns current app locale code in lower case (like enus, frfr etc.)
	 */
	protected String getLocaleCode() {
		// For example, language "en" and country "US" give "enus". With an empty country this
		// equals the language code.
		return getLanguageCode() + Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}
}
