package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.BaseTattooFragment2;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.ReusableLoadImageTask;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.TattooLoadListener;
import com.mobile.bizo.tattoolibrary.TattooLoadSource;
import com.mobile.bizo.tattoolibrary.TattooView;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem.ReportReason;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Social photo viewer fragment.
 * 
 */
public class UsersContentViewerFragment extends BaseTattooFragment2 {
  /**
   * Callback used to communicate with other application components.
   * 
   */
  public interface ActionListener {
    /**
     * Called when application should load photo with given uri
     * 
     * @param viewer
     *        viewer that request that
     * @param uri
     *        requested photo
     * @param reloaded
     *        <code>true</code> when requested after a reload, <code>false</code> when loading failed
     */
    void onPhotoLoadRequested(UsersContentViewerFragment viewer, Uri uri, boolean reloaded);

    /**
     * on "tattoo" click action
     * 
     * @param viewer
     *        viewer that request action
     * @param photoUri
     *        uri of photo
     */
    void onTattooRequested(UsersContentViewerFragment viewer, Uri photoUri);

    /**
     * on photo's author info clicked
     * 
     * @param viewer
     *        viewer that request action
     * @param author
     *        author info
     */
    void onAuthorClicked(UsersContentViewerFragment viewer, AuthorInfo author);
  }

  /**
   * Callback used to notify an issue was reported.
   * 
   */
  public interface ReportListener {

    /**
     * Called when an issue was reported.
     * 
     * @param reason
     *        the selected issue
     */
    void onReportSelected(ReportReason reason);
  }

  /**
   * Photos ids to show.
   */
  public static final String ARG_PHOTOS_IDS = "photosIds";

  /**
   * Photo index to show.
   */
  public static final String ARG_PHOTO_INDEX = "photoIndex";

  /**
   * Flag that specifies that viewer should not load or show photos authors.
   */
  public static final String ARG_HIDE_AUTHOR = "hideAuthor";

  /**
   * Flag that specifies that viewer should not show "like" button.
   */
  public static final String ARG_HIDE_LIKE = "hideLike";

  /**
   * Flag that specifies that viewer should not show "next" and "previous" navigation buttons.
   */
  public static final String ARG_HIDE_NAVIGATION = "hideNavigation";

  protected static final int POPUP_WEIGHT = 85;

  /**
   * Creates an "Issue" selection dialog.
   */
  public static AlertDialog createReportDialog(final Context context, final ReportListener reportListener) {
    final ListView list = new ListView(context);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // Items are ReportReason constants, so the checked position maps straight back to a reason.
    list.setAdapter(new ArrayAdapter<ReportReason>(context, android.R.layout.simple_list_item_single_choice, ReportReason.values()) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ReportReason reason = getItem(position);
        view.setTextColor(context.getResources().getColor(R.color.users_content_viewer_report_issue_text_color));
        view.setTextSize(18);
        view.setText(reason.messageRes);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
          // Row height is 2.75 times the 18sp text size. At a scale factor of 2 that is 36px *
          // 2.75 = 99px.
          params.height = (int) (ViewUtils.spToPx(context, 18) * 2.75f);
          view.setLayoutParams(params);
        }
        return view;
      }
    });
    // Both buttons are given null listeners here. The positive one is replaced after show(),
    // because getButton returns a button only once the dialog is shown.
    final AlertDialog dialog = new AlertDialog.Builder(context).setView(list).setTitle(R.string.users_content_viewer_report_title).setMessage(R.string.users_content_viewer_report_message)
        .setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.cancel, null).show();

    // overriden to check if selection was made before closing dialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // INVALID_POSITION means no reason is checked. The dialog then stays open and only a hint
        // toast appears.
        int position = list.getCheckedItemPosition();
        ReportReason reason = position != ListView.INVALID_POSITION ? (ReportReason) list.getItemAtPosition(position) : null;

        if (reason != null) {
          reportListener.onReportSelected(reason);
          Toast.makeText(context, R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show();
          dialog.dismiss();
        } else {
          Toast.makeText(context, R.string.users_content_viewer_report_select_issue, Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Read after show(), once the list has been placed in the dialog's layout. Before that
    // getLayoutParams can return null.
    ViewGroup.LayoutParams params = list.getLayoutParams();
    // The list takes 55% of the screen height, for example 1920 * 0.55 = 1056px.
    params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.55f);
    list.setLayoutParams(params);

    return dialog;
  }

  // root container
  protected ViewGroup rootLayout;
  // main image view
  protected TattooView imageView;
  // delete button
  protected ViewGroup deleteLayout;
  protected View deleteButton;

  // tattoo button
  protected ViewGroup tattooLayout;
  protected View tattooButton;

  // "like" button
  protected View likeButton;
  // "previous" navigation button
  protected View prevButton;
  // "next" navigation button
  protected View nextButton;
  // separator 1
  protected View deleteSeparator;
  // separator 2
  protected View tattooSeparator;

  // action layouts and their labels
  protected View likeLayout;
  protected View prevLayout;
  protected View nextLayout;
  protected TextFitTextView deleteText;
  protected TextFitTextView tattooText;
  protected TextFitTextView likeText;
  protected TextFitTextView prevText;
  protected TextFitTextView nextText;
  // options
  protected View optionsButton;
  protected LinearLayout optionsPopupContainer;
  protected ViewGroup optionsDeleteItem;
  protected TextFitTextView optionsReportText;

  // author info
  protected ViewGroup authorContainer;
  protected ImageView authorPhoto;
  protected TextView authorName;
  protected ProgressBar authorLoading;

  // current photo id
  protected int photoId;
  // photo's owner
  protected String ownerId;
  // privately loaded bitmap
  protected Bitmap photoBitmap;
  // who loads photos
  protected TaskManager photoLoader;
  // communication
  protected ActionListener listener;

  protected boolean reloading;
  protected Runnable pendingLoad;

  protected AuthorInfo author;

  protected PopupWindow optionsPopup;
  protected AlertDialog reportDialog;
  protected AlertDialog deleteDialog;

  protected ExecutorService executor;
  protected Future<?> authorFuture;

  /**
   * Shows the photo at the current "photo index".
   * 
   */
  public void showCurrentPhoto() {
    showPhoto(getArguments().getInt(ARG_PHOTO_INDEX));
  }

  /**
   * Attempts to show a next photo.
   */
  protected void showNextPhoto() {
    showPhoto(getArguments().getInt(ARG_PHOTO_INDEX) + 1);
  }

  /**
   * Attempts to show a previous photo.
   */
  protected void showPreviousPhoto() {
    showPhoto(getArguments().getInt(ARG_PHOTO_INDEX) - 1);
  }

  protected LoadImageTask showPhoto(int index) {
    int[] ids = getArguments().getIntArray(ARG_PHOTOS_IDS);
    // Wraps any index into the array, so next and previous loop around. With 5 ids, -1 becomes (-1
    // % 5 + 5) % 5 = 4 and 5 becomes 0. An empty ids array makes the modulo throw
    // ArithmeticException.
    index = (index % ids.length + ids.length) % ids.length;
    photoId = ids[index];

    try {
      // Any failure leaves ownerId null. That makes isOwnerAuthor and isDeletable return false for
      // this photo.
      ownerId = getTattooApp().getPhotoDatabase().getAuthorHash(photoId);
    } catch (Throwable e) {
      ownerId = null;
    }

    // The wrapped index is written back so that next, previous and showCurrentPhoto continue from
    // the photo actually shown.
    getArguments().putInt(ARG_PHOTO_INDEX, index);

    Logger.debug("UCViewer", "Loading social photo id=" + photoId);

    // stop drawing resources from stored bitmap (if used before)
    if (photoBitmap != null) {
      // Detaches the view from the previous photoBitmap before the field is reassigned below.
      imageView.setBaseBitmap(null, false, false);
    }

    // check if our canvas is loaded
    LoadImageTask task;
    // Assignment inside the condition: photoBitmap takes the activity's current bitmap, or null,
    // in both branches.
    if ((photoBitmap = getMainActivity().getSpareBitmap()) != null) {
      // we have some canvas - reuse some of it resources with custom loader
      task = new ReusableLoadImageTask(photoUri(), getActivity(), photoBitmap, MainActivity.getCanvasBitmap());
      ((ReusableLoadImageTask) task).setRecycleBitmaps(false);
    } else {
      // no drawable - use default loader
      task = new LoadImageTask(photoUri(), getActivity(), false);
    }

    // always store photo
    task.setDownloadDir(photoFile(photoId));

    photoLoader.execute(task, null);

    if (!isAuthorHidden()) {
      // load the author unless it is already known
      if (!isOwnerAuthor()) {
        // The author is fetched again only when the cached one does not match this photo's owner.
        loadAuthor(ownerId);
      }
    }

    // Labels and options depend on photoId, so they are refreshed after photoId and ownerId
    // change.
    refreshActionLabels();
    updateOptionsLayout();

    return task;
  }

  protected void loadAuthor(final String authorHash) {
    setAuthorLoading(true);
    // The executor is null after onDestroy(). No fetch is submitted then, although the loading state
    // was already set.
    if (executor != null) {
      // Only one author fetch is kept; the previous one is cancelled with interruption. The
      // single-thread executor runs submissions one at a time, in order.
      if (authorFuture != null) {
        authorFuture.cancel(true);
      }
      authorFuture = executor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            author = UsersContentDownloadingService.fetchAuthor(getTattooApp(), authorHash);
          } catch (Exception e) {
            Logger.error("UsersContentViewer", "getAuthor failed", e);
          } finally {
            // Runs on success and failure, so the spinner is always cleared.
            setAuthorLoading(false);
          }
        }
      });
    }
  }

  /**
   * Invoked in order to close popup.
   * 
   * @return <code>true</code> if popup was close, <code>false</code> otherwise.
   */
  public boolean closePopupIfShowing() {
    if (optionsPopup != null && optionsPopup.isShowing()) {
      optionsPopup.dismiss();
      return true;
    }
    return false;
  }

  public boolean handleBackPressed() {
    return closePopupIfShowing();
  }

  /**
   * Shows the photo given by the (replaced) arguments; results of loads from before are accepted
   * again.
   */
  public void reload() {
    reloading = false;
    showCurrentPhoto();
  }

  protected void confirmDelete() {
    if (isDeletable()) {
      deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.users_content_viewer_delete_title).setMessage(R.string.users_content_viewer_delete_message)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The photo is marked deleted before the options are rebuilt, so the delete item is
              // already hidden when the screen is left.
              deletePhoto();
              updateOptionsLayout();
              Toast.makeText(getActivity(), R.string.users_content_viewer_delete_confirmation, Toast.LENGTH_LONG).show();
              getMainActivity().onBackPressed();
            }

          }).setNegativeButton(android.R.string.cancel, null).show();
    }
  }

  /**
   * Reaction to like button clicked.
   */
  protected void onLikeClicked() {
    if (isLiked()) {
      Toast.makeText(getActivity(), R.string.users_content_viewer_like_info, Toast.LENGTH_LONG).show();
    } else {
      likePhoto();
    }
  }

  /**
   * Call {@link ActionListener} to deliver photo.
   */
  protected void deliverPhoto(final boolean reloaded) {
    Runnable load = new Runnable() {
      @Override
      public void run() {
        // The runnable may run after the fragment is detached. It then skips the listener call.
        if (getActivity() != null) {
          listener.onPhotoLoadRequested(UsersContentViewerFragment.this, photoUri(), reloaded);
        }
      }
    };
    // While isStateSaved() returns true the load is kept in pendingLoad and run later from
    // onResume(). Only the latest request is kept.
    if (isStateSaved()) {
      pendingLoad = load;
    } else {
      load.run();
    }
  }

  /**
   * Reaction to report button clicked.
   */
  protected void onReportClicked() {
    if (isReported()) {
      Toast.makeText(getActivity(), R.string.users_content_viewer_report_info, Toast.LENGTH_LONG).show();
    } else {
      reportDialog = createReportDialog(getActivity(), new ReportListener() {
        @Override
        public void onReportSelected(ReportReason reason) {
          reportPhoto(reason);
        }
      });
    }
  }

  protected void reportPhoto(ReportReason reason) {
    try {
      getTattooApp().getPhotoDatabase().setReportIssue(photoId, reason.id);
      getTattooApp().getPhotoDatabase().setReported(photoId, true);
      refreshActionLabels();
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "report has failed", e);
    }
  }

  protected void showAuthor(Picasso picasso) {
    if (author != null) {
      authorName.setText(author.getName());
      final int defaultPhoto = R.drawable.users_content_ranking_default_photo;
      picasso.cancelRequest(authorPhoto);
      picasso.load(author.getPhotoUrl()).error(defaultPhoto).placeholder(defaultPhoto).fit().centerCrop().into(authorPhoto);
      authorContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onAuthorClicked(UsersContentViewerFragment.this, author);
        }
      });
      authorLoading.setVisibility(View.INVISIBLE);
      authorContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // This makes sure that the hosting activity has implemented the callback
      // interface. If not, it throws an exception
      listener = (ActionListener) activity;
    } catch (ClassCastException e) {
      // The hosting activity does not implement the callback interface
      throw new ClassCastException(activity.toString() + " must implement OnUsersContentViewerActionSelectedCallback");
    }
  }

  /**
   * Called from the executor thread, so view changes are posted to the UI thread. Without an
   * attached activity nothing happens.
   */
  protected void setAuthorLoading(final boolean loading) {
    final MainActivity main = getMainActivity();
    if (main != null) {
      main.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          authorName.setText("");
          authorPhoto.setImageBitmap(null);
          authorContainer.setOnClickListener(null);
          authorLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
          if (loading) {
            // show box while loading - may set before we have author icon
            authorContainer.setVisibility(View.VISIBLE);
          }
          // The author box is filled only when the fetched author is the current photo's owner.
          // Otherwise it is hidden once loading ends.
          if (ownerId != null && isOwnerAuthor()) {
            Picasso picasso = main.getThumbPicasso();
            showAuthor(picasso);
          } else if (!loading){
            // invisible until is loaded
            authorContainer.setVisibility(View.INVISIBLE);  
          }
        }
      });
    }
  }

  protected void refreshActionLabels() {
    if (optionsReportText != null) {
      optionsReportText.setText(isReported() ? R.string.users_content_viewer_reported : R.string.users_content_viewer_report);
      setUpperCaseText(optionsReportText);
    }

    if (likeText != null) {
      likeText.setText(isLiked() ? R.string.users_content_viewer_liked : R.string.users_content_viewer_like);
      setUpperCaseText(likeText);
    }

    if (deleteText != null) {
      deleteText.setText(R.string.users_content_viewer_delete);
      setUpperCaseText(deleteText);
    }

    setUpperCaseTexts(tattooText, prevText, nextText);
  }

  protected void updateOptionsLayout() {
    // handle options popup weights
    boolean hasDelete = isDeletable();
    optionsDeleteItem.setVisibility(hasDelete ? View.VISIBLE : View.GONE);

    LinearLayout.LayoutParams optionsPopupContainerLp = (LinearLayout.LayoutParams) optionsPopupContainer.getLayoutParams();
    // The options popup weight is 85 with only the report item and 170 when delete is also shown.
    optionsPopupContainerLp.weight = POPUP_WEIGHT * (hasDelete ? 2 : 1);
    optionsPopupContainer.setLayoutParams(optionsPopupContainerLp);
  }

  @Override
  protected void markLoaded() {
    View fragmentView = getView();
    if (fragmentView != null) {
      ViewGroup linearLayout = findLinearLayout(fragmentView);
      addTextToolWithSubtitle(getTattooApp().getTextToolTitle(), getTattooApp().getTextToolSubtitle(), linearLayout, false);
    }

    super.markLoaded();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.users_content_viewer, container, false);
    rootLayout = (ViewGroup) v.findViewById(R.id.usersContentViewer_root);

    // main image
    imageView = (TattooView) v.findViewById(R.id.usersContentViewer_image);

    // delete button
    deleteLayout = (ViewGroup) v.findViewById(R.id.usersContentViewer_deleteLayout);
    deleteButton = v.findViewById(R.id.usersContentViewer_delete);

    // tattoo button
    tattooLayout = (ViewGroup) v.findViewById(R.id.usersContentViewer_tattooLayout);
    tattooButton = v.findViewById(R.id.usersContentViewer_tattoo);

    // like button
    likeButton = v.findViewById(R.id.usersContentViewer_like);
    prevButton = v.findViewById(R.id.usersContentViewer_prevImage);
    nextButton = v.findViewById(R.id.usersContentViewer_nextImage);
    deleteSeparator = v.findViewById(R.id.usersContentViewer_deleteSeparator);
    tattooSeparator = v.findViewById(R.id.usersContentViewer_tattooSeparator);
    likeLayout = v.findViewById(R.id.usersContentViewer_likeLayout);
    prevLayout = v.findViewById(R.id.usersContentViewer_prevLayout);
    nextLayout = v.findViewById(R.id.usersContentViewer_nextLayout);

    bindTextViews(v);

    likeLayout.setVisibility(isLikeHidden() ? View.GONE : View.VISIBLE);

    // tattoo
    tattooLayout.setVisibility(getTattooApp().isTattooEnabled() ? View.VISIBLE : View.GONE);

    // separators
    tattooSeparator.setVisibility(isLikeHidden() || !getTattooApp().isTattooEnabled() ? View.GONE : View.INVISIBLE);

    // navigation buttons
    prevLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);
    nextLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);

    // author box
    authorContainer = (ViewGroup) v.findViewById(R.id.usersContentViewer_authorContainer);
    authorPhoto = (ImageView) v.findViewById(R.id.usersContentViewer_authorPhoto);
    authorName = (TextView) v.findViewById(R.id.usersContentViewer_authorName);
    authorLoading = (ProgressBar) v.findViewById(R.id.usersContentViewer_authorLoading);
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }
    authorContainer.setVisibility(isAuthorHidden() ? View.INVISIBLE : View.VISIBLE);

    // task manager
    photoLoader = new TaskManager(getActivity(), new TattooLoadListener() {
      @Override
      public void onLoaded(TattooLoadSource source, TaskResult result, Object hint) {
        // get loaded bitmap
        Bitmap loaded;
        if (result != null && result.getPayload() != null) {
          loaded = ((LoadImageTask.LoadResult) result.getPayload()).bitmap;
        } else {
          loaded = null;
        }

        // get the activity's spare bitmap
        Bitmap spareBitmap;

        if (getActivity() != null) {
          spareBitmap = getMainActivity().getSpareBitmap();
        } else {
          spareBitmap = null;
        }

        // Once the reload callback has set reloading, every later result is discarded. The only
        // exception is the activity's current bitmap, which must not be recycled. reload() sets
        // reloading back to false.
        if (reloading) {
          // every load is considered "reset" load
          // make sure that final bitmap is not destroyed
          if (loaded != null && loaded != spareBitmap) {
            loaded.recycle();
          }
        } else if (result != null && result.isSuccess()) {
          // first load - show loading result and make private copy if necessary
          imageView.setBaseBitmap(loaded, photoBitmap == null, true);
          // photoBitmap keeps a reference only when the loaded bitmap is the activity's shared
          // one.
          photoBitmap = loaded == spareBitmap ? spareBitmap : null;
        } else {
          deliverPhoto(false);
        }
      }

      @Override
      public void onError(String message, Integer errorCode) {

      }
    }, new Runnable() {
      @Override
      public void run() {
        // Set before the new request so that results arriving afterwards take the reloading
        // branch.
        reloading = true;
        // request the photo again after a reload
        deliverPhoto(true);
      }
    });
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete();
      }
    });
    tattooButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // stop drawing resources from stored bitmap (if used before)
        if (photoBitmap != null) {
          imageView.setBaseBitmap(null, false, false);
        }
        listener.onTattooRequested(UsersContentViewerFragment.this, photoUri());
      }
    });
    likeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onLikeClicked();
      }
    });
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPreviousPhoto();
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNextPhoto();
      }
    });
    optionsButton = v.findViewById(R.id.usersContentViewer_options);
    setupOptionsPopup();
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        optionsPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.LEFT, 0, 0);
      }
    });

    // The directory must exist before showCurrentPhoto sets a download target inside it.
    photosDirectory().mkdirs();

    // Fills the author box if an author is already held; with a null author this does nothing.
    showAuthor(getMainActivity().getThumbPicasso());

    // finally go
    showCurrentPhoto();
    return v;
  }

  @Override
  public void onDestroy() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    if (optionsPopup != null) {
      optionsPopup.dismiss();
    }
    if (imageView != null) {
      imageView.setBaseBitmap(null, photoBitmap == null, false);
    }
    if (photoLoader != null) {
      photoLoader.hideDialog();
    }
    // The dialogs exist only if they were opened. The catch also absorbs a null dialog.
    try {
      reportDialog.dismiss();
    } catch (Throwable e) {
    }
    try {
      deleteDialog.dismiss();
    } catch (Throwable e) {
    }
    super.onDestroy();
  }

  /**
   * Find linear layout which hold all button's elements.
   */
  protected ViewGroup findLinearLayout(View root) {
    return (ViewGroup) root.findViewById(R.id.linearLayout1);
  }

  /**
   * Setup options popup.
   */
  protected void setupOptionsPopup() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View popup = inflater.inflate(R.layout.users_content_viewer_options_popup, rootLayout, false);
    popup.findViewById(R.id.usersContentViewer_optionsPopupRoot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        optionsPopup.dismiss();
      }
    });
    optionsPopupContainer = (LinearLayout) popup.findViewById(R.id.usersContentViewer_optionsPopupContainer);
    // Full-screen and not focusable. A tap on the popup root dismisses it.
    optionsPopup = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
    
    TextFitHelper textFitHelper = new TextFitHelper();

    // report (option)
    View report = popup.findViewById(R.id.usersContentViewer_optionsPopupReport);
    ((ImageView) report.findViewById(R.id.usersContentViewer_optionIcon)).setImageResource(R.drawable.users_content_viewer_report_selector);
    optionsReportText = (TextFitTextView) report.findViewById(R.id.usersContentViewer_optionText);
    optionsReportText.setMaxLines(1);
    textFitHelper.addView(optionsReportText);
    optionsReportText.setText(R.string.users_content_viewer_report);
    report.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onReportClicked();
        optionsPopup.dismiss();
      }
    });

    // delete (option)
    optionsDeleteItem = (ViewGroup) popup.findViewById(R.id.usersContentViewer_optionsPopupDelete);
    ((ImageView) optionsDeleteItem.findViewById(R.id.usersContentViewer_optionIcon)).setImageResource(R.drawable.users_content_viewer_delete_selector);
    TextFitTextView optionsDeleteText = (TextFitTextView) optionsDeleteItem.findViewById(R.id.usersContentViewer_optionText);
    optionsDeleteText.setMaxLines(1);
    textFitHelper.addView(optionsDeleteText);
    optionsDeleteText.setText(R.string.users_content_viewer_delete);
    setUpperCaseText(optionsDeleteText);
    optionsDeleteItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete();
        optionsPopup.dismiss();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // The deferred load runs once and is then cleared.
    if (pendingLoad != null) {
      pendingLoad.run();
      pendingLoad = null;
    }
  }

  protected void deletePhoto() {
    try {
      PhotoDatabase photoDatabase = getTattooApp().getPhotoDatabase();
      String userId = photoDatabase.getLocalAuthor();
      // The pending delete is queued first. If queuing throws, the photo is not marked deleted
      // locally either.
      PendingDelete pendingDelete = new PendingDelete(photoId, userId);
      photoDatabase.addRemovedPhoto(pendingDelete);
      photoDatabase.setDeleted(pendingDelete.getId(), true);
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "delete has failed", e);
    }
  }

  /**
   * Photo file given by photos id.
   */
  protected File photoFile(int id) {
    File file = new File(photosDirectory(), String.valueOf(id) + ".jpg");
    return file;
  }

  /**
   * Photo uri of the current photo.
   */
  protected Uri photoUri() {
    File file = photoFile(photoId);
    // Uses the locally stored copy when the download has already saved it; otherwise the server
    // URL.
    if (file.exists()) {
      return Uri.fromFile(file);
    }
    return Uri.parse(UsersContentDownloadingService.photoUrl(getTattooApp(), photoId));
  }

  /**
   * Photos directory.
   */
  protected File photosDirectory() {
    return new File(getActivity().getFilesDir(), "usersPhotos");
  }

  /**
   * Binds text views.
   *
   * @param v
   *          the View.
   */
  protected void bindTextViews(View v) {
    deleteText = (TextFitTextView) v.findViewById(R.id.usersContentViewer_delete_text);
    tattooText = (TextFitTextView) v.findViewById(R.id.usersContentViewer_tattoo_text);
    likeText = (TextFitTextView) v.findViewById(R.id.usersContentViewer_like_text);
    prevText = (TextFitTextView) v.findViewById(R.id.usersContentViewer_prevImage_text);
    nextText = (TextFitTextView) v.findViewById(R.id.usersContentViewer_nextImage_text);

    TextFitHelper textFitHelper = new TextFitHelper();
    textFitHelper.addViews(deleteText, tattooText, likeText, prevText, nextText);
  }
  
  /**
   * True only when an author is loaded and its id equals ownerId.
   */
  protected boolean isOwnerAuthor() {
    return author != null && author.getId().equals(ownerId);
  }

  /**
   * Photos may be deleted if they are not deleted yet and the current user is their owner.
   */
  protected boolean isDeletable() {
    try {
      PhotoDatabase photoDatabase = getTattooApp().getPhotoDatabase();
      // A photo that is already deleted or has a queued delete never offers delete again.
      boolean alreadyDeleted = photoDatabase.isDeleted(photoId) || photoDatabase.isRemoved(photoId);
      if (alreadyDeleted) {
        return false;
      }
      // check author
      String userId = photoDatabase.getLocalAuthor();
      // ownerId is compared with the hash of the user id, ignoring case. A null user id gives
      // false, and a null ownerId throws into the catch, which also returns false.
      userId = userId != null ? StringUtils.hash(userId) : null;

      return ownerId.equalsIgnoreCase(userId);
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "isDeletable has failed", e);
      return false;
    }
  }

  /**
   * Checks if should hide information about author and provide author loading.
   */
  protected boolean isAuthorHidden() {
    return hasArgFlag(ARG_HIDE_AUTHOR);
  }

  /**
   * Checks if should hide information about like.
   */
  protected boolean isLikeHidden() {
    return hasArgFlag(ARG_HIDE_LIKE);
  }

  /**
   * Checks if should hide navigation buttons.
   */
  protected boolean isNavigationHidden() {
    return hasArgFlag(ARG_HIDE_NAVIGATION);
  }

  protected boolean hasArgFlag(String name) {
    // Without arguments every flag reads as false.
    return getArguments() != null && getArguments().getBoolean(name);
  }

  protected boolean isLiked() {
    try {
      return getTattooApp().getPhotoDatabase().isLiked(photoId);
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "isLiked has failed", e);
      return false;
    }
  }

  protected boolean isReported() {
    try {
      return getTattooApp().getPhotoDatabase().isReported(photoId);
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "isReported has failed", e);
      return false;
    }
  }

  protected void likePhoto() {
    try {
      PhotoDatabase photoDatabase = getTattooApp().getPhotoDatabase();
      // Re-checked so the like counter is incremented at most once per photo.
      boolean shouldIncrement = !isLiked();
      if (shouldIncrement) {
        photoDatabase.setLiked(photoId, true);
        // increment counter
        photoDatabase.incrementLikes(photoId);
      }
      refreshActionLabels();
    } catch (Throwable e) {
      Logger.error("UsersContentViewer", "like has failed", e);
    }
  }
}
