/*
 * Loads bitmaps from content URIs, files, raw streams and assets on a background thread, decoding
 * each in two passes. A bounds-only pass feeds the width and height to a SampleSizeCalculator, and
 * a second pass decodes the pixels with the returned inSampleSize. Decoded bitmaps go into a
 * BitmapLruCache, and each decode method checks the cache first, so a repeated source skips
 * decoding. The loadX methods submit work to the executor and report through LoadCallback: first
 * shouldLoad, then onBitmapLoaded or onLoadFailed, all on the worker thread. Until another
 * calculator is set, the sample size is fixed at 1.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class for loading and decoding bitmaps with caching.
 */
public class BitmapLoader {

    protected Context context;
    protected BitmapLruCache cache;
    /**
     * Single-threaded, so submitted loads run one at a time in submission order.
     */
    protected ExecutorService executor;
	protected SampleSizeCalculator sampleSizeCalculator;

    public BitmapLoader(Context context, int size) {
        this.context = context;
        this.cache = new BitmapLruCache(size);
        this.executor = Executors.newSingleThreadExecutor();
		// A sample size of 1 decodes at full resolution.
		setFixedSampleSize(1);
    }

    public void clearCache() {
        cache.evictAll();
    }

    protected Bitmap decodeUri(Uri uri, Object key) throws IOException {
        // The lookup uses the uri itself; a hit returns without opening any stream.
        Bitmap bitmap = getCached(uri);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: BitmapFactory fills outWidth and outHeight without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if (stream != null) try { stream.close(); } catch (Exception e) { }
            }
            // For example, an inSampleSize of 2 decodes a 4000x3000 image as 2000x1500.
            options.inSampleSize = sampleSizeCalculator.calculateSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            try {
                // A content stream can't be rewound, so the URI is opened a second time for the
                // pixel decode.
                stream = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } finally {
                if (stream != null) try { stream.close(); } catch (Exception e) { }
            }
            cacheBitmap(uri, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeFile(File file, Object key) throws IOException {
        Bitmap bitmap = getCached(file);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // decodeFile takes a path, so no stream has to be handled between the two passes.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampleSizeCalculator.calculateSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            cacheBitmap(file, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeStream(InputStream stream, Object key, Object realKey) throws IOException {
        // The lookup uses the caller's key, because a stream has no identity of its own.
        Bitmap bitmap = getCached(key);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream can't be opened again, so it is buffered and rewound after the bounds pass.
            stream = new BufferedInputStream(stream);
            // A read limit of Integer.MAX_VALUE keeps every byte buffered, so reset can return to
            // the start no matter how much the bounds pass read.
            stream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(stream, null, options);
            options.inSampleSize = sampleSizeCalculator.calculateSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            stream.reset();
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            cacheBitmap(key, bitmap);
        }
        return bitmap;
    }

    protected Bitmap decodeAsset(String assetPath, Object key) throws IOException {
        Bitmap bitmap = getCached(assetPath);
        if (bitmap == null) {
            InputStream stream = context.getAssets().open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            options.inSampleSize = sampleSizeCalculator.calculateSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            // The asset is opened again because the bounds pass consumed the first stream.
            stream = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            cacheBitmap(assetPath, bitmap);
        }
        return bitmap;
    }

    /**
     * Reads the cache directly on the caller's thread, without decoding.
     */
    public Bitmap getCached(Object key) {
        return cache.get(key);
    }

    public void loadUri(final Uri uri, final LoadCallback callback) {
        loadUriWithKey(uri, null, callback);
    }

    public void loadUriWithKey(final Uri uri, final Object key, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // shouldLoad runs on the worker thread when the task executes, so a callback can
                // drop requests that were queued behind others and are no longer wanted.
                if (!callback.shouldLoad(uri)) return;
                try {
                    Bitmap bitmap = decodeUri(uri, key);
                    callback.onBitmapLoaded(uri, bitmap);
                } catch (IOException e) {
                    callback.onLoadFailed(uri, e);
                }
            }
        });
    }

    public void loadFile(final File file, final LoadCallback callback) {
        loadFileWithKey(file, null, callback);
    }

    public void loadFileWithKey(final File file, final Object key, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Unlike the other loaders, this one reports a null bitmap as a failure; the
                // exception is null when decoding returned no image without throwing.
                if (!callback.shouldLoad(file)) return;
                Bitmap bitmap;
                IOException error = null;
                try {
                    bitmap = decodeFile(file, key);
                } catch (IOException e) {
                    error = e;
                    bitmap = null;
                }
                if (bitmap != null) {
                    callback.onBitmapLoaded(file, bitmap);
                } else {
                    callback.onLoadFailed(file, error);
                }
            }
        });
    }

    public void loadStream(final InputStream stream, final String key, final LoadCallback callback) {
        loadStreamWithKey(stream, key, null, callback);
    }

    public void loadStreamWithKey(final InputStream stream, final String key, final Object realKey, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The callback receives the string key as the source, not the stream.
                if (!callback.shouldLoad(key)) return;
                try {
                    Bitmap bitmap = decodeStream(stream, key, realKey);
                    callback.onBitmapLoaded(key, bitmap);
                } catch (IOException e) {
                    callback.onLoadFailed(key, e);
                }
            }
        });
    }

    public void loadAsset(final String assetPath, final LoadCallback callback) {
        loadAssetWithKey(assetPath, null, callback);
    }

    public void loadAssetWithKey(final String assetPath, final Object key, final LoadCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!callback.shouldLoad(assetPath)) return;
                try {
                    Bitmap bitmap = decodeAsset(assetPath, key);
                    callback.onBitmapLoaded(assetPath, bitmap);
                } catch (IOException e) {
                    callback.onLoadFailed(assetPath, e);
                }
            }
        });
    }

    public void onBitmapDecoded(Bitmap bitmap) {
    }

    protected void cacheBitmap(Object key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

	public void setSampleSizeCalculator(SampleSizeCalculator sampleSizeCalculator) {
		this.sampleSizeCalculator = sampleSizeCalculator;
	}

	/**
	 * Replaces any earlier calculator with one that ignores the image size.
	 */
	public void setFixedSampleSize(int value) {
		this.sampleSizeCalculator = new FixedSampleSize(value);
	}

    /**
     * Implementations get the dimensions from the bounds pass and return the inSampleSize for the
     * pixel pass.
     */
    public interface SampleSizeCalculator {
        int calculateSampleSize(int bitmapWidth, int bitmapHeight);
    }

	private static class FixedSampleSize implements SampleSizeCalculator {
		public final int sampleSize;

		public FixedSampleSize(int sampleSize) {
			this.sampleSize = sampleSize;
		}

		@Override
		public int calculateSampleSize(int bitmapWidth, int bitmapHeight) {
			return sampleSize;
		}
	};

    /**
     * All three methods are called on the executor thread, so an implementation that touches views
     * must post to the main thread.
     */
    public interface LoadCallback {

        boolean shouldLoad(Object source);
        void onBitmapLoaded(Object source, Bitmap bitmap);
        void onLoadFailed(Object source, Exception e);

    }

}
