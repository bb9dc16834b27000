/*
 * Builds ACTION_SEND intents that share an image or video URI to a chosen app package, with a
 * second package as fallback. buildShareIntent is where the extras are filled and the package is
 * chosen, and it returns null when no activity can handle the result. The per-app factories only
 * pass packages, flags and a MIME type to it. getShareTargets keeps the image intents that
 * resolve, each paired with a selector icon in a fixed order, so apps that are not installed are
 * left out of the list.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ShareIntents {

	/** Target app to share to, together with the icon resource for its selector */
	public static class ShareTarget {
		public final int iconRes;
		public final Intent intent;

		public ShareTarget(Intent intent, int icon) {
			this.intent = intent;
			this.iconRes = icon;
		}
	}

	public final static String PACKAGE_YOUTUBE = "com.google.android.youtube";
	public final static String PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String PACKAGE_TRILL = "com.ss.android.ugc.trill";
	public static final String PACKAGE_MUSICALLY = "com.zhiliaoapp.musically";
	public final static String PACKAGE_FACEBOOK = "com.facebook.katana";
	public final static String PACKAGE_GMAIL = "com.google.android.gm";
	public final static String PACKAGE_MAIL = "com.android.mail";
	public final static String PACKAGE_GOOGLE_PLUS = "com.google.android.apps.plus";
	public final static String PACKAGE_HANGOUTS = "com.google.android.talk";
	public final static String PACKAGE_BLUETOOTH = "com.android.bluetooth";
	public final static String PACKAGE_MMS = "com.android.mms";
	public final static String MIME_PNG = "image/png";
	public final static String MIME_VIDEO = "video/*";

	private ShareIntents() {
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		// Accepts null, so factory results can be passed straight in; resolveActivity gives null
		// when no installed activity handles the intent.
		return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static ShareTarget createOtherShareTarget(Context context, Uri screen, String shareSubject, String shareText) {
		// Pairs the generic share intent, built with the email extra and no package arguments,
		// with the other-target icon; the intent inside may be null when nothing resolves.
		return new ShareIntents.ShareTarget(createShareIntent(context, screen, true, shareSubject, shareText, null, null), R.drawable.share_other_selector);
	}

	private static Intent createShareIntent(Context context, Uri screen, boolean includeEmail, String shareSubject, String shareText, String appPackage, String alternativeAppPackage) {
		// Image factories route through here, which fixes the MIME type to image/png.
		return buildShareIntent(context, screen, includeEmail, shareSubject, shareText, appPackage, alternativeAppPackage, MIME_PNG);
	}

	private static Intent buildShareIntent(Context context, Uri screen, boolean includeEmail, String shareSubject, String shareText, String appPackage, String alternativeAppPackage, String mime) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mime);

		if (includeEmail) {
			shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
		}
		if (shareSubject != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		}
		// Text is always present: null becomes an empty string, while a null subject leaves the
		// subject extra out.
		shareIntent.putExtra(Intent.EXTRA_TEXT, (shareText != null) ? shareText : "");
		shareIntent.putExtra(Intent.EXTRA_STREAM, screen);
		try {
			// The lookup only checks that appPackage is installed: success targets it, and
			// NameNotFoundException switches to alternativeAppPackage, for example PACKAGE_GMAIL
			// falling back to PACKAGE_MAIL.
			context.getPackageManager().getPackageInfo(appPackage, 0);
			shareIntent.setPackage(appPackage);
		} catch (PackageManager.NameNotFoundException e) {
			shareIntent.setPackage(alternativeAppPackage);
		}

		// Returns null rather than an unresolvable intent; addShareTarget and canResolveIntent
		// both accept that null.
		return canResolveIntent(context, shareIntent) ? shareIntent : null;
	}

	private static boolean addShareTarget(List<ShareTarget> result, Intent intent, int icon) {
		// The boolean tells whether a target was added; getShareTargets ignores it.
		if (intent != null) {
			result.add(new ShareTarget(intent, icon));
			return true;
		}

		return false;
	}

	/** Creates list of share targets of possible share apps on given device */
	public static List<ShareTarget> getShareTargets(Context context, Uri screen, String shareSubject, String shareText) {
		List<ShareTarget> result = new ArrayList<>();

		// Call order sets display order; Bluetooth, video and other-target intents are not part of
		// this list.
		addShareTarget(result, createInstagramIntent(context, screen, shareSubject, shareText), R.drawable.share_instagram_selector);
		addShareTarget(result, createFacebookIntent(context, screen, shareSubject, shareText), R.drawable.share_fb_selector);
		addShareTarget(result, createGooglePlusIntent(context, screen, shareText), R.drawable.share_gplus_selector);
		addShareTarget(result, createGmailIntent(context, screen, shareSubject, shareText), R.drawable.share_email_selector);
		addShareTarget(result, createMmsIntent(context, screen, shareText), R.drawable.share_mms_selector);

		return result;
	}

	public static Intent createBluetoothIntent(Context context, Uri screen, String shareText) {
		return createShareIntent(context, screen, false, null, shareText, PACKAGE_BLUETOOTH, "");
	}

	public static Intent createGmailIntent(Context context, Uri screen, String shareSubject, String shareText) {
		return createShareIntent(context, screen, true, shareSubject, shareText, PACKAGE_GMAIL, PACKAGE_MAIL);
	}

	public static Intent createFacebookIntent(Context context, Uri screen, String shareSubject, String shareText) {
		return createFacebookIntentWithType(context, screen, shareSubject, shareText, MIME_PNG);
	}

	public static Intent createFacebookIntentWithType(Context context, Uri screen, String shareSubject, String shareText, String type) {
		// Takes the MIME type as a parameter so the same target can share video;
		// createFacebookIntent passes image/png.
		return buildShareIntent(context, screen, false, shareSubject, shareText, PACKAGE_FACEBOOK, "", type);
	}

	public static Intent createGooglePlusIntent(Context context, Uri screen, String shareText) {
		return createShareIntent(context, screen, true, null, shareText, PACKAGE_GOOGLE_PLUS, "");
	}

	public static Intent createInstagramIntent(Context context, Uri screen, String shareSubject, String shareText) {
		return createInstagramIntentWithType(context, screen, shareSubject, shareText, MIME_PNG);
	}

	public static Intent createInstagramIntentWithType(Context context, Uri screen, String shareSubject, String shareText, String type) {
		return buildShareIntent(context, screen, true, shareSubject, shareText, PACKAGE_INSTAGRAM, "", type);
	}

	public static Intent createMmsIntent(Context context, Uri screen, String shareText) {
		// Targets PACKAGE_MMS, or PACKAGE_HANGOUTS when the former is not installed.
		return createShareIntent(context, screen, true, null, shareText, PACKAGE_MMS, PACKAGE_HANGOUTS);
	}

	public static Intent createTikTokIntent(Context context, Uri screen) {
		return buildShareIntent(context, screen, false, null, null, PACKAGE_TRILL, PACKAGE_MUSICALLY, MIME_VIDEO);
	}

	public static Intent createYouTubeIntent(Context context, Uri screen, String shareSubject, String shareText) {
		return buildShareIntent(context, screen, false, shareSubject, shareText, PACKAGE_YOUTUBE, "", MIME_VIDEO);
	}
}
