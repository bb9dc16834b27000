package com.mobile.bizo.tattoolibrary.inpainting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mobile.bizo.tattoolibrary.AppDriver;
import com.mobile.bizo.tattoolibrary.AppHost;
import com.mobile.bizo.tattoolibrary.AppTestRunner;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.runpod.JobInput;
import com.mobile.bizo.tattoolibrary.runpod.RunpodStatus;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import localserver.InferenceServer;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job B1: RunpodStatusCheckWorker, run by the app's WorkManager, finishes the stored running job: a job still
 * queued asks for a retry, a completed one has its images saved and their Uris stored, a failed one fails, and
 * without a stored job it succeeds at once. The editor's next generate then shows the stored results.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunpodStatusCheckWorkerTest {

    LocalServer server;
    Application app;
    CountDownLatch hold;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        server.inference.failJobs = false;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.inference.failJobs = false;
        if (hold != null) {
            hold.countDown();
        }
    }

    /** The inference server's single worker thread, whose order decides when a submitted job is painted. */
    ExecutorService serverWorker() throws Exception {
        java.lang.reflect.Field field = InferenceServer.class.getDeclaredField("worker");
        field.setAccessible(true);
        return (ExecutorService) field.get(server.inference);
    }

    /** Waits until the inference server has worked off every job submitted so far. */
    void drainServer() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        serverWorker().execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Submits a text-to-image job (64x64, 2 outputs) through the app's ServerManager, as the generate task does. */
    String submitJob() throws Exception {
        final InpaintingGenerateTask.ResultHolder<RunpodStatus> holder = new InpaintingGenerateTask.ResultHolder<>();
        Bitmap blank = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        JobInput input = new JobInput(blank, blank, "rose", "", 64, 64, 2, 7, 7.5f, 30, 0f, "DPM", false, 1);
        ((TattooLibraryApp) app).getRunpodServer().runCheapJob(AppHost.API_KEY, input,
                new ServerManager.ResultCallback<RunpodStatus>() {
                    @Override
                    public void onSuccess(RunpodStatus result) {
                        holder.complete(result);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        holder.fail(e);
                    }
                });
        for (int i = 0; i < 1000 && !holder.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(holder.isDone());
        assertTrue(String.valueOf(holder.getError()), holder.isSuccess());
        InpaintingGenerateTask.setRunningJobId(app, holder.getValue().id);
        InpaintingGenerateTask.setRunningJobIsCheap(app, true);
        return holder.getValue().id;
    }

    /** Enqueues the status check as the generate task does (without its delay) and returns its state after one run. */
    WorkInfo runWorker() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RunpodStatusCheckWorker.class).build();
        workManager.enqueueUniqueWork("statusCheckWorker", ExistingWorkPolicy.REPLACE, request).getResult().get();
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished()
                    || (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0)) {
                return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the status check did not finish");
    }

    @Test
    public void finishesStoredJob() throws Exception {
        // The app runs, with a photo in the AI editor and an area marked.
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        AppDriver.startNewDesign(controller.get(), "rose");
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));
        FragmentActivity activity = (FragmentActivity) controller.get();
        activity.findViewById(R.id.effect_tutorialClose).performClick();
        AppDriver.tap(activity.getWindow().getDecorView(), "Erase");
        View image = activity.findViewById(R.id.effect_image);
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y + 30, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 40, y + 30, 0));
        AppDriver.idle(300);

        hold = new CountDownLatch(1);
        final CountDownLatch release = hold;
        serverWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        submitJob();

        // Still queued on the server: the worker asks to be run again and stores nothing.
        WorkInfo info = runWorker();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertTrue(InpaintingGenerateTask.getRunningJobResults(app).uris.isEmpty());

        hold.countDown();
        drainServer();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        InpaintingGenerateTask.JobResults results = InpaintingGenerateTask.getRunningJobResults(app);
        assertEquals(2, results.uris.size());
        assertEquals(2, results.nsfwTags.size());
        for (Uri uri : results.uris) {
            File file = new File(uri.getPath());
            assertEquals(InpaintingGenerateTask.getResultsDir(app), file.getParentFile());
            byte[] bytes = Files.readAllBytes(file.toPath());
            Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull(uri.toString(), saved);
            assertEquals(64, saved.getWidth());
            assertEquals(64, saved.getHeight());
        }
        assertEquals("neutral", results.nsfwTags.get(0));

        // The next generate in the editor shows the stored results without submitting another job.
        int submitted = server.inference.inputs.size();
        AppDriver.idle(1000);
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        Fragment shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(20);
            shown = activity.getSupportFragmentManager().findFragmentByTag("GENERATE");
        }
        assertNotNull("no result screen; toast " + ShadowToast.getTextOfLatestToast(), shown);
        assertArrayEquals(results.uris.toArray(), shown.getArguments().getParcelableArray("photosUris"));
        assertEquals(submitted, server.inference.inputs.size());
    }

    @Test
    public void noJobSucceedsAndFailedJobFails() throws Exception {
        // No stored job id: success, nothing stored.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        assertTrue(InpaintingGenerateTask.getRunningJobResults(app).uris.isEmpty());

        server.inference.failJobs = true;
        submitJob();
        drainServer();
        assertEquals(WorkInfo.State.FAILED, runWorker().getState());
        assertTrue(InpaintingGenerateTask.getRunningJobResults(app).uris.isEmpty());
    }
}
