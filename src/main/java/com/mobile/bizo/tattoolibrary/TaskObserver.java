package com.mobile.bizo.tattoolibrary;

/**
 * Callbacks fired when a task is queued, when it fails and when it ends.
 */
public interface TaskObserver {
	void onTaskAdded(Picture picture);

	void onTaskFailed(Picture picture);

	void onTaskFinished(Picture picture);
}
