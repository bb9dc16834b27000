/*
 * Runs the app's single-activity flow: the menu, photo picking from the camera or gallery, the
 * tattoo editor, saving and sharing, the users' content browser, custom tattoo creation from a
 * photo, and prompt-based sketch generation. All of these are fragments swapped in one container,
 * and they report back here through the callback interfaces the class implements. Long work (photo
 * load, rotation, save, tattoo load, generation) goes through one TaskManager, whose listener
 * hands each result to the OnTaskCompleteCallback passed with the task as user data. Editor state
 * sits in static fields so it outlives activity recreation, and onSaveInstanceState with
 * restoreState rebuild it after the process is killed. Results that arrive after fragment state is
 * saved are queued and replayed in onPostResume, and photo loads wait for onResume and for the
 * menu interstitial to close.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdSource;
import com.mobile.bizo.ads.AdsHelper;
import com.mobile.bizo.ads.AdsInitializer;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.ads.InterstitialAdUnit;
import com.mobile.bizo.ads.SimpleAdCallback;
import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.common.AppConstants;
import com.mobile.bizo.common.CommonUtils;
import com.mobile.bizo.common.ImagePickerUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.MediaUtils;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.common.ShareIntents;
import com.mobile.bizo.common.TaskUtils;
import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.content.ContentUpdater;
import com.mobile.bizo.moreapps.MoreApps;
import com.mobile.bizo.rating.FeedbackForm;
import com.mobile.bizo.rating.RatingListener;
import com.mobile.bizo.rating.RatingManager;
import com.mobile.bizo.rewards.AppInstallReward;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;
import com.mobile.bizo.tattoolibrary.inpainting.TextTranslator;
import com.mobile.bizo.tattoolibrary.inpainting.SketchModel;
import com.mobile.bizo.tattoolibrary.inpainting.SketchPrefs;
import com.mobile.bizo.tattoolibrary.inpainting.SketchPromptInputFragment;
import com.mobile.bizo.tattoolibrary.inpainting.SketchResultFragment;
import com.mobile.bizo.tattoolibrary.social.AuthorInfo;
import com.mobile.bizo.tattoolibrary.social.UsersContentFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentManager;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingProfileFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentUpdater;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends PicsActivity implements MenuFragment.OnMenuActionSelectedCallback, PhotoSourceDialogFragment.OnPhotoSourceChosenCallback, GalleryFragment.Callback, ResultPhotoFragment.Callback, EffectFragment.EffectActionListener, ShareDialogFragment.OnShareCallback, SettingsFragment.SettingsCallback, CreateTattooFragment.Callback, TattooChooserDialogFragment.TattooChooserActions, UsersContentGalleryFragment.Callback, UsersContentRankingFragment.Callback, UsersContentRankingProfileFragment.Callback, UsersContentViewerFragment.ActionListener, SketchPromptInputFragment.Callback, SketchResultFragment.Callback, MenuExamplesFragment.MenuExamplesListener {
  protected static final String ONBOARDING_KEY = "onboarding";
  protected static final String SIMPLE_METHOD_CHOSEN_KEY = "simpleMethodChosen";
  /**
   * Keys for the instance-state Bundle; onSaveInstanceState writes them, and restoreState and
   * onCreate read them back.
   */
  protected static final String PHOTO_URI_KEY = "photoUri";
  protected static final String PHOTO_TEMP_PATH_KEY = "photoTempPath";
  protected static final String BASE_BITMAP_INFO_KEY = "baseBitmapInfo";
  protected static final String TATTOOS_IDS_KEY = "tattoosIds";
  protected static final String TATTOO_PHOTO_SAVE_URI_KEY = "tattooPhotoSaveUri";
  protected static final String APP_INSTALL_REWARD_SAVE_KEY = "appInstallRewardSave";
  protected static final String SAVE_RESULT_SAVE_KEY = "saveResultSave";
  protected static final String SAVE_ERROR_SAVE_KEY = "saveErrorSave";
  protected static final String WRONG_PHOTO_PATH_KEY = "wrongPhotoPath";
  /**
   * 256 × 384 = 98304 pixels. showTattooChooser passes this to Thumbnail.setMaxPixels before it
   * opens the chooser.
   */
  protected static final int TATTOO_CHOOSER_MAX_PIXELS = 256 * 384;
  /**
   * 10 × 1024 × 1024 = 10485760 bytes. This is passed with the reserve fraction to
   * PicassoTools.init the first time getPicasso runs.
   */
  protected static final long PICASSO_DISK_CACHE_BYTES = 10 * 1024 * 1024;
  protected static final float PICASSO_RESERVE_FRACTION = 0.08f;
  /**
   * Ids of the managed dialogs that onCreateDialog builds. The wrong-photo dialog also gets its
   * proceed button wired in onPrepareDialog.
   */
  private static final int DIALOG_EXIT = 6;
  private static final int DIALOG_WRONG_PHOTO = 20;
  // Request codes
  protected static final int REQUEST_GALLERY_PHOTO = 100;
  protected static final int REQUEST_CAMERA_PHOTO = 101;
  /**
   * onActivityResult answers this code by calling showSaveInterstitial, whatever the result code
   * is.
   */
  protected static final int REQUEST_SAVE_AD = 102;
  protected static final int REQUEST_PICK_PHOTO = 103;
  /**
   * The account picker's result carries the chosen account in the authAccount extra, and
   * onActivityResult passes it to accountCallback.
   */
  protected static final int REQUEST_GOOGLE_ACCOUNT = 892;
  protected static final int REQUEST_SKETCH_GENERATE = 470;
  protected static final String GENERATE_TASK_WORKING_KEY = "generateTaskWorking";
  public static final String AUTOLOAD_PRO_BUY_EXTRA = "autoloadProBuyIfNecessary";
  public static final String AUTOLOAD_NEW_USERS_CONTENT_EXTRA = "autoloadNewUsersContent";
  public static final String EXTRA_TRUE_VALUE = "1";
  public static final int SAVE_INTERSTITIAL_FREQUENCY = 2;
  /**
   * The interstitial frequencies are used as a modulus on persisted counters. With 4, the 4th, 8th
   * and 12th gallery photo opened each try an interstitial.
   */
  public static final int GALLERY_INTERSTITIAL_FREQUENCY = 4;
  /**
   * With 3, every third back press that leaves the users' content viewer tries a users-content ad.
   */
  public static final int USERS_CONTENT_INTERSTITIAL_FREQUENCY = 3;
  public static final String PLACE_MENU = "menu";
  public static final String PLACE_EFFECT = "effect";
  public static final String PLACE_RESULT = "result";
  public static final String PLACE_GALLERY = "gallery";
  public static final String RESULT_TAG = "result";
  /**
   * Action names a BlockManager can return for a place. checkBlock compares them without regard to
   * case, so "AdMob" matches BLOCK_ADMOB.
   */
  public static final String BLOCK_ADMOB = "admob";
  public static final String BLOCK_FB = "fb";
  public static final String BLOCK_APPLOVIN = "applovin";
  public static final String BLOCK_ACTION_BLOCK = "block";
  public static final String BLOCK_ACTION_EXIT = "exit";
  /**
   * Static monitors for runEffectReloadTask and runResultReloadTask, so running a pending task and
   * clearing it happen as one step.
   */
  protected static final Object effectReloadLock = new Object();
  protected static final Object resultReloadLock = new Object();
  /**
   * Static editor state. It survives activity recreation while the process lives, so restoreState
   * can relaunch the editor without reloading the photo when this is still set.
   */
  protected static ImageItem currentBitmapInfo;
  /**
   * Pool that photo bitmaps come from. It is replaced by the overlay of each successful photo load
   * and cleared by cleanEffect.
   */
  protected static BitmapPair bitmapCache;
  protected static ReusableBitmapItem tattooThumbCache;
  protected static ReusableBitmapItem smallThumbCache;
  protected static ReusableBitmapItem tattooCache;
  /**
   * Reusable bitmaps that initBitmapCaches creates once, and only when ReusableLoadImageTask
   * reports reuse as supported; otherwise they stay null.
   */
  protected static Bitmap canvasBitmap;
  protected static Bitmap sideBitmap;
  protected static Bitmap squareBitmap;
  protected static Bitmap thumbBitmap;
  protected static Bitmap sideThumbBitmap;
  /**
   * Alternates between 0 and 1 in showSaveAd. It is static, so the alternation carries on across
   * activity instances.
   */
  protected static int saveAdCounter;
  /**
   * Tattoo picked before any photo was loaded. loadTattoo stores it here, other code reads it
   * through getPendingTattoo, and clearTattoos resets it.
   */
  protected static Picture pendingTattoo;
  /**
   * Result or error of the last save that was not yet delivered. createSaveCallback fills these,
   * and launchEffectFragment replays them when either is set.
   */
  protected static SaveImageTask.SavedImage pendingSaveResult;
  protected static Throwable pendingSaveError;
  /**
   * Tattoo layers on the current photo, in the order SaveImageTask and InpaintingGenerateTask
   * receive them. Their picture ids go into the saved state, and restoreState rebuilds the layers
   * from those ids.
   */
  protected static LinkedList<PictureEditor> savedTattoos = new LinkedList<>();
  protected BlockManager blockManager;
  /**
   * Photo waiting for the create-tattoo flow to load it. startCreateTattooPhotoLoading clears it
   * once it queues the load.
   */
  protected Uri photoUriToLoad;
  /**
   * Photo the create-tattoo flow is working on. It is saved in the instance state so a recreated
   * activity can load it again.
   */
  protected Uri tattooPhotoUri;
  protected DrawerLayout drawerLayout;
  protected RightDrawerController rightDrawer;
  protected LeftDrawerController leftDrawer;
  protected DrawerHandle drawerHandle;
  /**
   * getLeftDrawer and getRightDrawer inflate the drawers on first use; this flag makes initDrawers
   * run only once.
   */
  protected boolean drawersReady;
  protected AccountCallback accountCallback;
  protected Bitmap defaultThumb;
  protected Picasso picasso;
  protected Picasso thumbPicasso;
  protected UsersContentManager usersContentManager;
  protected InterstitialAdUnit interstitialAd;
  /**
   * Set when onActivityResult accepts a camera or gallery photo. onResume clears it and shows the
   * menu interstitial before the photo loads.
   */
  protected boolean photoPicked;
  /**
   * Stops the two autoload actions from running more than once per intent. onNewIntent clears it.
   */
  protected boolean autoloadHandled;
  protected AppInstallReward appInstallReward;
  protected AlertDialog rewardDialog;
  protected AlertDialog simpleMethodDialog;
  protected boolean simpleMethodChosen;
  protected AlertDialog termsDialog;
  protected Dialog effectExitDialog;
  protected AdView exitAdView;
  /**
   * Becomes true only after the exit-dialog banner has loaded. onMenuSelected shows the dialog
   * with the ad only then.
   */
  protected boolean exitAdLoaded;
  protected AlertDialog deleteDataDialog;
  /**
   * While this is true, createSaveCallback keeps the save result in the pending fields and does
   * not deliver it.
   */
  protected boolean saveResultPostponed;
  /**
   * Read from the saved state. consumeGenerateTaskWorking returns it and clears it.
   */
  protected boolean generateTaskWorking;
  /**
   * Uri of a picked or captured photo that startPhotoLoading has yet to load. It is set for
   * gallery picks as well as camera shots.
   */
  protected Uri cameraPhotoUri;
  /**
   * Absolute path of the file the camera app writes to. onActivityResult checks it and deletes it
   * when it is empty or the capture was cancelled.
   */
  protected String cameraTempPath;
  protected TaskManager taskQueue;
  protected AbstractEffectFragment effectFragment;
  protected OnboardingListener onboardingListenerHolder;
  protected boolean positiveRatingGiven;
  /**
   * True while the camera or gallery app is in front. isExternalActivityLaunched reports it.
   */
  protected boolean cameraLaunched;
  /**
   * Navigation to run once fragment transactions are allowed. When running it throws
   * IllegalStateException, the task is kept and tried again in onPostResume.
   */
  protected Runnable effectReloadTask;
  protected Runnable resultReloadTask;
  /**
   * True while the menu interstitial is showing; startPhotoLoading waits until it closes.
   */
  protected boolean menuInterstitialShowing;
  /**
   * Starts true, so nothing loads before the first onResume. Both photo-loading methods check it.
   */
  protected boolean paused = true;
  /** Progress dialogs, dialog fragments, IAB dialog etc */
  protected List<Dialog> openDialogs = Collections.synchronizedList(new LinkedList<Dialog>());
  /**
   * Fragment work that arrived after state was saved. onPostResume drains it in order.
   */
  protected List<Runnable> pendingActions = new ArrayList<>();
  /**
   * Last requested drawer lock mode; onResume applies it again.
   */
  protected int drawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
  protected Handler mainHandler = new Handler();
  /** Ads */
  protected List<AdSource> menuAds = new ArrayList<AdSource>();
  protected List<AdSource> saveAds = new ArrayList<AdSource>();
  protected List<AdSource> galleryAds = new ArrayList<AdSource>();
  protected List<AdSource> usersAds = new ArrayList<AdSource>();
  /**
   * Guards writing the pending save fields and checking saveResultPostponed, so both happen
   * together.
   */
  protected final Object saveResultLock = new Object();

  /**
   * Returns the path of the newest row in external MediaStore images, ordering by _ID descending.
   * It returns null when there are no rows or reading throws SecurityException. onActivityResult
   * uses this when the camera app neither filled the temp file nor returned a data Uri.
   */
  private String findLastCameraImagePath() {
    try {
      String[] PROJECTIONS = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
      Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTIONS, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
      if(cursor != null && cursor.moveToFirst()) {
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        // The managed cursor is tied to the activity's lifecycle, so the activity closes it.
        startManagingCursor(cursor);
        return path;
      }
    } catch(SecurityException e) {
      Logger.error("MainActivity", "getLastTakenImagePath exception", e);
    }
    return null;
  }

  /**
   * Asks the app's ContentUpdater, when there is one, to schedule a content check after the
   * configured delay.
   */
  private void scheduleContentUpdate() {
    ContentUpdater updater = ((TattooLibraryApp) getApplication()).getContentUpdater();
    if(updater != null) {
      updater.scheduleCheck(this, true, AppConstants.CONTENT_UPDATE_DELAY);
    }
  }

  /**
   * Reads the field once into a local, so a reset between the null check and the call cannot clear
   * it.
   */
  private void notifyOnboardingListener() {
    OnboardingListener listener = onboardingListenerHolder;
    if(listener != null) {
      listener.onPhotoLoadStarted();
    }
  }

  public static Bitmap getSquareBitmap() {
    return squareBitmap;
  }

  /**
   * Creates a unique empty file in the app's private cameraPictures directory, creating that
   * directory if it is absent. The name is JPEG_, then a yyyyMMdd_HHmmss timestamp, an underscore,
   * the random part from createTempFile, and .jpg. onCameraSelected shares this file with the
   * camera app through the cameraprovider FileProvider.
   */
  private File createCameraFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File dir = new File(getFilesDir(), "cameraPictures");
    dir.mkdirs();
    return File.createTempFile(imageFileName, /* prefix */
        ".jpg", /* suffix */
        dir /* directory */
    );
  }

  public static ReusableBitmapItem getTattooCache() {
    return tattooCache;
  }

  public static ReusableBitmapItem getTattooThumbCache() {
    return tattooThumbCache;
  }

  public static Picture getPendingTattoo() {
    return pendingTattoo;
  }

  public static Bitmap getCanvasBitmap() {
    return canvasBitmap;
  }

  /**
   * Lazily makes one shared 300×300 ARGB_8888 bitmap when reuse is supported. Otherwise it returns
   * null, so callers have to cope with no bitmap.
   */
  public static Bitmap getThumbBitmap() {
    if(ReusableLoadImageTask.isReusableSupported()) {
      if(thumbBitmap == null) {
        thumbBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
      }
    }

    return thumbBitmap;
  }

  private void openMoreApps() {
    startActivity(new Intent(this, TattooMoreAppsActivity.class));
  }

  /**
   * Same lazy 300×300 bitmap as getThumbBitmap, but a separate instance, held in sideThumbBitmap
   * and not in sideBitmap.
   */
  public static Bitmap getSideBitmap() {
    if(ReusableLoadImageTask.isReusableSupported()) {
      if(sideThumbBitmap == null) {
        sideThumbBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
      }
    }

    return sideThumbBitmap;
  }

  /**
   * Any failure while sending stats is caught and logged, so it never stops the save that calls
   * this.
   */
  private void sendSavedTattooStats() {
    try {
      for(int i = 1; i < savedTattoos.size(); i++) {
        sendTattooStat("Save", savedTattoos.get(i).getPictureName());
      }
    } catch(Throwable t) {
      Logger.error("MainActivity", "Error while sending saved tattoos stats", t);
    }
  }

  /**
   * Logs a Firebase event with a single Value parameter. The long is cast to int, so values
   * outside the int range wrap. If analytics throws, the error is logged and the method returns
   * false.
   */
  public static boolean sendStatEvent(Context context, String statEvent, long value) {
    Bundle params = new Bundle();
    params.putInt("Value", (int) value);
    try {
      FirebaseAnalytics.getInstance(context).logEvent(statEvent, params);
      return true;
    } catch(Exception e) {
      Logger.error("MainActivity", "sendStatEvent exception", e);
      return false;
    }
  }

  /**
   * Joins the parts with underscores, so ("Tattoos", "Select", "rose") becomes the event name
   * Tattoos_Select_rose.
   */
  public static boolean sendStatEventParts(Context context, String category, String action, String label, long value) {
    return sendStatEvent(context, category + "_" + action + "_" + label, value);
  }

  public static void setPendingTattoo(Picture tattoo) {
    pendingTattoo = tattoo;
  }

  /**
   * Opens the pro dialog when the app enables it and logs where it was opened from; otherwise it
   * calls restoreUnlockPurchase directly. Several callbacks below share this same pattern with
   * different log names.
   */
  @Override
  public void onProRequested(SketchResultFragment fragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_generate_result");
    } else {
      restoreUnlockPurchase();
    }
  }

  /**
   * The purchase screen opens only when the autoload flag is set and the inventory has loaded.
   * Until then it returns false and keeps the flag, so a later handleAutoloads call can try again.
   * For pro users, or once handled, the flag is cleared and false is returned, which lets
   * handleAutoloads go on to the users' content autoload.
   */
  protected boolean handleAutoloadProBuy() {
    if(!autoloadHandled && !AppConsts.isProVersion(this)) {
      boolean handled = false;
      if(UsageManager.isAutoloadProBuyHandlingNeeded(this) && inventoryLoaded) {
        handled = true;
        if(getApp().isProDialogEnabled()) {
          showProDialog(true);
          getApp().logEvent("opened_prodialog_autoload");
        } else {
          restoreUnlockPurchase();
        }
        autoloadHandled = true;
        UsageManager.resetAutoloadFlags(this);
      }
      return handled;
    }
    UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
    return false;
  }

  public OnboardingListener getOnboardingListener() {
    return onboardingListenerHolder;
  }

  /**
   * Builds a chooser for the photo to turn into a tattoo. There is one entry per camera or picker
   * intent, using the first activity that resolves it, plus a users' content entry when that
   * feature is on. Every entry carries the action to run, and the dialog runs the action of the
   * tapped row.
   */
  protected void showCreateTattooPhotoChooser(SimpleLayerItem pic, boolean downloaded) {
    final List<TattooChooserItem> opts = new ArrayList<TattooChooserItem>();
    for(final Intent intent : ImagePickerUtils.getCameraIntents(this, getPackageName() + ".cameraprovider")) {
      Iterator<ResolveInfo> resolved = getPackageManager().queryIntentActivities(intent, 0).iterator();
      if(resolved.hasNext()) {
        ResolveInfo res = resolved.next();
        // The system documents UI is left out of the list.
        if(!"com.android.documentsui".equalsIgnoreCase(res.activityInfo.packageName)) {
          Drawable icon = null;
          String name;
          try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(res.activityInfo.packageName, PackageManager.GET_META_DATA);
            icon = getPackageManager().getApplicationIcon(app);
            name = (String) getPackageManager().getApplicationLabel(app);
          } catch(PackageManager.NameNotFoundException e) {
            name = res.activityInfo.name;
          }

          opts.add(new TattooChooserItem(icon, name, new Runnable() {

            @Override
            public void run() {
              // The picked photo comes back as REQUEST_PICK_PHOTO. It is then loaded for tattoo
              // creation from onResume.
              startActivityForResult(intent, REQUEST_PICK_PHOTO);
            }
          }));
        }
      }
    }

    if(getApp().isUsersContentEnabled()) {
      Drawable usersContentIcon = getResources().getDrawable(R.drawable.icon);
      String title = getString(R.string.menu_users_content).toLowerCase(Locale.getDefault());
      // Capitalises only the first letter: "PHOTOS" becomes "photos" and then "Photos". An empty
      // title stays empty.
      if(title.length() > 0) {
        title = title.substring(0, 1).toUpperCase(Locale.getDefault()) + title.substring(1);
      }
      opts.add(new TattooChooserItem(usersContentIcon, title, new Runnable() {

        @Override
        public void run() {
          // Opens the users' content gallery in a reduced mode, with upload, author, like and
          // navigation hidden.
          Fragment gallery = new UsersContentGalleryFragment();
          Bundle args = new Bundle();
          args.putBoolean("hideUpload", true);
          args.putBoolean("hideAuthor", true);
          args.putBoolean("hideLike", true);
          args.putBoolean("hideNavigation", true);
          gallery.setArguments(args);

          replaceFragment(gallery, FragmentTag.USERS_CONTENT_GALLERY.getTag());
          onFragmentShown();
        }
      }));
    }

    final TattooChooserAdapter adapter = new TattooChooserAdapter(this, opts);

    Dialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog).setTitle(R.string.create_tattoo_select_photo).setAdapter(adapter, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Runs the chosen entry's action before dismissing the chooser.
        adapter.getItem(which).getAction().run();
        dialog.dismiss();
      }
    }).create();

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
      }
    });
    // Tracked so onDestroy can dismiss the dialog if it is still open. The dismiss listener
    // removes it from the list again.
    openDialogs.add(dialog);
    dialog.show();
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Closes the tattoo picker that led to this chooser.
    dismissPicsDialog();
  }

  /**
   * Last step of the first tutorial chain. Dismissing it reports phase FIRST to
   * onTutorialFinished.
   */
  protected void showEffectTutorialEnd() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createEffectsTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        onTutorialFinished(TutorialFactory.TutorialPhase.FIRST);
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onHelpClicked(MenuFragment menuFragment) {
    openSketchPrompt();
  }

  /**
   * Unless forced, this offers the app-install reward instead whenever one is available. It then
   * returns null because no pro dialog was opened.
   */
  @Override
  protected ProDialogFragment openProDialog(boolean animate, boolean force) {
    if(isAppInstallRewardAvailable() && !force) {
      showAppInstallRewardDialog();
      return null;
    }
    return super.openProDialog(animate, force);
  }

  /**
   * Shows a blocking spinner for up to delayMillis while the menu interstitial loads. If there is
   * an interstitial, any load, fail, close or show event closes the spinner early. Without one,
   * the spinner stays for the full delay.
   */
  protected void showAdLoadingDialog(long delayMillis) {
    final ProgressDialog dialog = createAdLoadingDialog();
    if(!isFinishing()) {
      try {
        dialog.show();
        openDialogs.add(dialog);
      } catch(Exception e) {
        // Ignore
      }
    }

    final Runnable dismissRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          openDialogs.remove(dialog);
          dialog.dismiss();
        } catch(Throwable t) {
          Logger.error("MenuActivity", "Error while dismissing AdLoadingDialog", t);
        }
      }
    };

    InterstitialAdUnit interstitial = null;
    // The loop keeps the last InterstitialAdUnit found in menuAds.
    for(AdSource ad : menuAds) {
      if(ad instanceof InterstitialAdUnit) {
        interstitial = (InterstitialAdUnit) ad;
      }
    }

    if(interstitial != null) {
      interstitial.waitForLoad(delayMillis, new InterstitialAdUnit.LoadListener() {

        private void finish() {
          dismissRunnable.run();
        }

        @Override
        public void onLoaded(AdSource ad) {
          finish();
        }

        @Override
        public void onFailedToLoad(AdSource ad) {
          finish();
        }

        @Override
        public void onClosed(AdSource ad) {
          finish();
        }

        // Every listener event, including a show request, closes the loading dialog.
        @Override
        public boolean onShowRequested(AdSource ad) {
          finish();
          return false;
        }
      });
    } else {
      // No interstitial to wait for, so the dialog is dismissed only when the timer fires.
      new Handler().postDelayed(dismissRunnable, delayMillis);
    }
  }

  protected Intent createGalleryIntent() {
    Intent intent;
    if(PickerSupport.getPickAppsCount(this) > 0) {
      intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    } else {
      intent = new Intent(Intent.ACTION_GET_CONTENT);
    }
    intent.setType("image/*");

    return Intent.createChooser(intent, getString(R.string.menu_gallery_chooser));
  }

  protected void initExtras() {
  }

  protected void showEffectTutorialMiddle() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createRotateTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        showEffectTutorialEnd();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onSpecialItemOne(TattooChooserDialogFragment fragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_tattoochooser");
    } else {
      restoreUnlockPurchase();
    }
  }

  /**
   * Phase FIRST starts the resize, rotate and effects chain. Phase SECOND starts the add-tattoo
   * and layers chain.
   */
  @Override
  public void showTutorial(EffectFragment effectFragment, TutorialFactory.TutorialPhase stage) {
    if(stage == TutorialFactory.TutorialPhase.FIRST) {
      showEffectTutorialStart();
    } else if(stage == TutorialFactory.TutorialPhase.SECOND) {
      showLayersTutorialStart();
    }
  }

  /**
   * Runs the pending autoloads only once consent info exists, GDPR either does not apply or allows
   * personalised ads, and onboarding has been shown. Opening the pro purchase takes precedence.
   * The users' content autoload runs only when handleAutoloadProBuy did nothing. Once something
   * has been handled, later calls just reset the flags.
   */
  protected void handleAutoloads() {
    if(autoloadHandled) {
      UsageManager.resetAutoloadFlags(this);
      return;
    }
    if(!isFinishing() && ProStatus.getConsentInfo(this) != null && (!ProStatus.isGdprApplicable(this) || ProStatus.isPersonalizedAdsAllowed(this)) && UsageManager.isOnboardingShowed(this) && !handleAutoloadProBuy()) {
      handleAutoloadUsersContent();
    }
  }

  /**
   * Remembers the loaded photo's source and hands the images to the create-tattoo screen. An open
   * screen is reused; otherwise a new one is pushed.
   */
  protected void onCreateTattooPhotoLoaded(TattooLoadSource source, TaskResult taskResult, CreateTattooLoadTask.LoadedImage result) {
    tattooPhotoUri = result.sourceUri;

    FragmentManager manager = getSupportFragmentManager();
    FragmentTag tag = FragmentTag.CREATE_TATTOO;
    CreateTattooFragment fragment = (CreateTattooFragment) manager.findFragmentByTag(tag.getTag());
    if(fragment == null) {
      CreateTattooFragment newFragment = new CreateTattooFragment();
      newFragment.setImages(result.original, result.scaled, result.bounds);
      replaceFragment(newFragment, tag.getTag());
      onFragmentShown();
    } else {
      fragment.setImages(result.original, result.scaled, result.bounds);
    }
  }

  /**
   * First tutorial chain: resize tattoo, then rotate, then effects. Each dialog's dismiss listener
   * opens the next one, and the last reports phase FIRST. Failures to show are ignored, which
   * stops the chain.
   */
  protected void showEffectTutorialStart() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createResizeTattooTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        showEffectTutorialMiddle();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onRateSelected(EffectFragment effectFragment) {
    rateApp();
  }

  public LeftDrawerController getLeftDrawer() {
    if(!drawersReady)
      initDrawers();
    return leftDrawer;
  }

  /**
   * Pops the back stack through the editor entry, including it. It then frees the editor state and
   * locks the drawers closed, and may show the pro reminder and the downloaded-tattoos dialog.
   */
  protected void onFinishEditing() {
    dismissPicsDialog();
    goBackToFragment(FragmentTag.EFFECT, true);
    cleanEffect();
    updateDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    showProReminder();
    showTattoosDownloadedDialogIfNeeded();
  }

  /**
   * Opens the tattoo chooser with an optional default category and buy-all flag. The thumbnail
   * pixel limit is set first, so the chooser's thumbnails use it.
   */
  protected void showTattooChooser(String categoryName, Boolean hideBuyAll, String source) {
    TattooLibraryApp.tracer.start("MainActivity_showNewTattoosDialog");
    Bundle args = new Bundle();
    if(hideBuyAll != null) {
      args.putBoolean("hideBuyAll", hideBuyAll);
    }
    if(categoryName != null) {
      args.putString("defaultCategoryName", categoryName);
    }
    Thumbnail.setMaxPixels(TATTOO_CHOOSER_MAX_PIXELS);
    Fragment chooser = createTattooChooser(args);
    chooser.setArguments(args);
    // Added as a dialog fragment with a commit that allows state loss, so it does not throw after
    // state was saved.
    getSupportFragmentManager().beginTransaction().add(chooser, FragmentTag.TATTOO_CHOOSER.getTag()).commitAllowingStateLoss();
    getApp().logEvent("opened_" + source + "TattooChooserDialogFragment");
  }

  /**
   * Opens the result viewer for the tapped photo, with every photo's Uri and the gallery's own
   * arguments. Every GALLERY_INTERSTITIAL_FREQUENCY-th opening first tries a gallery ad. In that
   * case the viewer opens only when the ad finishes; if no ad shows, it opens at once.
   */
  @Override
  public void onPhotoSelected(final GalleryFragment gallery, final List<PictureFilesManager.PictureItem> photos, final int index) {
    checkBlock("gallery");

    final Runnable openResult = new Runnable() {

      @Override
      public void run() {
        Fragment result = createResultPhotoFragment();
        int size = photos.size();
        Uri[] uris = new Uri[size];
        for(int i = 0; i < size; i++) {
          uris[i] = photos.get(i).uri;
        }

        Bundle args = new Bundle();
        Bundle galleryArgs = gallery.getArguments();
        if(galleryArgs != null) {
          args.putAll(galleryArgs);
        }
        args.putParcelableArray("photosUris", uris);
        args.putInt("photoIndex", index);
        result.setArguments(args);

        replaceFragment(result, FragmentTag.RESULT_PHOTO.getTag());
      }
    };
    UsageManager.incrementGalleryInterstitialCounter(this);
    // The counter is incremented before the check. A stored count of 7 becomes 8, and 8 % 4 = 0
    // tries the ad.
    long no = UsageManager.getGalleryInterstitialCounter(this) % GALLERY_INTERSTITIAL_FREQUENCY;
    boolean adShown = false;
    if(no == 0L) {
      adShown = AdsHelper.showFirst(new SimpleAdCallback(this, "gallery") {

        @Override
        public void onAdFinished(AdSource ad) {
          openResult.run();
        }
      }, galleryAds.toArray(new AdSource[0]));
    }
    if(!adShown) {
      openResult.run();
    }
  }

  /**
   * Frees the editor's photo, empties the bitmap pool, clears the layers, and drops the editor
   * reference and any pending save result.
   */
  protected void cleanEffect() {
    // Writes a marker throwable to the crash log, so later reports show the editor was cleared.
    getCrashLog().logException(new Throwable("cleanEffect"));
    ImageItem info = currentBitmapInfo;
    if(info != null) {
      info.setBitmap(null);
      currentBitmapInfo = null;
    }
    BitmapPair pool = bitmapCache;
    if(pool != null) {
      pool.clear();
    }
    clearTattoos();
    effectFragment = null;
    pendingSaveResult = null;
    pendingSaveError = null;
  }

  protected TaskManager getTaskQueue() {
    return taskQueue;
  }

  protected void exitEffect() {
    EffectFragment fragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());
    if(fragment != null) {
      fragment.exitToMenu();
    }
  }

  /**
   * Shows the menu interstitial unless remote config turns it off. menuInterstitialShowing holds
   * the photo load back, and the ad's finish callback starts the load.
   */
  protected void showMenuInterstitial() {
    if(PrefsUtil.getBoolean(this, "menu_interstitial_enabled", Boolean.TRUE)) {
      // When only the app's own interstitial is allowed, the activity itself is the sole ad
      // source.
      AdSource[] ads = getApp().isOwnMenuInterstitialOnly() ? new AdSource[] { this } : menuAds.toArray(new AdSource[0]);
      menuInterstitialShowing = AdsHelper.showFirst(new SimpleAdCallback(this, "menu") {

        @Override
        public void onAdFinished(AdSource ad) {
          menuInterstitialShowing = false;
          startPhotoLoading();
        }
      }, ads);
    }
  }

  @Override
  public void onGdprToggled(SettingsFragment settingsFragment, boolean isChecked) {
    ProStatus.setPersonalizedAdsAllowed(this, isChecked);
  }

  @Override
  public void onShareClicked(ResultPhotoFragment fragment, Uri uri) {
    checkBlock("result");
    Bitmap bitmap = fragment.getBitmap();
    // 256 × 256 is used when the fragment has no bitmap.
    showShareDialog(uri, bitmap != null ? bitmap.getWidth() : 256, bitmap != null ? bitmap.getHeight() : 256, "Viewer");
  }

  /**
   * Initialises the global Picasso once, with a 10 MB disk cache and the memory reserve fraction,
   * then keeps reusing Picasso.get().
   */
  public Picasso getPicasso() {
    if(picasso == null) {
      PicassoTools.init(this, PICASSO_DISK_CACHE_BYTES, PICASSO_RESERVE_FRACTION);
      picasso = Picasso.get();
    }

    return picasso;
  }

  /**
   * Rotates the current photo on the task queue, reusing the bitmap pool, and swaps in the rotated
   * bitmap on success. The callback gets the outcome; it gets false at once when there is no photo
   * or bitmap.
   */
  protected void rotatePhoto(RotateBitmapTask.RotationAngle rotation, final EffectFragment.CompletionCallback callback) {
    checkBlock("effect");
    getCrashLog().log("rotatePhoto");
    if(currentBitmapInfo != null) {
      Bitmap oldBitmap = currentBitmapInfo.getBitmap();
      if(oldBitmap != null) {
        // The stored angle changes before the task finishes: 270 + 180 = 450, and 450 % 360 = 90.
        // It is not rolled back if the rotation fails.
        currentBitmapInfo.setRotation((currentBitmapInfo.getRotation() + rotation.degrees) % 360);
        getCrashLog().log("rotatePhoto started");
        taskQueue.execute(new RotateBitmapTask(this, oldBitmap, rotation, bitmapCache), new OnTaskCompleteCallback() {

          private void finish(boolean success) {
            if(callback != null) {
              callback.onFinished(success);
            }
          }

          @Override
          public void onTaskComplete(TattooLoadSource sender, TaskResult data) {
            boolean isSuccessful = data.isSuccess();
            getCrashLog().log("onTaskComplete RotateBitmapTask isSuccessful=" + isSuccessful);
            if(isSuccessful) {
              Bitmap newBitmap = (Bitmap) data.getPayload();
              getCrashLog().log("onTaskComplete RotateBitmapTask, oldBitmap=" + currentBitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);
              currentBitmapInfo.setBitmap(newBitmap);
            }
            finish(isSuccessful);
          }
        });
        // The task's callback reports the outcome, so this return skips the immediate failure
        // below.
        return;
      }
    }

    if(callback != null) {
      callback.onFinished(false);
    }
  }

  /**
   * The onboarding source marks the pro dialog so that closing it runs
   * onOnboardingProDialogClosed. When the pro dialog is disabled, this starts the pro purchase
   * directly with the app's offer token.
   */
  protected void showProOffer(String source) {
    if(getApp().isProDialogEnabled()) {
      ProDialogFragment dialog = showProDialog(false);
      if("onboarding".equals(source) && dialog != null) {
        dialog.setOnboarding(true);
      }
      getApp().logEvent("opened_prodialog_" + source);
    } else {
      purchase(getApp().getProSku(), true, null, getApp().getProOfferToken());
    }
  }

  @Override
  public void onUsersClicked(MenuFragment menuFragment) {
    openUsersContent(1);
  }

  /**
   * Drops every layer, empties the tattoo bitmap cache and the layer files, and forgets any
   * pending tattoo.
   */
  protected void clearTattoos() {
    savedTattoos.clear();
    if(getTattooCache() != null) {
      getTattooCache().clear();
    }
    LayerFiles.clear(this);
    setPendingTattoo(null);
  }

  /**
   * Hook for subclasses. Returning false here means every failed save is reported by
   * onSaveTaskCompleted.
   */
  protected boolean handleSaveError(SaveImageTask.SavedImage result, Throwable thrown, boolean showShare, EffectFragment.CompletionCallback callback) {
    return false;
  }

  /**
   * Shows the reminder only when pro can be promoted and the reminder is due. When the pro dialog
   * is enabled, the positive button opens it instead of the default action. Returns whether the
   * reminder was shown.
   */
  protected boolean showProReminder() {
    if(canPromotePro() && UsageManager.isProVersionReminderDue(this)) {
      final AlertDialog dialog = showProReminderDialog(getApp().getProSku());
      if(getApp().isProDialogEnabled()) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
            showProDialog(true);
            getApp().logEvent("opened_prodialog_reminder");
          }
        });
      }
      // Stores today's date each time the reminder shows, which controls when the next one is due.
      UsageManager.setLastProVersionReminderDateToday(this);
      return true;
    }
    return false;
  }

  @Override
  public void onDeleteData(SettingsFragment settingsFragment) {
    showDeleteDataDialog();
  }

  protected void closeDrawers() {
    drawerLayout.closeDrawers();
  }

  public TattooRegion createWatermark() {
    return null;
  }

  /**
   * Stores the editor's matrix on the photo, then sends layer stats and starts the save on the
   * task queue. The result goes to createSaveCallback.
   */
  protected void savePhoto(final boolean showShare, Matrix matrix, final PhotoFilter photoFilter, final TutorialRatio cropType, final TattooRegion watermarkRegion, final EffectFragment.CompletionCallback callback) {
    currentBitmapInfo.setMatrix(matrix);
    Runnable saveAction = new Runnable() {

      @Override
      public void run() {
        sendSavedTattooStats();
        startSaveTask(createSaveTask(photoFilter, cropType, watermarkRegion), createSaveCallback(showShare, callback));
      }
    };
    // The same action is passed for both outcomes of the storage permission request.
    runWithStoragePermission(saveAction, saveAction);
  }

  protected void requestRateDialog(boolean fromButton) {
    showRateDialog(fromButton, true);
  }

  /**
   * Starts the camera with a private temp file as its output and marks an external activity as
   * running. Without a camera app it shows a toast. Either way the source dialog and the picture
   * dialogs are closed.
   */
  @Override
  public void onCameraSelected(PhotoSourceDialogFragment source) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if(intent.resolveActivity(getPackageManager()) != null) {
      cameraLaunched = true;
      AppConsts.createCameraTimestamp(this);

      try {
        File file = createCameraFile();
        cameraTempPath = file.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".cameraprovider", file));
      } catch(IOException ex) {
        Logger.error("MainActivity", "Cannot create photo file", ex);
        // Without a temp file, the camera starts without EXTRA_OUTPUT. onActivityResult then falls
        // back to the returned data or to the newest gallery image.
        cameraTempPath = null;
      }

      startActivityForResult(intent, REQUEST_CAMERA_PHOTO);
    } else {
      Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
    }

    source.dismiss();
    dismissPicsDialog();
  }

  @Override
  public boolean showGdprDialog(boolean onboarding) {
    boolean ret = super.showGdprDialog(onboarding);
    getApp().logEvent("opened_GDPRDialog");
    return ret;
  }

  protected ProgressDialog createAdLoadingDialog() {
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    dialog.setIndeterminate(true);
    dialog.setMessage(getString(R.string.loading_wait));

    return dialog;
  }

  /** Returns the pool bitmap that is not currently used by the loaded photo. */
  public Bitmap getSpareBitmap() {
    BitmapPair pool = bitmapCache;
    if(pool instanceof ReusableBitmapBuffer) {
      ReusableBitmapBuffer reusablePool = (ReusableBitmapBuffer) pool;
      ImageItem info = currentBitmapInfo;
      // If the photo uses the primary bitmap, the secondary is returned. In every other case,
      // including when there is no photo, the primary is returned.
      return (info != null ? info.getBitmap() : null) == reusablePool.getPrimary() ? reusablePool.getSecondary() : reusablePool.getPrimary();
    }
    return null;
  }

  protected void onSaveSucceeded(SaveImageTask.SavedImage result) {
  }

  /**
   * With remote filtering on, the threshold is 3, so only ratings of 4 or 5 count as positive.
   * With it off, the threshold is -1 and any rating counts. A rating from the automatic prompt
   * records positiveRatingGiven; a prompt opened from a button installs no listener.
   */
  protected void showRateDialog(boolean fromButton, boolean withFeedback) {
    final int threshold = PrefsUtil.getBoolean(getApplicationContext(), "rate_dialog_filtering_enabled", Boolean.FALSE).booleanValue() ? 3 : -1;

    if(!fromButton) {
      setRatingListener(new RatingListener() {

        @Override
        public void onRated(int rating, boolean rateNow) {
          if(rating > threshold) {
            positiveRatingGiven = true;
          }
        }
      });
    } else {
      setRatingListener(null);
    }

    RatingManager.FeedbackHandler feedback = withFeedback ? getFeedbackHandler() : null;
    showRatingDialog(getString(R.string.rate_message), getString(R.string.rate_low), threshold, 2000, getString(R.string.rate_hide_button), getString(R.string.rate_rate_button), !fromButton, feedback);
  }

  @Override
  public void onProInfoClicked(MenuFragment menuFragment) {
    // The offer opens when pro can be promoted or a promotion is running.
    if(canPromotePro() || ProUtils.isPromotionActive(getApplicationContext())) {
      showProOffer("menubutton");
    }
  }

  @Override
  public void onMenuClicked(ShareDialogFragment fragment) {
    onBackPressed();
  }

  @Override
  public boolean isOnline() {
    return super.isOnline();
  }

  /**
   * Shows onboarding only to users who have not seen it, and only within their first 3 launches.
   * The trace started here is stopped in the dialog's onStart.
   */
  @Override
  public boolean showOnboardingDialog() {
    if(!UsageManager.isOnboardingShowed(this) && UsageManager.getAppLaunchCount(this) <= 3) {
      boolean shown = super.showOnboardingDialog();
      if(shown) {
        TattooLibraryApp.tracer.start("MainActivity_showOnboardingDialog");
      }
      return shown;
    }
    return false;
  }

  public RightDrawerController getRightDrawer() {
    if(!drawersReady)
      initDrawers();
    return rightDrawer;
  }

  /**
   * Stores the editor as the receiver of the chosen tattoo, opens the picker, and turns off the
   * downloaded-tattoos dialog.
   */
  protected void openTattooPickerForEffect(EffectFragment fragment, String categoryName) {
    checkBlock("effect");
    effectFragment = fragment;
    getCrashLog().log("before showPicsDialog");
    showTattooPicker(categoryName, "Effect");
    UsageManager.setShowExtraTattoosDownloadedDialog(this, false);
    getCrashLog().log("showPicsDialog");
  }

  protected boolean showSaveInterstitial() {
    return showSaveAd(new SimpleAdCallback(this, "save"));
  }

  protected PhotoSourceDialogFragment createPhotoSourceDialog() {
    return new PhotoSourceDialogFragment();
  }

  protected void onSketchPicClicked(PlainResourcePicture pic, boolean downloaded) {
    dismissPicsDialog();
    openSketchPrompt();
  }

  /**
   * Tries a save ad every other call, when the counter is 0, and only when the share dialog is not
   * going to ask for feedback. With feedback pending, the counter does not advance.
   */
  protected boolean showSaveAd(AdCallback callback) {
    boolean adsDisabled = ShareDialogFragment.shouldShowFeedback(getApp());
    boolean shown = false;
    if(!adsDisabled) {
      // Counter sequence 0, 1, 0, 1: the first, third and fifth saves try an ad.
      if(saveAdCounter % 2 == 0) {
        shown = AdsHelper.showFirst(callback, saveAds.toArray(new AdSource[0]));
      }
      saveAdCounter = (saveAdCounter + 1) % 2;
    }
    return shown;
  }

  /**
   * Transparent scrim. The drawers start locked closed until an editor with drawers is launched.
   */
  protected void initDrawerLayout() {
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerLayout.setScrimColor(Color.TRANSPARENT);
    updateDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Shows onboarding, or calls its finished callback right away when it is not shown. Then it
   * requests consent and starts billing and the inventory query. It runs again after the GDPR
   * dialog closes and when the consent state changes.
   */
  protected void showStartupDialogs() {
    if(!showOnboardingDialog()) {
      onOnboardingFinished(false);
    }
    requestConsentInfo(!ProStatus.isConsentFormAccepted(this), null);
    initBilling();
    queryInventory();
  }

  protected void showLayersTutorialStart() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createAddTattooTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        showLayersTutorialMiddle();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onPolicyClicked(SettingsFragment settingsFragment) {
    BrowserUtils.openUrl(this, getApp().getPrivacyPolicyUrl());
  }

  /**
   * Makes both drawer stubs visible and builds their controllers. It also attaches a drag handle
   * to the right drawer, which shows the layers section whenever that drawer opens. drawersReady
   * is set before the controllers are created, so the getters used inside do not run this again.
   */
  protected void initDrawers() {
    findViewById(R.id.left_drawer_content_stub).setVisibility(View.VISIBLE);
    findViewById(R.id.right_drawer_content_stub).setVisibility(View.VISIBLE);
    drawersReady = true;
    rightDrawer = createRightDrawer(drawerLayout);
    leftDrawer = createLeftDrawer(drawerLayout);

    DrawerLayout.SimpleDrawerListener listener = new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerOpened(View drawerView) {
        if(drawerView == getRightDrawer().getRightDrawer()) {
          getRightDrawer().showLayersWithTitle(getString(R.string.option_layers));
        }
        super.onDrawerOpened(drawerView);
      }
    };

    // The handle's touch area is 4% of the screen width by the full height; a 1080 px wide screen
    // gives 43 px.
    Point point = new Point((int) (getResources().getDisplayMetrics().widthPixels * 0.04f), getResources().getDisplayMetrics().heightPixels);
    Integer[] ignoredViews = { R.id.right_drawer_handle_image };
    drawerHandle = DrawerHandle.attach(getRightDrawer().getRightDrawer(), R.layout.right_drawer_handle, point, ignoredViews);
    drawerHandle.setDrawerListener(listener);

    getRightDrawer().setDragMarginFraction(0.04f);
  }

  public PicturesManager getTattooRepository() {
    return getApp().getTattooStore();
  }

  /**
   * Opens the page only if some app can handle the link; otherwise it does nothing.
   */
  protected void openFacebookPage() {
    Uri uri = Uri.parse("https://social.example/tattoo-studio");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    if(getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
      startActivity(intent);
    }
  }

  protected void showLayersDrawerTutorial() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createLayer0Tutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        showLayersTutorialEnd();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onFeedbackOtherAction(ShareDialogFragment fragment) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    // message/rfc822 limits the chooser to email apps. The subject becomes "[<app name>] <feedback
    // title>".
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getApp().getFeedbackEmail() });
    String appName = getString(getApplicationInfo().labelRes);
    int feedbackTitle = R.string.feedback_title;
    intent.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + getString(feedbackTitle));
    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_rate_hint));
    try {
      startActivity(Intent.createChooser(intent, getString(feedbackTitle)));
    } catch(ActivityNotFoundException e) {
      // No mail client available
    }
  }

  protected EffectFragment createEffectFragment() {
    return new EffectFragment();
  }

  protected TaskObserver getTattooReceiver() {
    return (TaskObserver) effectFragment;
  }

  /**
   * Shows a load error, with the storage permission hint when that permission is missing. It
   * clears the editor state and then leaves the editor through the reload task.
   */
  protected void onPhotoLoadFailed(TattooLoadSource source, TaskResult result, ImageItem bitmapInfo) {
    AbstractEffectFragment fragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());

    String error = getString(R.string.loading_error);
    if(hasStoragePermission()) {
      Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    } else {
      // Adds a period when the message has none before appending the permission hint, so "Error"
      // becomes "Error. <hint>".
      showPermissionMessage((!error.trim().endsWith(".") ? error.trim().concat(".") : error) + " " + getString(R.string.permission_storage_needed));
    }

    cleanEffect();

    effectReloadTask = new Runnable() {

      @Override
      public void run() {
        exitEffect();
      }
    };
    // Runs now, or later in onPostResume if fragment transactions are not allowed yet.
    runEffectReloadTask();
  }

  /**
   * Ends the second chain: turns the tutorial setting off, closes the right drawer, and reports
   * phase SECOND.
   */
  protected void showLayersTutorialEnd() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createLayer1Tutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        SettingsFragment.setTutorialEnabled(getApplicationContext(), false);
        getRightDrawer().closeRightDrawer();
        onTutorialFinished(TutorialFactory.TutorialPhase.SECOND);
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  @Override
  public void onTosClicked(SettingsFragment settingsFragment) {
    showTermsDialog(null, null);
  }

  /**
   * Stores the first product's formatted price and micros for the sketch credits. With no
   * products, the price becomes an empty string and the micros -1. This runs on the UI thread.
   */
  @Override
  protected void onInventoryQueried(Map<String, com.android.billingclient.api.SkuDetails> purchases, final List<com.mobile.bizo.billing.ProductInfo> products) {
    super.onInventoryQueried(purchases, products);
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Logger.info("test", "onInventoryQueried");
        if(products != null) {
          Iterator<com.mobile.bizo.billing.ProductInfo> iterator = products.iterator();
          if(iterator.hasNext()) {
            com.mobile.bizo.billing.ProductInfo product = iterator.next();
            SketchPrefs.setCreditsPrice(MainActivity.this, product.getFormattedPrice());
            SketchPrefs.setCreditsPriceMicros(MainActivity.this, product.getPriceMicros());
            return;
          }
        }
        SketchPrefs.setCreditsPrice(MainActivity.this, "");
        SketchPrefs.setCreditsPriceMicros(MainActivity.this, -1L);
      }
    });
  }

  /**
   * Builds the leave-editor confirmation. Its yes button calls exitEffect. With an ad, a
   * medium-rectangle banner is added under the message, and its load result sets exitAdLoaded.
   */
  protected Dialog createExitDialog(boolean withAd) {
    ViewGroup content;
    if(withAd) {
      content = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.effect_exit_dialog, null, false);
      // Vertical padding is 4% of the screen height; a 1920 px tall screen gives 76 px.
      int padding = (int) (getResources().getDisplayMetrics().heightPixels * 0.04f);
      content.setPadding(0, padding, 0, padding);
      exitAdView = new AdView(this);
      exitAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
      exitAdView.setAdUnitId(getApp().getExitAdUnitId());
      content.addView(exitAdView);
      AdRequest.Builder builder = new AdRequest.Builder();
      // Requests non-personalised ads through the npa network extra when GDPR applies and
      // personalised ads are not allowed.
      if(ProStatus.isGdprApplicable(this) && !ProStatus.isPersonalizedAdsAllowed(this)) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }
      AdRequest request = builder.build();
      exitAdView.setAdListener(new AdListener() {

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
          exitAdLoaded = false;
        }

        @Override
        public void onAdLoaded() {
          exitAdLoaded = true;
        }
      });
      // If loadAd throws, the view is dropped and exitAdLoaded stays false, so onMenuSelected falls
      // back to the plain dialog.
      try {
        exitAdView.loadAd(request);
      } catch(Exception e) {
        exitAdView = null;
        exitAdLoaded = false;
      }
    } else {
      content = null;
    }
    // With the ad, the message gets a leading blank line.
    return new AlertDialog.Builder(this).setTitle(R.string.effect_menu_dialog_title).setMessage((withAd ? "\n" : "") + getString(R.string.effect_menu_dialog_message)).setPositiveButton(R.string.effect_menu_dialog_yes, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        exitEffect();
      }
    }).setNegativeButton(R.string.effect_menu_dialog_no, null).setView(content).create();
  }

  /**
   * Takes the loaded bitmap into the photo info and adopts the load's overlay as the bitmap pool.
   * A temp file, if one was written, becomes the photo's Uri. Then it launches the editor or
   * refreshes the existing one.
   */
  protected void onPhotoLoaded(TattooLoadSource source, TaskResult result, ImageItem bitmapInfo) {
    AbstractEffectFragment fragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());

    LoadImageTask.LoadResult res = (LoadImageTask.LoadResult) result.getPayload();
    // This pool is what SaveImageTask, InpaintingGenerateTask and getSpareBitmap use afterwards.
    bitmapCache = res.overlay;
    Bitmap newBitmap = res.bitmap;

    getCrashLog().log("onTaskComplete LoadImageTask, oldBitmap=" + bitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);

    bitmapInfo.setBitmap(newBitmap);
    File file = res.file;
    if(file != null) {
      bitmapInfo.setUri(Uri.fromFile(file));
    }
    launchEffectFragment(fragment);
  }

  /**
   * On dismiss, it opens the right drawer showing only the layers section, and then the drawer
   * tutorial.
   */
  protected void showLayersButtonTutorial() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createLayersTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        getRightDrawer().hideAllSections();
        getRightDrawer().showLayersWithTitle(getString(R.string.option_layers));
        getRightDrawer().openRightDrawer();
        showLayersDrawerTutorial();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  /**
   * Forwards the close to every fragment of either base type. The onboarding pro dialog also
   * triggers the post-onboarding rate prompt or interstitial.
   */
  @Override
  public void onCloseRequested(ProDialogFragment dialog) {
    super.onCloseRequested(dialog);
    for(Fragment page : getSupportFragmentManager().getFragments()) {
      if(page instanceof BaseTattooFragment2) {
        ((BaseTattooFragment2) page).onProDialogClosed(dialog);
      }
      if(page instanceof BaseTattooFragment) {
        ((BaseTattooFragment) page).onProDialogClosed(dialog);
      }
    }

    if(dialog.isOnboarding()) {
      onOnboardingProDialogClosed(dialog);
    }
  }

  /**
   * Also closes the tattoo chooser, so every picture picker is gone.
   */
  @Override
  protected void dismissPicsDialog() {
    super.dismissPicsDialog();
    dismissTattooChooser();
  }

  protected EffectSimpleFragment createEffectSimpleFragment() {
    return new EffectSimpleFragment();
  }

  public LinkedList<PictureEditor> getSavedTattoos() {
    return savedTattoos;
  }

  /**
   * The tattoo-first flow starts by picking a tattoo; otherwise it starts by picking a photo.
   */
  protected void openPhotoSource() {
    if(getApp().isTattooFirstFlow()) {
      showTattooPicker("Menu");
    } else {
      showPhotoSourceDialog();
    }
  }

  protected void showLayersTutorialMiddle() {
    Dialog dialog = TutorialFactory.buildDialog(this, TutorialFactory.createResizeTutorial(this), new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
        showLayersButtonTutorial();
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  protected void onBlockManagerCreated() {
  }

  /**
   * Decides between the simple and advanced editor. When both are enabled, a saved setting wins
   * over the remote editing_method_2 value, and simple is checked before advanced; with neither
   * set, the choice dialog opens. When only one is enabled, it is chosen without asking.
   * afterChoice runs after the choice, or the photo source opens when it is null.
   */
  protected void chooseEditingMethod(MenuFragment fragment, Runnable afterChoice) {
    boolean simple;
    boolean advanced;
    if(getApp().isSimpleMethodEnabled() && getApp().isAdvancedMethodEnabled()) {
      String method = PrefsUtil.getString(this, "editing_method_2", "").trim();
      if(SettingsFragment.isSimpleMethod(this) || "simple".equalsIgnoreCase(method)) {
        simple = true;
        advanced = false;
      } else if(SettingsFragment.isAdvancedMethod(this) || "advanced".equalsIgnoreCase(method)) {
        simple = false;
        advanced = true;
      } else {
        simple = false;
        advanced = false;
      }
    } else if(!getApp().isSimpleMethodEnabled()) {
      if(!getApp().isAdvancedMethodEnabled()) {
        // At least one editor has to be enabled in the app configuration.
        throw new RuntimeException("Simple or advanced method must be enabled!");
      }
      simple = false;
      advanced = true;
    } else {
      simple = true;
      advanced = false;
    }

    if(simple) {
      simpleMethodChosen = true;
      if(afterChoice != null) {
        afterChoice.run();
      } else {
        openPhotoSource();
      }
    } else if(advanced) {
      simpleMethodChosen = false;
      if(afterChoice != null) {
        afterChoice.run();
      } else {
        openPhotoSource();
      }
    } else {
      showMethodDialog(afterChoice);
    }
  }

  /**
   * Opens the share dialog for a saved photo at the given size and logs which screen opened it.
   */
  protected void showShareDialog(Uri uri, int width, int height, String source) {
    ShareDialogFragment dialog = createShareDialogFragment();
    dialog.setPhoto(uri, width, height);
    getSupportFragmentManager().beginTransaction().add(dialog, FragmentTag.SHARE.getTag()).commitAllowingStateLoss();
    onFragmentShown();
    getApp().logEvent("opened_" + source + "TattooShareDialogFragment");
  }

  @Override
  public void onVersionClicked(SettingsFragment settingsFragment) {
    showProOffer("settings");
  }

  @Override
  public void onProOnlyClick(TattooChooserDialogFragment fragment, TattooChooserDialogFragment.ProOnlyItem proOnlyItem) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_proonly");
    } else {
      restoreUnlockPurchase();
    }
  }

  protected GalleryFragment createGalleryFragment() {
    return new GalleryFragment();
  }

  protected void showTattooPicker(String source) {
    showTattooPicker(null, source);
  }

  protected List<AdSource> createGalleryAds() {
    return createAds(getApp().getGalleryAdsId(), getApp().getGalleryInterstitialId(), getApp().getGalleryExtraAdId(), true);
  }

  /**
   * The rate prompt takes precedence over the interstitial, and both remote flags default to
   * false.
   */
  protected void onOnboardingProDialogClosed(ProDialogFragment dialog) {
    if(PrefsUtil.getBoolean(this, "onboarding_rate_enabled", Boolean.FALSE)) {
      // Called with fromButton true, so no rating listener is installed and no positive rating is
      // recorded.
      showRateDialog(true, false);
    } else if(PrefsUtil.getBoolean(this, "onboarding_interstitial_enabled", Boolean.FALSE)) {
      AdsHelper.showFirst(new SimpleAdCallback(this, "onboarding"), menuAds.toArray(new AdSource[0]));
    }
  }

  /**
   * Uses the tattoo chooser, with buy-all hidden, when that chooser is enabled; otherwise it uses
   * the inherited picture dialog.
   */
  protected void showTattooPicker(String categoryName, String source) {
    if(getApp().isTattooChooserEnabled()) {
      showTattooChooser(categoryName, Boolean.TRUE, source);
    } else {
      showPicsDialog(categoryName, source);
    }
  }

  @Override
  public void onGalleryClicked(MenuFragment menuFragment) {
    openGallery();
  }

  @Override
  public OnboardingDialog createOnboardingDialog() {
    // Three onboarding pages; the third passes 0 in place of a raw resource.
    OnboardingDialog.Page[] pages = { new OnboardingDialog.Page(R.drawable.onboarding1, R.raw.onboarding1, R.string.onboarding_page1_title, R.string.onboarding_page1_subtitle),
        new OnboardingDialog.Page(R.drawable.onboarding2, R.raw.onboarding2, R.string.onboarding_page2_title, R.string.onboarding_page2_subtitle),
        new OnboardingDialog.Page(R.drawable.onboarding3, 0, R.string.onboarding_page3_title, R.string.onboarding_page3_subtitle) };
    return new OnboardingDialog(this, pages) {
      @Override
      protected void onStart() {
        super.onStart();
        TattooLibraryApp.tracer.stop("MainActivity_showOnboardingDialog");
      }
    };
  }

  /**
   * Builds one placement's ads in a fixed order: the interstitial, then the extra interstitial,
   * then optionally the activity itself. Empty ids are skipped. AdsHelper.showFirst is handed the
   * list in this order.
   */
  protected List<AdSource> createAds(String adsId, String interstitialId, String extraInterstitialId, boolean includeSelf) {
    List<AdSource> result = new ArrayList<AdSource>();

    if(!TextUtils.isEmpty(interstitialId)) {
      result.add(new InterstitialAdUnit(this, interstitialId) {

        @Override
        protected boolean canShow() {
          // These interstitials refuse to show for pro users. The block interstitial from
          // getBlockInterstitial has no such check.
          return !isPro();
        }
      });
    }

    if(!TextUtils.isEmpty(extraInterstitialId)) {
      result.add(new ExtraInterstitialAd(this, extraInterstitialId) {

        @Override
        protected boolean canShow() {
          return !isPro();
        }
      });
    }

    if(includeSelf) {
      result.add(this);
    }

    return result;
  }

  /**
   * Returns null when the lookup throws, after logging it.
   */
  public UsersContentItem getUsersContentPhoto(int id) {
    try {
      return getApp().getPhotoDatabase().getPhoto(id);
    } catch(Throwable t) {
      Logger.error("MainActivity", "Error while getting photo by id", t);
      return null;
    }
  }

  protected void rateApp() {
    requestRateDialog(true);
  }

  /**
   * The agreement is stored either way: true on accept and false on decline. The matching callback
   * runs after that.
   */
  protected void showTermsDialog(final Runnable onAccept, final Runnable onDecline) {
    termsDialog = ProStatus.createTermsDialog(this, true, true, new Runnable() {

      @Override
      public void run() {
        UsageManager.setTermsOfUseAgreed(MainActivity.this, true);
        if(onAccept != null) {
          onAccept.run();
        }
      }
    }, new Runnable() {

      @Override
      public void run() {
        UsageManager.setTermsOfUseAgreed(MainActivity.this, false);
        if(onDecline != null) {
          onDecline.run();
        }
      }
    });
    termsDialog.show();
  }

  @Override
  public void onAuthorClicked(UsersContentRankingFragment fragment, AuthorInfo author) {
    Fragment profile = new UsersContentRankingProfileFragment();
    Bundle args = new Bundle();
    args.putSerializable("author", author);
    profile.setArguments(args);

    replaceFragment(profile, FragmentTag.USERS_CONTENT_RANKING_PROFILE.getTag());
    onFragmentShown();
  }

  @Override
  public void onFeedbackGoodAction(ShareDialogFragment fragment) {
    showFeedbackDialog(null);
  }

  protected LeftDrawerController createLeftDrawer(DrawerLayout drawerLayout) {
    return new LeftDrawerController(this, drawerLayout);
  }

  /**
   * A Picasso instance separate from the global one, sized by available heap; releaseThumbPicasso
   * frees it.
   */
  public Picasso getThumbPicasso() {
    if(thumbPicasso == null) {
      // 10% of the memory left after a 40 MB reserve, between 1 MB and 8 MB
      int cacheSize = Math.max(1048576, Math.min((int) (Runtime.getRuntime().maxMemory() - 41943040L) / 10, 8388608));
      // With a 256 MB heap: 268435456 − 41943040 = 226492416, divided by 10 gives 22649241, capped
      // to 8388608. With a 48 MB heap: 8388608 / 10 = 838860, raised to 1048576.
      thumbPicasso = new Picasso.Builder(this).memoryCache(new LruCache(cacheSize)).build();
      getCrashLog().log("Picasso cache size: " + cacheSize);
    }

    return thumbPicasso;
  }

  /**
   * Delivers a save result and clears the pending copies first. Success runs the subclass hook and
   * opens the share dialog when requested. Failure is reported unless handleSaveError claims it.
   * The callback always hears the outcome.
   */
  protected void onSaveTaskCompleted(SaveImageTask.SavedImage result, Throwable thrown, boolean showShare, EffectFragment.CompletionCallback callback) {
    pendingSaveResult = null;
    pendingSaveError = null;
    boolean isSuccessful = result != null;
    getCrashLog().log("onSaveTaskCompleted isSuccessful=" + isSuccessful);
    if(isSuccessful) {
      onSaveSucceeded(result);
      if(showShare) {
        showShareDialog(result.uri, result.width, result.height, "Save");
      } else {
        // Without the share dialog, the thumbnail is recycled here.
        Bitmap bitmap = result.thumbnail;
        if(bitmap != null) {
          bitmap.recycle();
        }
      }
    } else if(!handleSaveError(result, thrown, showShare, callback)) {
      Map<String, String> params = new HashMap<>();
      params.put("saveException", describeException(thrown));
      if(thrown != null && thrown.getCause() != null) {
        params.put("saveExceptionCause", describeException(thrown.getCause()));
      }
      getApp().reportException(thrown, params);
    }
    if(callback != null) {
      callback.onFinished(isSuccessful);
    }
  }

  protected String describeException(Throwable thrown) {
    return CommonUtils.getStackTraceString(thrown);
  }

  @Override
  public void onRateClicked(MenuFragment menuFragment) {
    rateApp();
  }

  /**
   * Opens the newest saved photo in a viewer app. A file path is turned into a shareprovider Uri
   * with read permission granted; without a path, the stored Uri is used as is.
   */
  @Override
  public void onPhotosClicked(SettingsFragment settingsFragment) {
    List<PictureFilesManager.PictureItem> photos = PictureFilesManager.getPictureFiles(this);
    if(photos.isEmpty()) {
      Toast.makeText(this, R.string.settings_photos_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    String photoPath = MediaUtils.getPath(this, photos.get(0).uri);
    Uri photoUri = !TextUtils.isEmpty(photoPath) ? FileProvider.getUriForFile(this, getPackageName() + ".shareprovider", new File(photoPath)) : photos.get(0).uri;

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(photoUri, "image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if(ShareIntents.canResolveIntent(this, intent)) {
      startActivity(intent);
    } else {
      Toast.makeText(this, R.string.settings_photos_no_app, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the reusable loader only when reuse is supported and the pool is a ReusableBitmapBuffer;
   * otherwise it uses a plain LoadImageTask.
   */
  protected LoadImageTask createLoadImageTask(ImageItem bitmapInfo, boolean useTempFile) {
    if(ReusableLoadImageTask.isReusableSupported() && bitmapCache instanceof ReusableBitmapBuffer) {
      return new ReusableLoadImageTask(bitmapInfo.getUri(), this, (ReusableBitmapBuffer) bitmapCache);
    }

    return new LoadImageTask(bitmapInfo.getUri(), this, useTempFile);
  }

  /**
   * Returns photo ids sorted by likes. When the database throws or returns nothing, the built-in
   * photos matching the category are used instead.
   */
  public List<Integer> getPopularPhotos(Integer categoryId, String categoryName, Integer offset, Integer limit) {
    List<Integer> result = new ArrayList<>();
    try {
      getApp().getPhotoDatabase().getIdsSortedByLikes(false, false, categoryId, null, offset, limit, result);
    } catch(Throwable t) {
      Logger.error("MainActivity", "Error while getting popular photos", t);
      result.clear();
    }
    if(result.isEmpty()) {
      addLocalPhotos(categoryId, categoryName, result);
    }
    return result;
  }

  /**
   * In the tattoo-first flow, the layers chain follows the first chain automatically. The
   * ever-shown flag is set after either phase.
   */
  protected void onTutorialFinished(TutorialFactory.TutorialPhase stage) {
    if(getApp().isTattooFirstFlow() && stage == TutorialFactory.TutorialPhase.FIRST) {
      showLayersTutorialStart();
    }
    UsageManager.setTutorialEverShowed(this, true);
  }

  /**
   * Synchronized with startPhotoLoading, so onResume, restoreState and onTattooRequested cannot start
   * the same load twice. It returns false and keeps photoUriToLoad while paused; onResume tries
   * again.
   */
  protected synchronized boolean startCreateTattooPhotoLoading() {
    if(photoUriToLoad != null && !paused) {
      Logger.info("test", "startCreateTattooPhotoLoading");
      // The reusable task decodes into the shared canvas and spare bitmaps, and is used only when
      // both exist.
      CreateTattooLoadTask task = getSpareBitmap() != null && getCanvasBitmap() != null ? new ReusableCreateTattooLoadTask(this, photoUriToLoad, getCanvasBitmap(), getSpareBitmap()) : new CreateTattooLoadTask(this, photoUriToLoad);
      taskQueue.execute(task, new OnTaskCompleteCallback() {
        @Override
        public void onTaskComplete(final TattooLoadSource sender, final TaskResult data) {
          Runnable runnable = new Runnable() {

            @Override
            public void run() {
              getCrashLog().log("onTaskComplete CreateTattooLoadTask isSuccessful=" + data.isSuccess());
              // If the create-tattoo screen is not open, the back stack is unwound first. It goes
              // back to the editor, keeping it, when one exists; otherwise one pop is queued per
              // back-stack entry.
              if(getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.getTag()) == null) {
                if(effectFragment != null) {
                  getSupportFragmentManager().popBackStack(FragmentTag.EFFECT.getTag(), 0);
                } else {
                  for(int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    getSupportFragmentManager().popBackStack();
                  }
                }
              }

              if(data.isSuccess()) {
                CreateTattooLoadTask.LoadedImage result = (CreateTattooLoadTask.LoadedImage) data.getPayload();
                onCreateTattooPhotoLoaded(sender, data, result);
              } else {
                // On failure the flow's photo is dropped, so it is not saved and reloaded.
                tattooPhotoUri = null;

                String error = getString(R.string.loading_error);
                if(hasStoragePermission()) {
                  Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                  String message = !error.trim().endsWith(".") ? error.trim().concat(".") : error;
                  showPermissionMessage(message + " " + getString(R.string.permission_storage_needed));
                }
              }
            }
          };
          // After state is saved the whole block waits in pendingActions, and onPostResume runs
          // it.
          if(getSupportFragmentManager().isStateSaved()) {
            // Fragment transactions are not allowed after the state has been saved
            pendingActions.add(runnable);
          } else {
            runnable.run();
          }
        }
      });

      // Moved into tattooPhotoUri before it is cleared, so onSaveInstanceState keeps it while the
      // load runs.
      tattooPhotoUri = photoUriToLoad;
      photoUriToLoad = null;
      return true;
    }
    return false;
  }

  @Override
  public void onProfilePhotoClicked(UsersContentRankingProfileFragment fragment, List<Integer> photosIds, int index) {
    onPhotoClicked(null, photosIds, index);
  }

  protected MenuFragment createMenuFragment() {
    return new MenuFragment();
  }

  /**
   * Same as getPopularPhotos but sorted by date, with the same fallback to built-in photos.
   */
  public List<Integer> getRecentPhotos(Integer categoryId, String categoryName, Integer offset, Integer limit) {
    List<Integer> result = new ArrayList<>();
    try {
      getApp().getPhotoDatabase().getIdsSortedByDate(false, false, categoryId, null, offset, limit, result);
    } catch(Throwable t) {
      Logger.error("MainActivity", "Error while getting recent photos", t);
      result.clear();
    }
    if(result.isEmpty()) {
      addLocalPhotos(categoryId, categoryName, result);
    }
    return result;
  }

  /**
   * A null filter matches every photo. The name comparison ignores case, so "Roses" matches
   * "roses".
   */
  protected void addLocalPhotos(Integer categoryId, String categoryName, List<Integer> result) {
    List<UsersContentItem> photos = new ArrayList<UsersContentItem>();
    getApp().getBuiltInPhotos(photos);

    for(UsersContentItem photo : photos) {
      boolean categoryMatches = categoryId == null || photo.getCategoryId() == categoryId.intValue();
      boolean nameMatches = categoryName == null || categoryName.equalsIgnoreCase(photo.getCategoryName());

      if(categoryMatches && nameMatches) {
        result.add(Integer.valueOf(photo.getId()));
      }
    }
  }

  /**
   * Starts the gallery intent from the fragment when one is given, so the fragment receives the
   * result; otherwise from the activity. Returns false, with a toast, when no app can handle it.
   */
  public boolean startGalleryPicker(int requestCode, Fragment fragment) {
    Intent intent = createGalleryIntent();
    if(intent.resolveActivity(getPackageManager()) != null) {
      if(fragment != null) {
        fragment.startActivityForResult(intent, requestCode);
      } else {
        startActivityForResult(intent, requestCode);
      }
      return true;
    }
    Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
    return false;
  }

  protected List<AdSource> createMenuAds() {
    return createAds(getApp().getMenuAdsId(), getApp().getMenuInterstitialId(), getApp().getMenuExtraAdId(), true);
  }

  public UsersContentManager getUsersContentManager() {
    if(usersContentManager == null) {
      usersContentManager = new UsersContentManager(this);
    }
    return usersContentManager;
  }

  /**
   * The task is cleared only after it ran without IllegalStateException; otherwise it stays for
   * the next onPostResume.
   */
  protected void runEffectReloadTask() {
    synchronized(effectReloadLock) {
      if(runSafely(effectReloadTask)) {
        effectReloadTask = null;
      }
    }
  }

  /**
   * Synchronised with startCreateTattooPhotoLoading. It needs a photo Uri, no interstitial on
   * screen and a resumed activity. It makes a new ImageItem for the photo, loads it with a temp
   * file, and clears the Uri so it cannot load twice.
   */
  protected synchronized boolean startPhotoLoading() {
    if(cameraPhotoUri != null && !menuInterstitialShowing && !paused) {
      Logger.info("test", "startPhotoLoading");
      getCrashLog().log("MainActivity.onResume new baseBitmapInfo");
      notifyOnboardingListener();
      currentBitmapInfo = new ImageItem(cameraPhotoUri);
      loadPhoto(currentBitmapInfo, true, false);
      cameraPhotoUri = null;
      return true;
    }
    return false;
  }

  public void onStoreClicked(EffectFragment effectFragment) {
    openStore();
  }

  @Override
  public void onShareSelected(EffectFragment effectFragment) {
    launchShareDefault();
  }

  /**
   * Opens the users' content viewer at the given index. Arguments of the calling fragment are
   * carried over when there is one. The index must be within photosIds, since it is logged through
   * get(index).
   */
  @Override
  public void onPhotoClicked(UsersContentGalleryFragment fragment, List<Integer> photosIds, int index) {
    Bundle args = new Bundle();
    int size = photosIds.size();
    int[] ids = new int[size];
    for(int i = 0; i < size; i++) {
      ids[i] = photosIds.get(i).intValue();
    }
    if(fragment != null) {
      args.putAll(fragment.getArguments());
    }
    args.putIntArray("photosIds", ids);
    args.putInt("photoIndex", index);
    Logger.info("MainActivity", "photo id: " + String.valueOf(photosIds.get(index)));
    FragmentTag tag = FragmentTag.USERS_CONTENT_VIEWER;
    String tagName = tag.getTag();
    UsersContentViewerFragment viewer = (UsersContentViewerFragment) getSupportFragmentManager().findFragmentByTag(tagName);
    if(viewer == null) {
      Fragment newViewer = createUsersContentViewerFragment();
      newViewer.setArguments(args);
      replaceFragment(newViewer, tag.getTag());
      onFragmentShown();
    } else {
      Bundle viewerArgs = viewer.getArguments();
      viewerArgs.clear();
      viewerArgs.putAll(args);
      // Pops back to the existing viewer, keeping it, and reloads it with the new arguments
      // instead of stacking a second viewer.
      getSupportFragmentManager().popBackStackImmediate(tagName, 0);
      viewer.reload();
    }
  }

  protected ResultPhotoFragment createResultPhotoFragment() {
    return new ResultPhotoFragment();
  }

  /**
   * inclusive passes POP_BACK_STACK_INCLUSIVE (1), which removes the named entry too. An
   * IllegalStateException is logged and reported as false.
   */
  protected boolean goBackToFragment(FragmentTag tag, boolean inclusive) {
    boolean popped = false;
    try {
      popped = getSupportFragmentManager().popBackStackImmediate(tag.getTag(), inclusive ? 1 : 0);
    } catch(IllegalStateException e) {
      getCrashLog().logException(new Throwable("goBackToFragment " + tag.getTag(), e));
    }
    return popped;
  }

  /**
   * Returns true only when the runnable exists and ran without IllegalStateException. Any other
   * exception propagates to the caller.
   */
  protected boolean runSafely(Runnable runnable) {
    if(runnable != null) {
      try {
        runnable.run();
        return true;
      } catch(IllegalStateException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Shows the error, then pops the result viewer if it is still on top. This happens now or in
   * onPostResume.
   */
  @Override
  public void onLoadError(ResultPhotoFragment fragment, Uri uri) {
    Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();

    resultReloadTask = new Runnable() {

      @Override
      public void run() {
        if(getCurrentFragment() instanceof ResultPhotoFragment) {
          getSupportFragmentManager().popBackStackImmediate();
        }
      }
    };
    runResultReloadTask();
  }

  /**
   * Starts the gallery picker and closes the source dialog and the picture dialogs, whatever the
   * storage permission outcome.
   */
  @Override
  public void onGallerySelected(final PhotoSourceDialogFragment source) {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        if(startGalleryPicker(REQUEST_GALLERY_PHOTO, null)) {
          // Marked only when a picker app was actually started.
          cameraLaunched = true;
        }

        source.dismiss();
        dismissPicsDialog();
      }
    };
    runWithStoragePermission(runnable, runnable);
  }

  protected RightDrawerController createRightDrawer(DrawerLayout drawerLayout) {
    return new RightDrawerController(this, drawerLayout, getCropTypes());
  }

  /**
   * Any throwable, including a null dialog, is ignored.
   */
  protected void dismissMethodDialog() {
    try {
      simpleMethodDialog.dismiss();
    } catch(Throwable t) {
      // Ignore
    }
  }

  protected void runResultReloadTask() {
    synchronized(resultReloadLock) {
      if(runSafely(resultReloadTask)) {
        resultReloadTask = null;
      }
    }
  }

  @Override
  public void onStartClicked(MenuFragment menuFragment) {
    chooseEditingMethod(menuFragment, null);
  }

  @Override
  protected List<TattooItem> getCategories() {
    return getTattooRepository().getCategories();
  }

  protected List<AdSource> createSaveAds() {
    return createAds(getApp().getSaveAdsId(), getApp().getSaveInterstitialId(), getApp().getSaveExtraAdId(), true);
  }

  protected void dismissDeleteDataDialog() {
    try {
      deleteDataDialog.dismiss();
    } catch(Throwable t) {
      // Ignore
    }
  }

  protected void replaceFragment(Fragment fragment, String tag) {
    replaceFragment(fragment, tag, true);
  }

  /**
   * Removes the prompt screen and the sketch result above it, asks for the editing method, then
   * handles the sketch like a chosen, downloaded tattoo.
   */
  @Override
  public void onUseSketch(SketchResultFragment fragment, final Picture sketch) {
    goBackToFragment(FragmentTag.SKETCH_PROMPT_INPUT, true);
    chooseEditingMethod(null, new Runnable() {

      @Override
      public void run() {
        onItemChosen(sketch, true);
      }
    });
  }

  /**
   * The save task gets the current photo, all layers, the bitmap pool and the share dialog's
   * thumbnail size, plus the optional watermark region.
   */
  protected SaveImageTask createSaveTask(PhotoFilter photoFilter, TutorialRatio cropType, TattooRegion watermarkRegion) {
    SaveImageTask task = new SaveImageTask(this, currentBitmapInfo, savedTattoos, bitmapCache, photoFilter, cropType, ShareDialogFragment.getThumbSize(this));
    task.setWatermarkRegion(watermarkRegion);

    return task;
  }

  protected void dismissEffectExitDialog() {
    try {
      effectExitDialog.dismiss();
    } catch(Throwable t) {
      // Ignore
    }
  }

  /**
   * Replaces the content fragment with slide animations and, by default, a back-stack entry named
   * after the tag. The commit allows state loss, and an IllegalStateException is only logged.
   */
  protected void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    transaction.replace(R.id.fragmentLayout, fragment, tag);
    if(addToBackStack) {
      transaction.addToBackStack(tag);
    }
    try {
      transaction.commitAllowingStateLoss();
    } catch(IllegalStateException e) {
      Logger.error("MainActivity", "replaceFragment exception", e);
    }
  }

  /**
   * Stores each save outcome under the lock. It delivers the outcome at once unless
   * saveResultPostponed is set, in which case launchEffectFragment later replays it with showShare
   * true and no callback.
   */
  protected OnTaskCompleteCallback createSaveCallback(final boolean showShare, final EffectFragment.CompletionCallback callback) {
    return new OnTaskCompleteCallback() {
      @Override
      public void onTaskComplete(TattooLoadSource task, TaskResult result) {
        synchronized(saveResultLock) {
          pendingSaveResult = result.isSuccess() ? (SaveImageTask.SavedImage) result.getPayload() : null;
          // A failure whose payload is not a Throwable becomes a generic RuntimeException, so a
          // failed save always has an error object.
          pendingSaveError = !result.isSuccess() ? (result.getPayload() instanceof Throwable ? (Throwable) result.getPayload() : new RuntimeException("Save error")) : null;
          if(!saveResultPostponed) {
            onSaveTaskCompleted(pendingSaveResult, pendingSaveError, showShare, callback);
          }
        }
      }
    };
  }

  protected void dismissTermsDialog() {
    try {
      termsDialog.dismiss();
    } catch(Throwable t) {
      // Ignore
    }
  }

  /**
   * Restores flags and pending Uris from the bundle. When an editor fragment exists with saved
   * photo info, it either reloads the photo with its saved layers (static state lost) or only
   * refreshes the editor (static state kept). It then resumes any interrupted create-tattoo load.
   */
  protected void restoreState(Bundle bundle) {
    TattooLibraryApp.tracer.start("MainActivity_restoreState");
    Logger.info("test", "restoreState");
    generateTaskWorking = bundle.getBoolean(GENERATE_TASK_WORKING_KEY, false);
    simpleMethodChosen = bundle.getBoolean(SIMPLE_METHOD_CHOSEN_KEY, false);
    cameraPhotoUri = (Uri) bundle.getParcelable(PHOTO_URI_KEY);
    cameraTempPath = bundle.getString(PHOTO_TEMP_PATH_KEY);
    effectFragment = (AbstractEffectFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());
    ImageItem bitmapInfo = (ImageItem) bundle.getParcelable(BASE_BITMAP_INFO_KEY);
    getCrashLog().log(getClass().getSimpleName() + " restoreState, effectFragment=" + effectFragment + ", bitmapInfo=" + bitmapInfo);
    if(hasEffectFragment() && bitmapInfo != null) {
      if(currentBitmapInfo == null) {
        ArrayList<Integer> tattoosIds = bundle.getIntegerArrayList(TATTOOS_IDS_KEY);
        if(tattoosIds != null) {
          LinkedList<PictureEditor> layers = new LinkedList<>();
          try {
            for(Integer id : tattoosIds) {
              layers.add(createTattooLayer(id.intValue()));
            }
          } catch(IllegalArgumentException e) {
            layers.clear();
            Logger.error("MainActivity", "Failed to restore tattoos", e);
          }
          savedTattoos.clear();
          savedTattoos.addAll(layers);
        }
        currentBitmapInfo = bitmapInfo;
        loadPhoto(bitmapInfo, true, true);
      } else {
        // The static state survived, so the existing editor only gets its bitmap-ready call.
        launchEffectFragment(effectFragment);
      }
    }
    // Resumes an interrupted create-tattoo load, which starts only once the activity is not
    // paused.
    photoUriToLoad = (Uri) bundle.getParcelable(TATTOO_PHOTO_SAVE_URI_KEY);
    startCreateTattooPhotoLoading();
    TattooLibraryApp.tracer.stop("MainActivity_restoreState");
  }

  /**
   * Queues an image generation over the current photo and its layers with the prompt and seed. On
   * success it consumes one generation and opens the result screen with the returned Uris and NSFW
   * tags. On failure it reports the error and tells the prompt when a limit was reached. Either
   * way the callback gets the outcome.
   */
  @Override
  public void onGenerate(SketchPromptInputFragment fragment, String prompt, int seed, final SketchPromptInputFragment.GenerateCallback callback) {
    getCrashLog().log("generateSketch");
    InpaintingGenerateTask task = new InpaintingGenerateTask(this, currentBitmapInfo, savedTattoos, bitmapCache, prompt, "", seed);
    taskQueue.enqueue(task, true, false, new OnTaskCompleteCallback() {
      @Override
      public void onTaskComplete(TattooLoadSource source, TaskResult data) {
        Throwable error = null;
        InpaintingGenerateTask.JobResults result = data.isSuccess() ? (InpaintingGenerateTask.JobResults) data.getPayload() : null;
        if(isDestroyed()) {
          // Kept until the activity is recreated
          InpaintingGenerateTask.saveRunningJobResults(MainActivity.this, result);
          return;
        }
        // Results delivered here no longer need keeping.
        InpaintingGenerateTask.saveRunningJobResults(MainActivity.this, null);
        if(!data.isSuccess()) {
          if(data.getPayload() instanceof Throwable) {
            error = (Throwable) data.getPayload();
          } else {
            error = new RuntimeException("Generate error");
          }
        }
        boolean isSuccessful = result != null;
        getCrashLog().log("generateSketchCompleted isSuccessful=" + isSuccessful);
        if(isSuccessful) {
          InpaintingPrefs.consumeGenerate(getApp());
          Uri[] uris = result.uris.toArray(new Uri[0]);
          Bundle args = new Bundle();
          args.putParcelableArray("photosUris", uris);
          args.putInt("photoIndex", 0);
          if(result.nsfwTags != null) {
            args.putStringArrayList("photosNSFWS", new ArrayList<>(result.nsfwTags));
          }
          Fragment resultFragment = new SketchResultFragment();
          resultFragment.setArguments(args);
          replaceFragment(resultFragment, FragmentTag.SKETCH_RESULT.getTag());
        } else {
          // A limit error may arrive directly or wrapped as the cause.
          if(error instanceof InpaintingGenerateTask.LimitReachedException || error.getCause() instanceof InpaintingGenerateTask.LimitReachedException) {
            callback.onLimitReached();
          }
          reportException(error, "generateException");
        }
        if(callback != null) {
          callback.onFinished(isSuccessful);
        }
        consumeGenerateTaskWorking();
      }
    });
  }

  /**
   * Builds the ad lists for each placement and, when an exit ad unit is configured, the exit
   * dialog with its banner. It starts the block manager and tells the current fragment that
   * initialisation is done before the superclass continues.
   */
  @Override
  protected void initAds() {
    menuAds = createMenuAds();
    saveAds = createSaveAds();
    galleryAds = createGalleryAds();
    usersAds = createUsersContentAds();
    if(!TextUtils.isEmpty(getApp().getExitAdUnitId())) {
      effectExitDialog = createExitDialog(true);
    }
    initBlockManager();
    Fragment current = getCurrentFragment();
    if(current instanceof BaseTattooFragment2) {
      ((BaseTattooFragment2) current).ensureLoaded();
    }
    if(current instanceof BaseTattooFragment) {
      ((BaseTattooFragment) current).markInitialized();
    }
    super.initAds();
  }

  protected SettingsFragment createSettingsFragment() {
    return new SettingsFragment();
  }

  /**
   * Creates the block manager and fetches its config unless blocking is disabled. The hook lets
   * subclasses react once it exists.
   */
  protected void initBlockManager() {
    if(!getApp().isBlockDisabled()) {
      blockManager = new BlockManager(this, getApp().getBlockConfigId());
      blockManager.fetch(null);
      onBlockManagerCreated();
    }
  }

  protected PictureEditor createTattooLayer(int id) {
    return new PictureEditor(this, id);
  }

  protected ShareDialogFragment createShareDialogFragment() {
    return new ShareDialogFragment();
  }

  /**
   * Preloads the sketch model after the startup delay, if the app has one.
   */
  protected void preloadSketchModel() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        SketchModel model = getApp().getSketchModel();
        if(model != null) {
          model.preload();
        }
      }
    }, AppConstants.STARTUP_TASK_DELAY);
  }

  /**
   * Runs the block actions configured for a place, in order, and stops at the first one that was
   * handled. Ad actions count as handled only when the ad shows; the block action always shows its
   * dialog; unknown actions are skipped. Returns false when there is no active manager or no
   * actions.
   */
  public boolean checkBlock(String place) {
    BlockManager manager = blockManager;
    if(manager != null && !manager.isDisabled()) {
      List<String> actions = blockManager.getActions(place);
      if(actions == null) {
        return false;
      }
      for(String action : actions) {
        boolean handled;
        if(BLOCK_ADMOB.equalsIgnoreCase(action)) {
          handled = getBlockInterstitial().show(null);
        } else if(BLOCK_FB.equalsIgnoreCase(action)) {
          handled = showFbBlockAd();
        } else if(BLOCK_APPLOVIN.equalsIgnoreCase(action)) {
          handled = showAppLovinBlockAd();
        } else if(BLOCK_ACTION_BLOCK.equalsIgnoreCase(action)) {
          BlockManager.createBlockDialog(this).show();
          handled = true;
        } else {
          // An exit action ends the whole process immediately.
          if(BLOCK_ACTION_EXIT.equalsIgnoreCase(action)) {
            System.exit(0);
          }
          handled = false;
        }
        if(handled) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Every task is queued with its OnTaskCompleteCallback as user data, and this listener forwards
   * the result to it. Any other user data throws ClassCastException.
   */
  protected TattooLoadListener createTaskListener() {
    return new TattooLoadListener() {
      @Override
      public void onError(String message, Integer progress) {
      }

      @Override
      public void onLoaded(TattooLoadSource source, TaskResult result, Object userData) {
        if(!(userData instanceof OnTaskCompleteCallback)) {
          throw new ClassCastException("UserData should be an instance of OnTaskCompleteCallback");
        }
        ((OnTaskCompleteCallback) userData).onTaskComplete(source, result);
      }
    };
  }

  /**
   * Prepares the translation model for the device language after the background delay, and only
   * logs the outcome.
   */
  protected void prepareTranslationModel() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        TextTranslator.initForDeviceLanguage(new TextTranslator.TranslatorCallback<String>() {
          @Override
          public void onResult(String lang, Exception error) {
            if(error == null) {
              Logger.info("test", "Translation model prepared for lang " + lang);
            } else {
              Logger.error("test", "Failed to prepare translation model for lang " + lang, error);
            }
          }
        });
      }
    }, AppConstants.BACKGROUND_TASK_DELAY);
  }

  protected void startSaveTask(SaveImageTask task, OnTaskCompleteCallback callback) {
    taskQueue.execute(task, callback);
  }

  @Override
  public void onWatermarkClicked(EffectFragment effectFragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_watermark");
    } else {
      restoreUnlockPurchase();
    }
  }

  protected TattooChooserDialogFragment createTattooChooser(Bundle args) {
    return new TattooChooserDialogFragment();
  }

  /**
   * Sizes the reusable bitmaps from the maximum heap, and only when reuse is supported. Each one
   * is created only if missing, because they are static and outlive the activity.
   */
  protected void initBitmapCaches() {
    long maxMemory = Runtime.getRuntime().maxMemory();
    getCrashLog().log("maxMemory: " + maxMemory);

    if(ReusableLoadImageTask.isReusableSupported()) {
      if(bitmapCache == null) {
        // With a 256 MB heap: 268435456 / 12 = 22369621, capped to 16777216, giving 16777216 / 4 /
        // 2048 = 2048. With a 64 MB heap: 67108864 / 12 = 5592405, giving 682.
        long photoMemorySize = Math.max(3145728L, Math.min(maxMemory / 12L, 16777216L));
        int bitmapsCount = (int) (photoMemorySize / 4L / 2048);
        bitmapCache = new ReusableBitmapBuffer(2048, bitmapsCount);
        getCrashLog().log("photo memory size: " + photoMemorySize);
      }

      if(canvasBitmap == null) {
        canvasBitmap = Bitmap.createBitmap(1280, 540, Bitmap.Config.ARGB_8888);
      }

      if(getApp().isPreviewBitmapEnabled() && sideBitmap == null) {
        sideBitmap = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
      }

      if(squareBitmap == null) {
        squareBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      }

      if(tattooCache == null) {
        // Heaps up to 64 MB (67108864) use a limit of 256; larger heaps use 512.
        int tattooSizeLimit = maxMemory <= 67108864L ? 256 : 512;
        tattooCache = new ReusableBitmapItem(512, tattooSizeLimit, 3);
        getCrashLog().log("tattoo memory size: " + tattooCache.getSizeInBytes());
      }

      if(tattooThumbCache == null) {
        // Size is 192 up to 64 MB, 256 up to 160 MB and 384 above that. Count is 192 up to 96 MB,
        // 256 up to 192 MB and 384 above that. A 128 MB heap gives size 256 and count 256.
        int thumbSize = maxMemory <= 67108864L ? 192 : (maxMemory <= 167772160L ? 256 : 384);
        int thumbCount = maxMemory <= 100663296L ? 192 : (maxMemory <= 201326592L ? 256 : 384);
        tattooThumbCache = new ReusableBitmapItem(thumbSize, thumbCount);
        getCrashLog().log("tattoo thumb memory size: " + tattooThumbCache.getSizeInBytes());
      }

      if(smallThumbCache == null) {
        int width = getResources().getDisplayMetrics().widthPixels;
        // Portrait uses a quarter of the width and landscape an eighth, capped at 256. A 1080-wide
        // portrait screen gives 270, capped to 256; a 1920-wide landscape screen gives 240.
        int thumbWidth = Math.min(256, width < getResources().getDisplayMetrics().heightPixels ? width / 4 : width / 8);
        smallThumbCache = new ReusableBitmapItem(thumbWidth, thumbWidth);
      }
    }
  }

  protected void reportSaveException(Throwable thrown) {
    reportException(thrown, "saveException");
  }

  protected UsersContentFragment createUsersContentFragment() {
    return new UsersContentFragment();
  }

  /**
   * Never true for pro users; otherwise it needs a reward object that reports itself available.
   */
  protected boolean isAppInstallRewardAvailable() {
    if(isPro()) {
      return false;
    }
    AppInstallReward reward = appInstallReward;
    return reward != null && reward.isAvailable();
  }

  /**
   * Attaches the traces of the error and its cause, plus the online and pro state, under keys
   * derived from key. The cause, when present, is the throwable that gets reported.
   */
  protected void reportException(Throwable thrown, String key) {
    Throwable cause = thrown != null ? thrown.getCause() : null;
    Map<String, String> params = new HashMap<>();
    params.put(key, describeException(thrown));
    if(thrown != null && thrown.getCause() != null) {
      params.put(key + "Cause", describeException(thrown.getCause()));
    }
    params.put("isOnline", isOnline() ? "true" : "false");
    params.put("isPro", AppConsts.isProVersion(getApplicationContext()) ? "true" : "false");
    getApp().reportException(cause != null ? cause : thrown, params);
  }

  @Override
  public void onRotatePhoto(EffectFragment effectFragment, RotateBitmapTask.RotationAngle rotation, EffectFragment.CompletionCallback callback) {
    rotatePhoto(rotation, callback);
  }

  protected List<AdSource> createUsersContentAds() {
    return createAds(getApp().getUsersContentAdsId(), getApp().getUsersContentInterstitialId(), getApp().getUsersContentExtraAdId(), true);
  }

  public boolean isDemoMode() {
    return false;
  }

  @Override
  public void onPromptChanged(SketchPromptInputFragment fragment, String prompt) {
  }

  protected UsersContentViewerFragment createUsersContentViewerFragment() {
    return new UsersContentViewerFragment();
  }

  public boolean isExternalActivityLaunched() {
    return cameraLaunched;
  }

  /**
   * Saves the cut-out tattoo, reusing the side bitmap. On success it adds the file to the custom
   * tattoos, leaves the create screen and reopens the picker on the custom category. Failure only
   * shows a toast.
   */
  @Override
  public void onTattooCreated(CreateTattooFragment fragment, Bitmap tattoo, Bitmap mask, RectF bounds) {
    SaveTattooTask.SaveInput params = new SaveTattooTask.SaveInput(tattoo, mask, bounds);
    SaveTattooTask task = new SaveTattooTask(this, params);
    task.setSaveBitmap(getSideCanvasBitmap());
    taskQueue.execute(task, new OnTaskCompleteCallback() {
      @Override
      public void onTaskComplete(TattooLoadSource source, TaskResult result) {
        if(result.isSuccess()) {
          getApp().getTattooStore().addCustomTattoo((File) result.getPayload());
          onBackPressed();
          showTattooPicker("custom", "CreateTattoo");
        } else {
          Toast.makeText(MainActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Routes a chosen picture. A SimpleLayerItem starts the create-tattoo photo chooser, a
   * PlainResourcePicture opens the sketch prompt, and any other tattoo loads only when downloaded.
   * A Select stat is sent in every case.
   */
  @Override
  protected void onItemChosen(Thumbnail pic, boolean downloaded) {
    Picture tattoo = (Picture) pic;
    if(tattoo instanceof SimpleLayerItem) {
      showCreateTattooPhotoChooser((SimpleLayerItem) tattoo, downloaded);
    } else if(tattoo instanceof PlainResourcePicture) {
      onSketchPicClicked((PlainResourcePicture) tattoo, downloaded);
    } else if(downloaded) {
      loadTattoo(tattoo);
    }
    getCrashLog().log(getClass().getSimpleName() + " onItemChosen pictureName=" + tattoo.getName());
    sendTattooStat("Select", tattoo.getName());
  }

  public void recycleDefaultThumb() {
    Bitmap thumb = defaultThumb;
    if(thumb != null) {
      thumb.recycle();
      defaultThumb = null;
    }
  }

  protected boolean hasEffectFragment() {
    return effectFragment != null;
  }

  /**
   * Uses the dialog with the banner only when it exists, its ad has loaded and the user is not
   * pro; otherwise it shows the plain managed exit dialog.
   */
  @Override
  public void onMenuSelected(EffectFragment effectFragment) {
    checkBlock("effect");
    if(effectExitDialog != null && exitAdLoaded && !isPro()) {
      effectExitDialog.show();
    } else {
      showDialog(DIALOG_EXIT);
    }
  }

  @Override
  protected void onPictureUnlocked(String pictureName) {
    notifyGridsChanged();
    super.onPictureUnlocked(pictureName);
  }

  protected void prepareExtras() {
  }

  protected void showPhotoSourceDialog() {
    checkBlock("menu");
    PhotoSourceDialogFragment dialog = createPhotoSourceDialog();
    getSupportFragmentManager().beginTransaction().add(dialog, FragmentTag.PHOTO_SOURCE.getTag()).commitAllowingStateLoss();
    onFragmentShown();
  }

  /**
   * Skips empty, custom_ and sketch_ names, and strips characters outside A–Z, a–z, 0–9 and
   * underscore, so "rose-01" becomes "rose01".
   */
  protected void sendTattooStat(String action, String pictureName) {
    if(!TextUtils.isEmpty(pictureName) && !pictureName.startsWith("custom_") && !pictureName.startsWith("sketch_")) {
      sendStatEventParts(this, "Tattoos", action, pictureName.replaceAll("[^A-Za-z0-9_]", ""), 1L);
    }
  }

  /**
   * Queues the viewer's photo for tattoo creation. The load starts now if the activity is resumed,
   * and from onResume otherwise.
   */
  @Override
  public void onTattooRequested(UsersContentViewerFragment fragment, Uri uri) {
    photoUriToLoad = uri;
    startCreateTattooPhotoLoading();
  }

  @Override
  protected void notifyGridsChanged() {
    TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
    if(chooser != null) {
      chooser.reloadTattoos();
    }
    super.notifyGridsChanged();
  }

  /**
   * Clears the thumbnail cache, shuts the instance down and forgets it, so getThumbPicasso builds
   * a new one next time.
   */
  public void releaseThumbPicasso() {
    Picasso thumbs = thumbPicasso;
    if(thumbs != null) {
      PicassoTools.clearCache(thumbs);
      thumbPicasso.shutdown();
      thumbPicasso = null;
    }
  }

  /**
   * Refreshes a given editor fragment or creates the simple or full editor, depending on the
   * method chosen. It sets the drawer lock from whether the editor has drawers, and delivers any
   * save result that was held back.
   */
  protected void launchEffectFragment(AbstractEffectFragment fragment) {
    if(fragment != null) {
      effectFragment = fragment;
      fragment.onBitmapReady();
    } else {
      TattooLibraryApp.tracer.start("MainActivity_launchEffectFragment");
      EffectFragment newFragment;
      if(simpleMethodChosen) {
        newFragment = createEffectSimpleFragment();
      } else {
        newFragment = createEffectFragment();
      }
      effectFragment = newFragment;
      if(newFragment.getArguments() == null) {
        effectFragment.setArguments(new Bundle());
      }
      replaceFragment(effectFragment, FragmentTag.EFFECT.getTag());
      onFragmentShown();
      // The drawer peek hint is shown only when the tutorial is off; otherwise the tutorial covers
      // the drawers.
      if(!SettingsFragment.isTutorialEnabled(this) && effectFragment.hasDrawers()) {
        showDrawersHint(500, 1500);
      }
    }
    updateDrawerLockMode(!effectFragment.hasDrawers() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    SaveImageTask.SavedImage saveResult = pendingSaveResult;
    // A held-back result is delivered with showShare true and no callback.
    if(saveResult != null || pendingSaveError != null) {
      onSaveTaskCompleted(saveResult, pendingSaveError, true, null);
    }
  }

  /**
   * Also makes sure the drawers exist. The drag handle is hidden when the drawers are locked
   * closed and shown for the other modes.
   */
  protected void updateDrawerLockMode(int lockMode) {
    drawerLockMode = lockMode;
    // Makes sure the drawers are initialized
    getRightDrawer();
    DrawerLayout drawer = drawerLayout;
    if(drawer != null) {
      drawer.setDrawerLockMode(lockMode);
    }
    DrawerHandle handle = drawerHandle;
    if(handle != null) {
      handle.setVisibility(lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Shares the sketch through a shareprovider Uri built from the file path, or shows a toast when
   * no app can take it.
   */
  @Override
  public void onShareSketch(SketchResultFragment fragment, Uri uri) {
    File file = new File(MediaUtils.getPath(this, uri));
    Intent shareIntent = ShareIntents.createOtherShareTarget(this, FileProvider.getUriForFile(this, getPackageName() + ".shareprovider", file), getString(R.string.app_name), getString(R.string.share_text)).intent;
    if(ShareIntents.canResolveIntent(this, shareIntent)) {
      startActivity(shareIntent);
    } else {
      Toast.makeText(this, R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  protected boolean dismissTattooChooser() {
    DialogFragment chooser = (TattooChooserDialogFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
    if(chooser != null) {
      chooser.dismiss();
      return true;
    }
    return false;
  }

  protected void openGallery() {
    openGallery(new Bundle());
  }

  public void setOnboardingListener(OnboardingListener onboardingListener) {
    this.onboardingListenerHolder = onboardingListener;
  }

  @Override
  public void onCloseSketch(SketchResultFragment fragment) {
    onBackPressed();
  }

  @Override
  public void onSaveRequested(EffectFragment effectFragment, boolean showShare, Matrix matrix, PhotoFilter photoFilter, TutorialRatio cropType, TattooRegion watermarkRegion, EffectFragment.CompletionCallback callback) {
    savePhoto(showShare, matrix, photoFilter, cropType, watermarkRegion, callback);
  }

  @Override
  protected boolean isAdsEnabled() {
    return !AppConsts.isProVersion(getApplicationContext());
  }

  /** Subclass hooks (the AI editor turns its ads off here); MainActivity itself has no caller. */
  protected boolean isFullScreenAd() {
    return true;
  }

  public void setAdsVisible(boolean visible) {
  }

  public void onPicturesReady() {
  }

  /**
   * Returns whether a generation was running in the previous instance and clears the flag, so only
   * the first caller sees true.
   */
  public boolean consumeGenerateTaskWorking() {
    boolean working = generateTaskWorking;
    generateTaskWorking = false;
    return working;
  }

  protected void openGallery(Bundle args) {
    checkBlock("menu");
    Fragment gallery = createGalleryFragment();
    gallery.setArguments(args);
    replaceFragment(gallery, FragmentTag.GALLERY.getTag());
  }

  /**
   * Turns picker and camera results into a photo to load. A gallery pick uses the returned Uri. A
   * camera shot uses the temp file when it has data, else the returned Uri, else the newest
   * MediaStore image, which is checked against the minimum size. Accepted photos set photoPicked
   * and are loaded in onResume. It also handles the save ad, the create-tattoo pick, account
   * picking and credit refresh.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    File photoFile = null;
    if(cameraTempPath != null) {
      photoFile = new File(cameraTempPath);
    }

    if(resultCode == RESULT_OK) {
      boolean error;
      boolean wrongPhoto;
      boolean photoLoaded;
      String photoPath;

      if(requestCode == REQUEST_GALLERY_PHOTO) {
        if(intent != null) {
          cameraPhotoUri = intent.getData();
        }
        // An error here means no Uri is available to load.
        error = cameraPhotoUri == null;
        Logger.info("test", "galleryPhotoUri=" + cameraPhotoUri);
        wrongPhoto = false;
        photoLoaded = true;
        photoPath = null;
      } else if(requestCode == REQUEST_CAMERA_PHOTO) {
        if(photoFile != null && photoFile.length() > 0L) {
          cameraPhotoUri = Uri.fromFile(photoFile);
          Logger.info("test", "photoTempUri=" + cameraPhotoUri);
          wrongPhoto = false;
          error = false;
          photoLoaded = true;
          photoPath = null;
        } else {
          // The file is either missing or empty
          if(photoFile != null) {
            photoFile.delete();
          }

          if(intent == null || intent.getData() == null) {
            // Fall back to the most recent image in the gallery
            photoPath = findLastCameraImagePath();
            Logger.info("test", "photoImagePath=" + photoPath);
            if(photoPath != null) {
              File photoImage = new File(photoPath);
              long photoSize = AppConsts.getImageSize(photoImage);
              long minSize = AppConsts.getMinPhotoSize(this);
              // Only a known size above 0 and below the minimum counts as a wrong photo; a size of
              // 0 is accepted.
              if(photoSize > 0L && photoSize < minSize) {
                wrongPhoto = true;
              } else {
                cameraPhotoUri = Uri.fromFile(photoImage);
                wrongPhoto = false;
                photoPath = null;
              }
              error = false;
              photoLoaded = true;
            } else {
              wrongPhoto = false;
              photoLoaded = true;
              error = true;
              photoPath = null;
            }
          } else {
            cameraPhotoUri = intent.getData();
            Logger.info("test", "photoDataUri=" + cameraPhotoUri);
            wrongPhoto = false;
            error = false;
            photoLoaded = true;
            photoPath = null;
          }
        }
      } else {
        wrongPhoto = false;
        photoLoaded = false;
        error = false;
        photoPath = null;
      }

      if(error) {
        Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
      } else if(wrongPhoto) {
        Bundle args = new Bundle();
        args.putString(WRONG_PHOTO_PATH_KEY, photoPath);
        // The warning lets the user proceed anyway, and onPrepareDialog wires that button to load
        // this path.
        showDialog(DIALOG_WRONG_PHOTO, args);
      } else if(photoLoaded) {
        photoPicked = true;
      }
    }

    // A cancelled or failed camera shot deletes its temp file.
    if(requestCode == REQUEST_CAMERA_PHOTO && resultCode != RESULT_OK && photoFile != null) {
      photoFile.delete();
    }

    if(requestCode == REQUEST_GALLERY_PHOTO || requestCode == REQUEST_CAMERA_PHOTO) {
      cameraLaunched = false;
    } else if(requestCode == REQUEST_SAVE_AD) {
      showSaveInterstitial();
    }

    // A picked photo for tattoo creation goes into photoUriToLoad; a null result shows a toast.
    if(requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && (photoUriToLoad = ImagePickerUtils.getResultUri(this, resultCode, intent)) == null) {
      Toast.makeText(this, R.string.loading_error, Toast.LENGTH_SHORT).show();
    }

    if(requestCode == REQUEST_GOOGLE_ACCOUNT) {
      String accountName = null;
      if(intent != null) {
        accountName = intent.getStringExtra("authAccount");
      }

      AccountCallback callback = accountCallback;
      if(callback != null) {
        if(accountName != null) {
          callback.onSuccess(accountName);
        } else {
          callback.onFailure();
        }
      }
    }

    // The share started for this request unlocks a generation, so the prompt refreshes its
    // balance.
    if(requestCode == REQUEST_SKETCH_GENERATE && getCurrentFragment() instanceof SketchPromptInputFragment) {
      ((SketchPromptInputFragment) getCurrentFragment()).refreshCredits(getApp());
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * On the menu, the first back press shows the rate prompt. The editor handles back by itself.
   * Leaving the create-tattoo screen drops its photo. The viewer may consume back itself;
   * otherwise every third exit tries a users-content ad.
   */
  @Override
  public void onBackPressed() {
    Fragment current = getCurrentFragment();
    if(current instanceof MenuFragment) {
      if(shouldShowRateOnExit()) {
        requestRateDialog(false);
        return;
      }
    } else if(current instanceof EffectFragment) {
      ((EffectFragment) current).handleBackPressed();
      return;
    } else if(current instanceof CreateTattooFragment) {
      tattooPhotoUri = null;
    } else if(current instanceof UsersContentViewerFragment) {
      if(((UsersContentViewerFragment) current).handleBackPressed()) {
        return;
      }
      UsageManager.incrementUsersContentInterstitialCounter(this);
      if(UsageManager.getUsersContentInterstitialCounter(this) % USERS_CONTENT_INTERSTITIAL_FREQUENCY == 0L) {
        AdsHelper.showFirst(new SimpleAdCallback(this, "usersContent"), usersAds.toArray(new AdSource[0]));
      }
    }
    super.onBackPressed();
  }

  /**
   * Sets up caches, drawers and the task queue. It records the launch and the autoload requests
   * from the intent and schedules background work. A fresh start adds the menu and shows the
   * age-terms or startup dialogs; a recreation restores state instead.
   */
  @Override
  protected void onCreate(Bundle bundle) {
    TattooLibraryApp.tracer.start("MainActivity_onCreate");
    setTheme(R.style.TattooTheme);
    super.onCreate(bundle);
    setContentView(R.layout.activity_main);
    if(bundle == null) {
      UsageManager.incrementAppLaunchCount(this);
      // The very first launch defaults to the simple editor.
      if(UsageManager.getAppLaunchCount(this) == 1) {
        SettingsFragment.setSimpleMethod(this);
      }
      // A fresh start drops generation results kept for a destroyed activity.
      InpaintingGenerateTask.saveRunningJobResults(this, null);
    }
    initBitmapCaches();
    initDrawerLayout();
    refreshSavedPhotos();
    taskQueue = new TaskManager(this, createTaskListener());
    if(!UsageManager.isTutorialEverShowedUpdateDone(this)) {
      if(!SettingsFragment.isTutorialEnabled(this)) {
        UsageManager.setTutorialEverShowed(this, true);
      }
      UsageManager.setTutorialEverShowedUpdateDone(this, true);
    }
    if(getApp().isAppInstallRewardEnabled()) {
      AppInstallReward reward = appInstallReward = new AppInstallReward(this, "pro_unlock_app", new AppInstallReward.Listener() {
        @Override
        public void onRewarded(Exception error) {
          AppConsts.setUnlockedOnInstall(MainActivity.this, true);
          onProStatusChanged(true, false, false);
        }
      });
      if(bundle != null) {
        reward.restoreState((AppInstallReward.SavedState) bundle.getSerializable(APP_INSTALL_REWARD_SAVE_KEY));
      }
    }
    boolean autoloadProBuy = getIntent().getBooleanExtra(AUTOLOAD_PRO_BUY_EXTRA, false);
    if(autoloadProBuy) {
      UsageManager.setAutoloadProBuyHandlingNeeded(this, autoloadProBuy);
      // The extras are reset, so a recreated activity does not act on them again.
      getIntent().putExtra(AUTOLOAD_PRO_BUY_EXTRA, false);
    }
    boolean autoloadUsersContent = EXTRA_TRUE_VALUE.equals(getIntent().getStringExtra(AUTOLOAD_NEW_USERS_CONTENT_EXTRA));
    if(bundle == null && autoloadUsersContent) {
      UsageManager.setAutoloadNewUsersContentNeeded(this, true);
      getIntent().putExtra(AUTOLOAD_NEW_USERS_CONTENT_EXTRA, (String) null);
    }
    // When started on top of an existing task the activity finishes, though the rest of onCreate
    // still runs.
    if(!isTaskRoot()) {
      finish();
    }
    ExtraTattoosLoader.scheduleUpdate(this, true, AppConstants.STARTUP_TASK_DELAY);
    NotificationScheduler.schedule(this, AppConstants.BACKGROUND_TASK_DELAY);
    initMoreApps();
    AdsInitializer.initialize(getApplication(), null, AppConstants.BACKGROUND_TASK_DELAY);
    initExtras();
    if(bundle == null) {
      if(UsageManager.getAppLaunchCount(this) > 1) {
        // Layers left from an earlier run are cleared on every fresh launch except the first.
        clearTattoos();
      }
      UsageManager.setSessionCounter(this, 0);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.fragmentLayout, createMenuFragment(), FragmentTag.MENU.getTag());
      transaction.commit();
      if(!autoloadProBuy) {
        showTattoosDownloadedDialogIfNeeded();
      }
      // The age-terms dialog takes precedence; the startup dialogs come later, from the GDPR and
      // consent callbacks.
      if(showAgeTermsDialog()) {
        getApp().logEvent("opened_AgeTermsDialog");
      } else {
        showStartupDialogs();
      }
    } else {
      restoreState(bundle);
    }
    scheduleContentUpdate();
    if(getApp().isUsersContentEnabled()) {
      checkUsersContentUpdates();
    }
    checkConsent(null, null);
    if(getApp().isSketchEnabled()) {
      preloadSketchModel();
      prepareTranslationModel();
    }
    TattooLibraryApp.tracer.stop("MainActivity_onCreate");
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    if(id == DIALOG_EXIT) {
      return createExitDialog(false);
    }
    if(id == DIALOG_WRONG_PHOTO) {
      // Both buttons start without listeners. onPrepareDialog attaches the proceed action with the
      // path from args each time the dialog is shown.
      return new AlertDialog.Builder(this).setMessage(R.string.menu_wrong_photo_warning).setPositiveButton(R.string.menu_wrong_photo_warning_cancel, null).setNegativeButton(R.string.menu_wrong_photo_warning_proceed, null).create();
    }
    return super.onCreateDialog(id, args);
  }

  /**
   * Dismisses every tracked dialog, cancels all queued tasks, closes the users' content manager,
   * destroys every ad and the reward, and dismisses the remaining field-held dialogs.
   */
  @Override
  protected void onDestroy() {
    // Dismissal failures are ignored while the list's lock is held.
    synchronized(openDialogs) {
      for(Dialog dialog : openDialogs) {
        try {
          dialog.dismiss();
        } catch(Exception e) {
          // Ignore
        }
      }
      openDialogs.clear();
    }
    TaskManager queue = taskQueue;
    if(queue != null) {
      queue.cancelAll();
    }
    UsersContentManager manager = usersContentManager;
    if(manager != null) {
      manager.close();
      usersContentManager = null;
    }
    for(AdSource ad : menuAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).destroy();
      }
    }
    for(AdSource ad : saveAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).destroy();
      }
    }
    for(AdSource ad : galleryAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).destroy();
      }
    }
    for(AdSource ad : usersAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).destroy();
      }
    }
    InterstitialAdUnit blockAd = interstitialAd;
    if(blockAd != null) {
      blockAd.destroy();
    }
    AppInstallReward reward = appInstallReward;
    if(reward != null) {
      reward.destroy();
    }
    AdView adView = exitAdView;
    if(adView != null) {
      adView.destroy();
    }
    dismissMethodDialog();
    dismissTermsDialog();
    dismissEffectExitDialog();
    dismissDeleteDataDialog();
    super.onDestroy();
  }

  /**
   * A new intent can carry new autoload requests, so autoloadHandled is reset before they are
   * stored and handled.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    Logger.info("MainActivity", "onNewIntent");
    super.onNewIntent(intent);
    autoloadHandled = false;
    if(intent.getBooleanExtra(AUTOLOAD_PRO_BUY_EXTRA, false)) {
      UsageManager.setAutoloadProBuyHandlingNeeded(this, true);
      intent.putExtra(AUTOLOAD_PRO_BUY_EXTRA, false);
      handleAutoloads();
    }
    if(EXTRA_TRUE_VALUE.equals(intent.getStringExtra(AUTOLOAD_NEW_USERS_CONTENT_EXTRA))) {
      UsageManager.setAutoloadNewUsersContentNeeded(this, true);
      intent.putExtra(AUTOLOAD_NEW_USERS_CONTENT_EXTRA, (String) null);
      handleAutoloads();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Set first, so loads asked for while paused wait for the next onResume.
    paused = true;
    for(AdSource ad : menuAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).pause();
      }
    }
    for(AdSource ad : saveAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).pause();
      }
    }
    for(AdSource ad : galleryAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).pause();
      }
    }
    for(AdSource ad : usersAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).pause();
      }
    }
    BaseAd blockAd = interstitialAd;
    if(blockAd != null) {
      blockAd.pause();
    }
    AdView adView = exitAdView;
    if(adView != null) {
      adView.pause();
    }
  }

  /**
   * Retries the reload tasks and then runs the queued fragment actions in arrival order, now that
   * transactions are allowed.
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();
    runEffectReloadTask();
    runResultReloadTask();
    while(!pendingActions.isEmpty()) {
      pendingActions.remove(0).run();
    }
  }

  /**
   * Rewires the proceed button on each show to load the path passed in args through
   * startPhotoLoading.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
    if(id == DIALOG_WRONG_PHOTO) {
      ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          String wrongPhotoPath = args.getString(WRONG_PHOTO_PATH_KEY);
          cameraPhotoUri = Uri.fromFile(new File(wrongPhotoPath == null ? "" : wrongPhotoPath));
          Logger.info("test", "wrongPhotoUri=" + cameraPhotoUri);
          dialog.dismiss();
          startPhotoLoading();
        }
      });
    }

    super.onPrepareDialog(id, dialog, args);
  }

  /**
   * Walks only the pairs present in both arrays. When storage permission is granted, it refreshes
   * the saved photos; the outcome is logged either way.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    for(int perm = 0; perm < Math.min(permissions.length, grantResults.length); perm++) {
      if(getStoragePermission().equals(permissions[perm])) {
        if(grantResults[perm] == PackageManager.PERMISSION_GRANTED) {
          refreshSavedPhotos();
          getApp().logEvent("granted_write_permission");
        } else {
          getApp().logEvent("rejected_write_permission");
        }
      }
    }
  }

  /**
   * Shows the menu interstitial for a newly picked photo before clearing paused, then resumes
   * every ad. It retries pending photo loads and applies the drawer lock again.
   */
  @Override
  public void onResume() {
    super.onResume();
    if(photoPicked) {
      photoPicked = false;
      showMenuInterstitial();
    }
    paused = false;
    for(AdSource ad : menuAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).resume();
      }
    }
    for(AdSource ad : saveAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).resume();
      }
    }
    for(AdSource ad : galleryAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).resume();
      }
    }
    for(AdSource ad : usersAds) {
      if(ad instanceof BaseAd) {
        ((BaseAd) ad).resume();
      }
    }
    BaseAd blockAd = interstitialAd;
    if(blockAd != null) {
      blockAd.resume();
    }
    AdView adView = exitAdView;
    if(adView != null) {
      adView.resume();
    }
    // Comes after showMenuInterstitial, so an ad on screen holds the load back until the ad
    // finishes.
    startPhotoLoading();
    updateDrawerLockMode(drawerLockMode);
    startCreateTattooPhotoLoading();
  }

  /**
   * Saves the pending photo Uris, the camera temp path and the method choice. It also saves the
   * photo info with the ids of its layers, and the reward state. Errors while saving the photo
   * state are only logged.
   */
  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    getCrashLog().log(getClass().getSimpleName() + " onSaveInstanceState");
    bundle.putParcelable(PHOTO_URI_KEY, cameraPhotoUri);
    bundle.putString(PHOTO_TEMP_PATH_KEY, cameraTempPath);
    bundle.putParcelable(TATTOO_PHOTO_SAVE_URI_KEY, tattooPhotoUri);
    bundle.putBoolean(SIMPLE_METHOD_CHOSEN_KEY, simpleMethodChosen);
    try {
      ImageItem info = currentBitmapInfo;
      if(info != null) {
        bundle.putParcelable(BASE_BITMAP_INFO_KEY, info);
        ArrayList<Integer> ids = new ArrayList<>();
        for(PictureEditor layer : savedTattoos) {
          // Each layer saves its own state before its id is recorded.
          layer.saveState();
          ids.add(Integer.valueOf(layer.getPictureId()));
        }
        bundle.putIntegerArrayList(TATTOOS_IDS_KEY, ids);
      }
    } catch(Exception e) {
      Logger.error("MainActivity", "onSaveInstanceState exception", e);
    }
    AppInstallReward reward = appInstallReward;
    if(reward != null) {
      bundle.putSerializable(APP_INSTALL_REWARD_SAVE_KEY, reward.saveState());
    }
    TaskManager queue = taskQueue;
    // Marks whether a generation (AI or sketch) was running, so the next instance knows a result
    // may come later.
    bundle.putBoolean(GENERATE_TASK_WORKING_KEY, queue != null && queue.getTask() instanceof InpaintingGenerateTask);
  }

  /**
   * Registers the reward watcher and checks whether the reward app is installed, then retries the
   * autoloads.
   */
  @Override
  protected void onStart() {
    AppInstallReward reward = appInstallReward;
    if(reward != null) {
      reward.register();
      appInstallReward.checkInstalled();
    }
    handleAutoloads();
    super.onStart();
  }

  @Override
  protected void onStop() {
    AppInstallReward reward = appInstallReward;
    if(reward != null) {
      reward.unregister();
    }
    super.onStop();
  }

  @Override
  public void onCreateTattooError(CreateTattooFragment fragment, Exception error) {
    Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
    getCrashLog().logException(error);
    getSupportFragmentManager().popBackStack();
  }

  /**
   * Deletes the photo file and removes it from the media scanner and the MediaStore. If that
   * fails, it falls back to the content resolver, and a missing delete permission shows a toast.
   * On success the gallery drops the photo and the viewer closes.
   */
  @Override
  public void onDeleteClicked(ResultPhotoFragment fragment, Uri uri) {
    checkBlock("result");

    boolean deleted = false;
    try {
      String fullImagePath = MediaUtils.getPath(this, uri);
      if(!TextUtils.isEmpty(fullImagePath)) {
        deleted = new File(fullImagePath).delete();
        if(deleted) {
          // Let the media scanner drop the removed file
          MediaScannerConnection.scanFile(this, new String[] { fullImagePath }, null, null);
          MediaUtils.removeFromMediaStore(this, uri);
        }
      }
    } catch(Exception e) {
      Logger.warn("test", "delete exception", e);
    }

    if(!deleted) {
      try {
        // The fallback counts as deleted only when exactly one row was removed.
        deleted = getContentResolver().delete(uri, null, null) == 1;
      } catch(RuntimeException e) {
        // No access to delete file
        Toast.makeText(getApplicationContext(), R.string.photo_delete_no_access, Toast.LENGTH_LONG).show();
      }
    }

    if(deleted) {
      GalleryFragment gallery = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.GALLERY.getTag());
      if(gallery != null) {
        gallery.removePhoto(uri);
        gallery.refresh();
      }

      onBackPressed();
    }
  }

  public ImageItem getCurrentBitmapInfo() {
    return currentBitmapInfo;
  }

  /**
   * Stores the callback and opens the picker limited to Google accounts. The result arrives in
   * onActivityResult. When no picker can run, the callback fails at once.
   */
  public void pickGoogleAccount(AccountCallback callback) {
    accountCallback = callback;
    String info = getString(R.string.users_content_account_info);
    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, info, null, null, null);
    if(intent != null && intent.resolveActivity(getPackageManager()) != null) {
      startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);
    } else {
      Toast.makeText(getApplicationContext(), R.string.no_google_play_services, Toast.LENGTH_SHORT).show();
      callback.onFailure();
    }
  }

  protected boolean shouldShowRateOnExit() {
    return !wasRateDialogShown();
  }

  @Override
  public void onLikeClicked(MenuFragment menuFragment) {
    openStore();
  }

  @Override
  public void onBuyAllClick(TattooChooserDialogFragment fragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_tattoochooser");
    } else {
      restoreUnlockPurchase();
    }
  }

  public BitmapPair getBitmapPool() {
    return bitmapCache;
  }

  public void initMoreApps() {
    MoreApps.init(getApplication(), null, AppConstants.BACKGROUND_TASK_DELAY);
  }

  protected void showDrawersHint(int openDelay, int closeDelay) {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        getLeftDrawer().openLeftDrawer();
        getRightDrawer().openRightDrawer();
      }
    }, openDelay);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        getLeftDrawer().closeLeftDrawer();
        getRightDrawer().closeRightDrawer();
      }
    }, closeDelay);
  }

  @Override
  public void onTattooSelected(TattooChooserDialogFragment fragment, Picture item, TattooItem category) {
    // Locked items still go through onItemChosen with downloaded false, which sends the stat but
    // loads nothing. The chooser stays open and the lock handling runs.
    boolean tryDownloading = isItemAccessible(item, category);

    onItemChosen(item, tryDownloading);
    if(tryDownloading) {
      if(fragment != null) {
        fragment.dismiss();
      }
    } else {
      showBuyDialog(item.getName());
    }
  }

  @Override
  public void onPickTattoo(EffectFragment effectFragment) {
    openTattooPickerForEffect(effectFragment, null);
  }

  /**
   * Made lazily, on first use. Unlike the placement ads, its canShow ignores pro status.
   */
  protected BaseAd getBlockInterstitial() {
    if(interstitialAd == null) {
      interstitialAd = new InterstitialAdUnit(this, getApp().getBlockAdUnitId()) {
        @Override
        protected boolean canShow() {
          return true;
        }
      };
    }
    return interstitialAd;
  }

  /**
   * Opens the prompt screen only if it is not already in the fragment manager.
   */
  protected void openSketchPrompt() {
    String tag = FragmentTag.SKETCH_PROMPT_INPUT.getTag();
    if(getSupportFragmentManager().findFragmentByTag(tag) == null) {
      replaceFragment(SketchPromptInputFragment.newInstance(this, ""), tag);
      onFragmentShown();
    }
  }

  /**
   * Explains the reward. Install starts the reward flow; cancel falls back to the normal pro
   * dialog. Returns false when no reward is available.
   */
  protected boolean showAppInstallRewardDialog() {
    if(!isAppInstallRewardAvailable()) {
      return false;
    }
    String rewardAppName = appInstallReward.getAppName();
    String message0 = getString(R.string.app_install_reward_message0, rewardAppName);
    int installLabel = R.string.app_install_reward_install;
    String message = message0 + "\n" + getString(R.string.app_install_reward_message1, getString(installLabel)) + "\n" + getString(R.string.app_install_reward_message2, rewardAppName) + "\n" + getString(R.string.app_install_reward_message3, getString(R.string.app_name));
    AlertDialog dialog = rewardDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(installLabel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        openDialogs.remove(dialog);
        appInstallReward.install();
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        openDialogs.remove(dialog);
        // Calls the superclass with force, which skips this class's reward check, so cancelling
        // does not reopen this dialog.
        MainActivity.super.openProDialog(true, true);
      }
    }).show();
    openDialogs.add(dialog);
    return true;
  }

  @Override
  public void onBuyCredits(SketchPromptInputFragment fragment) {
    launchShare(REQUEST_SKETCH_GENERATE);
  }

  /**
   * Stores the terms agreement from the personalised-ads choice and then shows the startup
   * dialogs.
   */
  @Override
  protected void onGdprDialogClosed() {
    super.onGdprDialogClosed();
    UsageManager.setTermsOfUseAgreed(this, ProStatus.isPersonalizedAdsAllowed(this));
    getApp().logEvent("closed_GDPRDialog");
    showStartupDialogs();
  }

  public Bitmap getSideCanvasBitmap() {
    return sideBitmap;
  }

  /**
   * Asks for agreement to the terms first if it has not been given, and opens the page only on
   * accept.
   */
  protected void openUsersContent(final int page) {
    if(!UsageManager.isTermsOfUseAgreed(this)) {
      showTermsDialog(new Runnable() {
        @Override
        public void run() {
          showUsersContent(page);
        }
      }, null);
    } else {
      showUsersContent(page);
    }
  }

  protected boolean showAppLovinBlockAd() {
    return false;
  }

  @Override
  public void onAuthorClicked(UsersContentViewerFragment fragment, AuthorInfo author) {
    onAuthorClicked((UsersContentRankingFragment) null, author);
  }

  /**
   * A failed load shows a toast. The viewer closes either way, through pendingActions after state
   * was saved or on the next main-loop turn otherwise.
   */
  @Override
  public void onPhotoLoadRequested(UsersContentViewerFragment fragment, Uri uri, boolean loaded) {
    if(!loaded) {
      Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_LONG).show();
    }
    Runnable closeViewer = new Runnable() {
      @Override
      public void run() {
        try {
          getSupportFragmentManager().popBackStack();
        } catch(IllegalStateException e) {
          // Ignore
        }
      }
    };
    if(getSupportFragmentManager().isStateSaved()) {
      pendingActions.add(closeViewer);
    } else {
      mainHandler.post(closeViewer);
    }
  }

  /**
   * Retries the autoloads on the UI thread once consent allows ads.
   */
  @Override
  protected void onConsentUpdated(boolean updated) {
    super.onConsentUpdated(updated);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(!ProStatus.isGdprApplicable(MainActivity.this) || ProStatus.isPersonalizedAdsAllowed(MainActivity.this)) {
          handleAutoloads();
        }
      }
    });
  }

  /**
   * Records that onboarding was newly shown. A new onboarding for a non-pro user opens the pro
   * offer when the remote flag allows it, which defaults to true; otherwise the autoloads run.
   */
  @Override
  public void onOnboardingFinished(boolean newOnboarding) {
    super.onOnboardingFinished(newOnboarding);
    if(newOnboarding) {
      UsageManager.setOnboardingShowed(this, true);
    }
    boolean proAfterOnboarding = PrefsUtil.getBoolean(this, "onboarding_pro_enabled", Boolean.TRUE);
    if(newOnboarding && !isPro() && proAfterOnboarding) {
      showProOffer("onboarding");
    } else {
      handleAutoloads();
    }
  }

  /**
   * Ratios are width over height, so 4:3 is 1.3333334 and 9:16 is 0.5625. The first entry keeps
   * the original frame.
   */
  public List<TutorialRatio> getCropTypes() {
    return Arrays.asList(new TutorialRatio.FullScreenRatio(R.string.crop_type_org),
        new TutorialRatio(R.string.crop_type_1_1, 1.0f),
        new TutorialRatio(R.string.crop_type_2_1, 2.0f),
        new TutorialRatio(R.string.crop_type_1_2, 0.5f),
        new TutorialRatio(R.string.crop_type_4_3, 1.3333334f),
        new TutorialRatio(R.string.crop_type_3_4, 0.75f),
        new TutorialRatio(R.string.crop_type_16_9, 1.7777778f),
        new TutorialRatio(R.string.crop_type_9_16, 0.5625f));
  }

  /**
   * Pops back to an existing users' content screen, or creates one that opens on the given page.
   */
  protected void showUsersContent(int page) {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTag tag = FragmentTag.USERS_CONTENT;
    if(manager.findFragmentByTag(tag.getTag()) != null) {
      getSupportFragmentManager().popBackStack(tag.getTag(), 0);
    } else {
      UsersContentFragment fragment = createUsersContentFragment();
      fragment.setInitialPage(page);
      replaceFragment(fragment, tag.getTag());
      onFragmentShown();
    }
  }

  /**
   * Asks for simple or advanced editing. The checkbox stores the choice as a setting, and the
   * follow-up action or the photo source runs afterwards. Cancelling runs nothing.
   */
  protected void showMethodDialog(final Runnable doAfter) {
    final CheckBox checkbox = new CheckBox(this);
    checkbox.setText(R.string.main_method_dialog_dont_show);
    simpleMethodDialog = new AlertDialog.Builder(this).setView(checkbox).setTitle(R.string.main_method_dialog_title)
        .setMessage("\n" + getString(R.string.main_method_dialog_msg_simple) + "\n\n" + getString(R.string.main_method_dialog_msg_adv) + "\n").setPositiveButton(R.string.main_method_dialog_simple, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            simpleMethodChosen = true;
            if(checkbox.isChecked()) {
              SettingsFragment.setSimpleMethod(MainActivity.this);
            }
            getApp().logEvent("chosen_simple_interface");

            if(doAfter != null) {
              doAfter.run();
            } else {
              openPhotoSource();
            }
          }
        }).setNegativeButton(R.string.main_method_dialog_adv, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            simpleMethodChosen = false;
            if(checkbox.isChecked()) {
              SettingsFragment.setAdvancedMethod(MainActivity.this);
            }
            getApp().logEvent("chosen_advanced_interface");

            if(doAfter != null) {
              doAfter.run();
            } else {
              openPhotoSource();
            }
          }
        }).setCancelable(true).create();
    simpleMethodDialog.show();
  }

  @Override
  public void onExampleClicked(MenuExamplesFragment fragment, final Picture example, TattooItem category) {
    chooseEditingMethod(null, new Runnable() {
      @Override
      public void run() {
        onItemChosen(example, true);
      }
    });
  }

  @Override
  public void onMoreAppsClicked(MenuFragment menuFragment) {
    openMoreApps();
  }

  /**
   * Shows the startup dialogs again unless the consent dialog is still on screen.
   */
  @Override
  protected void onConsentStateChanged(ProStatus.ConsentState state) {
    super.onConsentStateChanged(state);
    if(!isConsentDialogShowing()) {
      showStartupDialogs();
    }
  }

  public Fragment getCurrentFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
  }

  public void checkUsersContentUpdates() {
    new UsersContentUpdater().scheduleCheck(this, true, AppConstants.STARTUP_TASK_DELAY);
  }

  /**
   * Shows the policy-update dialog once the policy has changed and the user has not seen it. The
   * dialog is tracked so onDestroy can dismiss it.
   */
  protected boolean showPolicyUpdateDialog() {
    if(ProStatus.isPolicyUpdated(this) && !ProStatus.isPolicyUpdateSeen(this) && !isFinishing()) {
      Dialog dialog = ProStatus.createPolicyUpdateDialog(this);
      openDialogs.add(dialog);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          openDialogs.remove(dialog);
        }
      });
      try {
        dialog.show();
      } catch(Exception e) {
        // Ignore
      }
      return true;
    }
    return false;
  }

  @Override
  public void onUploadClicked(UsersContentGalleryFragment fragment) {
    Bundle args = new Bundle();
    args.putBoolean("hideDelete", true);
    args.putBoolean("hideShare", true);
    openGallery(args);
  }

  /**
   * Decoded once and kept until recycleDefaultThumb releases it.
   */
  public Bitmap getDefaultThumb() {
    if(defaultThumb == null) {
      defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
    }
    return defaultThumb;
  }

  public void openUsersContentRanking() {
    replaceFragment(new UsersContentRankingFragment(), FragmentTag.USERS_CONTENT_RANKING.getTag());
    onFragmentShown();
  }

  protected void showDeleteDataDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    int title = R.string.settings_delete_data_title;
    deleteDataDialog = builder
        .setTitle(title)
        .setMessage(
            getString(R.string.settings_delete_data_dialog_message0) + "\n\n" +
                getString(R.string.settings_delete_data_dialog_message1) + "\n\n" +
                getString(R.string.settings_delete_data_dialog_message2))
        .setNegativeButton(title, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, int id) {
            Toast.makeText(getApplicationContext(), R.string.settings_delete_data_confirmation, Toast.LENGTH_LONG).show();

            getApp().logEvent("delete_data_requested");
          }
        }).setPositiveButton(android.R.string.cancel, null).show();
  }

  @Override
  public void onGenerateProRequested(SketchPromptInputFragment fragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_generate");
    } else {
      restoreUnlockPurchase();
    }
  }

  @Override
  public void onEffectClosed(EffectFragment effectFragment) {
    onFinishEditing();
  }

  /**
   * Collects every DialogFragment the support fragment manager holds.
   */
  protected List<DialogFragment> getDialogFragments() {
    List<DialogFragment> dialogFragments = new ArrayList<DialogFragment>();
    for(Fragment frag : getSupportFragmentManager().getFragments()) {
      if(frag instanceof DialogFragment) {
        dialogFragments.add((DialogFragment) frag);
      }
    }

    return dialogFragments;
  }

  protected void loadPhoto(ImageItem bitmapInfo) {
    loadPhoto(bitmapInfo, true, false);
  }

  /**
   * Shows how many extra tattoos were downloaded. Failures to show are ignored.
   */
  protected void showTattoosDownloadedDialog() {
    int downloaded = UsageManager.getExtraTattoosDownloadedCount(this);
    String countMessage = String.format(Locale.getDefault(), getString(R.string.tattoos_downloaded_dialog_message1), Integer.valueOf(downloaded));
    Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tattoos_downloaded_dialog_title).setMessage(getString(R.string.tattoos_downloaded_dialog_message0) + "\n\n" + countMessage).setPositiveButton(android.R.string.ok, null).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        openDialogs.remove(dialog);
      }
    });
    openDialogs.add(dialog);
    try {
      dialog.show();
    } catch(Throwable t) {
      // Ignore
    }
  }

  public void onStoreClicked(TattooChooserDialogFragment fragment) {
    openStore();
  }

  @Override
  public void onShareClick(TattooChooserDialogFragment fragment) {
    launchShareDefault();
  }

  @Override
  public void onEffectActionSelected(EffectFragment effectFragment) {
    if(getApp().isProDialogEnabled()) {
      showProDialog(true);
      getApp().logEvent("opened_prodialog_effect");
    } else {
      restoreUnlockPurchase();
    }
  }

  /**
   * A new pro purchase, not a restore, stores the pro sketch limit and credits. Every open
   * fragment is then told about the new status.
   */
  @Override
  protected void onProStatusChanged(boolean pro, boolean restored, boolean quiet) {
    super.onProStatusChanged(pro, restored, quiet);
    if(pro && !restored) {
      SketchPrefs.setProLimit(this, getApp().getProSketchLimit());
      SketchPrefs.setProCredits(this, getApp().getProSketchCredits(false));
    }
    for(Fragment page : getSupportFragmentManager().getFragments()) {
      if(page instanceof BaseTattooFragment2) {
        ((BaseTattooFragment2) page).updateLoading(pro, restored);
      }
      if(page instanceof BaseTattooFragment) {
        ((BaseTattooFragment) page).onStateChanged(pro, restored);
      }
      if(page instanceof SettingsFragment) {
        ((SettingsFragment) page).updateVersionPref();
      }
    }
  }

  protected void logFcmToken() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

      @Override
      public void onComplete(Task<String> task) {
        if(!task.isSuccessful()) {
          Logger.warn("BillingLibActivity", "Fetching FCM registration token failed", task.getException());
          return;
        }

        Logger.debug("test", "fcm token received");
      }
    });
  }

  /**
   * Queues a photo load with the stored target size (only when both sides are positive), the
   * stored rotation and the maximum size. Success and failure go to onPhotoLoaded and
   * onPhotoLoadFailed.
   */
  protected void loadPhoto(final ImageItem bitmapInfo, boolean useTempFile, boolean restoring) {
    LoadImageTask task = createLoadImageTask(bitmapInfo, useTempFile);
    task.setRestoring(restoring);
    if(bitmapInfo.getWidth() > 0 && bitmapInfo.getHeight() > 0) {
      task.setTargetSize(bitmapInfo.getWidth(), bitmapInfo.getHeight());
    }
    task.setRotation(RotateBitmapTask.RotationAngle.fromDegrees(bitmapInfo.getRotation()));
    task.setMaxSize(AppConsts.getMaxPhotoSize(this));
    taskQueue.execute(task, new OnTaskCompleteCallback() {
      @Override
      public void onTaskComplete(TattooLoadSource source, TaskResult result) {
        boolean isSuccessful = result != null && result.isSuccess();
        getCrashLog().log("onTaskComplete LoadImageTask isSuccessful=" + isSuccessful);
        getApp().logEvent("loaded_photo");
        if(isSuccessful) {
          onPhotoLoaded(source, result, bitmapInfo);
        } else {
          onPhotoLoadFailed(source, result, bitmapInfo);
        }
      }
    });
  }

  /**
   * The once-only flag is cleared only after the dialog was shown without an exception.
   */
  public boolean showTattoosDownloadedDialogIfNeeded() {
    int downloaded = UsageManager.getExtraTattoosDownloadedCount(this);
    if(UsageManager.isShowExtraTattoosDownloadedDialog(this) && downloaded > 0 && !isFinishing()) {
      try {
        showTattoosDownloadedDialog();
        UsageManager.setShowExtraTattoosDownloadedDialog(this, false);
        return true;
      } catch(Exception e) {
        return false;
      }
    }
    return false;
  }

  @Override
  public void onSettingsClicked(MenuFragment menuFragment) {
    replaceFragment(createSettingsFragment(), FragmentTag.SETTINGS.getTag());
    onFragmentShown();
  }

  protected RatingManager.FeedbackHandler getFeedbackHandler() {
    return createFeedbackHandler("tattoo", new FeedbackForm.ResultListener() {
      @Override
      public void onResult(FeedbackForm.Result result) {
        Logger.info("test", "feedbackResult=" + result);
      }
    });
  }

  /**
   * With an editor open, the tattoo loads on the queue and the editor is told when it starts,
   * finishes or fails. Without an editor, the tattoo waits as pending and the photo source dialog
   * opens.
   */
  protected void loadTattoo(final Picture tattoo) {
    if(effectFragment != null) {
      final TaskObserver receiver = getTattooReceiver();
      receiver.onTaskAdded(tattoo);
      getTaskQueue().execute(tattoo.createLoadTask(getApplicationContext()), new OnTaskCompleteCallback() {
        @Override
        public void onTaskComplete(TattooLoadSource source, TaskResult result) {
          getCrashLog().log("onTaskComplete TattooImageTask isSuccessful=" + result.isSuccess());
          if(result.isSuccess()) {
            receiver.onTaskFinished((Picture) result.getPayload());
          } else {
            receiver.onTaskFailed(tattoo);
          }
        }
      });
    } else {
      setPendingTattoo(tattoo);
      showPhotoSourceDialog();
    }
  }

  protected boolean showFbBlockAd() {
    return false;
  }

  /**
   * Collects the ads of every placement, plus the superclass's additional ads, and refreshes
   * consent only on the ExtraInterstitialAd ones.
   */
  @Override
  protected void onAdsConsentChanged() {
    super.onAdsConsentChanged();
    List<AdSource> allAds = new ArrayList<>();
    if(menuAds != null) {
      allAds.addAll(menuAds);
    }
    if(saveAds != null) {
      allAds.addAll(saveAds);
    }
    if(galleryAds != null) {
      allAds.addAll(galleryAds);
    }
    if(usersAds != null) {
      allAds.addAll(usersAds);
    }
    List<BaseAd> extraAds = additionalAds;
    if(extraAds != null) {
      allAds.addAll(extraAds);
    }
    for(AdSource ad : allAds) {
      if(ad instanceof ExtraInterstitialAd) {
        ad.refreshConsent();
      }
    }
  }

  /**
   * Opens the users' content page 2 once per intent and clears the autoload flags.
   */
  protected boolean handleAutoloadUsersContent() {
    if(!autoloadHandled && UsageManager.isAutoloadNewUsersContentNeeded(this)) {
      autoloadHandled = true;
      UsageManager.resetAutoloadFlags(this);
      openUsersContent(2);
      return true;
    }
    return false;
  }

  public ReusableBitmapItem getSmallThumbCache() {
    return smallThumbCache;
  }

  /**
   * Migrates saved pictures in the background. When that finishes and the activity still exists,
   * the menu's gallery button visibility is refreshed.
   */
  protected void refreshSavedPhotos() {
    PictureFilesManager.migratePicturesAsync(this, new TaskUtils.Callback<Void>() {

      @Override
      public void onComplete(Void result, Exception error) {
        if(!isDestroyed()) {
          MenuFragment menu = (MenuFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.MENU.getTag());
          if(menu != null) {
            menu.refreshGalleryVisibility();
          }
        }
      }
    });
  }

  protected boolean handleSpecialAction(String action) {
    return false;
  }

  /**
   * Outcome of pickGoogleAccount, delivered from onActivityResult.
   */
  public interface AccountCallback {
    void onFailure();

    void onSuccess(String accountName);
  }

  /**
   * Fragment and back-stack tags. Each tag is the constant's own name, so EFFECT gives "EFFECT".
   */
  public enum FragmentTag {
    MENU,
    GALLERY,
    PRO_VERSION,
    PHOTO_SOURCE,
    MORE_APPS,
    EFFECT,
    RESULT_PHOTO,
    SHARE,
    SETTINGS,
    CREATE_TATTOO,
    PRO_DIALOG,
    TATTOO,
    USERS_CONTENT_GALLERY,
    USERS_CONTENT_VIEWER,
    USERS_CONTENT_RANKING,
    USERS_CONTENT_RANKING_PROFILE,
    USERS_CONTENT,
    TATTOO_CHOOSER,
    SKETCH_PROMPT_INPUT,
    SKETCH_RESULT,
    GENERATE,
    EXAMPLE_DIALOG,
    PROMPT_INPUT_DIALOG;

    public String getTag() {
      return name();
    }
  }

  /**
   * Receives a task's result. It travels as the task's user data and createTaskListener calls it.
   */
  public interface OnTaskCompleteCallback {
    void onTaskComplete(TattooLoadSource task, TaskResult result);
  }
}
