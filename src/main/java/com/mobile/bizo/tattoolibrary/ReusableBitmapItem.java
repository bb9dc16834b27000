package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.BitmapRecycler;
import com.mobile.bizo.common.ObjectPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Pool of ARGB_8888 bitmaps that all share one size. A bitmap given back with store() keeps its
 * name, so lookup() can hand the same picture back until take() reuses the bitmap.
 */
public class ReusableBitmapItem extends ObjectPool<Bitmap> implements BitmapRecycler {
	protected int width;
	protected int height;
	protected final Map<String, Bitmap> stored = new HashMap<String, Bitmap>();

	public ReusableBitmapItem(int width, int height){
		this(width, height, 0);
	}

	public int getSizeInBytes(){
		// Four bytes per ARGB_8888 pixel, e.g. 1024x1024 gives 4,194,304 bytes.
		return width * height * 4;
	}

	@Override
	protected Bitmap createObject() {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * prealloc creates that many bitmaps up front. Zero or less creates none.
	 */
	public ReusableBitmapItem(int width, int height, int prealloc){
		super(0);
		this.width = width;
		this.height = height;

		if(prealloc > 0){
			preallocate(prealloc);
		}
	}

	public synchronized Bitmap take() {
		Bitmap bitmap = obtain();
		stored.values().remove(bitmap);
		return bitmap;
	}

	public synchronized void store(Bitmap bitmap, String name) {
		release(bitmap);
		stored.put(name, bitmap);
	}

	/**
	 * The bitmap stored under name, handed out again, or null when it was reused meanwhile.
	 */
	public synchronized Bitmap lookup(String name) {
		Bitmap bitmap = stored.remove(name);
		if(bitmap != null && idle.remove(bitmap)) {
			inUseCount++;
			return bitmap;
		}
		return null;
	}

	/**
	 * Drops the idle bitmaps; bitmaps handed out stay with their users.
	 */
	public synchronized void clear() {
		idle.clear();
		stored.clear();
	}
}
