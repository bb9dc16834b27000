package com.mobile.bizo.tattoolibrary.social;

import android.net.Uri;

import com.mobile.bizo.tattoolibrary.MainActivity;

/**
 * Owned by MainActivity: runs the upload flow (UsersContentUploader) for a photo. Each upload gets
 * a new uploader; the one running is destroyed by a new upload or by close().
 */
public class UsersContentManager {
	protected MainActivity activity;
	protected UsersContentUploader uploader;

	public UsersContentManager(MainActivity activity) {
		this.activity = activity;
	}

	public void upload(Uri photoUri, boolean isGuest, UsersContentUploader.UploadCallback callback) {
		if (uploader != null) {
			uploader.destroy();
		}
		uploader = new UsersContentUploader(activity);
		uploader.upload(photoUri, isGuest, callback);
	}

	public void close() {
		if (uploader != null) {
			uploader.destroy();
			uploader = null;
		}
		activity = null;
	}
}
