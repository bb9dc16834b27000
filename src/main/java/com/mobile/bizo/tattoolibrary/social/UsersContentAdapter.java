/*
 * Binds a list of integer ids to grid cells. Each position's id is resolved through the activity
 * into a UsersContentItem, whose publish date, like count and important flag fill the cell.
 * Picasso loads the thumbnail under a shared request tag. Cells are recycled through a view holder
 * kept as the view's tag, and every inflated thumbnail view is remembered so clearImages can drop
 * all their drawables at once. A progress bar is shown on each bind and hidden when Picasso
 * reports success or error, or at once when there is no URL.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentAdapter extends ArrayAdapter<Integer> {
	protected LayoutInflater inflater;
	protected MainActivity activity;
	/**
	 * Only inflation in getView adds to this set, and nothing in this class removes entries, so it
	 * holds every thumbnail view this adapter has created.
	 */
	protected Set<UsersContentThumbImageView> thumbViews = new HashSet<UsersContentThumbImageView>();
	protected Point thumbSize;
	/**
	 * Used in two ways: set directly on cells with no URL, and wrapped in errorDrawable as
	 * Picasso's error image, so a failed load looks the same as a missing one.
	 */
	protected Bitmap placeholder;
	protected BitmapDrawable errorDrawable;
	protected Picasso picasso;
	/**
	 * Every load is tagged with this value, so the requests can be handled as a group through
	 * Picasso's tag-based calls.
	 */
	protected String requestTag;
	
	public UsersContentAdapter(MainActivity activity, Point thumbSize, Bitmap placeholder, Picasso picasso, String requestTag, List<Integer> objects) {
		super(activity, AppResources.LayoutRes.users_content_item_layout, objects);
		
		this.activity = activity;
		this.thumbSize = thumbSize;
		this.placeholder = placeholder;
		this.picasso = picasso;
		this.requestTag = requestTag;
		this.inflater = LayoutInflater.from(activity);
		this.errorDrawable = new BitmapDrawable(placeholder);
	}

	/**
	 * Sets a null drawable on every tracked thumbnail, including views that are not on screen.
	 * Pending Picasso loads are not cancelled here, so one of them can still set an image later.
	 */
	public void clearImages() {
		for (UsersContentThumbImageView v : thumbViews) {
			v.setImageDrawable(null);
		}
	}
	
	/**
	 * getItem gives the Integer id at this position, and the activity maps it to an item. getView
	 * treats a null result as an empty cell.
	 */
	protected UsersContentItem getItemAt(int position) {
		return activity.getUsersContentPhoto(getItem(position));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UsersContentItem item = getItemAt(position);
		UsersContentThumbImageView imageView;
		TextView dateView;
		TextView likesView;
		ImageView importantView;
		ProgressBar loadingView;
		
		// A recycled view with no tag has no holder to reuse, so a fresh cell is inflated.
		// Inflating with a null parent means the layout root gets no layout params, which is why
		// they are set on every bind below.
		if(convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.users_content_item_layout, null);
			imageView = (UsersContentThumbImageView)convertView.findViewById(AppResources.IdRes.usersContentItem_thumb);
			dateView = (TextView)convertView.findViewById(AppResources.IdRes.usersContentItem_date);
			likesView = (TextView)convertView.findViewById(AppResources.IdRes.usersContentItem_likes);
			importantView = (ImageView)convertView.findViewById(AppResources.IdRes.usersContentItem_important);
			loadingView = (ProgressBar) convertView.findViewById(AppResources.IdRes.usersContentItem_loading);
			convertView.setTag(new UsersContentViewHolder(imageView, dateView, likesView, importantView, loadingView));
			thumbViews.add(imageView);
		} else {
			UsersContentViewHolder holder = (UsersContentViewHolder)convertView.getTag();
			imageView = holder.thumbView;
			dateView = holder.dateView;
			likesView = holder.likesView;
			importantView = holder.importantView;
			loadingView = holder.loadingView;
		}

		// Fixes each cell to thumbSize.x by thumbSize.y pixels. The params are
		// AbsListView.LayoutParams because the parent is a list or grid.
		convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
		dateView.setText(item != null ? item.getPublishDate() : "");
		// Appending "" turns the count into a String. Passing the int alone would call
		// setText(int) and look it up as a string resource id.
		likesView.setText((item != null ? item.getLikes() : 0) + "");
		// INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not shift
		// between items.
		importantView.setVisibility(item != null && item.isImportant() ? View.VISIBLE : View.INVISIBLE);
		
		// A null item gives a null URL, which sends the bind down the placeholder branch.
		String imageUrl = item != null ? UsersContentDownloadingService.thumbUrl((TattooLibraryApp) activity.getApplication(), item.getId()) : null;

		// Shown on every bind, then hidden by whichever branch below finishes the image.
		loadingView.setVisibility(View.VISIBLE);

		if(imageUrl != null && imageUrl.length() > 0) {
			// A final copy is needed so the anonymous Callback can capture the progress bar.
			final ProgressBar loading = loadingView;

			// Picasso's into() on a recycled ImageView replaces any earlier request for that view,
			// so the previous position's thumbnail cannot land here. Both callbacks hide the
			// progress bar. On error the errorDrawable is what is shown.
			picasso.load(imageUrl).
					tag(requestTag).
					error(errorDrawable).
					into(imageView, new Callback() {
						@Override
						public void onError(Exception e) {
							hideProgressFrom(UsersContentAdapter.this, loading);
						}

						@Override
						public void onSuccess() {
							hideProgressFrom(UsersContentAdapter.this, loading);
						}
					});
		} else {
			// The recycled view may still have a pending load from its previous item. Without this
			// cancel, that load could overwrite the placeholder.
			picasso.cancelRequest(imageView);
			imageView.setImageBitmap(placeholder);
			hideProgress(loadingView);
		}

		return convertView;
	}

	/**
	 * Static entry point used by the anonymous callbacks to reach the private hideProgress on the
	 * adapter.
	 */
	static void hideProgressFrom(UsersContentAdapter parent, ProgressBar loading) {
		parent.hideProgress(loading);
	}

	private void hideProgress(ProgressBar loading) {
		loading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stored as a cell's tag at inflation so rebinding skips the findViewById lookups.
	 */
	protected static class UsersContentViewHolder {
		public final UsersContentThumbImageView thumbView;
		public final TextView dateView;
		public final TextView likesView;
		public final ImageView importantView;
		public final ProgressBar loadingView;
		
		public UsersContentViewHolder(UsersContentThumbImageView thumbView, TextView dateView, TextView likesView, ImageView importantView, ProgressBar loadingView) {
			this.thumbView = thumbView;
			this.dateView = dateView;
			this.likesView = likesView;
			this.importantView = importantView;
			this.loadingView = loadingView;
		}
	}
}
