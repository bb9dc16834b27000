package com.squareup.picasso;

import android.content.Context;

/**
 * The app's own helper around Picasso 2.8 (not part of Picasso). It lives in Picasso's package
 * because the singleton and the memory cache of a Picasso instance are package-private there.
 */
public class PicassoTools {

    /**
     * Installs the Picasso singleton once: a disk cache of diskCacheBytes and a memory cache of
     * memoryFraction of the maximum heap. Does nothing when a singleton already exists.
     */
    public static void init(Context context, long diskCacheBytes, float memoryFraction) {
        synchronized (Picasso.class) {
            if (Picasso.singleton == null) {
                int memoryCacheBytes = (int) (Runtime.getRuntime().maxMemory() * memoryFraction);
                Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext())
                        .downloader(new OkHttp3Downloader(context, diskCacheBytes))
                        .memoryCache(new LruCache(memoryCacheBytes))
                        .build());
            }
        }
    }

    /**
     * Empties the memory cache of the given Picasso instance.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
