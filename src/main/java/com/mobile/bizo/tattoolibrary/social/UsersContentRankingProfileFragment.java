/*
 * Shows one author's profile, built in code: a header with the author's photo, name and total
 * likes, then a three-column grid of that author's photo ids from the photo database, most liked
 * first. A tap passes the whole id list and the tapped position to the hosting activity, which
 * must implement Callback or the cast fails. Every thumbnail request carries REQUEST_TAG, so
 * onDestroyView can cancel the pending ones in one call.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One author ("author", an AuthorInfo): photo, name, likes of all photos, and the author's photos
 * (most liked first).
 */
public class UsersContentRankingProfileFragment extends BaseTattooFragment2 {
	public interface Callback {
		void onProfilePhotoClicked(UsersContentRankingProfileFragment fragment, List<Integer> photosIds, int index);
	}

	protected static final int COLUMNS = 3;
	protected static final String REQUEST_TAG = "usersContentProfile";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing "author" entry leaves author null, and the header setup below then throws.
		AuthorInfo author = (AuthorInfo) getArguments().getSerializable("author");
		MainActivity activity = getMainActivity();

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = new LinearLayout(activity);
		header.setGravity(Gravity.CENTER_VERTICAL);
		// 8dp in pixels; at density 2 this is 16 px, which makes the photo square (padding * 8)
		// 128 px.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		ImageView photo = new ImageView(activity);
		header.addView(photo, new LinearLayout.LayoutParams(padding * 8, padding * 8));
		TextView name = new TextView(activity);
		name.setPadding(padding, 0, padding, 0);
		name.setText(author.getName());
		// Zero width with weight 1 gives the name all the space left over and pushes the likes
		// count to the right edge.
		header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView likes = new TextView(activity);
		likes.setText(String.valueOf(author.getAllLikesCount()));
		header.addView(likes);
		root.addView(header);
		UsersContentRankingFragment.loadAuthorPhoto(activity.getThumbPicasso(), author, photo);

		// Final because the click listener reads this same list later to pass it to the callback.
		final List<Integer> ids = new ArrayList<Integer>();
		try {
			getTattooApp().getPhotoDatabase().getIdsSortedByLikes(false, false, null, author.getId(), null, null, ids);
		} catch (Throwable e) {
			Logger.error("UsersContentProfile", "Error while getting author's photos", e);
			// A failed query may have filled part of the list, so clearing it shows an empty grid
			// instead of a partial one.
			ids.clear();
		}
		// Square cells a third of the screen wide: at 1080 px each thumbnail is 360x360.
		int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		GridView grid = new GridView(activity);
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(new UsersContentAdapter(activity, new Point(size, size), activity.getDefaultThumb(), activity.getThumbPicasso(), REQUEST_TAG, ids));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((Callback) getActivity()).onProfilePhotoClicked(UsersContentRankingProfileFragment.this, ids, position);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	@Override
	public void onDestroyView() {
		// Stops this view's pending thumbnail loads before the view goes.
		getMainActivity().getThumbPicasso().cancelTag(REQUEST_TAG);
		super.onDestroyView();
	}
}
