/*
 * Represents a picture stored as an app asset: it keeps an AssetManager and an asset path, builds
 * its thumbnail through the inherited loadAssetBitmap using that path, and opens its data straight
 * from the AssetManager.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetPicture extends Picture {

	private AssetManager assetManager;

	private String assetPath;

	public AssetPicture(AssetManager assetManager, String assetPath, String name, boolean isTattoo, int priority, boolean colored, boolean isNew) {
		super(name, isTattoo, priority, colored, isNew);

		this.assetManager = assetManager;
		this.assetPath = assetPath;
	}

	public String getAssetPath() {
		return assetPath;
	}

	@Override
	public Bitmap createThumbnail(Context context) {
		return loadAssetBitmap(context, getAssetPath());
	}

	@Override
	public InputStream openStream(Context context) {
		InputStream is = null;
		// When the asset cannot be opened the IOException is only logged and null is returned, so
		// callers must handle a null stream.
		try {
			is = assetManager.open(assetPath);
		} catch (IOException e) {
			Log.e("AssetPicture", "Error while opening asset", e);
		}
		return is;
	}
}
