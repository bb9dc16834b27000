/*
 * Loads an image Uri into a mutable Bitmap off the UI thread, sized to fit the free heap, and
 * stores the outcome in the inherited result field. doInBackground first turns http/https Uris
 * into a downloaded file Uri. loadBitmap then reads the image bounds, picks a downscale factor
 * from the memory estimate, and decodes with power-of-two sampling plus an exact rescale, retrying
 * with larger samples on OutOfMemoryError. transformBitmap applies EXIF orientation, the optional
 * extra rotation and the optional target size. The setters fill fields that doInBackground reads,
 * so they are meant to be called before the task runs.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.mobile.bizo.common.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageTask extends ImageLoadTask {
	/**
	 * loadBitmap divides the getMaxPixels estimate by this, so the decode budget is one sixth of
	 * the estimated pixel capacity.
	 */
	private static final double memoryDivisor = 6.0;

	protected Uri sourceUri;
	protected File photoCopy;
	private File downloadDir;
	protected Point targetSize;
	protected RotateBitmapTask.RotationAngle rotation;
	protected boolean useOverlay;
	protected boolean fitAspect;
	protected boolean restoring;
	/**
	 * Pixel cap used by getMaxPixels only when positive; zero or negative leaves the heap estimate
	 * alone.
	 */
	protected int maxSize;

	public LoadImageTask(Uri imageUri, Context context, boolean useOverlayEnabled) {
		super(context, context.getString(AppResources.StringRes.loading_wait));
		sourceUri = imageUri;
		useOverlay = useOverlayEnabled;
	}

	// Pomocnicza metoda sprawdzajaca obrot zdjecia na podstawie exif
	protected static Matrix getExifMatrix(Context context, Uri imageUri, Bitmap bitmap) {
		// Any exception before the switch is caught below, so the caller gets an identity matrix
		// and the image keeps its stored orientation.
		Matrix m = new Matrix();

		InputStream is = null;
		ExifInterface exif = null;

		try {
			// On API 24+ EXIF is read straight from the content stream, which works for Uris with
			// no file path; a null stream from a SecurityException falls through to the path
			// lookup.
			if(Build.VERSION.SDK_INT >= 24) {
				try {
					is = openUriStream(context, imageUri);
				} catch(Exception e) {
					is = null;
				}

				if(is != null) {
					try {
						EmptyHelper.init();
						exif = ExifHelper.createExif(is);
					} catch(Exception e) {
						exif = null;
					}
				}
			}

			// Fallback: read EXIF from the file path resolved for the Uri
			if(exif == null) {
				try {
					context.getContentResolver().notifyChange(imageUri, null);
				} catch(Exception e) {
				}

				// If no readable path is found, the ExifInterface constructor throws and the outer
				// catch keeps the identity matrix.
				String path = MediaUtils.getPath(context, imageUri);
				exif = new ExifInterface(path);
			}

			int orientation =
					exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// TRANSPOSE and TRANSVERSE are a rotation followed by a horizontal mirror; postScale
			// runs after postRotate, so the mirror acts on the rotated image.
			switch(orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					m.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					m.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m.postRotate(270);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					m.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					m.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					m.postRotate(90);
					m.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					m.postRotate(270);
					m.postScale(-1, 1);
					break;
			}

			Log.i("test", "Exif orientation: " + orientation);
		} catch(Exception e) {
			Log.e("LoadImageTask", "Failed to obtain photo rotation", e);
		} finally {
			// Only the API 24+ branch opens a stream, so this is the only resource to release.
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
				}
			}
		}

		return m;
	}

	/**
	 * Downloads an http(s) Uri into downloadDir, or the public Downloads folder when none was set,
	 * and returns a file Uri; an IOException gives null, which doInBackground reports as a loading
	 * error.
	 */
	private Uri downloadToFile(Uri uri) {
		File downloadDir = this.downloadDir;
		if(downloadDir == null) {
			downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}

		if(downloadDir.isDirectory()) {
			downloadDir.mkdirs();
		} else {
			File downloadParent = downloadDir.getParentFile();
			if(downloadParent != null) {
				downloadParent.mkdirs();
			}
		}

		File bitmapFile = null;
		try {
			bitmapFile = FileDownloader.downloadFileWithListener(context, uri, downloadDir,
					new FileDownloader.DownloadListener() {

						@Override
						public boolean onProgress(Uri sourceUri, File destination, int downloadedKb) {
							// Each progress callback passes the task's cancelled state back to the
							// downloader.
							return isCancelled();
						}
					});
		} catch(IOException e) {
			Log.e("LoadImageTask", "Bitmap downloading has failed", e);
			return null;
		}

		return Uri.fromFile(bitmapFile);
	}

	/**
	 * Methods which allow to open stream from security protected Uri - i.e. Uri
	 * received when user pick image in file explorer
	 */
	protected static InputStream openUriStream(Context context, Uri imageUri) throws FileNotFoundException {
		// A SecurityException gives null instead of throwing, after reporting the denial;
		// FileNotFoundException still reaches the caller.
		try {
			return context.getContentResolver().openInputStream(imageUri);
		} catch(SecurityException e) {
			PermissionHelper.reportDenied(context);
			return null;
		}
	}

	/**
	 * Estimates spare heap bytes: max heap minus used heap, minus the larger of a tenth of max or
	 * 4 MB, minus 2 MB for the UI. It floors that at 6 MB and divides by 4 bytes per ARGB pixel.
	 * Example: max 100 MB, used 20 MB gives 68 MB, about 17.8 million pixels, which loadBitmap
	 * then divides by 6.
	 */
	private long getMaxPixels() {
		long uiFreeMem = 2 * 1024 * 1024;
		long totalMemoryMB = Runtime.getRuntime().maxMemory();
		long usedMemoryMB = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long maxSize = totalMemoryMB - usedMemoryMB - Math.max(totalMemoryMB / 10, 4 * 1024 * 1024) - uiFreeMem;
		maxSize = Math.max(6 * 1024 * 1024, maxSize) / 4;
		return this.maxSize > 0 ? Math.min(this.maxSize, maxSize) : maxSize;
	}

	/**
	 * Returns the largest power of two strictly below scale, or 1 when scale is at most 2.
	 * Example: 3 gives 2 and 4.1 gives 4. Sampling therefore never shrinks past the target, and
	 * the exact resize happens afterwards.
	 */
	private int prescaleFactor(double scale) {
		int prescaleFactor = 1;
		while(prescaleFactor * 2 < scale) {
			prescaleFactor *= 2;
		}
		return prescaleFactor;
	}

	/**
	 * Linear factor that brings width*height within maxSize. Example: 4000x3000 (12M pixels) with
	 * a 3M budget gives sqrt(4) = 2, so the target is 2000x1500.
	 */
	private double computeScale(long maxSize, int outWidth, int outHeight) {
		double scale;
		if(outWidth * outHeight < maxSize) {
			scale = 1.0;
		} else {
			scale = Math.sqrt((outWidth * 1.0 * outHeight / maxSize));
		}
		return scale;
	}

	/**
	 * Called after an OutOfMemoryError. It closes the consumed stream, reopens it, and decodes
	 * again with a doubled inSampleSize until a decode ends without OOM. It returns null if the
	 * stream cannot be reopened or the decoder gives null, and the result is not rescaled to the
	 * exact target.
	 */
	private Bitmap decodeRetrySampled(Uri uri, InputStream bitmapStream, BitmapFactory.Options opt) {
		Bitmap bmp;
		// Reopen the stream and double the sample size until decoding fits in memory
		while(true) {
			try {
				bitmapStream.close();
				bitmapStream = openStream(uri);
			} catch(IOException e) {
			}
			bmp = null;
			if(bitmapStream == null) {
				break;
			}
			try {
				// Doubling comes before each attempt, so the first retry already uses twice the
				// factor that failed.
				opt.inSampleSize *= 2;
				bmp = BitmapFactory.decodeStream(bitmapStream, null, opt);
			} catch(OutOfMemoryError e2) {
				continue;
			}
			break;
		}
		if(bitmapStream != null) {
			try {
				bitmapStream.close();
			} catch(IOException e) {
			}
		}
		return bmp;
	}

	/**
	 * Apply image's EXIF rotation to bitmap
	 */
	public static Bitmap applyExifRotation(Context context, Uri imageUri, Bitmap bitmap) {
		// An identity matrix returns the same instance; otherwise a new rotated bitmap is returned
		// and the input is left as it is.
		Matrix exifMatrix = getExifMatrix(context, imageUri, bitmap);
		if(exifMatrix.isIdentity()) {
			return bitmap;
		} else {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), exifMatrix, false);
		}
	}

	/**
	 * Using passed bitmap rotation, targetSize, camera rotation (from exif
	 * data) and this.rotation create copy of original bitmap.
	 */
	private Bitmap transformBitmap(Bitmap bitmap, Uri imageUri) {
		// The matrix is composed in order: EXIF orientation, then the optional extra rotation,
		// then a scale that makes the rotated bounds match targetSize.
		RectF bmpRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix m = getExifMatrix(context, imageUri, bitmap);
		if(rotation != null) {
			m.postRotate(rotation.degrees);
		}

		if(targetSize != null) {
			// The scale is measured on the rotated bounds. Example: 400x300 rotated 90 degrees
			// gives 300x400, so a 600x800 target scales by 2 on both axes.
			m.mapRect(bmpRect);
			m.postScale(targetSize.x / bmpRect.width(), targetSize.y / bmpRect.height());
		}

		/*
		 * Calculate width and height of result (rotated/scaled) bitmap
		 */
		bmpRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Rotation can push the mapped bounds into negative coordinates, so left/top are kept for
		// the translate below.
		m.mapRect(bmpRect);

		int width = targetSize != null ? targetSize.x : Math.round(bmpRect.width());
		int height = targetSize != null ? targetSize.y : Math.round(bmpRect.height());

		Bitmap resultBitmap;
		// This only provides a canvas of the right size; its pixels are cleared next and the
		// source is redrawn through the matrix.
		if(bitmap.getWidth() == width && bitmap.getHeight() == height) {
			resultBitmap =
					bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
		} else {
			resultBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Shifts the mapped bounds to the origin. Example: a 400x300 bitmap rotated 90 degrees
		// maps x to [-300, 0], so the canvas moves 300 right.
		canvas.translate(-bmpRect.left, -bmpRect.top);
		canvas.concat(m);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, bitmap.getWidth(),
				bitmap.getHeight()), null);
		try {
			canvas.setBitmap(null);
		} catch(NullPointerException e) {
		} // Ignore bug inside setBitmap

		// The input is recycled once a separate result exists, so callers must not use the bitmap
		// they passed in.
		if(resultBitmap != bitmap) {
			bitmap.recycle(); // Release bitmap source
		}

		return resultBitmap;
	}

	/**
	 * Streams the content of src into dst in 10 KB chunks; open or read failures propagate after
	 * both streams are closed.
	 */
	protected void copyToFile(Uri src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[10240];
			int len;
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// Ensure that all data was written to device
			out.flush();
		} finally {
			try {
				in.close();
			} catch(Exception e) {
			}
			try {
				out.close();
			} catch(Exception e) {
			}
		}
	}

	protected boolean createPhotoCopy(Uri imageUri) {
		// Copies only when a target file was set and it is not the source itself; any Throwable is
		// logged and leaves the result's file null.
		if(photoCopy != null && !Uri.fromFile(photoCopy).equals(imageUri)) {
			try {
				copyToFile(imageUri, photoCopy);
				return true;
			} catch(Throwable t) {
				Log.e("test", "failed to create photoCopy", t);
				return false;
			}
		}
		return false;
	}

	protected TaskResult createResult(boolean finished, boolean success, String errorMessage,
			Object payload) {
		TaskResult result = new TaskResult(finished, success, errorMessage);
		result.setPayload(payload);

		return result;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// For http/https Uris this downloads first, and null means the download failed.
		Uri imageUri = resolveUri(sourceUri);

		if(imageUri == null) {
			// Inform user about problem
			result = createResult(true, false, context.getString(AppResources.StringRes.loading_error), null);
			return null;
		}

		Bitmap bitmap = loadBitmap(imageUri);

		if(bitmap == null) {
			// Inform user about problem
			result = createResult(true, false, context.getString(AppResources.StringRes.loading_error), null);
			return null;
		}

		// Add support for rotation/crop etc
		bitmap = transformBitmap(bitmap, imageUri);
		Log.i("test", "transformed bitmap isMutable=" + bitmap.isMutable());
		// The result is always handed out mutable; an immutable bitmap is replaced by a mutable
		// copy and recycled.
		if(!bitmap.isMutable()) {
			Bitmap copy =
					bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			bitmap = copy;
		}
		Log.i("test", "loaded bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());

		boolean photoCopyCreated = createPhotoCopy(imageUri);

		// The overlay pair wraps the same bitmap and exists only when useOverlay is set.
		result =
				createResult(true, true, null, new LoadResult(bitmap, useOverlay ? new BitmapPair(bitmap) : null,
						photoCopyCreated ? photoCopy : null));

		return null;
	}

	/**
	 * Loading and retry code open every stream through this hook, so subclasses can change the
	 * source.
	 */
	protected InputStream openStream(Uri uri) throws FileNotFoundException {
		return openUriStream(context, uri);
	}

	public Bitmap loadBitmap(Uri imageUri) {
		Bitmap bmp = null;
		InputStream bitmapStream = null;

		try {
			bitmapStream = openStream(imageUri);
		} catch(FileNotFoundException e) {
			bmp = null;
		}

		if(bitmapStream == null)
			return null;

		try {
			// decode image size (decode metadata only, not the whole image)
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds-only pass consumes the stream, which is why it is reopened before the
			// real decode.
			BitmapFactory.decodeStream(bitmapStream, null, options);

			// Non-positive dimensions mean the data could not be read as an image, so null is
			// returned.
			if(options.outWidth <= 0 || options.outHeight <= 0) {
				bmp = null;
			} else {
				try {
					bitmapStream.close();
					bitmapStream = openStream(imageUri);
				} catch(IOException e) {
				}

				// the stream could not be reopened - return null bmp
				if(bitmapStream == null) {
					return null;
				}

				long maxSize = getMaxPixels();
				long maxPixelsNumber = (long) (maxSize / memoryDivisor);
				double scale = computeScale(maxPixelsNumber, options.outWidth, options.outHeight);

				// At scale 1 the whole image is decoded directly. If that runs out of memory,
				// scale 2 is forced after reopening, because the failed decode consumed the
				// stream.
				if(scale == 1.0) {
					try {
						bmp = BitmapFactory.decodeStream(bitmapStream);
						return bmp;
					} catch(OutOfMemoryError e) {
						Log.i("LoadImageTask debug", "oom with scale=1.0", e);
						// fall back to downscaled decoding below
						scale = 2.0;
						try {
							bitmapStream.close();
							bitmapStream = openStream(imageUri);
						} catch(IOException e2) {
						}
						if(bitmapStream == null) {
							return null;
						}
					}
				}
				options.inJustDecodeBounds = false;
				// Example: 4000x3000 at scale 2.5 gives a 1600x1200 target and prescale 2, so a
				// 2000x1500 sample is decoded and then resized without filtering.
				final int dstWidth = (int) (options.outWidth / scale);
				final int dstHeight = (int) (options.outHeight / scale);
				final int prescaleFactor = prescaleFactor(scale);
				Log.i("LoadImageTask debug", "maxPixelsNumber=" + maxSize + ", scale=" + scale
						+ ", outWidth=" + options.outWidth + ", outHeight=" + options.outHeight);
				Log.i("LoadImageTask debug", "dstWidth=" + dstWidth + ", dstHeight=" + dstHeight
						+ ", prescale=" + prescaleFactor);
				Log.i("LoadImageTask debug", "maxMemory=" + Runtime.getRuntime().maxMemory()
						+ ", totalMemory=" + Runtime.getRuntime().totalMemory() + ", freeMemory="
						+ Runtime.getRuntime().freeMemory());
				Bitmap sampled = null;
				try {
					try {
						options.inSampleSize = prescaleFactor;
						sampled = BitmapFactory.decodeStream(bitmapStream, null, options);
						if(sampled == null) {
							return null;
						}
						// createScaledBitmap returns the sampled bitmap itself when sizes already
						// match, which the check below accounts for.
						bmp = Bitmap.createScaledBitmap(sampled, dstWidth, dstHeight, false);
					} catch(OutOfMemoryError e) {
						Bitmap retried = decodeRetrySampled(imageUri, bitmapStream, options);
						// A non-null sampled bitmap here means scaling, not decoding, ran out of
						// memory, so the sample is freed before retrying.
						if(sampled != null && sampled != retried) {
							sampled.recycle();
						}
						return retried;
					}
				} catch(RuntimeException | Error t) {
					// Release the sampled bitmap before passing the failure on
					if(sampled != null) {
						sampled.recycle();
					}
					throw t;
				}
				// The intermediate sample is freed unless it is the returned bitmap.
				if(sampled != bmp) {
					sampled.recycle();
				}
			}

			return bmp;
		} finally {
			try {
				if(bitmapStream != null) {
					bitmapStream.close();
				}
			} catch(IOException e) {
			}
		}
	}

	protected Uri resolveUri(Uri uri) {
		String scheme = uri.getScheme();

		// Other schemes, such as content and file, are passed through unchanged.
		if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return downloadToFile(uri);
		}

		return uri;
	};

	public void setDownloadDir(File downloadDir) {
		this.downloadDir = downloadDir;
	}

	public void setPhotoCopy(File photoCopy) {
		this.photoCopy = photoCopy;
	}

	public void setRotation(RotateBitmapTask.RotationAngle rotation) {
		this.rotation = rotation;
	}

	public void setTargetSize(int width, int height) {
		// Width and height are used as given, so the output is stretched if the target aspect
		// ratio differs from the image's.
		targetSize = new Point(width, height);
	}

	public void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	/**
	 * Caps the decoded pixel count; 0 leaves only the memory limit.
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setFitAspect(boolean fitAspect) {
		this.fitAspect = fitAspect;
	}

	/**
	 * Task payload: overlay is null unless useOverlay was set, and file is null unless a photo
	 * copy was written.
	 */
	public static class LoadResult {

		public final Bitmap bitmap;
		public final BitmapPair overlay;
		public final File file;

		public LoadResult(Bitmap bitmap, BitmapPair overlay, File file) {
			this.bitmap = bitmap;
			this.overlay = overlay;
			this.file = file;
		}
	}

}
