/*
 * Background task that decodes a Picture's bitmap, optionally blurs it, and returns the Picture as
 * the task payload. loadTattooBitmap first tries to decode into a bitmap taken from MainActivity's
 * tattoo pool. On any failure it gives that bitmap back and falls back to a two-pass BitmapFactory
 * decode, which downsamples to the screen unless full size is asked for. The blur radius is one
 * static value shared by every load.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.CommonLoadException;

import java.io.IOException;
import java.io.InputStream;

public class TattooLoadTask extends ImageLoadTask {
	/**
	 * Shared by all loads and changed through setBlurRadius. A value of 0 or less turns blurring
	 * off, because applyBlur returns early.
	 */
	private static float blurRadius = 1f;

	private Picture filter;

	public TattooLoadTask(Context context, Picture filter) {
		super(context, context.getString(R.string.loading_wait));
		this.filter = filter;
	}

	private static boolean applyBlur(Context context, Bitmap bmp, float radius) {
		// !(radius > 0) also rejects NaN.
		if(!isBlurSupported() || bmp == null || !(radius > 0)) {
			return false;
		}

		RenderScript rs = null;
		try {
			rs = RenderScript.create(context);
			Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			// U8_4 means four 8-bit channels per pixel, which matches an ARGB_8888 bitmap. The
			// blurred output is copied back over bmp in place.
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(bmp);
			return true;
		} catch(RSRuntimeException e) {
			Log.e("TattooLoadTask", "Blur failed", e);
		} finally {
			if(rs != null) {
				try {
					rs.destroy();
				} catch(Throwable e) {
				}
			}
		}
		return false;
	}

	public static float getBlurRadius() {
		return blurRadius;
	}

	private static boolean isBlurSupported() {
		String arch = System.getProperty("os.arch");
		// Blur is skipped on ARMv5 and ARMv6 CPUs, as judged by the os.arch system property.
		return !(arch.startsWith("armv6") || arch.startsWith("armv5"));
	}

	public static boolean loadTattoo(Context context, Picture tattoo) {
		return loadTattooBitmap(context, tattoo, false, true);
	}

	public static boolean loadTattooBitmap(final Context context, final Picture tattoo, boolean fullSize, boolean blur) {
		// Try to reuse bitmap from cache so we won't have to allocate new bitmap
		if(MainActivity.getTattooCache() != null && MainActivity.getSquareBitmap() != null) {
			// fullSize plays no part in this pooled path. If decoding fails, the bitmap taken here
			// must go back to the pool, which the catch below does.
			Bitmap reused = MainActivity.getTattooCache().obtain();
			try {
				BitmapUtils.decodeReusing(new BitmapUtils.InputStreamSource() {
					@Override
					public InputStream openStream() throws CommonLoadException, IOException {
						return tattoo.openStream(context);
					}
				}, reused, MainActivity.getSquareBitmap());

				// applyBlur's result is ignored, so a failed blur still leaves the decoded,
				// unblurred bitmap in use.
				if(blur) {
					applyBlur(context, reused, blurRadius);
				}

				tattoo.setBitmap(reused, false);
				return true;
			} catch(Exception e) {
				// Returns the bitmap to the pool, then falls through to the allocating decode
				// below.
				MainActivity.getTattooCache().release(reused);
				((TattooLibraryApp) context.getApplicationContext()).reportException(e, null);
				Log.e("TattooLoadTask", "reusableLoading failed", e);
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true; // Decode only the image size
		// The first pass only reads the width and height into options and consumes the stream, so
		// a second stream is opened for the real decode.
		InputStream boundsStream = tattoo.openStream(context);
		try {
			BitmapFactory.decodeStream(boundsStream, null, options);
		} finally {
			closeStream(boundsStream);
		}
		if(fullSize) {
			options.inSampleSize = 1;
		} else {
			computeSampleSize(context, options);
		}

		options.inJustDecodeBounds = false;

		Bitmap bmp;
		InputStream decodeStream = tattoo.openStream(context);
		try {
			bmp = BitmapFactory.decodeStream(decodeStream, null, options);
		} finally {
			closeStream(decodeStream);
		}
		if(blur) {
			applyBlur(context, bmp, blurRadius);
		}

		tattoo.setBitmap(bmp, true);
		// decodeStream returns null on failure. That null is still handed to setBitmap and
		// reported as false.
		return bmp != null;
	}

	private static void closeStream(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(IOException e) {
			}
		}
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static void computeSampleSize(Context context, BitmapFactory.Options options) {
		// A failed bounds decode leaves -1 in both fields, so inSampleSize keeps its default of 0,
		// which the decoder treats as 1.
		if(options.outWidth > 0 || options.outHeight > 0) {
			int width = options.outWidth;
			int height = options.outHeight;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int shortestEdge = Math.min(metrics.widthPixels, metrics.heightPixels); // Get size of shortest edge of screen
			float targetSize = (float)Math.pow(shortestEdge * 0.67f, 2); // Calculate desired tattoo area
			float imageSize = width * height;
			// ratio is the linear scale from the target size to the image, and the sample size is
			// the next power of two at or above it. On a 1080x1920 screen the target edge is 723.6
			// px. A 2000x2000 image then gives a ratio of about 2.76, log2 about 1.47, ceil 2, so
			// inSampleSize is 4. A 300x300 image gives a ratio of about 0.41, and 2^-1 = 0.5 is
			// cast to 0 and then raised to 1.
			double ratio = Math.sqrt(imageSize / targetSize);
			options.inSampleSize = Math.max(1, (int)Math.pow(2, Math.ceil(log2(ratio))));

			Log.i("test", "tattoo width=" + options.outWidth + ", height=" + options.outHeight + ", sampleSize=" + options.inSampleSize);
		}
	}

	public static void setBlurRadius(float blurRadius) {
		TattooLoadTask.blurRadius = blurRadius;
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean success = loadTattoo(context, filter);
		// The Picture is set as the payload whether or not decoding succeeded.
		result = new TaskResult(true, success, success ? null : "Error while decoding bitmap");
		result.setPayload(filter);
		return null;
	}
}
