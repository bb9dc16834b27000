/*
 * BitmapLoader variant that decodes into a bitmap the caller supplies instead of allocating one.
 * The key passed to each decode method is that target bitmap, and the same object is returned.
 * Files are read through a file Uri and the content resolver, assets through the asset manager,
 * and raw streams are refused. Decoded bitmaps are never cached, because cacheBitmap does nothing.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.CommonLoadException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapPoolAsyncLoader extends BitmapLoader {
	protected Bitmap reuseBitmap;

	public BitmapPoolAsyncLoader(Context context, Bitmap reuseBitmap) {
		super(context, 1);
		this.reuseBitmap = reuseBitmap;
	}

	@Override
	protected Bitmap decodeUri(final Uri imageUri, Object key) throws IOException {
		return decodeWith(new BitmapUtils.InputStreamSource() {
			@Override
			public InputStream openStream() throws CommonLoadException, IOException {
				return context.getContentResolver().openInputStream(imageUri);
			}
		}, key);
	}

	@Override
	protected Bitmap decodeFile(File imageFile, Object key) throws IOException {
		return decodeUri(Uri.fromFile(imageFile), key);
	}

	@Override
	protected Bitmap decodeStream(InputStream stream, Object key, Object data) throws IOException {
		throw new RuntimeException("BitmapPoolAsyncLoader does not support getBitmap from InputStream");
	}

	@Override
	protected Bitmap decodeAsset(final String assetName, Object key) throws IOException {
		return decodeWith(new BitmapUtils.InputStreamSource() {
			@Override
			public InputStream openStream() throws CommonLoadException, IOException {
				return context.getAssets().open(assetName);
			}
		}, key);
	}

	protected Bitmap decodeWith(BitmapUtils.InputStreamSource source, Object target) throws IOException {
		// The key must be a Bitmap. Any other key fails here with a ClassCastException, which is
		// thrown before the try block and is not wrapped.
		Bitmap result = (Bitmap) target;
		try {
			BitmapUtils.decodeReusing(source, result, reuseBitmap);
		} catch (Exception e) {
			throw new IOException("BitmapPoolAsyncLoader.getBitmap has failed", e);
		}
		return result;
	}

	@Override
	protected void cacheBitmap(Object key, Bitmap bitmap) {
		// Pooled bitmaps are not cached
	}
}
