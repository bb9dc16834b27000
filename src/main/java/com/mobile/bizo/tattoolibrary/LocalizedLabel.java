/*
 * Stores a label as per-language strings plus an optional string resource, and picks the text to
 * show. getLabel tries the current language first, then the map entry keyed by the empty string,
 * and then the resource.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.LocaleUtils;

import java.util.HashMap;
import java.util.Map;

public class LocalizedLabel {
	private String key;
	private Map<String, String> localized = new HashMap<String, String>();
	private Integer resId;
	
	public LocalizedLabel(String key, Integer resId) {
		// The map starts empty, so getLabel falls through to the resource until setLocalized
		// supplies entries.
		this(key, resId, new HashMap<String, String>());
	}
	
	public LocalizedLabel(String key, Map<String, String> localized) {
		this(key, null, localized);
	}
	
	private LocalizedLabel(String key, Integer resId, Map<String, String> localized) {
		this.key = key;
		this.resId = resId;
		this.localized = localized;
	}
	
	public String getKey() {
		return key;
	}
	
	public Integer getResId() {
		return resId;
	}
	
	public Map<String, String> getLocalized() {
		return localized;
	}
	
	public String getLabel(Context context) {
		String result = localized != null ? localized.get(LocaleUtils.getLanguage()) : null;
		result = result != null ? result : (localized != null ? localized.get("") : null); 
		// Returns null when neither map entry exists and resId is null; a null map is tolerated at
		// each step.
		result = result != null ? result : (resId != null ? context.getString(resId) : null);
		return result;
	}

	public void setLocalized(Map<String, String> localized) {
		this.localized = localized;
	}
}
