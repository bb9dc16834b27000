/*
 * Serves as the process-wide Application base that sets up crash reporting, lifecycle timestamps,
 * Remote Config and cross-promotion content. Most behaviour is switched by overridable methods
 * whose defaults are off. attachBaseContext runs first: in release mode it installs ACRA and
 * stores the installer package name. onCreate then runs the subclass hooks and registers this
 * object as a process lifecycle observer, so foreground and background times are written to the
 * rating preferences. It also builds the push handler and starts ad button, promotion and Remote
 * Config work only where the matching switches allow. Manager getters build their objects on first
 * call and keep them in fields; only the two content caches are created under static locks.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mobile.bizo.adbutton.AdButtonItem;
import com.mobile.bizo.adbutton.AdButtonLoader;
import com.mobile.bizo.adbutton.AdButtonManager;
import com.mobile.bizo.adbutton.MarketAdButton;
import com.mobile.bizo.ads.AdsConstants;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.promotion.PromotionConfig;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.rating.RatingPreferences;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Implementing LifecycleObserver lets the annotated appInBackground and appInForeground methods
 * receive process-level ON_STOP and ON_START events once onCreate registers this object.
 */
public class AppLibraryApp extends Application implements LifecycleObserver {
	/** Default server hostname.*/
	public static String serverHost = "contentserver.example";

	public static long shortDelayMillis = 2500;

	/** Delay (in millis) used when loading promotion content.*/
	public static long interstitialDelayMillis = 5000;

	/** Delay (in millis) used when loading ad button content.*/
	public static long bannerDelayMillis = 10000;

	public static final String ONBOARDING_ENABLED_KEY = "onboarding_enabled";
	public static final String ONBOARDING_TEST_ENABLED_KEY = "onboarding_test_enabled";
	public static final String ONBOARDING_PRO_ENABLED_KEY = "onboarding_pro_enabled";
	public static final String ONBOARDING_INTERSTITIAL_ENABLED_KEY = "onboarding_interstitial_enabled";
	public static final String ONBOARDING_RATE_ENABLED_KEY = "onboarding_rate_enabled";

	/**
	 * Server ip address
	 */
	public static String serverIp = "203.0.113.10";

	/**
	 * Keys under which appInForeground and appInBackground store epoch millis; the readers below
	 * treat -1 as not yet recorded.
	 */
	protected static final String LAST_APP_ON_STOP_KEY = "lastAppOnStop";
	protected static final String LAST_APP_ON_START_KEY = "lastAppOnStart";

	/**
	 * Static monitors, so the lazy creation of each content cache is serialized across every
	 * instance of this class, not just per object.
	 */
	protected static final Object appAdButtonLock = new Object();
	protected static final Object promotionLock = new Object();

	/**
	 * Application cached content variables
	 */
	protected ContentManager appAdButtonCache;
	protected ContentManager promotionCache;

	protected AdButtonManager adButtonManager;

	protected AppFirebaseMessagingService.MessageListener pushHandler;

	protected ConfigManager moreAppsManager;

	protected ConfigManager adWindowManager;

	protected NativeAdsManager nativeAdsManager;

	//Build analyzer report url for server with acra-analyzer database
	public static String buildAcralyzerReportUrl(String database) {
		return String.format(Locale.US, "https://%s/acralyzer/%s/_design/acra-storage/_update/report", serverHost, database);
	}

	public ConfigManager getAdWindowManager() {
		if (adWindowManager == null) {
			// Built with the application context, so the manager does not hold an activity; the
			// Remote Config completion listener is one caller that can trigger creation.
			adWindowManager = new ConfigManager(getApplicationContext(), "AdWindowManager", "ad_window");
		}
		return adWindowManager;
	}

	/**
	 * Returns the ad button manager, creating it on first use.
	 */
	public AdButtonManager getAdButtonManager() {
		if (adButtonManager == null) {
			adButtonManager = new AdButtonManager(getApplicationContext(), "AppAdButtonManager", "ad_button");
		}
		return adButtonManager;
	}

	public AppFirebaseMessagingService.MessageListener getPushHandler() {
		return pushHandler;
	}

	/**
	 * Returns more apps config manager
	 */
	public ConfigManager getMoreAppsManager() {
		if (moreAppsManager == null) {
			moreAppsManager = new ConfigManager(getApplicationContext(), "MoreAppsManager", "more_apps");
		}
		return moreAppsManager;
	}

	public NativeAdsManager getNativeAdsManager() {
		if (nativeAdsManager == null) {
			nativeAdsManager = new NativeAdsManager(getApplicationContext(), "NativeAdsManager", "native_ads");
		}
		return nativeAdsManager;
	}

	protected Map<String, Object> getRemoteConfigDefaults() {
		// Empty by default, so Remote Config has no in-app fallback values unless a subclass fills
		// this map.
		Map<String, Object> defaults = new HashMap<String, Object>();
		return defaults;
	}

	/**
	 * Minimum interval between Remote Config fetches, in seconds.
	 * Default is 6h; override in subclasses if you want a different cadence.
	 */
	protected long getCacheExpirationSeconds() {
		return 6 * 60 * 60; // 6h
	}

	/** Google's Ads privacy partners page. */
	public String getAdPartnersPolicyUrl() {
		return "https://www.google.com/policies/privacy/partners/";
	}

	/** Default GDPR message built from the message parts and the privacy policy url. */
	public String getGdprMessage() {
		String privacyPolicyUrl = getPrivacyPolicyUrl();
		// gdpr_message_base is formatted with three arguments in this order: part one, part two,
		// then the privacy policy URL, so its placeholders must follow that order.
		return getString(R.string.gdpr_message_base, getString(R.string.gdpr_message_1), getString(R.string.gdpr_message_2), privacyPolicyUrl);
	}

	public Long getLastAppOnStart() {
		// A missing key yields the -1 default, which is reported as null so callers can tell
		// 'never recorded' from a real time.
		long result = RatingPreferences.getPreferences(getApplicationContext()).getLong(LAST_APP_ON_START_KEY, -1);
		return (result == -1) ? null : result;
	}

	public Long getLastAppOnStop() {
		long result = RatingPreferences.getPreferences(getApplicationContext()).getLong(LAST_APP_ON_STOP_KEY, -1);
		return (result == -1) ? null : result;
	}

	/**
	 * Returns time in millis (useful with Date class constructor) of last user session (app launch, app on foreground). If it's current session it will return current time.
	 */
	public Long getLastSessionTimestamp() {
		Long onStart = getLastAppOnStart();
		Long onStop = getLastAppOnStop();

		Long result = onStart;

		// Example: start 1000 and stop 900 means the app came back after the last stop, so the
		// current time is returned; start 1000 and stop 1500 returns 1500; a null start returns
		// null whatever the stop value.
		if (onStart != null) {
			result = (onStop == null || onStart > onStop) ? System.currentTimeMillis() : onStop;
		}

		return result;
	}

	public String[] getMoreAppsPackages() {
		return com.mobile.bizo.moreapps.MoreAppsList.PACKAGES;
	}

	public String getPrivacyPolicyUrl() {
		return "https://" + serverHost + "/public/privacy-policy.html";
	}

	protected String[] getPromotionUrls() {
		// Empty by default, which makes canShowPromotion false and keeps every promotion path off
		// until a subclass supplies URLs.
		return new String[] {};
	}

	public String[] getBlockConfigUrls() {
		return new String[] {};
	}

	public PromotionConfig getPromotionConfig() {
		// Null when canShowPromotion is false, which getPromotionInfo and refreshPromotionContent
		// treat as promotions being off; otherwise a new PromotionConfig each call, limited by
		// getPromotionLimit (20 by default).
		return canShowPromotion() ? new PromotionConfig(getPromotionLimit()) : null;
	}

	protected int getPromotionLimit() {
		return 20;
	}

	/**
	 * Returns promotion data, or null when promotions are disabled.
	 */
	public PromotionData getPromotionInfo() {
		PromotionConfig promotionConfig = getPromotionConfig();
		return (promotionConfig != null) ? promotionConfig.getPromotionData(this) : null;
	}

	/**
	 * Returns the promotion content manager, creating it on first use.
	 */
	public ContentManager getPromotionManager() {
		// Holding the static lock across the null check and assignment means one ContentManager is
		// built; getPromotionUrls is read only at creation, so later URL changes do not reach an
		// existing cache.
		synchronized (promotionLock) {
			if (promotionCache == null) {
				promotionCache = new ContentManager(getApplicationContext(), getPromotionUrls(), "promotion");
			}

			return promotionCache;

		}
	}

	protected PromotionConfig.PromotionListener getPromotionSettings() {
		return null;
	}

	public AdButtonItem pickCrossPromoButton() {
		// Cached buttons win when enabled and non-empty: the returned list is shuffled in place
		// and its first entry returned, without the own-package check applied on the loader path
		// below.
		if (usesCachedAdButtons()) {
			//Use cached buttons
			List<AdButtonItem> createdAdButtons = getAdButtonManager().getCachedAdButtons();
			if (!createdAdButtons.isEmpty()) {
				Collections.shuffle(createdAdButtons);
				return createdAdButtons.get(0);
			}
		}

		// Reached when caching is off or the cache is empty; the base createAdButtonLoader never
		// returns null, but an override may.
		AdButtonLoader createdAdButtonLoader = createAdButtonLoader();
		if (createdAdButtonLoader != null) {
			//Use config of ad buttons
			List<AdButtonItem> adButtons = createdAdButtonLoader.getAdButtons(this);

			//Use promotion ads if config not include any ad button
			if (adButtons == null || adButtons.isEmpty()) {
				adButtons = createCrossPromoAdButtons();
			}

			//Return the first ad button that doesn't point to this app
			if (adButtons != null && !adButtons.isEmpty()) {
				for (AdButtonItem adButton : adButtons) {
					// Skips entries whose package equals this app's, so the app does not promote
					// itself; null is returned if every candidate matches.
					if (!getApplicationInfo().packageName.equals(adButton.getPackageName())) {
						return adButton;
					}
				}
			}
		}

		return null;
	}

	protected void initAcra() {
		// Called from attachBaseContext, before onCreate, so crash reporting is active for the
		// rest of startup.
		ACRA.init(this, getAcraConfigBuilder());
	}

	protected boolean initRemoteConfig() {
		try {
			FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			// The minimum fetch interval comes from getCacheExpirationSeconds, 21600 seconds by
			// default; fetchAndActivate inside that window reuses the cached values.
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(getCacheExpirationSeconds()).build();

			remoteConfig.setConfigSettingsAsync(configSettings);
			remoteConfig.setDefaultsAsync(getRemoteConfigDefaults());

			remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					// Runs whether the fetch succeeded or failed, and calls update(false) on all
					// four managers so they read whatever config is active.
					getAdButtonManager().update(false);
					getMoreAppsManager().update(false);
					getAdWindowManager().update(false);
					getNativeAdsManager().update(false);
				}
			});

			return true;
		} catch (IllegalStateException e) {
			Logger.debug("AppLibraryApp", "initFirebaseRemoteConfig failed", e);
			return false;
		}
	}

	public boolean isTrackingEnabled() {
		return false;
	}

	protected boolean shouldShowStartupInterstitial() {
		return false;
	}

	public boolean isDebugMode() {
		return false;
	}

	protected boolean isReleaseMode() {
		// Derived only from isDebugMode, so a subclass returning true there also skips ACRA and
		// installer recording in attachBaseContext.
		return !isDebugMode();
	}

	protected void onPreCreate() {
		// Hook for subclasses, called at the start of onCreate
	}

	protected void onPostCreate() {
		// Hook for subclasses, called in onCreate after the push handler is created
	}

	/**
	 * Loads the AsyncTask class early.
	 */
	protected void warmUpAsyncTask() {
		try {
			// Loads the class from onCreate on the main thread; any error is swallowed because
			// startup goes on without it.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ex) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		onPreCreate();

		warmUpAsyncTask();

		// Keep track of foreground/background lifecycle.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		// Assigned before onPostCreate so that hook can already use getPushHandler.
		pushHandler = createPushHandler();

		onPostCreate();

		// Ad button refresh is tied to the startup interstitial switch, not to
		// usesCachedAdButtons.
		if (shouldShowStartupInterstitial()) {
			refreshAppAdButtons();
		}

		if (canShowPromotion()) {
			refreshPromotionContent();
		}

		// Remote Config starts only when Firebase is usable and cached ad buttons are on;
		// otherwise nothing here updates the four managers.
		if (ViewUtils.canUseFirebase(getApplicationContext()) && usesCachedAdButtons()) {
			initRemoteConfig();
		}
	}

	protected CoreConfigurationBuilder getAcraConfigBuilder() {
		return createDefaultAcraConfig();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void appInBackground() {
		// apply writes asynchronously, so the lifecycle callback is not blocked; the stored time
		// feeds getLastSessionTimestamp.
		RatingPreferences.getPreferences(getApplicationContext()).edit().putLong(LAST_APP_ON_STOP_KEY, System.currentTimeMillis()).apply();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void appInForeground() {
		RatingPreferences.getPreferences(getApplicationContext()).edit().putLong(LAST_APP_ON_START_KEY, System.currentTimeMillis()).apply();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate and before the ACRA and preference work
		// below.
		MultiDex.install(this);

		if (isReleaseMode()) {
			initAcra();
			// getInstallerPackageName gives null when the installer is unknown; that case is
			// stored as the string unknown.
			String installerName = getPackageManager().getInstallerPackageName(this.getPackageName());
			if (installerName == null) {
				installerName = "unknown";
			}

			// Stored in the default shared preferences, not the rating preferences used for
			// lifecycle timestamps.
			SharedPreferences.Editor ee = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ee.putString("InstallerPackageName", installerName);
			ee.apply();
		}
	}

	public boolean isProVersion() {
		return false;
	}

	public boolean usesCachedAdButtons() {
		return false;
	}

	public void refreshAppAdButtons() {
		AdButtonLoader createdAdButtonLoader = createAdButtonLoader();
		if (createdAdButtonLoader != null) {
			// Passes bannerDelayMillis, 10000 ms unless the static field is changed.
			createdAdButtonLoader.load(this, true, bannerDelayMillis);
		}
	}

	/**
	 * Returns true if there is any promotion url and getPromotionSettings returns not null value
	 */
	protected boolean canShowPromotion() {
		return getPromotionUrls().length > 0 && getPromotionSettings() != null;
	}

	public void refreshPromotionContent() {
		PromotionConfig promotionConfig = getPromotionConfig();
		if (promotionConfig != null) {
			promotionConfig.load(this, true, interstitialDelayMillis);
		}
	}

	public void logEvent(String eventName) {
		FirebaseAnalytics.getInstance(this).logEvent(eventName, null);
	}

	protected CoreConfigurationBuilder createDefaultAcraConfig() {
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		// Reports go out as JSON through the ACRA HTTP sender to getAcraReportUrl with no
		// credentials; createAuthenticatedAcraConfig adds PUT and basic auth.
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(getAcraReportUrl()).setEnabled(true);
		return builder;
	}

	protected CoreConfigurationBuilder createAuthenticatedAcraConfig(String acraReportUrl, String login, String password) {
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(acraReportUrl).setHttpMethod(HttpSender.Method.PUT).setBasicAuthLogin(login)
				.setBasicAuthPassword(password).setEnabled(true);
		return builder;
	}

	protected AppFirebaseMessagingService.MessageListener createPushHandler() {
		return null;
	}

	protected String getAcraReportUrl() {
		return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
	}

	protected List<AdButtonItem> createCrossPromoAdButtons() {
		List<AdButtonItem> buttons = new ArrayList<AdButtonItem>();

		// Fallback used only when the loader yields no buttons; ids 1024 and 1025 and their store
		// links are fixed here.
		buttons.add(new MarketAdButton(1024, StoreLink.StoreType.MARKET, "market://details?id=" + "com.mobile.bizo.videofilters", R.drawable.ad_button_v2art, R.drawable.v2art,
				R.string.ad_button_v2art, "com.mobile.bizo.videofilters"));
		buttons.add(new MarketAdButton(1025, StoreLink.StoreType.MARKET, "market://details?id=" + "com.mobile.bizo.reverse", R.drawable.ad_button_reverse, R.drawable.reverse,
				R.string.ad_button_reverse, "com.mobile.bizo.reverse"));

		return buttons;
	}

	public String[] getPromoAppPackages() {
		return AdsConstants.PROMO_APP_PACKAGES;
	}

	public float getBannerHeightRatio() {
		return 0.062f;
	}

	protected String[] getAdButtonConfigUrls() {
		return new String[] { "https://" + serverHost + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt" };
	}

	public AdButtonLoader createAdButtonLoader() {
		return new AdButtonLoader(getAdButtonLimit());
	}

	protected int getAdButtonLimit() {
		return 10;
	}

	protected String[] getAdButtonUrls() {
		return new String[] { "https://" + serverHost + "/zmasowany/more_apps/tattooAppAdButton.txt" };
	}

	protected File getAdButtonCacheDir() {
		// Both the icon and banner sources share this directory; mkdirs leaves an existing
		// directory as it is.
		File dir = new File(getFilesDir(), "appAdButton");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Returns the app ad button content manager, creating it on first use.
	 */
	public ContentManager getAppAdButtonManager() {
		synchronized (appAdButtonLock) {
			if (appAdButtonCache == null) {
				// URL lists are read once, at creation; the two sources added next store icon and
				// banner files in the shared cache directory and give icon_filepath and
				// banner_filepath as their path keys.
				ContentManager.ContentConfig config = new ContentManager.ContentConfig(getAdButtonConfigUrls(), getAdButtonUrls());
				appAdButtonCache = new ContentManager(getApplicationContext(), config, "appAdButton");
				appAdButtonCache.getSources().add(new ContentManager.ContentSource("icon", getAdButtonCacheDir(), true) {
					@Override
					public String getPathKey() {
						return "icon_filepath";
					}
				});
				appAdButtonCache.getSources().add(new ContentManager.ContentSource("banner", getAdButtonCacheDir(), true) {
					@Override
					public String getPathKey() {
						return "banner_filepath";
					}
				});
			}

			return appAdButtonCache;
		}
	}
}
