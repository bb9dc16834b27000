/*
 * Wraps AppLovin interstitial ads as an AdProvider that holds at most one loaded ad at a time.
 * Loading starts in the constructor and again after each ad is closed. The loading flag and
 * loadedAd field stop requests from overlapping. show() checks permission and readiness before
 * rendering the stored ad, then forwards display, click and close events to the caller's listener.
 * destroy() drops the context, so later load attempts are refused.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AdListener2;
import com.mobile.bizo.ads.AdProvider;

public class AppLovinInterstitial extends AdProvider {

	protected AdListener2 listener;
	protected Context context;
	protected AppLovinAd loadedAd;
	/**
	 * Set while a loadNextAd request is in flight and cleared by either load callback, so loadAd()
	 * never starts a second request in the meantime.
	 */
	protected boolean loading;
	
	public AppLovinInterstitial(Context context) {
		this.context = context;
		
		loadAd();
	}

    @Override
    public boolean isLoaded() {
    	return loadedAd != null;
    }
    
    @Override
    public boolean loadAd() {
    	// A null context means destroy() has run; the same false result covers an ad already held
    	// or a request still pending.
    	if(loadedAd != null || loading || context == null)
    		return false;
    	
    	loading = true;
    	AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			
			@Override
			public void adReceived(AppLovinAd ad) {
				loading = false;
				loadedAd = ad;
				
				notifyAdLoaded();
			}
			
			@Override
			public void failedToReceiveAd(int code) {
				loading = false;
				loadedAd = null;
				
				// This field is only assigned in show(), so a failure before the first show
				// reaches no listener.
				if(listener != null)
					listener.onAdFailedToLoad(AppLovinInterstitial.this);
			}
		});
    	
    	return true;
    }

    
	@Override
    public String getProviderName() {
    	return "applovin";
    }

    @Override
    public boolean show() {
    	return show(null);
    }
    
	@Override
	public void destroy() {
		context = null;
        loadedAd = null;
        
        super.destroy();
	}

	@Override
	public boolean show(final AdListener2 listener) {
		if(!isShowAllowed()) {
			if(listener != null)
				listener.onAdShowNotAllowed(this);
			
			return false;
		}
		
		if(!isLoaded()) {
			if(listener != null)
				listener.onAdFailedToLoad(this);
			
			if(!loading)
				loadAd();
			
			return false;
		}
		
    	// Kept in the field so that later load failures are reported to the most recent caller of
    	// show().
    	this.listener = listener;
    	
		AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
		dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

			@Override
			public void adHidden(AppLovinAd ad) {
				loading = false;
				loadedAd = null;
				
				if(listener != null)
					listener.onAdClosed(AppLovinInterstitial.this);
				
				// Preloads the next ad; after destroy() this returns false because the context is
				// null.
				loadAd();
			}

			@Override
			public void adDisplayed(AppLovinAd ad) {
				if(listener != null)
					listener.onAdShown(AppLovinInterstitial.this);
			}
		});
		dialog.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd ad) {
				if(listener != null)
					listener.onAdClicked(AppLovinInterstitial.this);
			}
		});
		dialog.showAndRender(loadedAd);
		
		return true;
	}

}
