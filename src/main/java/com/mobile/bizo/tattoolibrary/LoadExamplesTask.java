/*
 * Runs off the UI thread to load tattoo categories from the store, then posts a
 * LoadExamplesResultTask to the activity's UI thread to apply them.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import java.util.List;

class LoadExamplesTask implements Runnable {

		final MenuExamplesFragment fragment;
		final MainActivity mainActivity;

		LoadExamplesTask(MenuExamplesFragment fragment, MainActivity mainActivity) {
			this.fragment = fragment;
			this.mainActivity = mainActivity;
		}

		public void run() {
			List<TattooItem> tattoos = fragment.getTattooApp().getTattooStore().loadCategories();

			Activity activity = mainActivity;
			// Nothing is posted when the activity is missing or already destroyed.
			if (activity != null && !activity.isDestroyed()) {
				mainActivity.runOnUiThread(new LoadExamplesResultTask(this, tattoos));
			}
		}
	}
