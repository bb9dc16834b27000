/*
 * Runs three LoadImageTask loads through one TaskManager against content URIs served by
 * Robolectric's content resolver: a real 300x200 PNG, three bytes that are no image, and a URI
 * whose supplier throws SecurityException after its first open. Each TaskResult reaching onLoaded
 * is stored under the data object given to execute, so the map's keys are the tag strings. The
 * test then sleeps and idles the main looper in turn until all three results arrive, and checks
 * success, message and payload of each.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** TaskResult outcomes of photo loads as TaskManager hands them to the activity's callbacks. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadImageTaskTest {

    @Test
    public void loadedPhotoIsASuccessAndAnUnreadableOneAFailureWithItsMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty ARGB bitmap encoded as PNG gives bytes that decode back to 300x200, the size
        // asserted below.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri photo = Uri.parse("content://photos/1");
        Uri notPhoto = Uri.parse("content://photos/2");
        // Each supplier builds a new stream per open, so a task that opens the URI again reads
        // from the start.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(notPhoto, () -> new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        // The picker's grant lets the app read this photo once; opening it again is denied.
        Uri photoReadOnce = Uri.parse("content://photos/3");
        // Counts opens: the first gets the PNG, later ones throw; the denial asserted below
        // therefore holds only if the task opens this URI more than once.
        final AtomicInteger opens = new AtomicInteger();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photoReadOnce, () -> {
            if (opens.getAndIncrement() > 0) {
                throw new SecurityException("Permission Denial");
            }
            return new ByteArrayInputStream(bytes);
        });
        // A second result for the same data key would overwrite the first; the size check in the
        // wait loop counts distinct keys.
        final Map<Object, TaskResult> results = new LinkedHashMap<Object, TaskResult>();
        TaskManager manager = new TaskManager(activity, new TattooLoadListener() {
            @Override
            public void onLoaded(TattooLoadSource source, TaskResult result, Object data) {
                results.put(data, result);
            }

            // Errors reported here are ignored; failures are checked through the TaskResult handed
            // to onLoaded.
            @Override
            public void onError(String message, Integer progress) {
            }
        });

        manager.execute(new LoadImageTask(photo, activity, false), "photo");
        manager.execute(new LoadImageTask(notPhoto, activity, false), "notPhoto");
        manager.execute(new LoadImageTask(photoReadOnce, activity, false), "photoReadOnce");
        // Up to 500 rounds of 10 ms, about 5 s; if a result never arrives, results.get gives null
        // below and the test fails with a NullPointerException.
        for (int i = 0; i < 500 && results.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TaskResult loaded = results.get("photo");
        assertTrue(loaded.isSuccess());
        assertFalse(loaded.isCancelled());
        assertNull(loaded.getMessage());
        Bitmap bitmap = ((LoadImageTask.LoadResult) loaded.getPayload()).bitmap;
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());

        TaskResult failed = results.get("notPhoto");
        assertFalse(failed.isSuccess());
        assertFalse(failed.isCancelled());
        // Undecodable bytes end as a failure that is not a cancellation, carrying the
        // loading_error text and no payload.
        assertEquals(activity.getString(AppResources.StringRes.loading_error), failed.getMessage());
        assertNull(failed.getPayload());

        // The SecurityException on reopening ends like the bad bytes: same message, no payload.
        TaskResult denied = results.get("photoReadOnce");
        assertFalse(denied.isSuccess());
        assertEquals(activity.getString(AppResources.StringRes.loading_error), denied.getMessage());
        assertNull(denied.getPayload());
    }
}
