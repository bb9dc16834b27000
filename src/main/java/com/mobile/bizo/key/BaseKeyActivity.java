/*
 * Base activity whose hooks subclasses override. Billing requests go to the abstract
 * purchaseProduct, purchaseSubscription and restorePurchasesAsync. Results come back through
 * onSetupFinished and onItemBought, which set flags and then call the empty hooks. The consent
 * lookups each go through askConsentService, which writes the answer into ProStatus before the
 * caller's next step reads it back. A storage permission request keeps its two callbacks in fields
 * until onRequestPermissionsResult runs one of them and clears both. Ads, onboarding and rating
 * are thin wrappers or defaults that do nothing.
 */
package com.mobile.bizo.key;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdSource;
import com.mobile.bizo.ads.AdUnit;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.billing.ProductInfo;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AppLogger;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.common.PromoStoreLink;
import com.mobile.bizo.common.R;
import com.mobile.bizo.rating.FeedbackForm;
import com.mobile.bizo.rating.RatingListener;
import com.mobile.bizo.rating.RatingManager;
import com.mobile.bizo.rating.RatingPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's activities: unlock-key (licence) check, billing hooks and requests (served by
 * the billing helper of BillingActivity), consent, onboarding, rating and storage permission flows.
 */
public abstract class BaseKeyActivity extends FragmentActivity implements AdSource {
    /**
     * onRequestPermissionsResult uses this code to pick out the storage answer. Answers with other
     * codes go only to super.
     */
    protected static final int RC_STORAGE_PERMISSION = 1528;

    /**
     * Set only by onSetupFinished. canPromotePro stays false until a setup has succeeded.
     */
    protected boolean billingInitialized;
    /**
     * onInventoryQueried sets this to true, and nothing here sets it back to false.
     */
    protected boolean inventoryLoaded;
    protected List<BaseAd> additionalAds = new ArrayList<BaseAd>();

    private RatingListener ratingListener;
    private AlertDialog consentDialog;
    /**
     * Callbacks waiting for the permission answer. A second request made before the first answer
     * replaces both of them.
     */
    private Runnable permissionGranted;
    private Runnable permissionDenied;

    // ---- unlock key ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The && chain stops early: checkLicense is not called when there is no key or access is
        // already full. onAccessGranted runs only when all three conditions hold.
        if (getLicenseKey() != null && !hasFullAccess() && checkLicense()) {
            onAccessGranted();
        }
    }

    /** Public key of the unlock key's licence check; null: no check. */
    protected String getLicenseKey() {
        return null;
    }

    /**
     * Licence check of the unlock key. It needs the store's licence server, which this project has
     * no access to: the check refuses.
     */
    protected boolean checkLicense() {
        return false;
    }

    protected boolean hasFullAccess() {
        return false;
    }

    protected void onAccessGranted() {
    }

    protected void onAccessRestored() {
    }

    // ---- billing (requests go to BillingActivity) ----

    protected abstract void startBillingSetup();

    protected abstract void restorePurchasesAsync(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubscriptionSkus);

    public abstract void purchaseProduct(String itemId);

    public abstract void purchaseSubscription(String itemId);

    protected abstract void restorePurchases();

    protected abstract void showToast(String message);

    protected List<String> getSubscriptionSkus() {
        return new ArrayList<String>();
    }

    protected List<String> getInAppSkus() {
        return new ArrayList<String>();
    }

    protected String getPrimarySku() {
        return null;
    }

    /**
     * initBilling calls this, and it starts the setup. Overriding it changes what initBilling
     * does.
     */
    protected void setupBilling() {
        startBillingSetup();
    }

    public void initBilling() { setupBilling(); }

    /** Called by BillingActivity when the billing setup finished. */
    protected void onSetupFinished(boolean success) {
        // The flag is recorded before the hooks run, so code inside onBillingSetupFinished already
        // sees canPromotePro reflect the success.
        billingInitialized = success;
        if (success) {
            onBillingSetupFinished();
        } else {
            onBillingNotSupported();
        }
    }

    protected void onBillingSetupFinished() {
    }

    protected void onBillingNotSupported() {
    }

    protected void disconnectBilling() {
    }

    protected void queryPurchases(boolean querySkuDetails, List<String> moreSkus, List<String> subscriptionSkus) { restorePurchasesAsync(querySkuDetails, moreSkus, subscriptionSkus); }

    public void queryInventory() {
        // The true asks for product details, and the lists cover every in-app and subscription SKU
        // the subclass declares.
        restorePurchasesAsync(true, getInAppSkus(), getSubscriptionSkus());
    }

    protected void restorePurchase(String sku) {
        // Restores one SKU without a details query and passes null for the subscription list.
        restorePurchasesAsync(false, Collections.singletonList(sku), null);
    }

    public void launchPurchase(String sku) {
        // An SKU counts as a subscription only if getSubscriptionSkus contains it. With the
        // default empty list, every SKU is bought as a one-time product.
        purchase(sku, getSubscriptionSkus().contains(sku), null, null);
    }

    /** Starts the purchase of primarySku; the helper offers no alternative plan, so secondarySku and mode are not used. */
    protected void startPurchaseFlow(String primarySku, String secondarySku, int mode) {
        launchPurchase(primarySku);
    }

    /** The billing helper takes neither an old SKU to replace nor an offer token. */
    public void purchase(String sku, boolean subscription, String oldSku, String offerToken) {
        // oldSku and offerToken have no effect here. Only the subscription flag picks the call.
        if (subscription) {
            purchaseSubscription(sku);
        } else {
            purchaseProduct(sku);
        }
    }

    /** Called by BillingActivity for every bought or restored item. */
    protected void onItemBought(String itemId, boolean restored) {
        // Both hooks get the same arguments, and onPurchaseUpdated always runs first.
        onPurchaseUpdated(itemId, restored);
        onPurchaseStateChanged(itemId, restored);
    }

    protected void onPurchaseUpdated(String sku, boolean restored) {
    }

    protected void onPurchaseStateChanged(String sku, boolean restored) {
    }

    protected void onItemsUpdated(List<Integer> itemsIds) {
    }

    protected void onPurchaseError(Throwable error) {
    }

    protected void onProductDetailsResponse(Map<String, SkuDetails> productDetailsMap, List<Purchase> purchasesList) {
    }

    protected void onInventoryQueried(Map<String, SkuDetails> purchases, List<ProductInfo> products) {
        inventoryLoaded = true;
    }

    protected void onProStatusChanged(boolean pro, boolean restored, boolean quiet) {
    }

    public boolean isPro() {
        return ProStatus.isPro(this);
    }

    protected boolean canPromotePro() {
        // Example: if setup failed, billingInitialized is false and this returns false for pro and
        // non-pro users alike.
        return billingInitialized && !isPro();
    }

    public AlertDialog showProReminderDialog(final String sku) {
        // The dialog is shown and also returned, so the caller can dismiss it. The positive button
        // goes through launchPurchase, so the subscription list decides the purchase type.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.main_pro_info).setMessage(R.string.menu_buy_title)
                .setPositiveButton(R.string.pro_window_try_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchPurchase(sku);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        return dialog;
    }

    protected List<PromoStoreLink> buildPromoItems() {
        return new ArrayList<PromoStoreLink>();
    }

    public boolean isTrackingEnabled() {
        return ((AppLibraryApp) getApplication()).isTrackingEnabled();
    }

    // ---- ads ----

    protected void initAds() {
    }

    protected boolean isAdsEnabled() {
        // Pro users get no ads by default.
        return !isPro();
    }

    protected List<AdUnit> createBannerAds() {
        return new ArrayList<AdUnit>();
    }

    protected List<AdUnit> createInterstitialAds() {
        return new ArrayList<AdUnit>();
    }

    /** The activity has no interstitial of its own: nothing is shown. */
    @Override
    public boolean show(AdCallback callback) {
        return false;
    }

    @Override
    public void refreshConsent() {
    }

    // ---- consent ----

    /**
     * Asks the consent service (Google's User Messaging Platform) whether GDPR consent is required and records its
     * answer; where it is required, the user's answer (OBTAINED) stays. Then runs then (may be null); a failed
     * lookup leaves the recorded state.
     */
    private void askConsentService(final Runnable then) {
        // Asynchronous: the listeners run later, and the caller's follow-up runs inside them.
        final ConsentInformation info = UserMessagingPlatform.getConsentInformation(this);
        info.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        boolean required = info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
                        // When consent is not required, NOT_REQUIRED is written even over an
                        // earlier answer. When it is required, REQUIRED is written only if the
                        // form has not been accepted, so an accepted answer survives. Example:
                        // required and accepted means nothing is written. Required and not
                        // accepted means REQUIRED is written.
                        if (!required || !ProStatus.isConsentFormAccepted(BaseKeyActivity.this)) {
                            ProStatus.setConsentState(BaseKeyActivity.this,
                                    required ? ProStatus.ConsentState.REQUIRED : ProStatus.ConsentState.NOT_REQUIRED);
                        }
                        if (then != null) {
                            then.run();
                        }
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        // On a failed lookup the follow-up still runs, so callers go on with the
                        // state stored earlier.
                        if (then != null) {
                            then.run();
                        }
                    }
                });
    }

    /**
     * Asks the consent service and records its answer. With showForm, the consent dialog is shown where consent is
     * required and missing; a changed state then goes to onConsentStateChanged.
     */
    public void requestConsentInfo(final boolean showForm, final Runnable onDone) {
        // Read before the lookup, so the comparison after it shows whether the stored state
        // changed in between.
        final ProStatus.ConsentState before = ProStatus.getConsentState(this);
        askConsentService(new Runnable() {
            @Override
            public void run() {
                ProStatus.ConsentState state = ProStatus.getConsentState(BaseKeyActivity.this);
                // The form opens only after the lookup and only while the stored state is
                // REQUIRED.
                if (showForm && state == ProStatus.ConsentState.REQUIRED) {
                    showGdprDialog(false);
                }
                // Hooks run in a fixed order: onConsentStateChanged on a change only, then
                // onConsentUpdated every time with the change flag, then onDone.
                if (state != before) {
                    onConsentStateChanged(state);
                }
                onConsentUpdated(state != before);
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /** Asks the consent service, then runs onRequired where consent is required and missing, else onNotRequired (either may be null). */
    public void checkConsent(final Runnable onRequired, final Runnable onNotRequired) {
        // showForm is false, so no dialog opens here. The branch reads the state recorded by the
        // lookup.
        requestConsentInfo(false, new Runnable() {
            @Override
            public void run() {
                Runnable then = ProStatus.getConsentState(BaseKeyActivity.this) == ProStatus.ConsentState.REQUIRED
                        ? onRequired : onNotRequired;
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    /** Asks the consent service, then shows the age and terms dialog where GDPR applies and the user has not answered. */
    public boolean showAgeTermsDialog() {
        askConsentService(null);
        // Because of the &&, showGdprDialog is called only for REQUIRED. The result is true only
        // when a dialog was shown.
        return ProStatus.getConsentState(this) == ProStatus.ConsentState.REQUIRED && showGdprDialog(true);
    }

    public boolean showGdprDialog(boolean onboarding) {
        // Kept in a field so that isConsentDialogShowing can report on it.
        consentDialog = ProStatus.createTermsDialog(this, !onboarding, true, null, null);
        consentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared before the hooks, so isConsentDialogShowing returns false inside
                // onGdprDialogClosed and onAdsConsentChanged.
                consentDialog = null;
                onGdprDialogClosed();
                onAdsConsentChanged();
            }
        });
        consentDialog.show();
        // Returns true whenever it gets this far, because the dialog has been shown.
        return true;
    }

    public boolean isConsentDialogShowing() {
        return consentDialog != null && consentDialog.isShowing();
    }

    protected void onGdprDialogClosed() {
    }

    protected void onConsentUpdated(boolean updated) {
    }

    protected void onConsentStateChanged(ProStatus.ConsentState state) {
    }

    protected void onAdsConsentChanged() {
    }

    // ---- onboarding ----

    public OnboardingDialog createOnboardingDialog() {
        return null;
    }

    public boolean showOnboardingDialog() {
        OnboardingDialog dialog = createOnboardingDialog();
        // createOnboardingDialog returns null unless a subclass overrides it, so by default
        // nothing is shown and the result is false.
        if (dialog == null) {
            return false;
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any dismissal, whether by button, back key or code.
                onOnboardingFinished(true);
            }
        });
        dialog.show();
        return true;
    }

    public void onOnboardingFinished(boolean newOnboarding) {
    }

    // ---- rating ----

    public void setRatingListener(RatingListener listener) {
        this.ratingListener = listener;
    }

    public void showRatingDialog(String message, String lowMessage, int threshold, int delayMs, String hideLabel, String rateLabel, boolean autoPrompt,
            RatingManager.FeedbackHandler feedback) {
        // The listener from setRatingListener is passed as stored. It is null if none was set.
        RatingManager.showRatingDialog(this, message, lowMessage, threshold, delayMs, hideLabel, rateLabel, autoPrompt, feedback, ratingListener);
    }

    public boolean wasRateDialogShown() {
        return RatingPreferences.wasDialogShown(this);
    }

    public RatingManager.FeedbackHandler createFeedbackHandler(String tag, FeedbackForm.ResultListener listener) {
        return new FeedbackForm(tag, listener);
    }

    public void showFeedbackDialog(FeedbackForm.ResultListener listener) {
        // The fixed tag "feedback" ends up in the subject of the message.
        new FeedbackForm("feedback", listener).showFeedback(this);
    }

    public void openStore() {
        RatingManager.openStore(this);
    }

    // ---- storage permission ----

    public String getStoragePermission() {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public boolean hasStoragePermission() {
        // Before Android 6.0 (API 23), permissions are granted at install, so the answer is true
        // without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(getStoragePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Runs granted at once when the permission is there, else asks for it and runs granted or denied by the answer. */
    public void runWithStoragePermission(Runnable granted, Runnable denied) {
        if (hasStoragePermission()) {
            // Runs synchronously here. denied is neither stored nor run.
            granted.run();
        } else {
            permissionGranted = granted;
            permissionDenied = denied;
            requestPermissions(new String[] {getStoragePermission()}, RC_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_STORAGE_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            Runnable action = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? permissionGranted : permissionDenied;
            // The fields are cleared before the action runs, so the action can start a new request
            // without its callbacks being erased.
            permissionGranted = null;
            permissionDenied = null;
            if (action != null) {
                action.run();
            }
        }
    }

    public void showPermissionMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---- misc ----

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    protected abstract AppLogger getLifecycleLogger();

    /**
     * Defaults to the same logger that getLifecycleLogger returns.
     */
    protected AppLogger getCrashLog() { return getLifecycleLogger(); }

    /** Called by the app whenever it shows a screen fragment. */
    protected void onFragmentShown() {
    }
}
