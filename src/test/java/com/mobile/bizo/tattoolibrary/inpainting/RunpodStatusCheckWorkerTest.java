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
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * RunpodStatusCheckWorker, run by the app's WorkManager, finishes the stored running job: a job still
 * queued asks for a retry, a completed one has its images saved and their Uris stored, a failed one fails, and
 * without a stored job it succeeds at once. The job is one the app started and left; the restored editor then shows
 * the stored results.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunpodStatusCheckWorkerTest {

    LocalServer server;
    Application app;
    CountDownLatch hold;
    FragmentActivity activity;
    String jobId;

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

    /**
     * From the launcher: a photo in the AI editor, an area marked and Generate tapped while the server's worker is
     * held; once the app stored the running job the user leaves, Android destroys the activity (its state kept, and
     * returned) and the process ends, so no generate task polls the job any more.
     */
    Bundle leaveWhileJobQueued() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        AppDriver.startNewDesign(controller.get(), "rose");
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));
        activity = (FragmentActivity) controller.get();
        activity.findViewById(R.id.effect_tutorialClose).performClick();
        AppDriver.tap(activity.getWindow().getDecorView(), "Erase");
        View image = activity.findViewById(R.id.effect_image);
        AppDriver.drag(image, image.getWidth() / 2f, image.getHeight() / 2f, image.getWidth() / 2f + 40,
                image.getHeight() / 2f + 30);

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
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        for (int i = 0; i < 200 && InpaintingGenerateTask.getRunningJobId(app) == null; i++) {
            AppDriver.idle(100);
            Thread.sleep(20);
        }
        jobId = InpaintingGenerateTask.getRunningJobId(app);
        assertNotNull("no running job stored", jobId);
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        InpaintingGenerateTask.currentTask = null; // a new process: the old task stops at its next poll
        return state;
    }

    @Test
    public void finishesStoredJob() throws Exception {
        Bundle state = leaveWhileJobQueued();

        // Still queued on the server: the worker asks to be run again and stores nothing.
        WorkInfo info = runWorker();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertTrue(InpaintingGenerateTask.getRunningJobResults(app).uris.isEmpty());

        hold.countDown();
        drainServer();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        InpaintingGenerateTask.JobResults results = InpaintingGenerateTask.getRunningJobResults(app);
        org.json.JSONObject input = server.inference.inputs.get(jobId);
        assertEquals(input.getInt("num_outputs"), results.uris.size());
        assertEquals(input.getInt("num_outputs"), results.nsfwTags.size());
        for (Uri uri : results.uris) {
            File file = new File(uri.getPath());
            assertEquals(InpaintingGenerateTask.getResultsDir(app), file.getParentFile());
            byte[] bytes = Files.readAllBytes(file.toPath());
            Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull(uri.toString(), saved);
            assertEquals(input.getInt("width"), saved.getWidth());
            assertEquals(input.getInt("height"), saved.getHeight());
        }
        assertEquals("neutral", results.nsfwTags.get(0));

        // Back in the app, the restored editor shows the stored results without submitting another job.
        int submitted = server.inference.inputs.size();
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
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

        leaveWhileJobQueued();
        server.inference.failJobs = true;
        hold.countDown();
        drainServer();
        assertEquals(WorkInfo.State.FAILED, runWorker().getState());
        assertTrue(InpaintingGenerateTask.getRunningJobResults(app).uris.isEmpty());
    }
}
