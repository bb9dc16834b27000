/*
 * Applies categories that were loaded in the background on the UI thread: it builds the fragment's
 * example list from them and hands that list to the adapter, which rebuilds its grid items.
 */
package com.mobile.bizo.tattoolibrary;

import java.util.List;

class LoadExamplesResultTask implements Runnable{
		final LoadExamplesTask loadTask;
		final List tattoos;

		LoadExamplesResultTask(LoadExamplesTask loadTask, List tattoos) {
			this.loadTask = loadTask;
			this.tattoos = tattoos;
		}

		public void run() {
			// Skips the update when isRemoving() or isDetached() reports true.
			if(!loadTask.fragment.isRemoving() && !loadTask.fragment.isDetached()) {
					loadTask.fragment.examples = loadTask.fragment.buildExamples(loadTask.mainActivity, tattoos);
					// Until the adapter exists, only the fragment's examples field is updated.
					if (loadTask.fragment.adapter != null)
						loadTask.fragment.adapter.setExamples(loadTask.fragment.examples);
			}
		}
}
