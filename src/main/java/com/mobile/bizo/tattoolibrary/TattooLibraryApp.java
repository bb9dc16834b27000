/*
 * Central configuration and service locator for the tattoo apps. Most settings are read on each
 * call from PrefsUtil through flag, number and text, with the default passed along as the
 * fallback, so a stored value takes effect without a restart. A few hooks return constants that
 * builds override. Stores, loggers and server clients are created lazily on first request and
 * cached under the instance lock, except the pictures manager, which has its own lock so it can be
 * dropped and rebuilt. onCreate also counts resumed MainActivity instances for isMainTaskResumed.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.adbutton.AdButtonItem;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AppLogger;
import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.common.PreferencesLogger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.content.ContentBase;
import com.mobile.bizo.content.ContentUpdater;
import com.mobile.bizo.promotion.PromotionConfig;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingHandler;
import com.mobile.bizo.tattoolibrary.inpainting.SketchModel;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;
import com.mobile.bizo.tattoolibrary.social.PhotoDatabase;
import com.mobile.bizo.tattoolibrary.social.UsersContentItem;

import org.acra.ACRA;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Application base of the tattoo apps: configuration (remote-config flags, ad ids, SKUs, limits)
 * and the app-wide stores. Flags and ids are read through PrefsUtil, so remote config can change
 * them; subclasses override the per-build values.
 */
public class TattooLibraryApp extends AppLibraryApp {

    /**
     * Measures named sections: start(name) records the time, stop(name) logs the elapsed millis.
     */
    public static class Tracer {
        /**
         * Start times keyed by section name; stop removes the entry, so each start is logged at
         * most once.
         */
        private final Map<String, Long> starts = new HashMap<String, Long>();

        public synchronized void start(String name) {
            // elapsedRealtime is monotonic, so changes to the wall clock do not skew the span. A
            // second start with the same name before stop replaces the earlier time.
            starts.put(name, SystemClock.elapsedRealtime());
        }

        public synchronized void stop(String name) {
            stop(name, null);
        }

        public synchronized void stop(String name, Map<String, ?> params) {
            // A stop with no matching start, or a repeated stop, finds null and logs nothing.
            // Example: start at 1000 ms and stop at 1250 ms logs "name took 250 ms".
            Long start = starts.remove(name);
            if (start != null) {
                Log.d("Tracer", name + " took " + (SystemClock.elapsedRealtime() - start) + " ms" + (params != null ? " " + params : ""));
            }
        }
    }

    /**
     * One shared tracer; its methods synchronize on it, so sections can be started and stopped
     * from different threads.
     */
    public static final Tracer tracer = new Tracer();

    /**
     * Guards picturesManager apart from the instance lock used by the other lazy getters, so
     * onContentTestModeChanged can drop it without waiting on them.
     */
    protected final Object picturesManagerLock = new Object();
    protected PicturesManager picturesManager;

    private AppLogger logger;
    private LocalizedTypeface localizedTypeface;
    private LocalStore localStore;
    private ExtraTattoosLoader extraTattoos;
    private ThumbnailLoader thumbnailLoader;
    private PhotoDatabase photoDatabase;
    private ContentManager usersContent;
    private ServerManager runpodServer;
    private InpaintingHandler inpaintingHandler;
    /**
     * Count of MainActivity instances between onResume and onPause; read by isMainTaskResumed.
     */
    private int resumedMainActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lifecycle callbacks arrive on the main thread. Only resume and pause of a MainActivity
        // change the counter; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof MainActivity) {
                    resumedMainActivities++;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof MainActivity) {
                    resumedMainActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Remote-config readers behind every getter below. Each call goes back to PrefsUtil, so a
     * changed value is seen on the next call.
     */
    protected boolean flag(String key, boolean defaultValue) {
        return PrefsUtil.getBoolean(this, key, defaultValue);
    }

    protected int number(String key, long defaultValue) {
        // intValue keeps only the low 32 bits, so a stored value beyond the int range wraps.
        // getGenerationsLimit and getLocalGenerationsLimit go through this narrowing even though
        // they return long.
        return PrefsUtil.getLong(this, key, defaultValue).intValue();
    }

    protected String text(String key, String defaultValue) {
        return PrefsUtil.getString(this, key, defaultValue);
    }

    // ---- stores ----

    public PicturesManager getTattooStore() {
        // Creation happens under picturesManagerLock. After onContentTestModeChanged sets the
        // field to null, the next call builds a fresh PicturesManager.
        synchronized (picturesManagerLock) {
            if (picturesManager == null) {
                picturesManager = new PicturesManager(getApplicationContext());
            }
        }
        return picturesManager;
    }

    public synchronized LocalStore getLocalStore() {
        if (localStore == null) {
            localStore = new LocalStore();
        }
        return localStore;
    }

    public synchronized ExtraTattoosLoader getExtraTattoos() {
        if (extraTattoos == null) {
            extraTattoos = new ExtraTattoosLoader(getApplicationContext());
        }
        return extraTattoos;
    }

    public synchronized ThumbnailLoader getThumbnailLoader() {
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(getApplicationContext());
        }
        return thumbnailLoader;
    }

    /**
     * The users' content database; opened (and copied or upgraded from the bundled one) on first
     * use.
     */
    public synchronized PhotoDatabase getPhotoDatabase() {
        if (photoDatabase == null) {
            photoDatabase = new PhotoDatabase(getApplicationContext());
            try {
                // Runs only when the database object is first created. A failure is logged, but
                // the object is still cached and returned, and later calls do not retry the
                // upgrade.
                photoDatabase.upgradeIfNeeded();
            } catch (IOException e) {
                Log.e("TattooLibraryApp", "Photo database upgrade failed", e);
            }
        }
        return photoDatabase;
    }

    public synchronized ContentManager getUsersContent() {
        if (usersContent == null) {
            // UsersContentDownloadingService talks to the server itself; the manager keeps the
            // download state.
            usersContent = new ContentManager(getApplicationContext(), new String[0], "usersContent");
        }
        return usersContent;
    }

    /**
     * Built-in photos shown among the users' content; none by default.
     */
    public void getBuiltInPhotos(List<UsersContentItem> photos) {
    }

    /**
     * Content helper of the extra tattoos.
     */
    public ContentBase getContentHelper() {
        // A new ExtraTattoosContent on every call; nothing is cached.
        return new ExtraTattoosContent();
    }

    /**
     * Updater of the downloaded content; null while the app has none.
     */
    public ContentUpdater getContentUpdater() {
        return null;
    }

    /**
     * Called when the extra tattoos test mode was switched: the loaded catalog is dropped.
     */
    public void onContentTestModeChanged() {
        // Uses the same lock as getTattooStore, so a lazy creation and this reset do not
        // interleave.
        synchronized (picturesManagerLock) {
            picturesManager = null;
        }
    }

    public SketchModel getSketchModel() {
        return null;
    }

    public synchronized ServerManager getRunpodServer() {
        if (runpodServer == null) {
            // Each of the three endpoints can be set by remote config. The defaults share one
            // https base under AppLibraryApp.serverHost and differ by the api/, job/ and cheap/
            // suffixes. The values are read only when the manager is first built, so later changes
            // do not reach the cached manager.
            String base = "https://" + AppLibraryApp.serverHost + "/runpod/";
            runpodServer = new ServerManager(getApplicationContext(), text("runpod_api_url", base + "api/"),
                    text("runpod_job_base_url", base + "job/"), text("runpod_cheap_base_url", base + "cheap/"));
        }
        return runpodServer;
    }

    public synchronized InpaintingHandler getInpaintingHandler() {
        if (inpaintingHandler == null) {
            inpaintingHandler = new InpaintingHandler(getApplicationContext());
        }
        return inpaintingHandler;
    }

    public CategoryFilter.Filter[] getCategoryFilters() {
        return null;
    }

    public CategoryFilter.Filter[] getChooserFilters() {
        return null;
    }

    // ---- logging ----

    /**
     * Sends the exception as a silent ACRA report with the params as custom data.
     */
    public void reportException(Throwable thrown, Map<String, String> params) {
        // Each param is added as ACRA custom data before the report goes out; a null map sends the
        // exception alone.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                ACRA.getErrorReporter().putCustomData(entry.getKey(), entry.getValue());
            }
        }
        // Silent report: the exception is sent without a crash dialog and without ending the app.
        ACRA.getErrorReporter().handleSilentException(thrown);
    }

    public synchronized AppLogger getAppLogger() {
        if (logger == null) {
            // createLogger runs at most once per application object, and the first logger it
            // returns is kept.
            logger = createLogger();
        }
        return logger;
    }

    protected AppLogger createLogger() {
        return new PreferencesLogger(getApplicationContext(), "loggerPreferences", 100);
    }

    public synchronized LocalizedTypeface getLocalizedTypeface() {
        if (localizedTypeface == null) {
            // The default locale's language is captured at the first call; a later locale change
            // does not rebuild the typeface.
            localizedTypeface = new LocalizedTypeface(Typeface.DEFAULT_BOLD, new String[] {Locale.getDefault().getLanguage()});
        }
        return localizedTypeface;
    }

    /**
     * Intervals (millis since the first run) after which the rate notification is shown.
     */
    public long[] getRatingIntervals() {
        // 3 days = 3 × 24 × 3,600,000 = 259,200,000 ms and 10 days = 864,000,000 ms; the L suffix
        // makes the products long arithmetic.
        return new long[] {3 * 24 * 3600000L, 10 * 24 * 3600000L};
    }

    /**
     * The promotion notification opens the main activity straight into the pro purchase.
     */
    @Override
    public PromotionConfig.PromotionListener getPromotionSettings() {
        // getMainActivityIntent returns a new Intent each time, so the extra added here stays off
        // other callers' intents.
        Intent actionIntent = getMainActivityIntent();
        actionIntent.putExtra("autoloadProBuyIfNecessary", true);
        return new PromotionConfig.PromotionListener(actionIntent, R.drawable.icon, R.drawable.notification_silhouette_icon, R.string.app_name, 10);
    }

    /**
     * A "new users' content" push opens the gallery of the main activity.
     */
    @Override
    protected AppFirebaseMessagingService.MessageListener createPushHandler() {
        return new AppFirebaseMessagingService.MessageListener() {
            @Override
            public boolean onMessageReceived(Context context, RemoteMessage message) {
                // A message without the users'-content key returns false, meaning this listener
                // did not handle it. Only a message with the key opens the activity.
                if (!message.getData().containsKey(MainActivity.AUTOLOAD_NEW_USERS_CONTENT_EXTRA)) {
                    return false;
                }
                Intent intent = getMainActivityIntent();
                intent.putExtra(MainActivity.AUTOLOAD_NEW_USERS_CONTENT_EXTRA, MainActivity.EXTRA_TRUE_VALUE);
                // The context here may be a service rather than an activity, and starting an
                // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }

    public boolean isMainTaskResumed() {
        // True while at least one MainActivity is between onResume and onPause, as counted by the
        // callbacks in onCreate.
        return resumedMainActivities > 0;
    }

    // ---- billing / pro ----

    public String getMonthlySku() {
        // The monthly SKU comes from getProSubscriptionSku, which reads "monthly_sku". getProSku
        // and getProVersionName(false) resolve to the same value.
        return getProSubscriptionSku();
    }

    public String getYearlySku() {
        return text("yearly_sku", "pro_sub_year");
    }

    public String getUnlockSku() {
        return text("unlock_sku", "unlock_tattoo");
    }

    public String getFullVersionSku() {
        return text("full_version_sku", "full_version");
    }

    public String getPrimarySku() {
        // The primary purchase is the one-time full version, not a subscription.
        return getFullVersionSku();
    }

    /**
     * The store's public key of the app; none is built in.
     */
    public String getLicenseKey() {
        return "";
    }

    public String getProVersionName(boolean alt) {
        // alt picks the yearly SKU, otherwise the monthly one; both results are SKU strings.
        return alt ? getYearlySku() : getMonthlySku();
    }

    public String getProSku() {
        return getMonthlySku();
    }

    public String getProOfferToken() {
        return null;
    }

    public String getDefaultSubscriptionPrice() {
        // Defaults to getProPrice, which is empty unless a build supplies a price.
        return getProPrice();
    }

    public int getTrialDays() {
        // Chains to getProTrialDurationDays, so the "pro_trial_days" value, 3 by default, serves
        // both names.
        return getProTrialDurationDays();
    }

    public int getProTrialDurationDays() {
        return number("pro_trial_days", 3);
    }

    public boolean isFullVersion() {
        // Pro and full version are one state here: both come from UnlockStatus.
        return UnlockStatus.isUnlocked(this);
    }

    @Override
    public boolean isProVersion() {
        return isFullVersion();
    }

    public boolean isProDialogEnabled() {
        // isProAvailable is checked first. When it is false, the remote flag is not read and the
        // dialog stays off.
        return isProAvailable() && flag("pro_dialog_enabled", true);
    }

    public String[] getProWindowInfo() {
        // getProFeatureItems and getProV3Options show these same two strings.
        return new String[] {getString(R.string.pro_window_info_watermark), getString(R.string.pro_window_info_ads)};
    }

    public ProV2DialogFragment.Feature[] getProFeatureItems() {
        return new ProV2DialogFragment.Feature[] {
                new ProV2DialogFragment.Feature(getString(R.string.pro_window_info_watermark), false, true),
                new ProV2DialogFragment.Feature(getString(R.string.pro_window_info_ads), false, true)
        };
    }

    public ProDialogFragment createProDialog(String[] infos, ProV2DialogFragment.Feature[] features, boolean highlightFreeTrial, String price) {
        // infos, price and features travel together in FeaturesArgs, while highlightFreeTrial goes
        // to the dialog directly. The result is a ProV2DialogFragment for any arguments.
        return new ProV2DialogFragment(new ProV2DialogFragment.FeaturesArgs(infos, price, features), highlightFreeTrial);
    }

    public String getAltPlanId() {
        return text("alt_plan_id", "");
    }

    public boolean isProV3EnabledByDefault() {
        return false;
    }

    public String[] getProV3Options() {
        return getProWindowInfo();
    }

    public int getProSketchLimit() {
        return number("sketch_pro_limit", 100);
    }

    public int getProSketchCredits(boolean restored) {
        // A restored purchase grants no credits; a new one grants "sketch_pro_credits", 20 by
        // default.
        return restored ? 0 : number("sketch_pro_credits", 20);
    }

    public int getFreeGeneratesCount() {
        return number("generates_free_count", 3);
    }

    public int getProGenerationsCount() {
        return number("generates_pro_count", 100);
    }

    public int getResultsCountFree() {
        return number("results_max_count_free", 2);
    }

    public int getResultsCountPro() {
        return number("results_count_pro", 4);
    }

    public long getGenerationsLimit() {
        return number("generations_limit", 100);
    }

    public long getLocalGenerationsLimit() {
        return number("generations_local_limit", 20);
    }

    /**
     * Length of one generations period of a subscription, in millis.
     */
    public long getRenewalDuration() {
        // 30 days = 30 × 24 × 3,600,000 = 2,592,000,000 ms, more than Integer.MAX_VALUE
        // (2,147,483,647). The long literals keep the product from overflowing int.
        return 30L * 24 * 3600000L;
    }

    public int getMaxUnlockedTattoosCount() {
        return number("max_unlocked_tattoos", 3);
    }

    // ---- ad ids (empty = no ad unit) ----

    public String getBannerAdId() { return text("banner_ad_id", ""); }
    public String getUnityPlacementId() { return text("unity_placement_id", ""); }
    public String getUnityGameId() { return text("unity_game_id", ""); }
    public String getUnityGenerateAdId() { return text("unity_generate_ad_id", ""); }
    public String getGenerateAdId() { return text("generate_ad_id", ""); }
    public String getRewardedAdId() { return text("rewarded_ad_id", ""); }
    public String getUnlockInterstitialId() { return text("unlock_interstitial_id", ""); }
    public String getUnlockInterstitialAppId() { return text("unlock_interstitial_app_id", ""); }
    public String getMenuAdsId() { return text("menu_ads_id", ""); }
    public String getMenuInterstitialId() { return text("menu_interstitial_id", ""); }
    public String getMenuExtraAdId() { return text("menu_extra_ad_id", ""); }
    public String getSaveAdsId() { return text("save_ads_id", ""); }
    public String getSaveInterstitialId() { return text("save_interstitial_id", ""); }
    public String getSaveExtraAdId() { return text("save_extra_ad_id", ""); }
    public String getGalleryAdsId() { return text("gallery_ads_id", ""); }
    public String getGalleryInterstitialId() { return text("gallery_interstitial_id", ""); }
    public String getGalleryExtraAdId() { return text("gallery_extra_ad_id", ""); }
    public String getUsersContentAdsId() { return text("users_content_ads_id", ""); }
    public String getUsersContentInterstitialId() { return text("users_content_interstitial_id", ""); }
    public String getUsersContentExtraAdId() { return text("users_content_extra_ad_id", ""); }
    public String getExitAdUnitId() { return text("exit_ad_unit_id", ""); }
    public String getBlockAdUnitId() { return text("block_ad_unit_id", ""); }
    /**
     * The only id in this block with a non-empty default.
     */
    public String getBlockConfigId() { return text("block_config_id", "tattoo"); }
    public String getShareAdMobAdUnitId() { return text("share_admob_ad_unit_id", ""); }
    public String getShareFallbackAdUnitId() { return text("share_fallback_ad_unit_id", ""); }
    public String getChooserAdUnitId() { return text("chooser_ad_unit_id", ""); }
    public String getChooserAdPlacementId() { return text("chooser_ad_placement_id", ""); }

    public AdButtonItem getAdButton() {
        // Delegates to the cross-promotion picker of AppLibraryApp.
        return pickCrossPromoButton();
    }

    // ---- feature flags ----

    public boolean isSimpleMethodEnabled() { return flag("simple_method_enabled", true); }
    public boolean isAdvancedMethodEnabled() { return flag("advanced_method_enabled", true); }
    public boolean isEditingMethodChoiceEnabled() { return flag("editing_method_choice_enabled", true); }
    /**
     * Alias of isSimpleMethodEnabled; both read the same flag.
     */
    public boolean hasSimpleEditingMethod() { return isSimpleMethodEnabled(); }
    public boolean isTattooChooserEnabled() { return flag("tattoo_chooser_enabled", true); }
    public boolean isTattooFirstFlow() { return flag("tattoo_first_flow", false); }
    public boolean isUsersContentEnabled() { return flag("users_content_enabled", true); }
    public boolean isUsersContentUploadEnabled() { return flag("users_content_upload_enabled", true); }
    public boolean isSketchEnabled() { return flag("sketch_enabled", true); }
    public boolean isPreviewBitmapEnabled() { return flag("preview_bitmap_enabled", true); }
    public boolean isCustomTattoosEnabled() { return flag("custom_tattoos_enabled", true); }
    public boolean isTattooGeneratorEnabled() { return flag("tattoo_generator_enabled", true); }
    public boolean isTrendingCategoryEnabled() { return flag("trending_category_enabled", false); }
    public boolean isTrendingEnabled() { return flag("trending_enabled", false); }
    public boolean isCustomCategoryFirst() { return flag("custom_category_first", false); }
    public boolean isChooserCategoriesExpandable() { return flag("chooser_categories_expandable", true); }
    public boolean isThreeColumnsByDefault() { return flag("three_columns_by_default", false); }
    public boolean isReportEnabled() { return flag("report_enabled", true); }
    public boolean isStatEventsEnabled() { return flag("stat_events_enabled", true); }
    public boolean isGalleryHidden() { return flag("gallery_hidden", false); }
    public boolean isCategoryFilterEnabled() { return flag("category_filter_enabled", true); }
    public boolean isPromotionNotificationEnabled() { return flag("promotion_notification_enabled", true); }
    /**
     * Fixed false and not read from remote config, unlike its neighbours.
     */
    public boolean hasCustomMenuContent() { return false; }
    public boolean isTattooEnabled() { return flag("tattoo_enabled", true); }
    public boolean isUnlimitedAdsCustomTattoo() { return flag("unlimited_ads_custom_tattoo", false); }
    public boolean isOwnMenuInterstitialOnly() { return flag("own_menu_interstitial_only", false); }
    public boolean isBlockDisabled() { return flag("block_disabled", false); }
    public boolean isAppInstallRewardEnabled() { return flag("app_install_reward_enabled", false); }
    public boolean isSurveyUnlockEnabled() { return flag("survey_unlock_enabled", false); }

    // ---- texts and urls ----

    public String getFeedbackEmail() { return text("feedback_email", "support@" + AppLibraryApp.serverHost); }
    /**
     * The feedback address and URL can be set remotely; their defaults are built from
     * AppLibraryApp.serverHost.
     */
    public String getFeedbackUrl() { return text("feedback_url", "https://" + AppLibraryApp.serverHost + "/feedback"); }
    /**
     * Unlike the neighbouring URLs, the terms-of-use address is fixed and cannot be changed by
     * remote config.
     */
    public String getTermsOfUseUrl() { return "https://" + AppLibraryApp.serverHost + "/public/terms-of-use_tattoo.html"; }
    public String getUsersContentServerUrl() { return text("users_content_server_url", "https://" + AppLibraryApp.serverHost + "/usersContent"); }
    public String getInstagramUrl() { return text("instagram_url", ""); }
    public String getTiktokUrl() { return text("tiktok_url", ""); }
    public String getYoutubeUrl() { return text("youtube_url", ""); }
    public String getMenuText() { return getString(R.string.menu_text); }
    public String getMenuSubtitle() { return getString(R.string.menu_subtitle); }
    public String getTextToolTitle() { return getString(R.string.text_tool_title); }
    public String getTextToolSubtitle() { return getString(R.string.text_tool_subtitle); }
    /**
     * The folder name follows the app_name string resource.
     */
    public String getPictureFolderName() { return getString(R.string.app_name); }

    public Bitmap.CompressFormat getPhotoCompressFormat() {
        return Bitmap.CompressFormat.JPEG;
    }

    // ---- hooks of the builds (InpaintingBaseActivity) ----

    protected String[] getSupplementalUrls() { return new String[0]; }
    /**
     * Follows isTrialAllowed, so one override controls both.
     */
    public boolean isFreeTrialOffered() { return isTrialAllowed(); }
    public String getPromoText() { return null; }
    /**
     * A new Intent on each call, so each caller adds extras and flags to its own copy.
     */
    public Intent getMainActivityIntent() { return new Intent(getApplicationContext(), MainActivity.class); }
    public boolean isRatingPromptEnabled() { return true; }
    public boolean isRewardedAdEnabled() { return true; }
    public boolean isProAvailable() { return true; }
    public boolean isInterstitialEnabled() { return true; }
    public boolean isBannerEnabled() { return true; }
    public boolean isOfflineModeEnabled() { return false; }
    public boolean isLocalAdsEnabled() { return false; }
    public boolean isWatermarkShown() { return true; }
    public String getInitialCredit() { return "0"; }
    public boolean isSubscriptionOnly() { return false; }
    public String getProPrice() { return ""; }
    /**
     * Source of getMonthlySku and getProSku; reads "monthly_sku" with "pro_sub_month" as the
     * default.
     */
    public String getProSubscriptionSku() { return text("monthly_sku", "pro_sub_month"); }
    public boolean isDebugLogEnabled() { return false; }
    public boolean isPromoEnabled() { return false; }
    public boolean isTrialAllowed() { return true; }
    public boolean isAdRemovable() { return true; }
}
