/*
 * Hosts a dialog of tabbed picture grids (one tab per category from getCategories) and a buy
 * dialog offered when a locked picture is chosen. The picture dialog builds one TabHost tab per
 * category; each tab's grid is built lazily through PicsGridAdapter, which draws lock and
 * new-label overlays using the size obtainers created in onCreate. Choosing an inaccessible
 * picture opens the buy dialog, whose neutral button offers at most one unlock route: survey,
 * rewarded ad or sharing the app. Every route ends in onUnlockSuccess. lastUnlockPictureName
 * carries the chosen picture across the ad callback, the share round trip and activity recreation.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.mediation.ApplovinAdapter;
import com.mobile.bizo.ads.AdEventListener;
import com.mobile.bizo.ads.AdPresenter;
import com.mobile.bizo.ads.AdProvider;
import com.mobile.bizo.ads.AdUnit;
import com.mobile.bizo.ads.MediationAd;
import com.mobile.bizo.common.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PicsActivity extends TattooBaseActivity {
  
  /**
   * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_PICS = 100001;
  private static final int DIALOG_BUY = 100002;

  /**
   * Bundle keys: the first two are read from showDialog args in onPrepareDialog; the last is saved
   * and restored with the instance state.
   */
  private static final String NAME_KEY = "name";
  private static final String DEFAULT_TAB_KEY = "picsDefaultTabCategoryName";
  private static final String LAST_UNLOCK_KEY = "lastUnlockTattooPictureNameChosen";
  
  protected static final int REQUEST_SHARE = 210;
  
  protected TabHost tabHost;
  protected AlertDialog buyDialog;
  /**
   * Grid of each created tab, keyed by category id in tab order; an entry appears only once
   * TabHost has asked for that tab's content.
   */
  protected LinkedHashMap<String, GridView> tabGrids = new LinkedHashMap<String, GridView>();
  
  protected Bitmap lockBitmap;
  protected Bitmap newLabelBitmap;
  protected GridPictureImageView.SizeObtainer lockSizeObtainer;
  protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;
  protected PollfishSurveyHelper unlockTracker;
  
  /**
   * Hash of the category list the tabs were built from; showPicsDialog compares it to rebuild the
   * dialog when categories change.
   */
  protected Integer tabsHash;
  
  protected List<AdProvider> adLoaders = new ArrayList<>();
  protected String lastUnlockPictureName;

  protected ViewGroup buyAllContainer;
  protected View buyAllButton;

  /**
   * Sends a plain-text message with this package's store page through ACTION_SEND. If no activity
   * can handle it, a toast is shown instead. With a request code the result comes back to
   * onActivityResult, which is how share unlocks complete.
   */
  public static void shareApplication(Activity activity, Integer requestCode) {
    String shareUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.share_application_text, shareUrl));
    shareIntent.setType("text/plain");
    if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
      if(requestCode != null) {
        activity.startActivityForResult(shareIntent, requestCode);
      } else {
        activity.startActivity(shareIntent);
      }
    } else {
      Toast.makeText(activity, R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
    }
  }
  
  protected View createTabIndicator(TabHost tabHost, CharSequence label, Drawable icon) {
    // Inflated against the tab widget so layout params fit it, but not attached, since TabHost
    // adds the indicator itself.
    final View tabIndicator = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pics_tab_indicator, tabHost.getTabWidget(), false);
    final TextView tabLabel = (TextView)tabIndicator.findViewById(R.id.title);
    tabLabel.setText(label);
    tabLabel.setVisibility(showTabTitles() ? View.VISIBLE : View.GONE);
    final ImageView tabIcon = (ImageView)tabIndicator.findViewById(R.id.icon);
    tabIcon.setImageDrawable(icon);
    
    return tabIndicator;
  }

  protected View findBuyAllButton(View dialogView) {
    return dialogView.findViewById(R.id.pics_buy_all);
  }

  protected ViewGroup findBuyAllContainer(View dialogView) {
    return (ViewGroup) dialogView.findViewById(R.id.pics_buy_all_container);
  }

  protected GridView findPicsGrid(ViewGroup tabView) {
    return (GridView)tabView.findViewById(R.id.pics_grid);
  }

  protected ViewGroup inflateGridLayout(String tabTag) {
    ViewGroup gridLayout = (ViewGroup)getLayoutInflater().inflate(getGridLayoutId(), null);
    return gridLayout;
  }

  /**
   * The returned layout is given to TabHost as the tab content; the grid inside it is registered
   * in tabGrids by setupTabs.
   */
  protected ViewGroup createTabGrid(String tabTag, final TattooItem category, int itemSpace, Point buttonSize) {
    ViewGroup tabView = inflateGridLayout(tabTag);

    TextView gridTitle = findGridTitle(tabView);
    if(gridTitle != null) {
      gridTitle.setText(category.getLocalizedName(this));
    }

    GridView grid = findPicsGrid(tabView);
    grid.setNumColumns(getColumnCount());
    grid.setVerticalSpacing(itemSpace);
    grid.setHorizontalSpacing(itemSpace);

    grid.setRecyclerListener(new AbsListView.RecyclerListener() {
      @Override
      public void onMovedToScrapHeap(View view) {
        // Clears the bitmaps of views leaving the screen, so scrapped cells stop holding thumbnail
        // and overlay bitmaps.
        if(view instanceof GridPictureImageView) {
          ((GridPictureImageView)view).setBitmaps(null, null, null, null);
        }
      }
    });

    PicsGridAdapter pictureGridAdapter = new PicsGridAdapter(PicsActivity.this, category, buttonSize.x, buttonSize.y);
    grid.setAdapter(pictureGridAdapter);
    grid.setOnItemClickListener(new GridView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Picture picture = (Picture)parent.getItemAtPosition(position);
        boolean accessible = isItemAccessible(picture, category);
        // Subclasses are told of every tap, accessible or not; only accessible picks close the
        // picture dialog, the rest open the buy dialog for that name.
        onItemChosen(picture, accessible);
        if(accessible) {
          dismissDialog(DIALOG_PICS);
        } else {
          showBuyDialog(picture.getName());
        }
      }
    });

    return tabView;
  }

  protected TabHost findTabHost(View view) {
    return (TabHost)view.findViewById(R.id.tabhost);
  }

  protected TextView findGridTitle(ViewGroup tabView) {
    return (TextView) tabView.findViewById(R.id.pics_grid_title);
  }

  /**
   * Column width leaves half a column of spare width, split evenly into gaps around and between
   * columns. With a 1000 px dialog: grid width 750, column 750 / 3.5 = 214, gap (750 - 642) / 4 =
   * 27.
   */
  protected void setupTabs(TabHost tabHost, int dialogWidth, int dialogHeight) {
    int pictureGridWidth = scaleSize(dialogWidth);
    int columnWidth = (int) (pictureGridWidth / (getColumnCount() + 0.5f));
    final int itemSpace = (pictureGridWidth - getColumnCount() * columnWidth) / (getColumnCount() + 1);
    
    final List<TattooItem> categories = getCategories();
    // Stored before the tabs are built, so a later showPicsDialog can tell whether the category
    // list has changed since.
    tabsHash = categories.hashCode();

    for(final TattooItem category : categories) {
      final String tabId = category.getId();

      TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabId);
      tabSpec.setContent(new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
          // Cells are square: column width is used for both sides.
          ViewGroup tabView = createTabGrid(tag, category, itemSpace, new Point(columnWidth, columnWidth));
          tabGrids.put(tabId, findPicsGrid(tabView));
          return tabView;
        }
      });

      configureTabSpec(tabSpec, tabHost, category);
      tabHost.addTab(tabSpec);
    }
  }
  
  protected void dismissPicsDialog() {
    // dismissDialog throws if this dialog was never shown, so any failure is ignored here.
    try {
      dismissDialog(DIALOG_PICS);
    } catch (Throwable t) {
      // Ignore
    }
  }

  protected int getColumnCount() {
    return 3;
  }

  protected int scaleSize(int size) {
    return (int)(size * 0.75f);
  }

  public Bitmap getLockBitmap() {
    if(lockBitmap == null) {
      lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
    }
    return lockBitmap;
  }

  public GridPictureImageView.SizeObtainer getLockSizeObtainer() {
    return lockSizeObtainer;
  }
  
  public Bitmap getNewLabelBitmap() {
    if(newLabelBitmap == null) {
      newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_label);
    }
    return newLabelBitmap;
  }

  public GridPictureImageView.SizeObtainer getNewLabelSizeObtainer() {
    return newLabelSizeObtainer;
  }

  protected Point getDialogSize() {
    // For a 1080 x 1920 display this gives 1015 x 1766.
    int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
    int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.92f);

    return new Point(width, height);
  }

  protected int getGridLayoutId() {
    return R.layout.pics_grid;
  }

  protected int getWindowLayoutId() {
    return R.layout.pics_window;
  }

  protected int getTabOrientation() {
    return LinearLayout.VERTICAL;
  }
  
  /**
   * Rebuilds the loader list from scratch. The rewarded loader is added only when an id is
   * configured; the interstitial only when both its app id and key are set, so the list may end up
   * empty.
   */
  protected void loadAds() {
    adLoaders = new ArrayList<AdProvider>();

    String applovinId = getApp().getRewardedAdId();
    if(!TextUtils.isEmpty(applovinId)) {
      Map mediationExtras = new HashMap<>();
      mediationExtras.put(ApplovinAdapter.class, new Bundle());
      
      MediationAd applovinAd = new MediationAd(this, applovinId, mediationExtras);
      
      // The listener is attached only if a picture was pending when the loaders were built, e.g.
      // restored in onCreate; unlockByAd passes its own listener per show.
      if(!TextUtils.isEmpty(lastUnlockPictureName)) {
        applovinAd.setEventListener(new AdEventListener() {
          @Override
          public void onAdCompleted(AdUnit adUnit) {
              super.onAdCompleted(adUnit);
  
              onUnlockSuccess(lastUnlockPictureName);
          }
        });
      }
      adLoaders.add(applovinAd);
    }

    String surveyApiKey = getApp().getUnlockInterstitialId();
    if(!TextUtils.isEmpty(getApp().getUnlockInterstitialAppId()) && !TextUtils.isEmpty(surveyApiKey)) {
      adLoaders.add(new UnityInterstitialAd(this, surveyApiKey));
    }
  }

  /**
   * Only the visible tab's grid is redrawn, because the adapter fills images only for the current
   * tab.
   */
  protected void refreshCurrentGrid() {
    if(tabHost != null) {
      GridView currentGrid = tabGrids.get(tabHost.getCurrentTabTag());
      if(currentGrid != null) {
        currentGrid.invalidateViews();
      }
    }
  }
  
  @Override
  protected void markInitDone() {
    // Ads and the survey helper are prepared before the base class marks initialization complete.
    loadAds();
    
    if(getApp().isSurveyUnlockEnabled()) {
      unlockTracker = new PollfishSurveyHelper(this);
    }
    
    super.markInitDone();
  }
  
  protected boolean showTabTitles() {
    return false;
  }

  public boolean isItemUnlocked(Picture picture) {
    return picture.isFree() || AppConsts.isProVersion(this) || UsageManager.isTattooUnlocked(this, picture.getName());
  }
  
  public boolean isItemAccessible(Picture picture, TattooItem itemCategory) {
    // A locked picture is still usable when its whole category is available.
    return isItemUnlocked(picture) || itemCategory.isAvailable();
  }

  public boolean isItemNew(Picture picture) {
    float daysSinceInstall = UsageManager.getDaysSinceTattooInstall(this, picture.getName());
    // A picture counts as new only if it has the new flag and was installed less than 7 days ago.
    return picture.isNew() && daysSinceInstall < 7f;
  }
  
  protected boolean isUnlockTrackerReady() {
    // False when survey unlock is disabled, because unlockTracker then stays null.
    return unlockTracker != null && unlockTracker.isSurveyAvailable();
  }

  public boolean isPremiumUser() {
    return AppConsts.isProVersion(this);
  }

  /**
   * True as soon as any loader has an ad ready; an empty list gives false.
   */
  protected boolean hasUnlockableAd() {
    for(AdProvider adLoader : adLoaders) {
      if(adLoader.isAdLoaded()) {
        return true;
      }
    }
    
    return false;
  }
  
  protected void onPictureUnlocked(final String pictureName) {
    refreshCurrentGrid();
  }

  protected void notifyGridsChanged() {
    if(tabGrids != null) {
      for(GridView grid : tabGrids.values()) {
        PicsGridAdapter gridAdapter = (PicsGridAdapter) grid.getAdapter();
        if(gridAdapter != null) {
          gridAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Records the unlock, shows a toast, redraws the visible grid, then logs an event whose name
   * carries the new unlocked count.
   */
  protected void onUnlockSuccess(final String pictureName) {
    UsageManager.unlockTattoo(getApplicationContext(), pictureName);
    
    final Toast toast = Toast.makeText(getApplicationContext(), R.string.pics_element_unlocked, Toast.LENGTH_SHORT);
    toast.show();
    
    onPictureUnlocked(pictureName);
    
    getApp().logEvent("unlocked_tattoos_count_" + UsageManager.getUnlockedTattoosCount(getApplicationContext()));
  }

  protected abstract void onItemChosen(Thumbnail thumbnail, boolean unlocked);

  protected abstract List<TattooItem> getCategories();
  
  protected void configureTabSpec(TabHost.TabSpec tabSpec, TabHost tabHost, final TattooItem category) {
    // The tab icon is the category bitmap loaded on each call.
    tabSpec.setIndicator(createTabIndicator(tabHost, category.getLocalizedName(this), new BitmapDrawable(getResources(), category.loadBitmap(this))));
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result code counts: returning from the share request with a pending picture unlocks it
    // and uses up the one-time share unlock.
    if(requestCode == REQUEST_SHARE && !TextUtils.isEmpty(lastUnlockPictureName)) {
      onUnlockSuccess(lastUnlockPictureName);
      UsageManager.setTattooUnlockShareUsed(this, true);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if(savedInstanceState != null) {
      lastUnlockPictureName = savedInstanceState.getString(LAST_UNLOCK_KEY);
    }
    
    lockSizeObtainer = new GridPictureImageView.SizeObtainer() {
      @Override
      public RectF obtainRect(RectF drawableRect, int origWidth, int origHeight,
          int currentWidth, int currentHeight) {
        // Example with a 200 x 200 cell and a 100 x 50 lock: margin 8, corner at (192, 192),
        // maxWidth 50, maxHeight 60. Height is min(60, 50 * 50 / 100) = 25, width min(50, 100 * 25
        // / 50) = 50, giving (142, 167, 192, 192).
        float maxSize = Math.max(currentWidth, currentHeight);
        
        float margin = maxSize * 0.04f;
        float right = currentWidth - margin;
        float bottom = currentHeight - margin;
        
        float maxScaleFactor = 0.25f;
        
        float maxWidth = currentWidth * maxScaleFactor;
        float maxHeight = currentHeight * 0.3f;
        
        // Lock icon sits in the bottom-right corner, limited by both maximum sizes
        float newHeight = Math.min(maxHeight, maxWidth * origHeight / origWidth);
        float newWidth = Math.min(maxWidth, origWidth * newHeight / origHeight);
        
        float left = right - newWidth;
        float top = bottom - newHeight;
        
        return new RectF(left, top, right, bottom);
      }
    };

    newLabelSizeObtainer = new GridPictureImageView.SizeObtainer() {
      @Override
      public RectF obtainRect(RectF drawableRect, int origWidth, int origHeight,
                               int currentWidth, int currentHeight) {

        // The label always covers 35 percent of each side from the top-left corner, ignoring the
        // bitmap's own size; a 200 x 200 cell gives (0, 0, 70, 70).
        float maxWidth = currentWidth * 0.35f;
        float maxHeight = currentHeight * 0.35f;

        float newWidth = maxWidth;
        float newHeight = maxHeight;

        float left = 0;
        float top = 0;

        return new RectF(left, top, newWidth, newHeight);
      }
    };
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    switch(id) {
      // Built once and reused by showDialog until showPicsDialog removes it.
      case DIALOG_PICS : {
        final Point dialogSize = getDialogSize();
        
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout dialogView = (LinearLayout) inflater.inflate(getWindowLayoutId(), null);

        // Setup TabHost
        tabHost = findTabHost(dialogView);

        tabHost.setup();
        tabHost.getTabWidget().setOrientation(getTabOrientation());
        // On a tab switch the new tab's grid is redrawn, since the adapter left it blank while it
        // was not current.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
          @Override
          public void onTabChanged(String tabId) {
            GridView grid = tabGrids.get(tabId);
            grid.invalidateViews();
          }
        });
        setupTabs(tabHost, dialogSize.x, dialogSize.y);

        buyAllContainer = findBuyAllContainer(dialogView);
        buyAllButton = findBuyAllButton(dialogView);
        // Pro users do not see the buy-all area; onPurchaseResult updates this after a purchase.
        buyAllContainer.setVisibility(AppConsts.isProVersion(PicsActivity.this) ? View.GONE : View.VISIBLE);
        buyAllButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (getApp().isProDialogEnabled()) {
              showProDialog(true);
              getApp().logEvent("opened_prodialog_tattoochooser");
            } else {
              restoreUnlockPurchase();
            }
          }
        });

        Dialog result = new Dialog(this);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Each close of the picture dialog empties the shared bitmap cache, so thumbnails are
            // decoded again on the next visit.
            AppConsts.bitmapCache.evictAll(); //clearing bitmaps from cache
          }
        });
        result.setContentView(dialogView, new ViewGroup.LayoutParams(dialogSize.x, dialogSize.y));
        return result;
      }
      case DIALOG_BUY : {
        buyDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.pics_buy_dialog_title_new)
          .setMessage(" ")
          .setPositiveButton(R.string.pics_buy_dialog_button_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (getApp().isProDialogEnabled()) {
                showProDialog(true);
                getApp().logEvent("opened_prodialog_tattoolocked");
              } else {
                restoreUnlockPurchase();
              }
            }
          })
          .setNeutralButton(R.string.pics_buy_dialog_button_unlock, null)
          .setNegativeButton(android.R.string.cancel, null)
          .create();

        return buyDialog;
      }
      default : {
        return super.onCreateDialog(id, args);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the ad loaders, recycles the overlay bitmaps and detaches adapters before the base
    // teardown.
    for(AdProvider adLoader : adLoaders) {
      if(adLoader != null) {
        adLoader.onDestroy();
      }
    }
    
    if(lockBitmap != null) {
      lockBitmap.recycle();
      lockBitmap = null;
    }
    
    if(newLabelBitmap != null) {
      newLabelBitmap.recycle();
      newLabelBitmap = null;
    }
    
    for(GridView grid : tabGrids.values()) {
      grid.setAdapter(null);
    }
    
    super.onDestroy();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    for(AdProvider adLoader : adLoaders) {
      if(adLoader != null) {
        adLoader.onPause();
      }
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    switch(id) {
      case DIALOG_PICS : {
        // A null category leaves the tab that was current before.
        String defaultTabName = args.getString(DEFAULT_TAB_KEY);
        if(defaultTabName != null) {
          tabHost.setCurrentTabByTag(defaultTabName);
        }
        break;
      }
      case DIALOG_BUY : {
        int unlockedCount = UsageManager.getUnlockedTattoosCount(this);
        // Once the unlocked count reaches the app's maximum, this flag turns off every free unlock
        // route below; only buying stays.
        boolean hasCredits = unlockedCount >= getApp().getMaxUnlockedTattoosCount();
        
        boolean adUnlockAvailable = hasUnlockableAd() && !hasCredits;
        boolean surveyUnlockAvailable = isUnlockTrackerReady() && !hasCredits;
        // Only one of the ad and survey unlocks is offered at a time
        if(adUnlockAvailable && surveyUnlockAvailable) {
          if(UsageManager.isTattooUnlockSurveyNeeded(this)) {
            adUnlockAvailable = false;
          } else {
            surveyUnlockAvailable = false;
          }
        }
        final boolean canUnlockByAd = adUnlockAvailable;
        final boolean canUnlockBySurvey = surveyUnlockAvailable;
        // Sharing is a last resort: it needs the remote flag, must not have been used before, and
        // is offered only when neither ad nor survey is.
        final boolean canUnlockByShare = PrefsUtil.getBoolean(this, "tattoo_unlock_share_enabled", Boolean.FALSE) && !hasCredits && !UsageManager.isTattooUnlockShareUsed(this) 
            && !canUnlockByAd && !canUnlockBySurvey;

        final String pictureName = args.getString(NAME_KEY);
        String message = getString(R.string.pics_buy_dialog_message_buy);

        if(canUnlockBySurvey) {
          message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock_survey);
        } else if (canUnlockByAd) {
          message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock);
        } else if (canUnlockByShare) {
          message += "\n\n" + getString(R.string.pics_buy_dialog_message_unlock_share);
        }
        
        buyDialog.setMessage(message);
        
        View neutralButton = buyDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The listener is replaced on each preparation so the click uses this picture's name and
        // these flags. Replacing the button's own listener also skips the dialog's auto-dismiss,
        // hence the explicit dismiss.
        neutralButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if(canUnlockBySurvey) {
              unlockBySurvey(pictureName);
            } else if (canUnlockByAd) {
              unlockByAd(pictureName);
            } else if (canUnlockByShare) {
              // Saved before leaving for the share activity so onActivityResult, even after
              // recreation, knows what to unlock.
              lastUnlockPictureName = pictureName;
              launchShare(REQUEST_SHARE);
            }
            buyDialog.dismiss();
          }
        });
        neutralButton.setVisibility((canUnlockByAd || canUnlockBySurvey || canUnlockByShare) ? View.VISIBLE : View.GONE);
        break;
      }
    }
    super.onPrepareDialog(id, dialog, args);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    if(unlockTracker != null) {
      // The survey helper may need setting up again after the activity returns to the foreground.
      unlockTracker.reinitIfNeeded();
    }
    
    for(AdProvider adLoader : adLoaders) {
      if(adLoader != null) {
        adLoader.onResume();
      }
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps the pending picture name if the activity is killed while the user is sharing or
    // watching an ad.
    outState.putString(LAST_UNLOCK_KEY, lastUnlockPictureName);
  }

  protected void launchShareDefault() {
    launchShare(null);
  }

  protected void launchShare(Integer requestCode) {
    shareApplication(this, requestCode);
  }
  
  protected void showBuyDialog(String pictureName) {
    Bundle args = new Bundle();
    args.putString(NAME_KEY, pictureName);
    
    showDialog(DIALOG_BUY, args);
  }

  protected void showPicsDialogDefault() {
    // Opens on the previously selected tab and logs the event as "opened_PicsDialog".
    showPicsDialog(null, "");
  }
  
  protected void showPicsDialog(String category, String name) {
    List<TattooItem> categories = getCategories();
    // After a category change the stored dialog and its grids are dropped, so showDialog calls
    // onCreateDialog again and builds fresh tabs. On the first call tabsHash is null and nothing
    // is removed.
    if(tabsHash != null && tabsHash != categories.hashCode()) {
      tabGrids = new LinkedHashMap<>();
      tabHost = null;
      
      removeDialog(DIALOG_PICS);
    }
    
    refreshCurrentGrid();
    
    Bundle args = new Bundle();
    args.putString(DEFAULT_TAB_KEY, category);
    
    showDialog(DIALOG_PICS, args);
    getApp().logEvent("opened_" + name + "PicsDialog");
  }
  
  /**
   * Does nothing if no loader has an ad ready. Otherwise every loader is handed to AdPresenter,
   * and a completed ad unlocks the picture passed in.
   */
  protected void unlockByAd(final String pictureName) {
    if(hasUnlockableAd()) {
      lastUnlockPictureName = pictureName;
      UsageManager.setShouldShowTattooUnlockSurvey(this, true);

      AdPresenter.show(new AdEventListener() {
        @Override
        public void onAdCompleted(AdUnit adUnit) {
            super.onAdCompleted(adUnit);
            
            onUnlockSuccess(pictureName);
        }
      }, adLoaders.toArray(new AdUnit[0]));  
    }
  }
  
  protected void unlockBySurvey(final String pictureName) {
    // The survey preference flag is cleared right after the survey is requested, not after it
    // finishes.
    if(isUnlockTrackerReady()) {
      unlockTracker.showSurvey(new PollfishSurveyHelper.SurveyListener() {
        @Override
        void onSurveyCompleted(PollfishSurveyHelper helper) {
          onUnlockSuccess(pictureName);
        }
      });
      UsageManager.setShouldShowTattooUnlockSurvey(this, false);
    }
  }
  
  @Override
  protected void onPurchaseResult(boolean purchased, boolean restored, boolean error) {
    super.onPurchaseResult(purchased, restored, error);

    // Every created grid is redrawn, since a purchase can change lock overlays on every tab.
    for(GridView grid : tabGrids.values()) {
      grid.invalidateViews();
    }

    if (buyAllContainer != null) {
      buyAllContainer.setVisibility(AppConsts.isProVersion(this) ? View.GONE : View.VISIBLE);
    }
  }
  
  public class PicsGridAdapter extends ArrayAdapter<Thumbnail> {

    private Context context;
    private TattooItem category;
    private int itemWidth;
    private int itemHeight;
    
    public PicsGridAdapter(Context context, TattooItem category, int itemWidth, int itemHeight) {
      // Backed by the category's children; each item is cast to Picture in getView.
      super(context, android.R.layout.simple_list_item_1, category.getChildren());
      this.context = context;
      this.category = category;
      this.itemWidth = itemWidth;
      this.itemHeight = itemHeight;
    }

    private boolean isCurrentTab() {
      // Compares against the live TabHost, so cells of tabs in the background are left without
      // bitmaps until that tab is selected and redrawn.
      return category.getId().equals(tabHost.getCurrentTabTag());
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
      final Picture thumbnail = (Picture)getItem(position);
      final GridPictureImageView picView;
      // New cells get the fixed size computed in setupTabs; recycled cells are reused as they are.
      if(v == null) {
        picView = new GridPictureImageView(context);
        picView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      } else {
        picView = (GridPictureImageView)v;
      }
      
      if(isCurrentTab()) {
        picView.setLockSizeObtainer(lockSizeObtainer);
        picView.setNewLabelSizeObtainer(newLabelSizeObtainer);
        picView.setBackgroundColor(Color.WHITE);
        Bitmap newLabel = null;
        if(isItemNew(thumbnail)) {
          newLabel = getNewLabelBitmap();
        }

        Bitmap lock = null;
        if(!isItemAccessible(thumbnail, category)) {
          lock = getLockBitmap();
        }
        // The thumbnail is made on every bind; overlays are null when the picture is not new or is
        // accessible.
        picView.setBitmaps(thumbnail.createThumbnail(getApplicationContext()), lock, newLabel, null);
      }
      return picView;
    }
  }
}
