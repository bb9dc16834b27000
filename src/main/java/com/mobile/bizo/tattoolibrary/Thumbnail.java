/*
 * Base for thumbnails whose bitmaps come from assets, files or resources. They are decoded with a
 * sample size that keeps them near a shared pixel budget, and kept in one shared BitmapLruCache.
 * loadBitmap looks up the asset name, File or resource id, and on a miss runs the given Decoder
 * twice, once for bounds and once for pixels. setCache and setMaxPixels are static, so they affect
 * every instance; with no cache set, every load decodes again.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class Thumbnail {
	
	/**
	 * 36864 pixels is 192 x 192.
	 */
	protected static int defaultMaxPixels = 36864;
	
	protected static BitmapLruCache cache = null;
	
	protected static int maxPixels = defaultMaxPixels;
	
	protected String key;
	
	public abstract boolean hasContent();
	
	public abstract Bitmap createThumbnail(Context context);
	
	public static void setCache(BitmapLruCache cache) {
		Thumbnail.cache = cache;
	}
	
	public static void setMaxPixels(int max) {
		Thumbnail.maxPixels = max;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	
	protected int getMaxPixels() {
	    return maxPixels;
	}
	
	protected interface Decoder {
		Bitmap decode(Context context, Object key, Options opts) throws IOException;
	}
	
	protected final Bitmap loadBitmap(Context context, Object key, Decoder decoder) {
		Bitmap bm = getCachedBitmap(key);
		
		// A recycled cached bitmap counts as a miss and is replaced in the cache after decoding.
		if(bm != null && !bm.isRecycled()) {
			return bm;
		}
		
		try {
			Options o = new Options();
			o.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, the decoder only fills outWidth and outHeight, so
			// applySampleSize can work from them.
			decoder.decode(context, key, o);
			applySampleSize(o);
			o.inJustDecodeBounds = false;
			bm = decoder.decode(context, key, o);
			
			if(cache != null && bm != null) {
				cache.put(key, bm);
			}
		} catch (IOException e) {
			Log.e("Thumbnail", "Error while decoding thumbnail", e);
		}
		
		return bm;
	}
	
	protected double log2(double d) {
		return Math.log(d) / Math.log(2);
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	protected void applySampleSize(Options o) {
	    // Only adjust the sample size when the decoded bounds are known
	    if (o.outWidth > 0 || o.outHeight > 0) {
	        // For 1000 x 800 with 36864 pixels: sqrt(21.7) = 4.66, rounded up to 5, then raised to
	        // the power of two 8, so the decode is 125 x 100. A factor of 0 or 1 ends as 1.
	        int fScaleFactor = (int)(Math.ceil(Math.sqrt((float)(o.outWidth * o.outHeight) / getMaxPixels())));
	        // If the factor is under 1 then set it to 1 (it can't be smaller)
	        int iScaleFactor = Math.max(1, (int)Math.pow(2, Math.ceil(log2(fScaleFactor))));
	        o.inSampleSize = iScaleFactor;
	        o.inScaled = false;
	    }
	}
	
	protected final Bitmap loadAssetBitmap(final Context context, String asset) {
		return loadBitmap(context, asset, new Decoder() {
			
			@Override
			public Bitmap decode(Context context, Object key, Options o) throws IOException {
				// Each call opens a fresh asset stream, since the bounds pass consumes the first
				// one.
				InputStream in = context.getAssets().open((String)key);
				try {
					return BitmapFactory.decodeStream(in, null, o);
				} finally {
					in.close();
				}
			}
			
		});
	}
	
	protected final Bitmap loadFileBitmap(final Context context, final File f) {
		return loadBitmap(context, f, new Decoder() {
			
			@Override
			public Bitmap decode(Context context, Object key, Options o) throws IOException {
				return BitmapFactory.decodeFile(((File)key).getAbsolutePath(), o);
			}
			
		});
	}

    protected final Bitmap loadResourceBitmap(final Context context, final int resId) {
        return loadBitmap(context, resId, new Decoder() {
            @Override
            public Bitmap decode(Context context, Object key, Options o) throws IOException {
            	return BitmapFactory.decodeResource(context.getResources(), (Integer)key, o);
            }
        });
    }
	
	protected final Bitmap getCachedBitmap(Object key) {
		return cache != null? cache.get(key) : null;
	}
}
