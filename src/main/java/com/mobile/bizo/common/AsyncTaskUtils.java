package com.mobile.bizo.common;

import android.os.AsyncTask;

public class AsyncTaskUtils {
	/**
	 * Executes an AsyncTask on the thread pool executor.
	 * 
	 * @param <T>
	 *            The AsyncTask type
	 * @param task
	 *            The task to execute
	 * @param params
	 *            The parameters to pass to the task
	 */
	static public <T> void executeOnThreadPool(AsyncTask<T, ?, ?> task, T... params) {
		// The shared pool runs tasks in parallel, unlike execute(), which queues them one at a
		// time.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
