/*
 * Creates an ExifInterface that reads EXIF metadata from an input stream, and lets its IOException
 * reach the caller.
 */
package com.mobile.bizo.tattoolibrary;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {
	public static ExifInterface createExif(InputStream is) throws IOException {
		return new ExifInterface(is);
	}
}
