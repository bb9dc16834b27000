/*
 * Abstract base activity that wires billing, Google sign-in and ad SDK startup into the lifecycle
 * of the app's screens. Billing callbacks (inventory, product details, purchase updates) refresh
 * the cached subscription prices and the full-version and unlock flags kept by UsageManager and
 * UnlockStatus. They report results through notifyPurchaseResult, which posts onPurchaseResult to
 * the UI thread. onResume schedules initSdks once per activity instance, and initSdks starts the
 * ad SDKs on a background thread. The static initState is shared by all activities, so one resumed
 * after AdMob reports completion calls markInitDone directly. Pro dialog button callbacks map to
 * the monthly or yearly SKU and start the matching purchase.
 */
package com.mobile.bizo.tattoolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mobile.bizo.common.AppLogger;
import com.mobile.bizo.common.BrowserUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.common.PromoStoreLink;
import com.mobile.bizo.common.StoreLink;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.rating.RatingManager;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class TattooBaseActivity extends com.mobile.bizo.billing.BillingActivity implements GoogleApiClient.OnConnectionFailedListener, ProDialogFragment.ProDialogCallback, ProV3DialogFragment.Callback2 {
	/**
	 * Id passed to showDialog after a new successful purchase and matched in onCreateDialog to
	 * build the confirmation alert.
	 */
	protected static final int UNLOCK_DIALOG_ID = 739325;
	/**
	 * Bundle key under which onSaveInstanceState stores subscriptionPrice and onCreate reads it
	 * back.
	 */
	protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
	/**
	 * Request code that onActivityResult matches to route the sign-in activity's result to
	 * handleSignInResult.
	 */
	public static final int SIGN_IN_REQUEST_CODE = 132;
	
	/**
	 * Created lazily in the first onResume; once it is non-null, later resumes of this instance do
	 * not schedule initSdks again.
	 */
	protected Handler handler;
	/**
	 * Set by markInitDone; lets onResume and onAdsInitialized run initAds at most once per
	 * activity instance.
	 */
	protected boolean startupDone;

	protected RatingManager ratingManager;

	public enum InitState {NOT_INITIALIZED, INIT_IN_PROGRESS, INIT_DONE}

	/**
	 * Static, so every activity in the process shares it: NOT_INITIALIZED lets initSdks start,
	 * INIT_IN_PROGRESS blocks a second start, and INIT_DONE, set from the AdMob completion
	 * callback, lets an activity resumed afterwards finish startup at once.
	 */
	public static InitState initState = InitState.NOT_INITIALIZED;
	
	/**
	 * Display price of the monthly SKU; seeded in onCreate from saved state, then UsageManager,
	 * then the app default, and overwritten whenever billing returns details for that SKU.
	 */
	protected String subscriptionPrice;

	/**
	 * True only after a successful sign-in result; a failed result or onConnectionFailed sets it
	 * back to false.
	 */
	protected boolean signedIn = false;
	/**
	 * Rebuilt for each sign-in attempt; disconnectSignInClient tears down the previous one first.
	 */
	protected GoogleApiClient signInClient;
	
	@Override
	public void onRestoreClicked(ProDialogFragment proDialogFragment) {
		restorePurchases();
	}
	
	/**
	 * Builds the pro dialog from the app's window text, feature list and current
	 * subscriptionPrice, and adds it under the PRO_DIALOG tag. commitAllowingStateLoss keeps the
	 * commit from throwing after state is saved, and the flush afterwards attaches the fragment
	 * before it is returned.
	 */
	protected ProDialogFragment openProDialog(boolean withSubscriptionOption, boolean withPromoOption) {
		String[] proWindowInfo = getApp().getProWindowInfo();
		ProV2DialogFragment.Feature[] features = getApp().getProFeatureItems();
		ProDialogFragment dialog = getApp().createProDialog(proWindowInfo, features, true, subscriptionPrice);
	
		getSupportFragmentManager().beginTransaction().add(dialog, MainActivity.FragmentTag.PRO_DIALOG.getTag()).commitAllowingStateLoss();
		executePendingTransactions();
		
		return dialog;
	}

	/**
	 * Opens the pro dialog with the promo option turned off.
	 */
	protected ProDialogFragment showProDialog(boolean withSubscriptionOption) {
		return openProDialog(withSubscriptionOption, false);
	}
		
	/**
	 * Upper-cases the view's current text in the default locale; a null view or null text leaves
	 * it unchanged.
	 */
	protected void setUpperCaseText(TextView textView) {		
		final String text = textView!=null && textView.getText()!=null ? textView.getText().toString() : null;
		if(text!=null) {
			textView.setText(text.toUpperCase(Locale.getDefault()));
		}
	}
	
	protected void setUpperCaseTexts(TextView... views) {
		if(views!=null) {
			for(TextView tv : views) {
				setUpperCaseText(tv);
			}
		}
	}
	
	/**
	 * Consent is granted unless GDPR applies and personalized ads are not allowed; e.g. GDPR
	 * applicable with personalization off gives false, while GDPR not applicable gives true.
	 */
	protected void updateAppLovinConsent() {
		Context context = this.getApplicationContext();
		AppLovinPrivacySettings.setHasUserConsent(!ProStatus.isGdprApplicable(context) || ProStatus.isPersonalizedAdsAllowed(context), context);
	}
	
	/**
	 * Writes three Unity Ads metadata entries, each committed separately: gdpr.consent by the same
	 * rule as updateAppLovinConsent, a fixed mixed privacy mode, and user.nonbehavioral as the
	 * inverse of consent.
	 */
	protected void updateMetaDataConsent() {
		Context context = this.getApplicationContext();
		
		boolean consent = !ProStatus.isGdprApplicable(context) || ProStatus.isPersonalizedAdsAllowed(context);
		MetaData gdpr = new MetaData(this);
		gdpr.set("gdpr.consent", consent);
		gdpr.commit();
		
		MetaData privacy = new MetaData(this);
		privacy.set("privacy.mode", "mixed");
		privacy.commit();
		
		MetaData behavior = new MetaData(this);
		behavior.set("user.nonbehavioral", !consent);
		behavior.commit();
	}
	
	@Override
	protected List<String> getSubscriptionSkus() {
		Set<String> result = new HashSet<String>();
		
		String subscriptionSku = getApp().getProVersionName(false);
		if(!TextUtils.isEmpty(subscriptionSku)) {
			result.add(subscriptionSku);
		}
		
		PromotionData promo = getApp().getPromotionInfo();
		if(promo!=null && !TextUtils.isEmpty(promo.getSku())) {
			result.add(promo.getSku());
		}
		
		return new ArrayList<String>(result);
	}

	@Override
	protected List<String> getInAppSkus() {
		List<String> result = new ArrayList<String>();
		
		String monthlySku = getApp().getMonthlySku();
		if(!TextUtils.isEmpty(monthlySku)) {
			result.add(monthlySku);
		}
		
		String yearlySku = getApp().getYearlySku();
		if(!TextUtils.isEmpty(yearlySku)) {
			result.add(yearlySku);
		}
		
		return result;
	}

	@Override
	protected String getPrimarySku() {
		return getApp().getPrimarySku();
	}

	@Override
	protected String getLicenseKey() {
		return getApp().getLicenseKey();
	}

	protected LocalizedTypeface getLocalizedTypeface() {
		return getApp().getLocalizedTypeface();
	}

	@Override
	public void onBuyClicked(ProDialogFragment proDialogFragment) {
		final String sku = getApp().getMonthlySku();
		
		launchPurchase(sku);
		
		getApp().logEvent("purchaseInit_"+sku);
	}

	@Override
	public void onManageClicked(ProDialogFragment proDialogFragment) {
		final String sku = getApp().getMonthlySku();
		final String subscribedSku = UsageManager.isFullVersionFromAltSubscription(this) ? getApp().getYearlySku() : sku;
		
		BrowserUtils.openUrl(this, String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", subscribedSku, getApplicationInfo().packageName));
	}
	
	/**
	 * Null entries are skipped, so callers may pass views that a layout does not contain.
	 */
	protected void applyLocalizedTypefaces(TextView... views) {
		if(views!=null) {
			for(TextView view : views) {
				if(view != null) {
					applyLocalizedTypeface(view);
				}
			}
		}
	}
	
	protected boolean applyLocalizedTypeface(TextView view) {
		return getLocalizedTypeface().applyTo(view);
	}

	@Override
	protected void onBillingSetupFinished() {
	}

	@Override
	protected void onAccessGranted() {
		notifyPurchaseResult(true, false, false);
	}

	@Override
	protected void disconnectBilling() {
	}

	/**
	 * stopAutoManage detaches the client from this activity's lifecycle; nulling the field lets
	 * the next build start from no client.
	 */
	protected void disconnectSignInClient() {
		if(signInClient!=null) {
			signInClient.disconnect();
			signInClient.stopAutoManage(this);
			signInClient = null;
		}
	}
	
	@Override
	protected void onAccessRestored() {
		notifyPurchaseResult(true, false, false);
	}

	@Override
	protected boolean hasFullAccess() {
		return getApp().isFullVersion();
	}

	@Override
	protected void onBillingNotSupported() {
		showToast(getString(R.string.billing_notSupported));
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	/**
	 * Same setup as startSignIn, but returns the intent for the caller to launch; its result is
	 * handled here only if it comes back with SIGN_IN_REQUEST_CODE.
	 */
	public Intent createSignInIntent(String email) {
		disconnectSignInClient();
		buildSignInClient(email);

		return Auth.GoogleSignInApi.getSignInIntent(signInClient);
	}

	/**
	 * Rebuilding the client for each call makes the sign-in options, including the preselected
	 * account, match the email passed now.
	 */
	public void startSignIn(String email) {
		disconnectSignInClient();
		buildSignInClient(email);

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
		startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Sign-in results are handled here and still passed to super, so other request codes keep
		// reaching the base class.
		if (requestCode == SIGN_IN_REQUEST_CODE) {
			handleSignInResult(intent);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void handleSignInResult(Intent result) {
		GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(result);
		Logger.info("test", "handleSignInResult:" + signInResult.isSuccess());
		// signedIn simply mirrors the result's success flag.
		if (signInResult.isSuccess()) {
			signedIn = true;
		} else {
			signedIn = false;
		}
	}

	/**
	 * Requests profile and email; a non-null, non-empty email preselects that account.
	 * enableAutoManage ties the client's connection to this activity and sends connection failures
	 * to onConnectionFailed.
	 */
	protected void buildSignInClient(String email) {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestProfile().requestEmail();
		if (email != null && email.length() > 0) {
			builder.setAccountName(email);
		}
		GoogleSignInOptions options = builder.build();

		signInClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
	}

	@Override
	public void onUpgradeClicked(ProV3DialogFragment dialogFragment) {
		// Passes the monthly SKU as primary and the yearly SKU as secondary to startPurchase.
		startPurchase(getApp().getMonthlySku(), getApp().getYearlySku());
	}

	@Override
	public void onDowngradeClicked(ProV3DialogFragment dialogFragment) {
		// Same as onUpgradeClicked with the two SKUs swapped.
		startPurchase(getApp().getYearlySku(), getApp().getMonthlySku());
	}

	@Override
	public void onShortPayClicked(ProV3DialogFragment dialogFragment) {
		// Buys the yearly SKU directly through launchPurchase, with no secondary SKU.
		launchPurchase(getApp().getYearlySku());
	}
	
	@Override
	public void onCloseRequested(ProDialogFragment proDialogFragment) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.warn("test", "g+ connection failed with result="+connectionResult);
		signedIn=false;
	}
	
	/**
	 * Called at most once per instance through the startupDone checks in onResume and
	 * onAdsInitialized.
	 */
	protected void markInitDone() {
		this.startupDone = true;
		initAds();
	}
	
	/**
	 * Exceptions from running pending transactions are logged instead of thrown, so a failed flush
	 * does not crash the caller.
	 */
	protected void executePendingTransactions() {
		try {
			getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			Logger.error("MainActivity", "executePendingFragmentTransactions exception", e);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getLifecycleLogger().log(getClass().getSimpleName() + " onCreate");
		
		// Billing is set up only when tracking is enabled; onStart uses the same condition before
		// restoring purchases.
		if(isTrackingEnabled()) {
			setupBilling();
		}
		
		// Price lookup order: saved instance state, then the price UsageManager persisted, then
		// the app default; e.g. a first launch with nothing stored uses
		// getDefaultSubscriptionPrice.
		if(TextUtils.isEmpty(subscriptionPrice)) {
			String price = savedInstanceState!=null ? savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY) : null;
			if(TextUtils.isEmpty(price)) {
				price = UsageManager.getSubscriptionPrice(this);
			}
			
			subscriptionPrice = TextUtils.isEmpty(price) ? getApp().getDefaultSubscriptionPrice() : price;
		}
		
		ratingManager = new RatingManager();
		ratingManager.init(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice);
	}
	
	@Override
	protected void onStart() {
		getLifecycleLogger().log(getClass().getSimpleName() + " onStart");
		
		// Re-queries purchases each time the activity starts once billing is ready, so the
		// inventory callbacks can clear flags of subscriptions no longer owned.
		if(isTrackingEnabled() && billingInitialized) {
			restorePurchases();
		} 
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		getLifecycleLogger().log(getClass().getSimpleName() + " onStop");
		
		super.onStop();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only the first resume of this instance posts initSdks, one second later on the main
		// thread's handler.
		if(handler==null) {
			handler = new Handler();
			
			final Runnable startRunnable = new Runnable() {
				@Override
				public void run() {
					initSdks();
				}
			};
			
			handler.postDelayed(startRunnable, 1000L);
		}
		
		// initSdks does nothing once initState has left NOT_INITIALIZED, so an activity resumed
		// after another finished SDK startup gets no completion callback and completes startup
		// here.
		if(initState==InitState.INIT_DONE && !startupDone) {
			markInitDone();
		}
	}
	
	@Override
	protected void onDestroy() {
		getLifecycleLogger().log(getClass().getSimpleName() + " onDestroy");
		
		super.onDestroy();
	}
	
	protected void initAdMob() {
		// Init Admob
		try {
			final TattooBaseActivity activity = this;

			// The completion listener sets the shared state to INIT_DONE even if this activity was
			// destroyed; otherwise it posts onAdsInitialized to the UI thread.
			com.google.android.gms.ads.MobileAds.initialize(this,
					new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(final com.google.android.gms.ads.initialization.InitializationStatus status) {
							initState = InitState.INIT_DONE;
							if (activity.isDestroyed()) {
								return;
							}
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onAdsInitialized();
								}
							});
						}
					});
		} catch (Throwable e) {
			Logger.error("BaseActivity", "Admob init failed", e);
		}
	}
	
	/**
	 * Only a call made while initState is NOT_INITIALIZED proceeds. The SDKs are then started in
	 * order on a new thread: AppLovin, Unity Ads, subclass extras, and AdMob last, whose
	 * completion moves initState to INIT_DONE.
	 */
	protected void initSdks() {
		if(initState==InitState.NOT_INITIALIZED) {
			this.initState = InitState.INIT_IN_PROGRESS;
			
			final Runnable initRunnable = new Runnable() {
				@Override
				public void run() {
					initAppLovin();
					initUnityAds();
					initExtraSdks();
					initAdMob();
				}
			};
			
			Thread startThread = new Thread(initRunnable);
			startThread.start();
		}
	}
	
	protected void initAppLovin() {
		// Consent is applied right after the SDK is initialized.
		AppLovinSdk.initializeSdk(this);
		updateAppLovinConsent();
	}
	
	protected void initUnityAds() {
		String unityId = getApp().getUnityGameId();
		// Unity Ads is skipped when no game id is configured; on success the consent metadata is
		// written before onUnityReady, and initialization failures are ignored.
		if(!TextUtils.isEmpty(unityId)) {
			UnityAds.initialize(this, unityId, false, new IUnityAdsInitializationListener() {
				@Override
				public void onInitializationComplete() {
					updateMetaDataConsent();
					onUnityReady();
				}
				
				@Override
				public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
				}
			});
		}
	}
	
	/**
	 * Hook for subclasses; runs on the init thread after Unity Ads and before AdMob.
	 */
	protected void initExtraSdks() {
	}
	
	/**
	 * Runs on the UI thread after AdMob initialization completes.
	 */
	protected void onAdsInitialized() {
		if(!startupDone) {
			markInitDone();
		}
	}
	
	/**
	 * Hook for subclasses, called from the Unity Ads completion callback after consent metadata is
	 * written.
	 */
	protected void onUnityReady() {
	}
	
	// Promotion Items -- START
	@Override
	protected List<PromoStoreLink> buildPromoItems() {
		// Three promo entries with ids 0 to 2 that all open the same market URI: a titled item, a
		// full banner, and a titled text banner.
		List<PromoStoreLink> result = new ArrayList<PromoStoreLink>();
		StoreLink.StoreType store = StoreLink.StoreType.MARKET;
		String uri = "market://details?id=com.games.bizo.TattooStudio";

		PromoStoreLink tattooStudio = new PromoStoreLink(0,"",store,uri,R.drawable.ad_tattoostudio);
		tattooStudio.setTitle("Tattoo Studio Simulator");
		result.add(tattooStudio);

		PromoStoreLink tattooStudioFullBanner = new PromoStoreLink(1,"",store,uri, R.drawable.banner_tattoostudio);
		tattooStudioFullBanner.setDisplayType(StoreLink.DisplayType.BANNERFULL);
		result.add(tattooStudioFullBanner);

		PromoStoreLink tattooStudioTextBanner = new PromoStoreLink(2, "", store, uri,  R.drawable.banner_tattoostudio);
		tattooStudioTextBanner.setTitle("Tattoo Studio: Ink Drawing");
		tattooStudioTextBanner.setDisplayType(StoreLink.DisplayType.BANNERTEXT);
		result.add(tattooStudioTextBanner);


		return result;
	}
	// Promotion Items -- END

	// Storage permission depends on the API level (media images permission on API >= 33)
	@Override
	public String getStoragePermission() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return Manifest.permission.WRITE_EXTERNAL_STORAGE;
		} else {
			return Manifest.permission.READ_MEDIA_IMAGES;
		}
	}

	public TattooLibraryApp getApp() {
		// The cast requires the application class to be TattooLibraryApp; any other class throws
		// ClassCastException.
		return (TattooLibraryApp) getApplication();
	}
	
	@Override
	protected void onPurchaseStateChanged(String sku, boolean restored) {
		// Only the full-version SKU is reported, as a non-subscription success.
		if(getApp().getFullVersionSku().equals(sku)) {
			notifyPurchaseResult(true, restored, false);
		}
	}
	
	@Override
	protected void onInventoryLoaded(final Inventory inv) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String sku = getApp().getMonthlySku();
				if(!TextUtils.isEmpty(sku)) {
					SkuDetails skuDetails = inv.getSkuDetails(sku);
					if(skuDetails!=null) {
						subscriptionPrice = skuDetails.getPrice();
						
						UsageManager.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
						UsageManager.setSubscriptionPriceMicros(getApplicationContext(), skuDetails.getPriceAmountMicros());
					}
				}
				
				final String sku2 = getApp().getYearlySku();
				if(!TextUtils.isEmpty(sku2)) {
					SkuDetails skuDetails = inv.getSkuDetails(sku2);
					if(skuDetails!=null) {
						UsageManager.setAltSubscriptionPrice(getApplicationContext(), skuDetails.getPrice());
						UsageManager.setAltSubscriptionPriceMicros(getApplicationContext(), skuDetails.getPriceAmountMicros());
					}
				}
				
				Set<String> purchasedSkus = new HashSet<String>();
				if(inv!=null && inv.getAllPurchases()!=null) {
					for(Purchase p : inv.getAllPurchases()) {
						purchasedSkus.add(p.getSku());
						// The subscription's order id and time key its generation counts (InpaintingHandler).
						if(p.getSku().equals(sku) || p.getSku().equals(sku2)) {
							InpaintingPrefs.setCurrentPurchaseId(TattooBaseActivity.this, p.getOrderId());
							InpaintingPrefs.setCurrentPurchaseTime(TattooBaseActivity.this, p.getPurchaseTime());
						}
					}
				}
				
				// An empty SKU also clears the flag; e.g. with no monthly SKU configured,
				// subscription-based full version is false after every inventory load.
				if(TextUtils.isEmpty(sku) || !purchasedSkus.contains(sku)) {
					UsageManager.setFullVersionFromSubscription(TattooBaseActivity.this, false);
				}
				
				if(TextUtils.isEmpty(sku2) || !purchasedSkus.contains(sku2)) {
					UsageManager.setFullVersionFromAltSubscription(TattooBaseActivity.this, false);
				}
				
				final boolean unlocked = UnlockStatus.isUnlocked(TattooBaseActivity.this);
				if(unlocked && inv.getAllPurchases().isEmpty()) {
					// A purchase unlock may remain after this; the locked state is reported only
					// when isUnlocked turns false, as a failed subscription result that makes
					// onPurchaseResult clear the subscription unlock.
					UnlockStatus.setSubscriptionUnlocked(TattooBaseActivity.this, false);
					
					if(!UnlockStatus.isUnlocked(TattooBaseActivity.this)) {
						applyAccessState(TattooBaseActivity.this, false, false, true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onProductDetailsResponse(final Map<String, com.android.billingclient.api.SkuDetails> productDetailsMap, final List<com.android.billingclient.api.Purchase> purchasesList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String sku = getApp().getMonthlySku();
				if(!TextUtils.isEmpty(sku)) {
					com.android.billingclient.api.SkuDetails skuDetails = productDetailsMap.get(sku);
					if(skuDetails!=null) {
						subscriptionPrice = skuDetails.getPrice();
						
						UsageManager.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
						UsageManager.setSubscriptionPriceMicros(getApplicationContext(), skuDetails.getPriceAmountMicros());
					}
				}
				
				final String sku2 = getApp().getYearlySku();
				if(!TextUtils.isEmpty(sku2)) {
					com.android.billingclient.api.SkuDetails skuDetails = productDetailsMap.get(sku2);
					if(skuDetails!=null) {
						UsageManager.setAltSubscriptionPrice(getApplicationContext(), skuDetails.getPrice());
						UsageManager.setAltSubscriptionPriceMicros(getApplicationContext(), skuDetails.getPriceAmountMicros());
					}
				}
				
				Set<String> purchasedSkus = new HashSet<String>();
				if(purchasesList!=null) {
					for(com.android.billingclient.api.Purchase purchase : purchasesList) {
						if(purchase.getSkus()!=null) purchasedSkus.addAll(purchase.getSkus());
					}
				}
				
				if(TextUtils.isEmpty(sku) || !purchasedSkus.contains(sku)) {
					UsageManager.setFullVersionFromSubscription(TattooBaseActivity.this, false);
				}
				
				if(TextUtils.isEmpty(sku2) || !purchasedSkus.contains(sku2)) {
					UsageManager.setFullVersionFromAltSubscription(TattooBaseActivity.this, false);
				}
				
				final boolean unlocked = UnlockStatus.isUnlocked(TattooBaseActivity.this);
				if(unlocked && purchasesList!=null && purchasesList.isEmpty()) {
					UnlockStatus.setSubscriptionUnlocked(TattooBaseActivity.this, false);
					
					if(!UnlockStatus.isUnlocked(TattooBaseActivity.this)) {
						applyAccessState(TattooBaseActivity.this, false, false, true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onItemsUpdated(List<Integer> itemsIds) {
	}
	
	@Override
	protected void onPurchaseUpdated(String sku, boolean restored) {
		if(sku.equals(getApp().getUnlockSku())) {
			notifyPurchaseResult(true, restored, false);
		}

		if(sku.equals(getApp().getMonthlySku())) {
			UsageManager.setFullVersionFromSubscription(this, true);
			UsageManager.setSubscriptionFreeTrialUsed(this, true);
			notifyPurchaseResult(true, restored, true);
		}

		if(sku.equals(getApp().getYearlySku())) {
			UsageManager.setFullVersionFromAltSubscription(this, true);
			UsageManager.setSubscriptionFreeTrialUsed(this, true);
			notifyPurchaseResult(true, restored, true);
		}

		if(!restored) {
			getApp().logEvent("purchased_" + sku);
		}
	}
	
	@Override
	protected void restorePurchases() {
		final String sku = getApp().getMonthlySku();
		if(!TextUtils.isEmpty(sku)) {
			queryPurchases(true, null, Arrays.asList(sku));
		} else {
			super.restorePurchases();
		}
	}
	
	@Override
	protected void onPurchaseError(Throwable error) {
		showToast(getString(R.string.billing_launch_purchase_error));
	}
	
	/**
	 * Subscription results store success as the subscription unlock, and other results set the
	 * purchase unlock. onProStatusChanged is then told. Only new successful purchases show the
	 * confirmation dialog, with a toast if showDialog throws.
	 */
	protected void onPurchaseResult(boolean success, boolean restored, boolean subscription) {
		if (subscription) {
			UnlockStatus.setSubscriptionUnlocked(this, success);
		} else {
			UnlockStatus.setPurchaseUnlocked(this, true);
		}
		onProStatusChanged(success, restored, false);
		
		if(!restored && success) {
			try {
				showDialog(UNLOCK_DIALOG_ID);
			} catch(Throwable ex) {
				Logger.error("BaseActivity", "Showing unlock confirmation dialog has failed", ex);
				Toast.makeText(this, R.string.unlock_confirmation, Toast.LENGTH_LONG).show();
			}
		}
		
		getLifecycleLogger().log("onSuccessfulPurchase");
	}

	protected AppLogger getLifecycleLogger() {
		return getApp().getAppLogger();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Builds the purchase confirmation alert requested by onPurchaseResult; other ids go to
		// the base class.
		if(id == UNLOCK_DIALOG_ID) {
			return new AlertDialog.Builder(this)
			.setTitle(R.string.unlock_confirmation_dialog_title)
			.setMessage(R.string.unlock_confirmation)
			.setPositiveButton(android.R.string.ok, null).create();
		}
		
		return super.onCreateDialog(id, args);
	}
	
	@Override
	public void onBackPressed() {
		getLifecycleLogger().log(getClass().getSimpleName() + " onBackPressed");
		
		super.onBackPressed();
	}

	protected boolean hasUnlocked() {
		return UnlockStatus.isUnlocked(getApplicationContext());
	}
	
	/**
	 * Ads are shown only while tracking is enabled and nothing is unlocked.
	 */
	protected boolean shouldShowAds() {
		return isTrackingEnabled() && !hasUnlocked();
	}
	
	protected void restoreUnlockPurchase() {
		restorePurchase(getApp().getUnlockSku());
	}
	
	protected void startPurchase(String primarySku, String secondarySku) {
		startPurchaseFlow(primarySku, secondarySku, 1);
	}
	
	/**
	 * Posts to the UI thread so billing callbacks arriving on other threads can report results.
	 */
	private void notifyPurchaseResult(final boolean success, final boolean restored, final boolean subscription) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onPurchaseResult(success, restored, subscription);
			}
		});
	}

	/**
	 * Package-level static entry that gives code outside this class access to the private
	 * notifyPurchaseResult.
	 */
	static void applyAccessState(TattooBaseActivity activity, boolean success, boolean restored, boolean subscription) {
		activity.notifyPurchaseResult(success, restored, subscription);
	}
}
