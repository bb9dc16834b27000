/*
 * Dialog that offers camera or gallery as the photo source and reports the tap to the hosting
 * activity, which must implement OnPhotoSourceChosenCallback. The dialog is created without a
 * title and kept in a field so onStart can size its window. The layout id and the four view
 * lookups are separate overridable methods, so a subclass can supply another layout with its own
 * ids.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class PhotoSourceDialogFragment extends DialogFragment {

	private OnPhotoSourceChosenCallback callback;
	protected Dialog dialog;
	protected TextFitHelper textFitHelper;

	public interface OnPhotoSourceChosenCallback {
		public void onCameraSelected(PhotoSourceDialogFragment requester);
		public void onGallerySelected(PhotoSourceDialogFragment requester);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback fails at attach time, with a message
			// naming the host, rather than at the first tap.
			callback = (OnPhotoSourceChosenCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPhotoSourceChosenCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutResId(), container, false);

		findCameraLayout(root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this fragment so the host knows which dialog sent the choice.
				callback.onCameraSelected(PhotoSourceDialogFragment.this);
			}
		});
		TextFitTextView cameraButtonText = findCameraText(root);
		cameraButtonText.setMaxLines(1);
		
		findGalleryLayout(root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onGallerySelected(PhotoSourceDialogFragment.this);
			}
		});
		TextFitTextView galleryButtonText = findGalleryText(root);
		galleryButtonText.setMaxLines(1);

		// Both single-line labels are registered with one shared helper.
		textFitHelper = new TextFitHelper(50f);
		textFitHelper.addView(cameraButtonText);
		textFitHelper.addView(galleryButtonText);

		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// Requested on the freshly created dialog, before the fragment gives it a content view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	protected ViewGroup findCameraLayout(View root) {
		return (ViewGroup) root.findViewById(R.id.menu_source_camera_layout);
	}

	protected TextFitTextView findCameraText(View root) {
		return (TextFitTextView) root.findViewById(R.id.menu_source_camera_text);
	}

	protected ViewGroup findGalleryLayout(View root) {
		return (ViewGroup) root.findViewById(R.id.menu_source_gallery_layout);
	}

	protected TextFitTextView findGalleryText(View root) {
		return (TextFitTextView) root.findViewById(R.id.menu_source_gallery_text);
	}

	protected int getLayoutResId() {
		return R.layout.menu_source_dialog;
	}

	protected Point getDialogSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, a 1080 px wide screen gives 1026 x 718: the width is 95% of the screen and
		// the height is 70% of that width.
		int x = (int) (metrics.widthPixels * 0.95f);
		int y = (int) (x * 0.7f);
		return new Point(x, y);
	}

	@Override
	public void onStart() {
		super.onStart();
		Point size = getDialogSize();
		// dialog was stored by onCreateDialog, which the fragment lifecycle runs before onStart.
		dialog.getWindow().setLayout(size.x, size.y);
	}
}
