/*
 * LRU cache of bitmaps that sizes each entry by its allocated bytes and recycles each bitmap that
 * leaves through eviction, removal or replacement by a different bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<Object, Bitmap> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		recycleIfReplaced(evicted, key, oldValue, newValue);
	}

	protected void recycleIfReplaced(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		synchronized(this) {
			// newValue is null on eviction or removal, so the old bitmap is recycled. Putting the
			// same bitmap again under its key keeps it alive.
			if(newValue != oldValue) { //Use identity instead of equality!  
				oldValue.recycle();
			}
		}
	}

	protected int sizeOfBitmap(Object key, Bitmap value) {
		return value.getAllocationByteCount();
	}

	@Override
	protected int sizeOf(Object key, Bitmap value) {
		return sizeOfBitmap(key, value);
	}
}
