package com.mobile.bizo.tattoolibrary;

/**
 * Callbacks fired when a task is queued, when it starts and when it ends.
 */
public interface TaskObserver {
	void onTaskAdded(Picture task);

	void onTaskStarted(Picture task);

	void onTaskFinished(Picture task);
}
