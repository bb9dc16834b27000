/*
 * Decodes picture thumbnails one request at a time on a single background thread and passes each
 * bitmap to the request's callback on that same thread. enqueue drops any pending request for the
 * same picture and tag before appending. The worker polls the queue with a 500 ms timeout so it
 * can notice shutdown. When the shared tattoo thumbnail cache exists, it waits until fewer than
 * maxConcurrent bitmaps are in use and decodes into a reused bitmap. It falls back to a freshly
 * created thumbnail if no bitmap is available or decoding fails.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThumbnailLoader {
    protected BlockingDeque<LoadRequest> queue;
    protected ScheduledExecutorService executor;
    protected Context context;
    /**
     * Checked by the worker between polls; once set, the loop ends within about one poll timeout.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Limit on cache bitmaps in use before the worker waits; the default means it never waits.
     */
    protected int maxConcurrent = Integer.MAX_VALUE;

    public ThumbnailLoader(Context context) {
        this.context = context;
        this.queue = new LinkedBlockingDeque<LoadRequest>();
        executor = Executors.newSingleThreadScheduledExecutor();

        executor.submit(new Runnable() {
            @Override
            public void run() {
                while(!cancelled.get()) {
                    LoadRequest request = null;
                    try {
                        // The timeout lets the loop recheck cancelled; any exception here is
                        // treated like an empty poll.
                        request = queue.poll(500L, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                    }

                    if(request == null) continue;

                    final Picture picture = request.picture;
                    final LoadCallback callback = request.callback;
                    ReusableBitmapItem thumbCache = MainActivity.getTattooThumbCache();
                    if(thumbCache != null) {
                        // Sleeps in 50 ms steps; e.g. with maxConcurrent 4 and 4 bitmaps in use,
                        // it waits until one is released elsewhere.
                        while(thumbCache.getInUseCount() >= maxConcurrent) {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                            }
                        }

                        // load thumb picture from file into a reusable bitmap
                        Bitmap bitmap = thumbCache.obtain();
                        if(bitmap != null) {
                            try {
                                BitmapUtils.decodeInto(new BitmapUtils.InputStreamSource() {
                                    @Override
                                    public InputStream open() throws IOException {
                                        return picture.openInputStream(context);
                                    }
                                }, bitmap);
                                // On success the cached bitmap goes to the callback and the loader
                                // does not release it; continue skips the fallback.
                                deliver(picture, bitmap, callback);
                                continue;
                            } catch (Exception e) {
                                Logger.error("TattooChooserPicturesLoader", "loading reusable thumbnail has failed", e);
                                // A failed decode returns the bitmap to the cache before the
                                // fallback runs.
                                thumbCache.release(bitmap);
                            }
                        }
                    }
                    try {
                        // Reached when there is no cache, obtain returns null, or decoding failed;
                        // errors are logged and that request gets no callback.
                        deliver(picture, picture.createThumbnail(context), callback);
                    } catch (Exception e) {
                        Logger.error("TattooChooserPicturesLoader", "loading thumbnail has failed", e);
                    }
                }
            }

            void deliver(final Picture picture, final Bitmap bitmap, final LoadCallback callback) {
                if(callback != null) {
                    callback.onBitmapLoaded(picture, bitmap);
                }
            }
        });
    }

    public void enqueue(Picture picture, LoadCallback callback, Object tag) {
        // Equality ignores the callback, so a pending request for the same picture and tag is
        // replaced and moves to the end of the queue.
        removeFromQueue(picture, tag);
        queue.addLast(new LoadRequest(picture, callback, tag));
    }

    public void clearQueue() {
        queue.clear();
    }

    public void shutdown() {
        // executor.shutdown does not interrupt the running loop; it stops at the next check of
        // cancelled.
        try {
            executor.shutdown();
        } catch(Exception e) {}
        cancelled.set(true);
    }

    public void removeFromQueue(Picture picture, Object tag) {
        // A probe with a null callback matches queued requests because equals compares only
        // picture and tag.
        queue.remove(new LoadRequest(picture, null, tag));
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    private class LoadRequest {
        final Picture picture;
        final LoadCallback callback;
        final Object tag;

        public LoadRequest(Picture picture, LoadCallback callback, Object tag) {
            this.picture = picture;
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;

            if(!(o instanceof LoadRequest)) return false;

            LoadRequest r = (LoadRequest)o;
            return picture.equals(r.picture) && Objects.equals(tag, r.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(picture, tag);
        }
    }

    public static interface LoadCallback {
        public void onBitmapLoaded(Picture picture, Bitmap bitmap);
    }
}
