/*
 * Locates, names, lists and migrates the app's saved pictures across three places: the app-private
 * files folder, a folder named after the app at the external storage root, and Pictures/<app
 * folder>, which is read through MediaStore on API 29 and later and as a plain directory before
 * that. getPictureFiles merges all three into one list sorted newest first. The create methods
 * name new files from a prefix plus the current time. migratePictures moves older pictures into
 * the Pictures location and then deletes the external app folder. The folder name comes from
 * TattooLibraryApp, so the application context must be that class.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.TaskUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PictureFilesManager {
	/**
	 * Final extension for saved picture files.
	 */
	private static final String JPG_EXTENSION = ".jpg";

	/**
	 * Puts current date and time to {@link Time}, formats it with {@link Time#format2445()} and surrounds it by a
	 * prefix and the given <code>extension</code><br>
	 * 
	 * @param context
	 *            {@link Context} to get the app folder name for the prefix
	 * @param appprefix
	 *            whether to use the app prefix instead of the photo prefix
	 * @param extension
	 *            file extension
	 * @return file name
	 */
	private static String buildFileName(Context context, boolean appprefix, String extension) {
		// format2445 has one-second resolution, so two names built in the same second with the
		// same prefix and extension are identical.
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();

		// Every caller in this class passes false, which gives the "photo" prefix; true would give
		// "<folder>_".
		String prefix = appprefix ? getFilePrefix(context) : getPhotoPrefix();
		return prefix + time.format2445() + extension;
	}

	/**
	 * Creating directory for storing picture files.
	 * 
	 * @return the directory
	 */
	private static File getInternalPicturesDir(Context context) {
		// The permission calls make the folder readable and traversable by everyone and writable
		// by the owner. The File is returned even if mkdirs fails.
		File dir = new File(context.getFilesDir(), getAppFolderName(context));
		dir.setReadable(true, false);
		dir.setWritable(true);
		dir.setExecutable(true, false);

		dir.mkdirs();
		return dir;
	}

	static final private String getAppFolderName(Context context) {
		// Throws ClassCastException if the application object is not a TattooLibraryApp.
		return ((TattooLibraryApp) context.getApplicationContext()).getPictureFolderName();
	}

	/**
	 * Default prefix for picture files in the internal directory.
	 */
	private static String getPhotoPrefix() {
		return "photo";
	}

	/**
	 * Collects picture files from the gallery, the external app folder and the internal pictures directory.
	 * 
	 * @param context
	 * @return list of picture files, newest first
	 */
	public static List<PictureItem> getPictureFiles(Context context) {
		TattooLibraryApp.tracer.start("PictureFilesManager_getPictureFiles");

		List<PictureItem> files = new LinkedList<PictureItem>();

		files.addAll(queryMediaStorePictures(context));
		files.addAll(listPictureFiles(getExternalPictureDir(context), null));
		// Only internal files starting with "photo" are listed; the other two sources take every
		// entry.
		files.addAll(listPictureFiles(getInternalPicturesDir(context), getPhotoPrefix()));

		Map<String, Long> map = new HashMap<String, Long>();
		map.put("pictures", (long) files.size());
		// The trace is stopped before sorting, so it records only gathering time together with the
		// number of pictures found.
		TattooLibraryApp.tracer.stop("PictureFilesManager_getPictureFiles", map);

		// Uses PictureItem.compareTo, so larger modifiedTime values come first.
		Collections.sort(files);

		return files;
	}

	private static List<PictureItem> listPictureFiles(File dir, String prefixOrNull) {
		List<PictureItem> pictures = new LinkedList<PictureItem>();
		// A null directory, or a listing that returns null, yields an empty list. Subdirectories
		// are not filtered out.
		if (dir != null) {
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					if (prefixOrNull == null || file.getName().startsWith(prefixOrNull)) {
						pictures.add(new PictureItem(Uri.fromFile(file), file.lastModified()));
					}
				}
			}
		}
		return pictures;
	}

	public static File createJpgFile(Context context) {
		return createPictureFile(context, JPG_EXTENSION);
	}

	public static File createPictureFile(Context context, String extension) {
		File dir = getInternalPicturesDir(context);
		
		return dir == null ? null : new File(dir, buildFileName(context, false, extension));
	}

	public static File createPublicPictureFile(Context context, String extension) {
		File dir = getLegacyPicturesDir(context);
		
		// Returns null when external storage is not mounted, because getLegacyPicturesDir returns
		// null then.
		return dir == null ? null : new File(dir, buildFileName(context, false, extension));
	}

	private static List<PictureItem> queryMediaStorePictures(Context context) {
		List<PictureItem> pictures = new ArrayList<PictureItem>();
		
		// Query MediaStore on Android Q and later, otherwise list the legacy pictures folder.
		if (Build.VERSION.SDK_INT >= 29) {
			Cursor cursor = null;
			
		    String[] projection = new String[] {
		    	MediaStore.Images.Media._ID,
		    	MediaStore.Images.Media.DISPLAY_NAME,
		    	MediaStore.Images.Media.RELATIVE_PATH,
		    	MediaStore.Images.Media.DATE_MODIFIED
		    };
		    // LIKE with a trailing % matches RELATIVE_PATH values that start with the app's
		    // Pictures path, subfolders included.
		    String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";

		    // Selection args, <scoped-folder-path>%
		    String[] selectionArgs = new String[] {getRelativePicturesPath(context) + '%'};
		    
		    try {
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            } catch (IllegalArgumentException e) {
                // On this exception the cursor stays null and the method returns an empty list.
                Logger.error("PictureFilesManager", "Failed to query pictures from scoped gallery",e);
            }

		    if (cursor != null) {
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
				int modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
		
				while (cursor.moveToNext()) {
					long fileId = cursor.getLong(idColumn);
					
					// Skip name and path columns
					
					Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileId);
					
					// DATE_MODIFIED is in seconds; multiplying by 1000 puts it in the milliseconds
					// that File.lastModified uses, so items from every source sort on the same
					// scale.
					long dateModified = cursor.getLong(modifiedColumn) * 1000L;

					PictureItem item = new PictureItem(uri, dateModified);
					pictures.add(item);
				}
				
				cursor.close();
		    }
		    
		} else {
			pictures.addAll(listPictureFiles(getLegacyPicturesDir(context), null));
		}
		
		return pictures;
	}
	
    private static File getPublicPicturesDir(Context context) {
		// Returns null when storage is not mounted or the Pictures folder cannot be created. Only
		// the legacy migration reads from here.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		
		@SuppressWarnings("deprecation")
		File picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		picPath.mkdirs();
		return picPath.exists() ? picPath : null;
    }
	
	/**
	 * String that prefixes names of picture files.
	 */
	private static String getFilePrefix(Context context) {
		String prefix = getAppFolderName(context) + "_";
		return prefix;
    }
	
    /**
     * Never creates the folder: it returns the folder only if it already exists, so a missing
     * folder means nothing to list or migrate.
     */
    public static File getExternalPictureDir(Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		} else {
			File dir = new File(Environment.getExternalStorageDirectory(), getAppFolderName(context));
			return dir.exists() ? dir : null;
		}
    }
    
    /**
     * Creates Pictures/<folder> at the storage root but returns it even when mkdirs fails; returns
     * null only when storage is not mounted.
     */
    public static File getLegacyPicturesDir(Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		} else {
			File dir = new File(Environment.getExternalStorageDirectory(), getRelativePicturesPath(context));
			dir.mkdirs();
			return dir;
		}
    }
    
	public static String getRelativePicturesPath(Context context) {
    	// Joins DIRECTORY_PICTURES and the folder name with a separator, for example "Pictures/"
    	// followed by the folder name.
    	return new File(Environment.DIRECTORY_PICTURES, getAppFolderName(context)).getPath();
    }

	public static class PictureItem implements Comparable<PictureItem> {
		public final Uri uri;
		public final long modifiedTime;

		public PictureItem(Uri uri, long modifiedTime) {
			this.uri = uri;
			this.modifiedTime = modifiedTime;
		}

		@Override
		public int compareTo(PictureItem other) {
			// The arguments are swapped to sort descending: for this = 1000 and other = 2000 the
			// result is positive, so the newer item sorts first. Equal times compare as 0 whatever
			// the uri.
			return Long.valueOf(other.modifiedTime).compareTo(modifiedTime);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			PictureItem that = (PictureItem) o;
			// Equality and hashCode both use uri and modifiedTime, so the same file seen with
			// different times counts as two items.
			return modifiedTime == that.modifiedTime && uri.equals(that.uri);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(new Object[]{
				uri, modifiedTime
			});
		}
	}

	public static File getTempFile(Context context) {
		// The name is fixed, so every call returns the same path and callers overwrite each
		// other's temp file.
		File dir = context.getFilesDir();
		return new File(dir, "temp.jpg");
	}

	public static void migratePictures(Context context) {
		if (Build.VERSION.SDK_INT >= 29) {
			migrateScopedPictures(context);
		} else {
			migrateLegacyPictures(context);
		}
		
		// The external app folder is deleted after either branch has run, together with whatever
		// is still inside it.
		File extDir = getExternalPictureDir(context);
		if (extDir != null) {
			FileUtils.deleteDirectory(extDir);
		}
	}
	
	public static void migratePicturesAsync(final Context context, final TaskUtils.Callback<Void> callback) {
		// The work runs on a new thread and the callback is invoked on that thread. The second
		// argument is null on success, or a RuntimeException wrapping any Throwable on failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					migratePictures(context);
					callback.onComplete(null, null);
				} catch (Throwable e) {
					RuntimeException ex = new RuntimeException("Failed to migrate pictures", e);
					callback.onComplete(null, ex);
				}
			}
		}).start();
	}
	
	/**
	 * Older approach, external storage public directory.
	 */
	private static void migrateLegacyPictures(Context context) {
		List<PictureItem> files = new LinkedList<PictureItem>();
		
		files.addAll(listPictureFiles(getExternalPictureDir(context), null));
		// From the public Pictures root, only files starting with "<folder>_" are taken;
		// everything in the external app folder is taken.
		files.addAll(listPictureFiles(getPublicPicturesDir(context), getFilePrefix(context)));
	
		File newFolder = getLegacyPicturesDir(context);
		// Returns without moving anything when storage is not mounted.
		if (newFolder == null) {
			return;
		}
		
		for (PictureItem file : files) {
			FileUtils.moveFileToDirectory(context, newFolder, file.uri);
		}
	}
	
	/**
	 * Migrates gallery pictures matching the app folder name to the scoped picture dir.
	 */
	private static void migrateScopedPictures(Context context) {
		// <app-folder-name>%
		String legacyPath = getAppFolderName(context) + '%';
		
		String newPath = getRelativePicturesPath(context);
		
		Uri mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		FileUtils.moveMediaStoreFiles(context, mediaStoreUri, legacyPath, newPath);
	}
}
