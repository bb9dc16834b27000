package com.mobile.bizo.tattoolibrary;

/**
 * Callbacks fired when a task is queued, when it starts and when it ends.
 */
public interface TaskObserver {
	void onTaskAdded(Picture picture);

	void onTaskStarted(Picture picture);

	void onTaskFinished(Picture picture);
}
