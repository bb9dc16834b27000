/*
 * Runs Google Play in-app billing through an IabHelper inside an activity. startBillingSetup
 * builds the helper and records success in setupSuccessful, which gates both purchase methods.
 * When setup succeeds it may restore purchases by querying the inventory from a background thread,
 * with the results posted through a Handler. New purchases and restored ones both end in
 * onItemBought, and subclasses supply the public key and the hook methods. Results of purchase
 * flows come back through onActivityResult to the helper, and onDestroy disposes of it.
 */
package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.key.BaseKeyActivity;

import java.util.List;

import resources.R;

public abstract class BillingActivity extends BaseKeyActivity {

	protected static final String TAG = "BillingActivity"; 

	/**
	 * Request code passed to both purchase launch flows.
	 */
	protected static final int RC_PURCHASE = 1527;
	
	protected IabHelper iabHelper;
	protected boolean setupSuccessful = false;
	
	/**
	 * Logs any exception that escapes the restore thread's runnable at debug level, so the failure
	 * only reaches the log.
	 */
	private static class RestoreThreadGroup extends ThreadGroup {
		public RestoreThreadGroup(String name) { super(name); }
		
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Logger.debug(TAG, "restorePurchasesAsync failed with exception: ", e);
		}
	}
	
	private static class RestoreThread extends Thread {
		public RestoreThread(ThreadGroup group, Runnable target) { super(group, target); }
	}
	
	/**
	 * Skus and the details flag go straight to queryInventoryAsync. On success, onInventoryLoaded
	 * runs first, then inventoryLoaded is set, then onItemBought(sku, true) runs once per
	 * purchase. A failed query is only logged and triggers no callbacks.
	 */
	protected void restorePurchasesAsync(final boolean querySkuDetails, final List<String> moreSkus, final List<String> moreSubscriptionSkus) {
		ThreadGroup group = new RestoreThreadGroup("restorePurchasesThreadGroup");
		// Created before the thread starts, so it binds to the caller's Looper, which must exist.
		// The inventory listener is delivered through it rather than on the restore thread.
		final Handler handler = new Handler();
		new RestoreThread(group, new Runnable() {
			public void run() {
				// Reads the field once so the null check and the query use the same helper. If it
				// is null, the thread ends without doing anything.
				IabHelper iabHelper = BillingActivity.this.iabHelper;
				if(iabHelper != null) {
					try {
						iabHelper.queryInventoryAsync(querySkuDetails, moreSkus, moreSubscriptionSkus, new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								Logger.error(TAG, "onQueryInventoryFinished");
								if (result.isFailure()) {
									Logger.error(TAG, "Failed to query inventory: " + result);
									return;
								}

								onInventoryLoaded(inv);
								inventoryLoaded = true;
								
								for (Purchase p : inv.getAllPurchases()) {
									onItemBought(p.getSku(), true);
								}
							}
						}, handler);
					} catch (IabHelper.IabAsyncInProgressException e) {
						// An operation already in progress means this restore is dropped, not
						// queued or retried.
						Logger.debug(TAG, "restorePurchasesAsync failed, async in progress", e);
					} catch (IllegalStateException e) {
						Logger.debug(TAG, "restorePurchasesAsync failed, illegal state", e);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Posts to the UI thread, so it is callable from the restore callbacks or any other thread.
	 */
	protected void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BillingActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Should return the public key used by the billing helper; null by default.
	 */
	protected String getBase64PublicKey() {
		return null;
	}

	/**
	 * Codes 0 to 8 pass through unchanged. Anything else, for example -1005, is logged and
	 * returned as 6.
	 */
	protected int mapIabResponseCode(int iabResponseCode) {
		switch (iabResponseCode) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			default:
				Logger.warn(TAG, "iabResponseCode not recognized: " + iabResponseCode);
				return 6;
		}
	}

	/**
	 * A null result gives null. A null message becomes "" so the builder always receives a string.
	 */
	protected BillingResult toBillingResult(IabResult result){
		if(result == null){
			return null;
		}
		String debugMessage = result.getMessage();
		return BillingResult.newBuilder()
				.setResponseCode(mapIabResponseCode(result.getResponse()))
				.setDebugMessage(debugMessage != null ? debugMessage : "")
				.build();
	}
	
	protected void startBillingSetup() {
		iabHelper = new IabHelper(this, getBase64PublicKey());

		// Debug logging is disabled
		iabHelper.enableDebugLogging(false);

		// IAP setup
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// setupSuccessful is written before restorePurchases and the hooks run, so they
				// already see the new state. onSetupFinished then runs before
				// onBillingSetupResult.
				boolean success = result.isSuccess();
				if (!success) {
					Logger.error(TAG, "Problem setting up in-app billing: " + result);
					setupSuccessful = false;
				} else {
					setupSuccessful = true;

					if (shouldRestoreOnSetup()) {
						// Restore previously bought items
						restorePurchases();
					}
				}
				
				BillingActivity.this.onSetupFinished(success);
				BillingActivity.this.onBillingSetupResult(toBillingResult(result));
			}
		});
	}

	protected boolean hasPublicKey() {
		return getBase64PublicKey() != null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The helper gets the result first. The activity's own handling runs only if there is no
		// helper or the helper does not claim the result.
		if(iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if(iabHelper != null) {
			try {
				// Any error from disposal is swallowed so that super.onDestroy still runs.
				iabHelper.disposeWhenFinished();
			} catch (Throwable t) {
				// ignore
			}
		}
		super.onDestroy();
	}

	protected boolean shouldRestoreOnSetup() {
		return true;
	}
	
	/**
	 * Checks whether a purchase flow is already running.
	 */
	public boolean isPurchaseFlowLaunched() {
		// Returns false until setup has succeeded, even if a helper exists.
		if (setupSuccessful && iabHelper != null && iabHelper.isPurchaseFlowAlreadyLaunched()) {
			return true;
		}
		
		return false;
	}
	
	protected void showBillingNotSupported() {
		showToast(getString(R.string.billing_not_supported));
	}
	
	protected void onBillingSetupResult(BillingResult billingResult) {
		//To be overridden by subclass
	}
	
	protected void onSetupFinished(boolean success) {
		super.onSetupFinished(success);
		//To be overridden by subclass
	}
	
	protected void onInventoryLoaded(Inventory inv) {
		//To be overridden by subclass
	}

	/**
	 * After the base handling, shows a toast naming the item and whether it was restored.
	 */
	protected void onItemBought(String itemId, boolean restored) {
		super.onItemBought(itemId, restored);
		showToast(getString(R.string.billing_item_bought) + " itemId=" + itemId + ", restored=" + restored);
	}
	
	protected void onPurchaseLaunchError(Throwable t) {
		showToast(getString(R.string.billing_launch_purchase_error));
	}
	
	/**
	 * Shared by both purchase flows. A failure is only logged, and a success reports the sku with
	 * restored set to false.
	 */
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				Logger.error(TAG, "Error purchasing: " + result);
				return;
			}

			onItemBought(info.getSku(), false);
		}
	};

	public void purchaseProduct(String itemId) {
		if (setupSuccessful) {
			// A flow already in progress, or a finishing activity, makes this call do nothing,
			// with no toast.
			if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
				// Clears the helper's pending-async marker before launching.
				iabHelper.flagEndAsync();
				try {
					iabHelper.launchPurchaseFlow(this, itemId, RC_PURCHASE, purchaseFinishedListener);
				} catch (Throwable t) {
					// Catching all errors instead of just IllegalStateException.
					onPurchaseLaunchError(t);
				}
			}
		} else {
			showBillingNotSupported();
		}
	}

	/**
	 * Same gating and error handling as purchaseProduct, but launches the subscription flow.
	 */
	public void purchaseSubscription(String itemId) {
		if (setupSuccessful) {
			if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
				iabHelper.flagEndAsync();
				try {
					iabHelper.launchSubscriptionPurchaseFlow(this, itemId, RC_PURCHASE, purchaseFinishedListener);
				} catch (Throwable t) {
					// Catching all errors instead of just IllegalStateException.
					onPurchaseLaunchError(t);
				}
			}
		} else {
			showBillingNotSupported();
		}
	}

	protected void restorePurchases() {
		// Restores without sku details and without extra skus.
		restorePurchasesAsync(false, null, null);
	}
	
}
