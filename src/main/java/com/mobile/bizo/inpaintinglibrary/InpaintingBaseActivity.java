/*
 * Configures the inpainting variant of TattooLibraryApp. Most overrides return fixed feature
 * switches or config URLs built from AppLibraryApp.serverHost at call time. The pictures manager
 * and the items source are each created lazily, once, under their own lock, and then reused. Some
 * switches read preferences on every call, so a stored value takes effect on the next call. The
 * pro flow uses createProDialog to pick the V3 or V2 dialog, while getProFeatureItems and
 * getProWindowInfo describe generation and result counts that depend on whether the user is pro.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Intent;
import android.text.TextUtils;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AppLogger;
import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.common.PreferencesLogger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.content.ContentBase;
import com.mobile.bizo.inpaintinglibrary.amazon.AmazonItemsSource;
import com.mobile.bizo.inpaintinglibrary.amazon.AmazonSource;
import com.mobile.bizo.promotion.PromotionConfig;
import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.CategoryFilter;
import com.mobile.bizo.tattoolibrary.PicturesManager;
import com.mobile.bizo.tattoolibrary.ProDialogFragment;
import com.mobile.bizo.tattoolibrary.ProV2DialogFragment;
import com.mobile.bizo.tattoolibrary.ProV3DialogFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;

import java.util.ArrayList;
import java.util.List;

public class InpaintingBaseActivity extends TattooLibraryApp {
  /**
   * The lock is static and so shared by every instance, while the source it guards is a
   * per-instance field; getAmazonItems builds that source only inside this lock.
   */
  protected static final Object amazonItemsLock = new Object();
  protected AmazonItemsSource amazonItems;

  /**
   * Preference key for the items config URL. It is read only when the source is first built, so
   * changing it later does not affect an existing source.
   */
  public static final String AMAZON_ITEMS_CONFIG_LINK = "amazon_items_config_link";
  public static final String AMAZON_BANNER_ENABLED_KEY = "amazon_example_banner_enabled";

  @Override
  public String getPrivacyPolicyUrl() {
    // Built on each call, so it always uses the host value current at that moment.
    return "https://" + AppLibraryApp.serverHost + "/public/privacy-policy_tattoo.html";
  }

  @Override
  protected String[] getSupplementalUrls() {
    return new String[0];
  }

  @Override
  public PicturesManager getTattooStore() {
    // The check and the creation run under the base class lock, so concurrent first calls share
    // one InpaintingPromptLoader instead of each creating its own.
    synchronized (picturesManagerLock) {
      if (picturesManager == null) {
        picturesManager = new InpaintingPromptLoader(getApplicationContext());
      }
    }
    return picturesManager;
  }

  /**
   * Builds the items source on first call and returns the same one afterwards. The URL list is
   * empty when the preference is unset or empty; otherwise it holds exactly that one URL. For
   * example, a stored "" gives urls = [] and a config with no URLs.
   */
  public AmazonItemsSource getAmazonItems() {
    synchronized (amazonItemsLock) {
      if (amazonItems == null) {
        String amazonUrl = PrefsUtil.getString(this, AMAZON_ITEMS_CONFIG_LINK, "");
        List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(amazonUrl)) {
          urls.add(amazonUrl);
        }
        // The first array is empty, both flags are false, and the last argument carries the zero
        // or one URL collected above.
        ContentManager.ContentConfig amazonConfig = new ContentManager.ContentConfig(new String[0], false, false, urls.toArray(new String[0]));
        amazonItems = new AmazonItemsSource(getApplicationContext(), amazonConfig, "amazonItems");
      }
    }

    return amazonItems;
  }

  public ContentBase createAmazonSource() {
    // Returns a fresh instance on every call; unlike getAmazonItems, nothing is cached.
    return new AmazonSource(0);
  }

  public String getFallbackTitle() {
    return null;
  }

  public boolean isAmazonBannerEnabled() {
    return PrefsUtil.getBoolean(this, AMAZON_BANNER_ENABLED_KEY, false);
  }

  /**
   * Banner ad unit of the example dialog, shown when no Amazon items are.
   */
  public String getExampleAdId() {
    return text("example_ad_id", "");
  }

  /**
   * With false here, the chooser's confirm button opens the prompt dialog instead of confirming
   * straight away (see InpaintingTattooChooserDialogFragment).
   */
  public boolean canGenerateWithoutPro() {
    return false;
  }

  @Override
  public String[] getPromoAppPackages() {
    return new String[]{"https://" + AppLibraryApp.serverHost + "/zmasowany/more_apps/ads_config_v2.txt"};
  }

  @Override
  protected String[] getPromotionUrls() {
    return new String[]{"https://" + AppLibraryApp.serverHost + "/InpaintingTattoo/promotionConfig.txt"};
  }

  @Override
  public boolean usesCachedAdButtons() { return true; }

  /**
   * Read through flag on each call and off unless the stored value says otherwise.
   */
  @Override
  public boolean isSimpleMethodEnabled() { return flag("simple_method_enabled", false); }

  @Override
  public boolean isTattooFirstFlow() { return true; }

  @Override
  public CategoryFilter.Filter[] getCategoryFilters() {
    // The filter with an empty key is the "all" entry, placed last after the three named
    // categories.
    return new CategoryFilter.Filter[]{new CategoryFilter.Filter("animals", R.string.category_animals), new CategoryFilter.Filter("flowers", R.string.category_flowers),
        new CategoryFilter.Filter("symbols", R.string.category_symbols), new CategoryFilter.Filter("", R.string.category_all)};
  }

  @Override
  public boolean isFreeTrialOffered() {
    return false;
  }

  @Override
  protected boolean shouldShowStartupInterstitial() {
    return false;
  }

  @Override
  public String getPromoText() {
    return null;
  }

  @Override
  public Intent getMainActivityIntent() {
    return new Intent(getApplicationContext(), InpaintingMainActivity.class);
  }

  @Override
  public boolean isRatingPromptEnabled() {
    return true;
  }

  @Override
  public boolean isRewardedAdEnabled() {
    return false;
  }

  @Override
  public boolean isProAvailable() {
    return true;
  }

  @Override
  public boolean isInterstitialEnabled() {
    return true;
  }

  @Override
  public boolean isBannerEnabled() {
    return true;
  }

  @Override
  public boolean isOfflineModeEnabled() {
    return false;
  }

  @Override
  public boolean isLocalAdsEnabled() {
    // Read on every call, defaulting to false when the key is absent.
    return PrefsUtil.getBoolean(this, "menu_local_ads_enabled", false);
  }

  @Override
  protected AppLogger createLogger() {
    // Log entries go to their own preferences file, "loggerPreferences", separate from the app's
    // other preferences.
    return new PreferencesLogger(getApplicationContext(), "loggerPreferences", 100);
  }

  @Override
  public boolean isDebugMode() {
    return true;
  }

  @Override
  public boolean isWatermarkShown() {
    return false;
  }

  @Override
  public String getInitialCredit() {
    return "0";
  }

  @Override
  public boolean isSubscriptionOnly() {
    return false;
  }

  @Override
  public ProV2DialogFragment.Feature[] getProFeatureItems() {
    final int freeResultCount = getResultsCountFree();
    // Pro users see the full result count. Everyone else sees getResultsCountFree().
    final int resSize = AppConsts.isProVersion(this) ? InpaintingGenerateTask.resolveMaxResultCount(this) : freeResultCount;
    // Each Feature pairs a label with a free value and a pro value. The first two rows use
    // booleans (false for free, true for pro); the last two show counts as strings. For a non-pro
    // user both result-count columns show the same free count, because resSize equals it.
    ProV2DialogFragment.Feature[] items = new ProV2DialogFragment.Feature[] {
        new ProV2DialogFragment.Feature(getString(R.string.pro_window_info_watermark), false, true),
        new ProV2DialogFragment.Feature(getString(R.string.pro_window_info_ads), false, true),
        new ProV2DialogFragment.Feature(getString(R.string.prov2_feature_generations), "" + getFreeGeneratesCount(), "" + getProGenerationsCount()),
        new ProV2DialogFragment.Feature(getString(R.string.prov2_feature_results_count), ""+getResultsCountFree(), ""+resSize)
    };
    return items;
  }

  @Override
  public ProDialogFragment createProDialog(String[] features, ProV2DialogFragment.Feature[] featureItems, boolean highlightFreeTrial, String freeTrialText) {
    // Uses the V3 dialog if the user is pro through the alt subscription, or if an alt plan id
    // exists and "pro_v3_enabled" (default isProV3EnabledByDefault()) is true. Otherwise it uses
    // V2. Example: no alt plan id and not pro gives V2.
    final String altPlanId = getAltPlanId();
    final boolean hasAltPlan = !TextUtils.isEmpty(altPlanId);
    if ((AppConsts.isProVersion(this) && UsageManager.isFullVersionFromAltSubscription(this)) || (hasAltPlan && PrefsUtil.getBoolean(this, "pro_v3_enabled", isProV3EnabledByDefault()))) {
      // The alt subscription price comes from UsageManager and goes into the V3 args with
      // getProV3Options() and a null.
      final String price = UsageManager.getAltSubscriptionPrice(this);
      final ProV3DialogFragment.AltPlanArgs args = new ProV3DialogFragment.AltPlanArgs(features, freeTrialText, featureItems, getProV3Options(), null, price);
      return new InpaintingProV3Dialog(args, highlightFreeTrial);
    }
    return new InpaintingProV2Dialog(new ProV2DialogFragment.FeaturesArgs(
        features,
        freeTrialText,
        featureItems
    ), highlightFreeTrial);
  }

  @Override
  public String[] getProWindowInfo() {
    final int freeResultCount = getResultsCountFree();
    // Uses the same rule as getProFeatureItems: the maximum result count for pro users and the
    // free count for everyone else. The three strings fill the pro window.
    final int resSize = AppConsts.isProVersion(this) ? InpaintingGenerateTask.resolveMaxResultCount(this) : freeResultCount;
    return new String[] {
        getString(R.string.pro_window_info_generations, getProGenerationsCount()),
        getString(R.string.pro_window_info_results_count, resSize),
        getString(R.string.pro_window_info_ads)
    };
  }

  @Override
  public String getProPrice() {
    return "USD 5.99";
  }

  @Override
  public String getProSubscriptionSku() {
    return "pro_sub_month";
  }

  @Override
  public boolean isDebugLogEnabled() {
    return true;
  }

  @Override
  public boolean isPromoEnabled() {
    return true;
  }

  @Override
  public String[] getBlockConfigUrls() {
    return new String[]{"https://" + AppLibraryApp.serverHost + "/tattoo/blockConfig.txt"};
  }

  @Override
  public boolean isTrackingEnabled() {
    // Tracking is switched on only for users without the pro version.
    return !AppConsts.isProVersion(this);
  }

  @Override
  public PromotionConfig.PromotionListener getPromotionSettings() {
    // The notification action opens the main activity with "autoloadProBuyIfNecessary" set. The
    // listener also receives the icons, the app name and 10.
    Intent actionIntent = new Intent(this, InpaintingMainActivity.class);
    actionIntent.putExtra("autoloadProBuyIfNecessary", true);
    return new PromotionConfig.PromotionListener(actionIntent, R.drawable.icon, R.drawable.notification_silhouette_icon, R.string.app_name, 10);
  }

  @Override
  public boolean isTrialAllowed() {
    return true;
  }

  @Override
  public boolean isAdRemovable() {
    return true;
  }
}
