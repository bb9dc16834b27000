/*
 * Checks under Robolectric that TaskManager runs the sources passed to execute one at a time. A
 * ManualTask starts only after the previous one reports through the listener TaskManager set on
 * it. Each data object passed to execute reaches the outer listener in queue order, even though
 * the tasks report a null payload.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskManagerTest {

    /**
     * The test decides when each task ends. start only records the call, and finish reports
     * through whatever listener TaskManager installed with setListener.
     */
    private static class ManualTask implements TattooLoadSource {
        TattooLoadListener listener;
        boolean started;

        @Override
        public void setListener(TattooLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void start() {
            started = true;
        }

        void finish(boolean success) {
            // The payload passed here is null, so the data the outer listener collects must be the
            // object given to execute, not anything from the task.
            listener.onLoaded(this, new TaskResult(true, success, null), null);
        }
    }

    @Test
    public void runsQueuedTasksOneAtATimeAndHandsBackTheirData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> delivered = new ArrayList<Object>();
        TaskManager manager = new TaskManager(activity, new TattooLoadListener() {
            @Override
            public void onLoaded(TattooLoadSource source, TaskResult result, Object payload) {
                delivered.add(payload);
            }

            @Override
            public void onError(String message, Integer code) {
            }
        });
        ManualTask first = new ManualTask();
        ManualTask second = new ManualTask();
        manager.execute(first, "first-data");
        manager.execute(second, "second-data");
        assertTrue(first.started);
        // The first task has not reported yet, so the queued second one must not have been
        // started.
        assertFalse("second waits for the first", second.started);

        first.finish(true);
        assertTrue(second.started);
        // The manager is still busy because the second task has started but not yet reported.
        assertTrue(manager.isBusy());
        // This result has a false success flag, yet it still ends the task. Its queued data is
        // still delivered, as the checks below show.
        second.finish(false);

        assertFalse(manager.isBusy());
        assertEquals("first-data", delivered.get(0));
        assertEquals("second-data", delivered.get(1));
    }
}
