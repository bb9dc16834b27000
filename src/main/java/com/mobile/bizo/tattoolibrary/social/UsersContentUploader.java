/*
 * Runs the user-facing steps that queue a photo upload. upload first checks the uploader is live.
 * The author then comes from the photo database or from activity.pickGoogleAccount, and a category
 * is chosen in a single-choice dialog, or 0 when there are none. The terms dialog shows until its
 * accepted flag is stored. Finally a PendingUpload record is stored and the activity is asked to
 * check for updates. Each cancel reports onFailed with userCanceled true, while errors in the
 * final step report false. destroy clears the activity and dismisses both dialogs, after which
 * upload throws.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;

import java.util.List;

public class UsersContentUploader {
	public interface UploadCallback {
		void onSucceeded(UsersContentUploader uploader);
		/**
		 * @param userCanceled true if user choosed not to upload photo, false in any other case
		 */
		void onFailed(UsersContentUploader uploader, boolean userCanceled);
	}
	
	protected MainActivity activity;
	/**
	 * Once set by destroy, it is never reset, so a destroyed uploader is replaced rather than
	 * reused.
	 */
	protected boolean destroyed;
	protected int selectedCategoryId;
	protected AlertDialog uploadDialog;
	protected AlertDialog termsDialog;
	
	public UsersContentUploader(MainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Puts the encoded full path in front of the last segment, so two same-named files in
	 * different folders give different keys for the duplicate check in enqueueUpload.
	 */
	public static String buildFileName(Uri localUri) {
		// Adding full path to file name, so we won't have issues with same names, but in different folders
		return StringUtils.encodePath(localUri.getPath()) + localUri.getLastPathSegment();
	}
	
	/**
	 * Each dismiss is wrapped because a dialog that was never created is still null, and the
	 * resulting exception is swallowed.
	 */
	public void destroy() {
		destroyed = true;
		activity = null;
		
		try {
			uploadDialog.dismiss();
		} catch (Throwable e) {
		}
		
		try {
			termsDialog.dismiss();
		} catch (Throwable e) {
		}
	}
	
	protected PhotoDatabase getStorage() {
		return ((TattooLibraryApp)activity.getApplication()).getPhotoDatabase();
	}
	
	public void upload(final Uri localUri, final boolean isGuestUser, final UploadCallback callback) {
		if(destroyed) {
			throw new RuntimeException("This uploader is destroyed, create a new one");
		}
		
		uploadAfterLogin(localUri, isGuestUser, callback);
	}
	
	protected void uploadAfterLogin(final Uri localUri, final boolean isGuestUser, final UploadCallback callback) {
		String author = null;
		
		try {
			// Failing to read the author is treated the same as having none, which leads to the
			// account prompt.
			author = getStorage().getLocalAuthor();
		} catch(Throwable e) {			
		}

		if(author != null) {
			chooseCategory(localUri, isGuestUser, author, callback);
		} else {
			activity.pickGoogleAccount(new MainActivity.AccountCallback() {
				@Override
				public void onSuccess(String loggedAs) {
					try {
						// Saving the picked account is best-effort. The upload goes on with
						// loggedAs even if saving fails, and the next upload will then prompt
						// again.
						getStorage().setLocalAuthor(loggedAs);
					} catch(Throwable e) {
						
					}
					
					chooseCategory(localUri, isGuestUser, loggedAs, callback);
				}
				
				@Override
				public void onFailure() {
					// A failed or abandoned account pick is reported as a user cancel.
					if(callback != null)
						callback.onFailed(UsersContentUploader.this, true);
				}
			});
		}
	}
	
	protected void chooseCategory(final Uri localUri, final boolean isGuestUser, final String authorName, final UploadCallback callback) {
		List<Category> categories = null;
		try {
			categories = getStorage().getCategories();
		} catch(Throwable e) {
			// A storage failure here falls back to the same default-category path as an empty
			// list.
			Logger.debug("TattooResultPhoto", "Getting categories has failed", e);
			categories = null;
		}
		
		if(categories == null || categories.isEmpty()) {
			// If no categories requested then use default category (id == 0)
			checkTermsAndUpload(localUri, isGuestUser, authorName, 0, callback);
		} else {
			final List<Category> categoryList = categories;
			String[] items = new String[categoryList.size()];
			
			for(int i=0;i<categoryList.size();i++) {
				items[i] = categoryList.get(i).getName();
			}
			
			// Preselects the first category to match checked index 0 in the dialog. Otherwise,
			// pressing OK without touching the list would send a value left from an earlier
			// upload.
			selectedCategoryId = categoryList.get(0).getId();
			
			uploadDialog = new AlertDialog.Builder(activity)
			.setTitle(AppResources.StringRes.users_content_select_category_title)
			.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					// Kept in a field because the anonymous listener needs mutable state that the
					// OK button later reads.
					selectedCategoryId = categoryList.get(choice).getId();
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkTermsAndUpload(localUri, isGuestUser, authorName, selectedCategoryId, callback);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(callback != null)
						callback.onFailed(UsersContentUploader.this, true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back-press and outside-touch cancels are reported the same way as the Cancel
					// button.
					if(callback != null)
						callback.onFailed(UsersContentUploader.this, true);
				}
			}).show();
		}
	}
	
	protected void enqueueUpload(Uri localUri, boolean isGuestUser, String authorName, int categoryId, UploadCallback callback) {
		try {
			String fileName = buildFileName(localUri);
			
			// The duplicate check is keyed on (fileName, author). Uploading the same path again as
			// the same author adds no second record, but still reports success.
			if(!getStorage().hasUploadByAuthor(fileName, authorName)) {
				PendingUpload pu = new PendingUpload(authorName, fileName, categoryId, localUri.toString(), isGuestUser);
				getStorage().addUpload(pu);
			}

			// Called whether or not a record was added.
			activity.checkUsersContentUpdates();

			if(callback != null)
				callback.onSucceeded(UsersContentUploader.this);
		} catch(Throwable e) {
			Logger.debug("TattooResultPhoto", "upload has failed", e);
			if(callback != null)
				callback.onFailed(UsersContentUploader.this, false);
		}
	}
	
	protected void checkTermsAndUpload(final Uri localUri, final boolean isGuestUser, final String authorName, final int categoryId, final UploadCallback callback) {
		
		// The flag is set only on Proceed, so cancelling leaves it unset and the dialog appears
		// again next time.
		if(UsageManager.isUsersContentTermsDialogShowed(activity)) {
			enqueueUpload(localUri, isGuestUser, authorName, categoryId, callback);
		} else {
			final String url = ((TattooLibraryApp)activity.getApplication()).getTermsOfUseUrl();
			// The terms URL is formatted into the string resource, then parsed as HTML so it shows
			// as a link.
			Spanned message = Html.fromHtml(activity.getString(AppResources.StringRes.users_content_terms_message, url));
			
			termsDialog = new AlertDialog.Builder(activity)
			.setTitle(AppResources.StringRes.users_content_terms_title)
			.setMessage(message)
			.setPositiveButton(AppResources.StringRes.users_content_terms_proceed, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UsageManager.setUsersContentTermsDialogShowed(activity, true);
					enqueueUpload(localUri, isGuestUser, authorName, categoryId, callback);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(callback != null)
						callback.onFailed(UsersContentUploader.this, true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(callback != null)
						callback.onFailed(UsersContentUploader.this, true);
				}
			})
			.create();
			
			// The message TextView is only available once the dialog is shown. Setting
			// LinkMovementMethod here makes the link in the message clickable.
			termsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					((TextView)termsDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
			
			termsDialog.show();
		}
	}
}
