/*
 * Holds app-wide constants and static helpers: paths under the app's private files directory,
 * flags kept in the "preferences" SharedPreferences, and the shared bitmap cache that is handed to
 * Thumbnail when the class is initialized. The pro check reads the same preferences file that
 * setProVersion, setProVersionCompat and setUnlockedOnInstall write. The photo size limits are
 * fixed values and do not depend on the Context passed in.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AppConsts {
	public static final String PREFS_NAME = "preferences";

	public static final int LIMIT = 7;

	public static final String FACEBOOK_URL = "https://facebook.com/ExampleStudio";

	private static final String PRO_VERSION_KEY = "pro_version";
	private static final String PRO_VERSION_LEGACY_KEY = "pro_version";
	private static final String UNLOCKED_INSTALL_KEY = "pro_version_unlocked_app_install";

	private static final String CAMERA_TIMESTAMP_FILE = "cameraAppTimestamp";
	/**
	 * 20 * 1024 = 20,480 bytes.
	 */
	private static final long MIN_PHOTO_SIZE_BYTES = 20 * 1024;
	/**
	 * 2048 * 2048 = 4,194,304, which is a pixel count and not a byte count.
	 */
	private static final int MAX_PHOTO_PIXELS = 2048 * 2048;

	/**
	 * 12 MiB halved is 6,291,456 bytes. BitmapLruCache.sizeOf measures against this limit by
	 * counting each bitmap's allocated bytes.
	 */
	private static final int CACHE_SIZE_BYTES = 12 * 1024 * 1024 / 2;

	public static final BitmapLruCache bitmapCache = new BitmapLruCache(CACHE_SIZE_BYTES);

	static {
		// Runs once, when AppConsts is first initialized, for example on the first call to one of
		// its methods, so Thumbnail gets the cache before any of those methods returns.
		Thumbnail.setCache(bitmapCache);
	}

	public static boolean createCameraTimestamp(Context context) {
		File file = new File(context.getFilesDir(), CAMERA_TIMESTAMP_FILE);
		try {
			// createNewFile leaves an existing file untouched and returns false without an error,
			// so the timestamp keeps the time of the first successful call. Only an IOException is
			// reported as failure.
			file.createNewFile();
		} catch (IOException e) {
			Log.e("Consts", "Camera app timestamp could not be created");
			return false;
		}
		return true;
	}

	public static long getCameraTimestamp(Context context) {
		File file = new File(context.getFilesDir(), CAMERA_TIMESTAMP_FILE);
		// Returns 0 when the marker file has never been created, as File.lastModified does for a
		// missing file.
		return getLastModified(file);
	}

	public static File getExtraTattoosDir(Context context){		
		File dir = new File(context.getFilesDir(), "extraTattoos");
		// The mkdirs result is not checked. The directory is returned whether or not it could be
		// created, and an existing directory is left as it is.
		dir.mkdirs();
		
		return dir;
	}
	
	public static long getLastModified(File file) {
		return file.lastModified();
	}

	public static String getPlayStoreUrl(Context context) {
		// Built from the running app's own package name, so the link follows whatever package the
		// app is installed under.
		String packageName = context.getApplicationInfo().packageName;
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public static File getPhotoCopyFile(Context context) {
		return new File(context.getFilesDir(), "photoCopy");
	}

	public static File getTextTattoosThumbsDir(Context context) {
		File dir = new File(context.getFilesDir(), "textTattoosThumbs");
		dir.mkdirs();
		return dir;
	}

	public static boolean isUnlockedOnInstall(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, and a missing key reads as false.
		return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(UNLOCKED_INSTALL_KEY, false);
	}

	public static boolean isProVersion(Context context) {
		// True when any checked flag is true. Clearing the pro flag therefore leaves the app
		// unlocked while the install flag stays true.
		return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(PRO_VERSION_KEY, false)
				|| context.getSharedPreferences(PREFS_NAME, 0).getBoolean(PRO_VERSION_LEGACY_KEY, false) || isUnlockedOnInstall(context);
	}

	public static void setProVersion(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(PRO_VERSION_KEY, value);
		// apply() writes to disk in the background, but the in-memory value is visible to
		// isProVersion at once.
		editor.apply();
	}

	public static void setProVersionCompat(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(PRO_VERSION_KEY, value);
		editor.apply();
	}
	public static void setUnlockedOnInstall(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(UNLOCKED_INSTALL_KEY, value);
		editor.apply();
	}

	/**
	 * 0 when the file is missing, which callers take as unknown.
	 */
	public static long getImageSize(File file) {
		return file.length();
	}

	/**
	 * A camera photo smaller than this many bytes is taken for a wrong pick (e.g. a thumbnail).
	 */
	public static long getMinPhotoSize(Context context) {
		return MIN_PHOTO_SIZE_BYTES;
	}

	/**
	 * Most pixels a loaded photo may have.
	 */
	public static int getMaxPhotoSize(Context context) {
		return MAX_PHOTO_PIXELS;
	}
}
