/*
 * Abstract base for a tattoo picture that holds metadata (name, label, priority, tags and flags),
 * an optionally decoded bitmap with a flag saying whether this object may recycle it, and links to
 * the previous and next pictures. Subclasses supply the raw data through openStream, and
 * createLoadTask hands the picture to a TattooLoadTask.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.CommonLoadException;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Base abstract class for tattoo picture - it is more thumbnail than picture
 */
public abstract class Picture extends Thumbnail {
	private Set<String> tags = new HashSet<String>();
	private String name;
	private String label;
	private boolean editable;
	private Picture previous;
	private Bitmap bitmap;
	private Picture next;
	private int priority;
	private boolean colored;
	/**
	 * When true, the bitmap belongs to this picture and releaseBitmap recycles it; when false,
	 * releaseBitmap only drops the reference and leaves the bitmap intact for whoever shares it.
	 */
	private boolean recycleBitmap;
	private boolean isNew;
	private int rotation;
	private String key2;

	public Picture(String name, boolean editable, int priority, boolean colored) {
		this(name, editable, priority, colored, false);
	}

	public Picture(String name, boolean editable, int priority, boolean colored, boolean isNew) {
		this.name = name;
		this.editable = editable;
		this.priority = priority;
		this.colored = colored;
		this.isNew = isNew;
	}

	/**
	 * Catalogue pictures are created with the free-folder flag in this field.
	 */
	public boolean isFree() {
		return editable;
	}

	public boolean isSaveable() {
		return true;
	}

	public abstract InputStream openStream(Context context);

    /**
     * By default it calls {@link #openStream(Context)}
     */
    public InputStream openInputStream(Context context) throws CommonLoadException {
        return openStream(context);
    }

    public boolean isColored() {
		return colored;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean hasBitmap() {
		// A bitmap that has been recycled counts as absent, so a caller has to reload it before
		// drawing.
		return this.bitmap != null && !bitmap.isRecycled();
	}

	public boolean isAvailable(Context context) {
		return true;
	}

	public boolean isRecycleBitmap() {
		return recycleBitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPrevious(Picture previous) {
		this.previous = previous;
	}

	/**
	 * The ownership flag is replaced along with each bitmap, so it always describes the bitmap
	 * currently held.
	 */
	public void setBitmap(Bitmap bitmap, boolean recycleBitmap) {
		this.bitmap = bitmap;
		this.recycleBitmap = recycleBitmap;
	}

	public void setNext(Picture next) {
		this.next = next;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}


	public void releaseBitmap() {
		if(bitmap != null) {
			if(recycleBitmap) {
				bitmap.recycle();
			}
			bitmap = null;
		}
	}

	@Override
	public boolean hasContent() {
		// Returns the same editable flag as isFree, so the two answers always agree.
		return editable;
	}

	public int getRotation() {
		return rotation;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Picture getPrevious() {
		return previous;
	}


	public Bitmap getBitmap() {
		return bitmap;
	}

	public Picture getNext() {
		return next;
	}

	public int getPriority() {
		return priority;
	}

	public String getPriorityText() {
		// A negative priority yields an empty string rather than its digits.
		return priority >= 0 ? String.valueOf(priority) : "";
	}


	public String getKey2() {
		return key2;
	}

	public Set<String> getTags() {
		// The live set is returned, so callers add or remove tags on the picture itself.
		return tags;
	}

	public TattooLoadTask createLoadTask(Context context) {
		return new TattooLoadTask(context, this);
	}
}
