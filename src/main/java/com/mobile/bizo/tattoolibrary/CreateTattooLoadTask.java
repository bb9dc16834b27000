/*
 * Decodes the image behind a content Uri in the background, downsampled to roughly a pixel budget,
 * and returns it as the task result together with a blank ARGB_8888 bitmap of the same size.
 * doInBackground calls decodeScaledBitmap, which opens the Uri twice: first to read only the
 * bounds, then to decode the pixels with a sample size. A failed decode still produces a
 * LoadedImage payload, with succeeded false and null bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.RectF;
import android.net.Uri;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.BitmapUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CreateTattooLoadTask extends ImageLoadTask {
	public static final int MAX_DECODE_WIDTH = 1280;
	public static final int MAX_DECODE_HEIGHT = 540;
	/**
	 * The cast to long happens before the multiplication; the default budget is 1280 x 540 =
	 * 691200 pixels.
	 */
	public static final long DEFAULT_MAX_PIXELS = (long)MAX_DECODE_WIDTH * MAX_DECODE_HEIGHT;
	
	protected Uri uri;
	protected long maxPixels;
	
	public CreateTattooLoadTask(Context context, Uri uri) {
		this(context, uri, DEFAULT_MAX_PIXELS);
	}
	
	public CreateTattooLoadTask(Context context, Uri uri, long maxPixels) {
        super(context, context.getString(R.string.loading_wait));
        this.uri = uri;
        this.maxPixels = maxPixels;
    }
	
	/**
	 * Returns null when the stream holds no decodable image, and throws FileNotFoundException when
	 * the Uri cannot be opened.
	 */
	private Bitmap decodeScaledBitmap() throws FileNotFoundException{
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new Options();
        opt.inScaled = false;
        opt.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, opt);
        } finally {
            closeQuietly(boundsStream);
        }
        // The bounds pass consumed the first stream, so a second stream is opened for the real
        // decode with the same Options.
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = BitmapUtils.calculateSampleSize(opt.outWidth, opt.outHeight, maxPixels);
	     InputStream decodeStream = context.getContentResolver().openInputStream(uri);
	     try {
	    	 bitmap = BitmapFactory.decodeStream(decodeStream, null, opt);
	     } finally {
	    	 closeQuietly(decodeStream);
	     }
	     // A bitmap with a null config is converted to ARGB_8888, in place if possible, otherwise
	     // by copying it and recycling the decoded one.
	     if (bitmap != null && bitmap.getConfig() == null) {
	    	 Logger.error("CreateTattooLoadTask", "bitmap config null");
	    	 try {
	    		 bitmap.reconfigure(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    	 } catch (Throwable thre) {
	    		 // as a fallback
	    		 Logger.error("CreateTattooLoadTask", "bitmap reconfigure failed");
	    		 Bitmap newOne = bitmap.copy(Bitmap.Config.ARGB_8888, false);
	    		 bitmap.recycle();
	    		 bitmap = newOne;
	    	 }
	     }
	     return bitmap;
	}
	
	private static void closeQuietly(InputStream in) {
		if (in == null) return;
		try {
			in.close();
		} catch (IOException e) {
			Logger.debug("CreateTattooLoadTask", "closing stream failed", e);
		}
	}
	
	@Override
	protected Void doInBackground(Void... p) {
		Bitmap original = null, scaled = null;
		try {
			original = decodeScaledBitmap();
			if(original != null) {
				// scaled is an empty bitmap of the decoded size, not a resized copy.
				scaled = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Config.ARGB_8888);
			}
		} catch (FileNotFoundException e) {
			Logger.debug("CreateTattooLoadTask", "loading failed", e);
		}
		
		boolean success = original != null;
		// A null bitmap from decoding counts as failure, just like an unopenable Uri.
		result = new TaskResult(true, success, success? null : "Error while decoding bitmap");
		result.setPayload(new LoadedImage(original, scaled, uri, success));
				
		return null;
	}
	
	public static class LoadedImage {
		public final Bitmap original, scaled;
		public final Uri sourceUri;
		public final boolean succeeded;
		public RectF bounds;
		
		public LoadedImage(Bitmap original, Bitmap scaled, Uri sourceUri, boolean succeeded) {
			super();
			this.original = original;
			this.scaled = scaled;
			this.sourceUri = sourceUri;
			this.succeeded = succeeded;
		}
	}
}
