/*
 * Describes one tattoo entry: id, name sources, icon or file image, category, order, availability
 * and child thumbnails. Tags are derived by splitting the id at underscores. Name and image are
 * each resolved through a chain of fallbacks. maxProLevel holds the largest getRotation among
 * Picture children: addChildren raises it as children are added, and updateMaxProLevel recomputes
 * it from the whole list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mobile.bizo.common.LocaleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TattooItem {

	public static final String ANY_TAG = "any";
	
	private String id;
	private String category;
	private int order;
	private Integer nameResId;
	private Map<String, String> localizedNames = new HashMap<String, String>();
	/**
	 * The constructor replaces this with the tags parsed from the id.
	 */
	private Set<String> tags = new LinkedHashSet<String>();
	private Integer iconResId;
	private String filePath;
	
	private int fallbackResId;
	private List<Thumbnail> children;
	private boolean available;
	/**
	 * Stays 0 for an item without Picture children.
	 */
	private int maxProLevel;
	
	public TattooItem(String id, int nameResId, int iconResId) {
		this(id, nameResId, iconResId, null, new HashMap<String, String>());
	}
	
	public TattooItem(String id, String filePath, Map<String, String> localizedNames) {
		this(id, null, null, filePath, localizedNames);
	}
	
	private TattooItem(String id, Integer nameResId, Integer iconResId, String filePath, Map<String, String> localizedNames) {
		this.id = id;
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.filePath = filePath;
		this.localizedNames = localizedNames;
		this.children = new ArrayList<Thumbnail>();
		this.available = false;
		// Example: id "pro_only_rose" gives tags {pro, only, rose}; the set keeps first-seen order
		// and drops duplicates.
		this.tags = parseTags(id);
	}
	
	public TattooItem(TattooItem item) {
		// Copies the name map and tags so they are not shared with the source. The child Thumbnail
		// objects are shared, though the list holding them is new. The available flag is not
		// copied and starts false. maxProLevel is rebuilt by addChildren.
		this(item.id, item.nameResId, item.iconResId, item.filePath, item.localizedNames);
		this.localizedNames = new HashMap<String, String>(item.localizedNames);
		this.addChildren(item.getChildren().toArray(new Thumbnail[0]));	
		this.setFallbackResId(item.fallbackResId);
		this.setOrder(item.order);
		this.setCategory(item.category);
		this.tags = new LinkedHashSet<String>(item.tags);
	}
	
	private Set<String> parseTags(String id) {
        Set<String> result = new LinkedHashSet<String>();

        if (TextUtils.isEmpty(id))
            return result;

        String delim = "_";
        // split drops trailing empty parts but keeps inner ones, so "a__b" gives the tags a, an
        // empty string, and b.
        String[] parts = id.split(delim);
        List<String> tagsList = Arrays.<String>asList(parts);

        result.addAll(tagsList);
        return result;
    }

	public void addChildren(Thumbnail... items) {
		for(Thumbnail item : items) {
			children.add(item);
			if(item instanceof Picture) {
				maxProLevel = Math.max(maxProLevel, ((Picture)item).getRotation());
			}
		}
	}
	
	public Bitmap loadBitmap(Context context) {
		// Tries the file first, then the icon resource, then fallbackResId, which is 0 if
		// setFallbackResId was never called.
		Bitmap b = BitmapFactory.decodeFile(filePath);
		if(b == null && iconResId != null) {
			b = BitmapFactory.decodeResource(context.getResources(), iconResId);
		}
		if(b == null) {
			b = BitmapFactory.decodeResource(context.getResources(), fallbackResId);
		}
		return b;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public int getNameResId() {
		// A missing resource is reported as 0, as in getIconResId.
		return nameResId != null ? nameResId : 0;
	}
	
	public Map<String, String> getLocalizedNames() {
		return localizedNames;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getLocalizedName(Context context) {
		String localized = localizedNames != null ? localizedNames.get(LocaleUtils.getLanguage()) : null;
		
		// A non-empty current-language name wins; otherwise the name resource, if set, is used
		// before the entry keyed by the empty string.
		if(TextUtils.isEmpty(localized)) {
			localized = nameResId != null ?  context.getString(nameResId) : localizedNames != null ? localizedNames.get("") : null;
		}
		
		return localized;
	}
	
	public int getMaxProLevel() {
		return maxProLevel;
	}
	
	public String getId() {
		return id;
	}
	
	public int getOrder() {
		return order;
	}
	
	public int getIconResId() {
		return iconResId != null ? iconResId : 0;
	}
	
	public List<Thumbnail> getChildren() {
		return children;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public boolean hasTag(String tag) {
        // consider 'any' tag to always fit any tag
        if (tags.contains(ANY_TAG))
            return true;

        return tags.contains(tag);
	}
	
	public boolean isProOnly() {
		// Checks the raw id prefix, not the tags, so any id starting with those characters counts.
		return id.startsWith("pro_only");
	}
	
	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	public void setFallbackResId(int fallbackResId) {
		this.fallbackResId = fallbackResId;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public void setLocalizedNames(Map<String, String> localizedNames) {
		this.localizedNames = localizedNames;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	/**
	 * getChildren returns the live list, so call this after changing that list directly to keep
	 * maxProLevel in step.
	 */
	public void updateMaxProLevel() {
		maxProLevel = 0;
		for(Thumbnail item : children) {
			if(item instanceof Picture) {
				maxProLevel = Math.max(maxProLevel, ((Picture)item).getRotation());
			}
		}
	}
}
