/*
 * The host activity must implement Callback. The arguments Bundle doubles as state: each load
 * writes the current index back into it, so next/previous and a recreated view resume from there.
 * loadPhoto detaches and cancels the previous LoadImageTask before starting another, and results
 * arriving after the view is gone are dropped with their bitmap recycled. The fragment owns the
 * shown bitmap and recycles the old one on each swap and in onDestroyView.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.tattoolibrary.social.UsersContentUploader;
import com.mobile.bizo.widget.TextFitHelper;

/**
 * Full-screen viewer of the photos given in the arguments ("photosUris", current "photoIndex").
 * Each photo is loaded with a LoadImageTask; share and delete go to the host's Callback unless
 * hidden by "hideShare"/"hideDelete"; with share hidden, publish uploads the photo to the users' gallery.
 */
public class ResultPhotoFragment extends BaseTattooFragment2 {
    public static final String PHOTOS_URIS_KEY = "photosUris";
    public static final String PHOTO_INDEX_KEY = "photoIndex";
    public static final String HIDE_DELETE_KEY = "hideDelete";
    /**
     * Besides hiding share, this flag makes the publish button visible.
     */
    public static final String HIDE_SHARE_KEY = "hideShare";

    public interface Callback {
        void onShareClicked(ResultPhotoFragment fragment, Uri uri);

        void onDeleteClicked(ResultPhotoFragment fragment, Uri uri);

        void onLoadError(ResultPhotoFragment fragment, Uri uri);
    }

    /**
     * Set in onAttach and cleared in onDetach; every click and load handler checks it for null.
     */
    protected Callback callback;
    /**
     * Set at the start of loadPhoto, before the bitmap arrives, so share, delete and publish act
     * on the page the indicator shows even while it loads.
     */
    protected Uri photoUri;
    protected TextFitHelper textFitHelper;
    protected ImageView imageView;
    protected TextView pageText;
    protected View progressView;
    /**
     * Owned by this fragment and recycled when replaced.
     */
    protected Bitmap bitmap;
    /**
     * The only load allowed to deliver a result; each loadPhoto replaces it.
     */
    protected LoadImageTask loadTask;

    /**
     * Whether the photo was already uploaded to the users' content.
     */
    public static boolean isPhotoPublished(TattooLibraryApp app, Uri uri) {
        // Looked up by the file name UsersContentUploader builds from the uri; a null uri counts
        // as not published.
        return uri != null && app.getPhotoDatabase().hasUpload(UsersContentUploader.buildFileName(uri));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement Callback.
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    protected int getLayoutId() {
        return R.layout.result_photo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        textFitHelper = new TextFitHelper();
        imageView = (ImageView) view.findViewById(R.id.result_image);

        setupHeader(view);
        setupContent(view);
        setupFooter(view);
        setupShareButton(view);
        setupListeners(view);
        setupAdditionalViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after onCreateView has set up pageText and progressView; getInt
        // returns 0 when no index was given.
        loadPhoto(getArguments().getInt(PHOTO_INDEX_KEY));
    }

    /**
     * Page indicator "n / count".
     */
    protected void setupHeader(View view) {
        pageText = (TextView) view.findViewById(R.id.result_page_indicator);
    }

    /**
     * Progress shown while a photo loads.
     */
    protected void setupContent(View view) {
        progressView = view.findViewById(R.id.result_progress);
    }

    protected void setupFooter(View view) {
        View deleteButton = view.findViewById(R.id.result_delete);
        if (deleteButton != null) {
            // The button keeps its click listener even when hidden; the listener also needs a
            // current uri.
            deleteButton.setVisibility(getArguments().getBoolean(HIDE_DELETE_KEY) ? View.GONE : View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && photoUri != null) {
                        callback.onDeleteClicked(ResultPhotoFragment.this, photoUri);
                    }
                }
            });
        }
    }

    protected void setupShareButton(View view) {
        View shareButton = view.findViewById(R.id.result_share);
        if (shareButton != null) {
            shareButton.setVisibility(getArguments().getBoolean(HIDE_SHARE_KEY) ? View.GONE : View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null && photoUri != null) {
                        callback.onShareClicked(ResultPhotoFragment.this, photoUri);
                    }
                }
            });
        }
        // Opened by the users' gallery's upload button (share hidden), the viewer publishes the photo instead, through
        // the share dialog's publish flow.
        View publishButton = view.findViewById(R.id.result_publish);
        // When share is shown, the publish button keeps the visibility the layout gives it and
        // gets no listener.
        if (publishButton != null && getArguments().getBoolean(HIDE_SHARE_KEY)) {
            publishButton.setVisibility(View.VISIBLE);
            publishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    // A photo that is already published only gets an info toast and is not
                    // uploaded again.
                    if (isPhotoPublished((TattooLibraryApp) activity.getApplication(), photoUri)) {
                        Toast.makeText(activity, R.string.photo_publish_info, Toast.LENGTH_LONG).show();
                    } else if (photoUri != null) {
                        ((MainActivity) activity).getUsersContentManager().upload(photoUri, true, new UsersContentUploader.UploadCallback() {
                            @Override
                            public void onFailed(UsersContentUploader uploader, boolean userCanceled) {
                                // Cancelling the upload gives no toast; only real failures report
                                // an error.
                                if (!userCanceled) {
                                    Toast.makeText(activity, R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSucceeded(UsersContentUploader uploader) {
                                Toast.makeText(activity, R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Previous/next buttons.
     */
    protected void setupListeners(View view) {
        View prev = view.findViewById(R.id.result_prev);
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreviousPhoto();
                }
            });
        }
        View next = view.findViewById(R.id.result_next);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextPhoto();
                }
            });
        }
    }

    /**
     * Hook for subclasses' own views.
     */
    protected void setupAdditionalViews(View view) {
    }

    protected Uri[] getPhotoUris() {
        Parcelable[] parcelables = getArguments().getParcelableArray(PHOTOS_URIS_KEY);
        // A missing array gives an empty result; each element is cast to Uri.
        Uri[] uris = new Uri[parcelables != null ? parcelables.length : 0];
        for (int i = 0; i < uris.length; ++i) {
            uris[i] = (Uri) parcelables[i];
        }
        return uris;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    protected void showNextPhoto() {
        int index = getArguments().getInt(PHOTO_INDEX_KEY);
        // At the last photo nothing happens, e.g. with 3 photos and index 2 the check 3 < 3 fails.
        if (index + 1 < getPhotoUris().length) {
            loadPhoto(index + 1);
        }
    }

    protected void showPreviousPhoto() {
        int index = getArguments().getInt(PHOTO_INDEX_KEY);
        // At the first photo nothing happens.
        if (index > 0) {
            loadPhoto(index - 1);
        }
    }

    /**
     * Makes the photo at index the current one and starts loading it; the previous load is
     * cancelled.
     */
    protected LoadImageTask loadPhoto(int index) {
        Uri[] uris = getPhotoUris();
        // The index is stored before loading so showNextPhoto and showPreviousPhoto step from the
        // new page.
        getArguments().putInt(PHOTO_INDEX_KEY, index);
        photoUri = uris[index];
        if (pageText != null) {
            // The indicator is 1-based, e.g. index 0 of 3 photos shows "1 / 3".
            pageText.setText((index + 1) + " / " + uris.length);
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        if (loadTask != null) {
            // The listener is cleared before cancelling so the old task cannot deliver its bitmap
            // over the new page.
            loadTask.setListener(null);
            loadTask.cancel(true);
        }
        // The uri is captured so onLoadError reports the uri this task loaded, even if photoUri
        // has changed since.
        final Uri uri = photoUri;
        // The task gets the application context rather than the activity.
        loadTask = new LoadImageTask(uri, getActivity().getApplicationContext(), false);
        loadTask.setListener(new TattooLoadListener() {
            @Override
            public void onLoaded(TattooLoadSource source, TaskResult result, Object payload) {
                Object loaded = result != null ? result.getPayload() : null;
                // With the view gone, nothing will show the bitmap, so it is recycled here instead
                // of being kept.
                if (getView() == null) {
                    if (loaded instanceof LoadImageTask.LoadResult) {
                        ((LoadImageTask.LoadResult) loaded).bitmap.recycle();
                    }
                    return;
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                // Any other payload, including a null result, is reported to the host as a load
                // error.
                if (loaded instanceof LoadImageTask.LoadResult) {
                    setBitmap(((LoadImageTask.LoadResult) loaded).bitmap);
                } else if (callback != null) {
                    callback.onLoadError(ResultPhotoFragment.this, uri);
                }
            }

            @Override
            public void onError(String message, Integer code) {
            }
        });
        loadTask.start();
        return loadTask;
    }

    protected void setBitmap(Bitmap newBitmap) {
        // The new bitmap goes to the ImageView before the old one is recycled, so the view never
        // draws a recycled bitmap.
        Bitmap old = bitmap;
        bitmap = newBitmap;
        if (imageView != null) {
            imageView.setImageBitmap(newBitmap);
        }
        // Setting the same bitmap again must not recycle the bitmap that is being shown.
        if (old != null && old != newBitmap) {
            old.recycle();
        }
    }

    @Override
    public void onDestroyView() {
        // The load is detached and cancelled first, so no result arrives after the bitmap below is
        // released.
        if (loadTask != null) {
            loadTask.setListener(null);
            loadTask.cancel(true);
            loadTask = null;
        }
        if (imageView != null) {
            // The ImageView lets go of the bitmap before setBitmap(null) recycles it.
            imageView.setImageBitmap(null);
        }
        setBitmap(null);
        super.onDestroyView();
    }
}
