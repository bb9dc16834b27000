/*
 * Loads the saved photo list on a background task each time the view is created. It copies the
 * results into the photos field on the UI thread and shows them through PhotosAdapter. The empty
 * view is shown when the list is empty. removePhoto only edits the list, and refresh then redraws
 * it. Clicks pass a copy of the list to the attached activity, which must implement Callback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid of the photos the user saved (PictureFilesManager), newest first. A tap hands the whole
 * list and the index to the host's Callback.
 */
public class GalleryFragment extends BaseTattooFragment2 {

    public interface Callback {
        void onPhotoSelected(GalleryFragment gallery, List<PictureFilesManager.PictureItem> photos, int index);
    }

    protected Callback callback;
    protected final List<PictureFilesManager.PictureItem> photos = new ArrayList<PictureFilesManager.PictureItem>();
    protected GridView grid;
    protected View emptyView;
    protected PhotosAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement Callback.
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery, container, false);
        grid = (GridView) view.findViewById(R.id.gallery_grid);
        emptyView = view.findViewById(R.id.gallery_empty);
        adapter = new PhotosAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (callback != null) {
                    // A copy is passed, so changes made by the receiver leave the grid's list
                    // untouched.
                    callback.onPhotoSelected(GalleryFragment.this, new ArrayList<PictureFilesManager.PictureItem>(photos), position);
                }
            }
        });
        loadPhotos();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a refresh after the view is gone skips the views.
        grid = null;
        emptyView = null;
        super.onDestroyView();
    }

    /**
     * Removes every item with that uri without redrawing. Call refresh afterwards.
     */
    public void removePhoto(Uri uri) {
        Iterator<PictureFilesManager.PictureItem> it = photos.iterator();
        while (it.hasNext()) {
            if (it.next().uri.equals(uri)) {
                it.remove();
            }
        }
    }

    /**
     * Shows the current list again.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected void loadPhotos() {
        // Runs from onCreateView, where getActivity is set. The background task holds only the
        // application context.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, List<PictureFilesManager.PictureItem>>() {
            @Override
            protected List<PictureFilesManager.PictureItem> doInBackground(Void... params) {
                return PictureFilesManager.getPictureFiles(context);
            }

            @Override
            protected void onPostExecute(List<PictureFilesManager.PictureItem> result) {
                // Runs on the UI thread and replaces the whole list before refreshing.
                photos.clear();
                photos.addAll(result);
                refresh();
            }
        }.execute();
    }

    protected class PhotosAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public PictureFilesManager.PictureItem getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            // Cells are square, with side equal to the grid width divided by the column count. For
            // example, 1080 / 3 = 360 px. Math.max guards against a column count below 1.
            int size = parent.getWidth() / Math.max(1, grid.getNumColumns());
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            MainActivity activity = getMainActivity();
            // Before layout the size is 0, so no load is started.
            if (activity != null && size > 0) {
                // The thumbnail is decoded at the cell size and center-cropped to fill the square.
                activity.getThumbPicasso().load(getItem(position).uri).resize(size, size).centerCrop().into(imageView);
            }
            return imageView;
        }
    }
}
