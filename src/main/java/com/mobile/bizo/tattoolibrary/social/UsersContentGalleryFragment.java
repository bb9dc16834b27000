/*
 * Shows photo ids in a three-column grid and reloads them on every resume and every change of sort
 * order. The arguments choose the starting order and whether only the local author's photos are
 * listed. refresh then takes ids from the local PhotoDatabase, filtered by the author's hash, or
 * from MainActivity's popular or recent lists. Photo taps and the upload button are passed to the
 * host activity, which must implement Callback. Thumbnails load through the activity's Picasso
 * under REQUEST_TAG, and these loads are cancelled when the view is destroyed.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the users' photos, by likes or by date, all of them or only the local author's
 * ("defaultSortOrderIndex", "defaultOnlyMine"). The sort button switches the order; the upload
 * button (unless "hideUpload") asks the host for a photo to publish.
 */
public class UsersContentGalleryFragment extends BaseTattooFragment2 {
	/**
	 * The host activity is cast to this interface at tap time, so a host that does not implement
	 * it fails with ClassCastException on the first tap.
	 */
	public interface Callback {
		void onPhotoClicked(UsersContentGalleryFragment fragment, List<Integer> photosIds, int index);

		void onUploadClicked(UsersContentGalleryFragment fragment);
	}

	public enum SortOrder {
		LIKES(R.string.users_content_tab_popular), DATE(R.string.users_content_tab_newest);

		public final int titleRes;

		SortOrder(int titleRes) {
			this.titleRes = titleRes;
		}
	}

	protected static final int COLUMNS = 3;
	protected static final String REQUEST_TAG = "usersContentGallery";

	protected SortOrder sortOrder;
	protected boolean onlyMine;
	protected Button sortButton;
	protected UsersContentAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		// The stored value is an index into SortOrder.values(): 0 is LIKES and 1 is DATE.
		sortOrder = SortOrder.values()[args.getInt("defaultSortOrderIndex", 0)];
		onlyMine = args.getBoolean("defaultOnlyMine");
		MainActivity activity = getMainActivity();

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(activity);
		root.addView(bar);

		sortButton = new Button(activity);
		sortButton.setText(sortOrder.titleRes);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps through the values in turn: LIKES (0) gives (0 + 1) % 2 = 1, which is
				// DATE, and DATE gives (1 + 1) % 2 = 0, which is LIKES again.
				sortOrder = SortOrder.values()[(sortOrder.ordinal() + 1) % SortOrder.values().length];
				sortButton.setText(sortOrder.titleRes);
				refresh();
			}
		});
		bar.addView(sortButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (!args.getBoolean("hideUpload")) {
			Button upload = new Button(activity);
			upload.setText(R.string.photo_publish_info);
			upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Callback) getActivity()).onUploadClicked(UsersContentGalleryFragment.this);
				}
			});
			bar.addView(upload, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		// Square cells a third of the screen width wide. On a 1080 px wide screen each thumbnail
		// is 360 × 360 px.
		int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		adapter = new UsersContentAdapter(activity, new Point(size, size), activity.getDefaultThumb(), activity.getThumbPicasso(), REQUEST_TAG, new ArrayList<Integer>());
		GridView grid = new GridView(activity);
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copies every id the adapter holds, so the host gets the whole list and position
				// points at the tapped photo in it.
				List<Integer> ids = new ArrayList<Integer>();
				for (int i = 0; i < adapter.getCount(); i++) {
					ids.add(adapter.getItem(i));
				}
				((Callback) getActivity()).onPhotoClicked(UsersContentGalleryFragment.this, ids, position);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Photos published, liked or deleted meanwhile (and synced) show up on return.
		refresh();
	}

	@Override
	public void onDestroyView() {
		// Drops thumbnail requests still pending for this grid, so they do not finish into views
		// that are being removed.
		getMainActivity().getThumbPicasso().cancelTag(REQUEST_TAG);
		super.onDestroyView();
	}

	protected void refresh() {
		List<Integer> ids = new ArrayList<Integer>();
		if (onlyMine) {
			try {
				PhotoDatabase database = getTattooApp().getPhotoDatabase();
				String author = database.getLocalAuthor();
				// With no local author, the id list stays empty and the grid is cleared.
				if (author != null) {
					if (sortOrder == SortOrder.LIKES) {
						// The author is passed by hash, the form in which the photos' authors are
						// stored.
						database.getIdsSortedByLikes(false, false, null, StringUtils.hash(author), null, null, ids);
					} else {
						database.getIdsSortedByDate(false, false, null, StringUtils.hash(author), null, null, ids);
					}
				}
			} catch (Throwable e) {
				Logger.error("UsersContentGallery", "Error while getting own photos", e);
				// On failure, any ids added so far are discarded, so an error shows an empty grid
				// rather than a partial one.
				ids.clear();
			}
		} else if (sortOrder == SortOrder.LIKES) {
			ids = getMainActivity().getPopularPhotos(null, null, null, null);
		} else {
			ids = getMainActivity().getRecentPhotos(null, null, null, null);
		}
		// Replaces the whole content, so each refresh shows only the current result.
		adapter.clear();
		adapter.addAll(ids);
	}
}
