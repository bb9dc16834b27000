/*
 * Lists gallery authors with rank, photo, name and like count, fetched on a background thread and
 * posted back to the UI thread. The local author is read from PhotoDatabase. If one is set, the
 * ranking loads at once. If not, a login text covers the list, and the account picker starts right
 * away unless the "disableAutostartLogin" argument is true. A picked account is saved as the local
 * author and then used to load the ranking. Rows are built in code with a fixed child order and
 * reused. Row taps go to the host activity, which must implement Callback.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Authors ranked by the likes of their photos, the local author ("me") highlighted. The local
 * author is needed to ask for the ranking; without one the fragment asks for the account, at once
 * unless "disableAutostartLogin", else on a tap.
 */
public class UsersContentRankingFragment extends BaseTattooFragment2 {
	public interface Callback {
		void onAuthorClicked(UsersContentRankingFragment fragment, AuthorInfo author);
	}

	protected ArrayAdapter<AuthorInfo> adapter;
	protected TextView loginView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		FrameLayout root = new FrameLayout(activity);
		ListView list = new ListView(activity);
		adapter = new ArrayAdapter<AuthorInfo>(activity, 0, new ArrayList<AuthorInfo>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused. The cast holds because every row this adapter returns
				// comes from createRow.
				return bindRow(convertView != null ? (LinearLayout) convertView : createRow(getContext()), getItem(position));
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((Callback) getActivity()).onAuthorClicked(UsersContentRankingFragment.this, adapter.getItem(position));
			}
		});
		root.addView(list);

		loginView = new TextView(activity);
		loginView.setText(R.string.users_content_account_info);
		loginView.setGravity(Gravity.CENTER);
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// Added after the list, so in the FrameLayout it is drawn over it while visible.
		root.addView(loginView);

		String author = null;
		try {
			author = getTattooApp().getPhotoDatabase().getLocalAuthor();
		} catch (Throwable e) {
			// A failed read leaves author null, which is treated as not logged in.
			Logger.error("UsersContentRanking", "Error while getting local author", e);
		}
		loginView.setVisibility(author == null ? View.VISIBLE : View.GONE);
		if (author != null) {
			loadRanking(author);
		} else if (getArguments() == null || !getArguments().getBoolean("disableAutostartLogin")) {
			login();
		}
		return root;
	}

	protected void login() {
		getMainActivity().pickGoogleAccount(new MainActivity.AccountCallback() {
			@Override
			public void onSuccess(String accountName) {
				try {
					// If saving fails, the error is only logged and the ranking still loads for
					// this account.
					getTattooApp().getPhotoDatabase().setLocalAuthor(accountName);
				} catch (Throwable e) {
					Logger.error("UsersContentRanking", "Error while saving local author", e);
				}
				// The view can be gone by the time the picker answers. In that case only the
				// author is saved.
				if (getView() != null) {
					loginView.setVisibility(View.GONE);
					loadRanking(accountName);
				}
			}

			@Override
			public void onFailure() {
			}
		});
	}

	/**
	 * Asks the server off the main thread. The author is sent by hash (as on the photos), with the
	 * account name before '@' as the shown name and no photo.
	 */
	protected void loadRanking(final String author) {
		// Taken on the main thread before the thread starts; the background work uses this
		// reference, not the fragment.
		final TattooLibraryApp app = getTattooApp();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AuthorInfo> ranking = null;
				try {
					// The shown name is the part before the first '@': "abc@xyz" gives "abc", and
					// a name without '@' is used whole.
					ranking = UsersContentDownloadingService.fetchRanking(app, StringUtils.hash(author), author.split("@")[0], "");
				} catch (Throwable e) {
					Logger.error("UsersContentRanking", "Error while getting ranking", e);
				}
				// Null here means the fetch failed, and the UI step then shows a toast.
				final List<AuthorInfo> result = ranking;
				// A null activity means the fragment is detached, and the result is dropped.
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The view may have been destroyed between the post and this run, and
							// the adapter must not be touched then.
							if (getView() == null) {
								return;
							}
							if (result != null) {
								adapter.clear();
								adapter.addAll(result);
							} else {
								Toast.makeText(getActivity(), R.string.loading_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Row: rank, photo, name, likes.
	 */
	protected LinearLayout createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp in pixels. At density 2 this is 16 px.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.addView(new TextView(context));
		ImageView photo = new ImageView(context);
		photo.setPadding(padding, 0, padding, 0);
		// 7 × 5 padding units, which is 56 × 40 dp, or 112 × 80 px at density 2.
		row.addView(photo, new LinearLayout.LayoutParams(padding * 7, padding * 5));
		row.addView(new TextView(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(new TextView(context));
		return row;
	}

	/**
	 * Child indexes follow createRow: 0 is the rank, 1 the photo, 2 the name and 3 the likes.
	 */
	protected LinearLayout bindRow(LinearLayout row, AuthorInfo author) {
		((TextView) row.getChildAt(0)).setText(author.getRank() + ".");
		((TextView) row.getChildAt(2)).setText(author.getName());
		((TextView) row.getChildAt(3)).setText(String.valueOf(author.getAllLikesCount()));
		// The highlight has alpha 0x40, about a quarter opaque. Other rows are set to transparent
		// explicitly, because a recycled row may still carry the highlight.
		row.setBackgroundColor(author.isMe() ? 0x402196F3 : Color.TRANSPARENT);
		loadAuthorPhoto(getMainActivity().getThumbPicasso(), author, (ImageView) row.getChildAt(1));
		return row;
	}

	static void loadAuthorPhoto(Picasso picasso, AuthorInfo author, ImageView view) {
		int defaultPhoto = R.drawable.users_content_ranking_default_photo;
		// Cancels any load still running for a recycled view, so an earlier author's photo cannot
		// land in this row.
		picasso.cancelRequest(view);
		// A null or empty URL shows the default photo straight away, without a request.
		if (author.getPhotoUrl() != null && author.getPhotoUrl().length() > 0) {
			picasso.load(author.getPhotoUrl()).error(defaultPhoto).placeholder(defaultPhoto).fit().centerCrop().into(view);
		} else {
			view.setImageResource(defaultPhoto);
		}
	}
}
