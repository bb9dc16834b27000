/*
 * Decides whether an inpainting generate can run now or must be unlocked first, and drives the
 * unlock paths: a rewarded ad, a share or the pro version. requestGenerate asks the host, then
 * checks the stored unlock flags, the free-generate count and pro status, and either calls
 * onGenerateReady or shows the unlock dialog. Ad and share unlocks set a stored flag and go
 * through generateOrShowOffline. setActivity must come before loadAds, requestGenerate or
 * showUnlockDialog, because these use the activity without a null check.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobile.bizo.ads.Ad;
import com.mobile.bizo.ads.AdListener;
import com.mobile.bizo.ads.AdProvider;
import com.mobile.bizo.ads.RewardedAd;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.tattoolibrary.AppConsts;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.ProDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UnityInterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GenerateUnlockManager {

    public static final String generateAdInProgressKey = "generateAdInProgress";
    protected static final String nextGenerateSeedKey = "nextGenerateSeed";

    protected MainActivity activity;
    /**
     * Replaced as a whole by loadAds and empty until then. Pause, resume and the ad button all act
     * on whichever list is current.
     */
    protected List<AdProvider> adProviders = new ArrayList<>();
    protected boolean adShowing;
    protected boolean unavailableReported;
    protected GenerateUnlockDialog unlockDialog;
    protected GenerateUnlockHost listener;
    protected boolean proUnlockPending;
    protected boolean pendingDialogRestore;
    /**
     * Default seed, replaced by randomizeSeed (a value from 0 to Integer.MAX_VALUE - 1) or by a
     * restored bundle.
     */
    protected int seed = 42;

    public GenerateUnlockManager(GenerateUnlockHost listener) {
        this.listener = listener;
    }

    public void randomizeSeed() {
        seed = new Random().nextInt(Integer.MAX_VALUE);
    }

    public void loadAds() {
        List<AdProvider> adProviders = new ArrayList<>();
        final TattooLibraryApp app = activity.getApp();
        String generateAdKey = app.getGenerateAdId();
        // The rewarded ad is added only when a generate ad id is configured. Its own listener also
        // calls onAdWatched when the ad finishes.
        if (!TextUtils.isEmpty(generateAdKey)) {
            RewardedAd generateAd = new RewardedAd(activity, generateAdKey);
            adProviders.add(generateAd);
            generateAd.setAdListener(new AdListener() {

                @Override
                public void onAdFinished(Ad ad) {
                    super.onAdFinished(ad);
                    onAdWatched(app);
                }
            });
        }

        String unityGenerateAdKey = app.getUnityGenerateAdId();
        // The Unity ad needs both a game id and a placement id, and it is added after the rewarded
        // ad in list order.
        if (!TextUtils.isEmpty(app.getUnityGameId()) && !TextUtils.isEmpty(unityGenerateAdKey)) {
            UnityInterstitialAd unityAd = new UnityInterstitialAd(activity, unityGenerateAdKey);
            adProviders.add(unityAd);
        }

        this.adProviders = adProviders;
    }

    public int getSeed() {
        return seed;
    }

    public void dismissDialog() {
        // Throwable is caught so this also works when no dialog has been built and unlockDialog is
        // null.
        try {
            unlockDialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            seed = savedInstanceState.getInt(nextGenerateSeedKey, seed);
            // A restore is armed only if an ad was showing at save time and an ad or share unlock
            // is already stored; onResumeAds then acts on it.
            if (savedInstanceState.getBoolean(generateAdInProgressKey, false)) {
                if (InpaintingPrefs.isGenerateAdUnlocked(activity) || InpaintingPrefs.isGenerateShareUnlocked(activity)) {
                    pendingDialogRestore = true;
                }
            }
        }
    }

    public void resumeAds() {
        for (AdProvider adProvider : adProviders) {
            adProvider.resume();
        }
    }

    public void requestGenerate() {
        if (!listener.canGenerate(this)) {
            return;
        }

        boolean generateUnlocked = InpaintingPrefs.isGenerateAdUnlocked(activity) || InpaintingPrefs.isGenerateShareUnlocked(activity);
        boolean adWatched = InpaintingPrefs.isGenerateAdUnlocked(activity);
        int freeGenerates = activity.getApp().getFreeGeneratesCount();
        // True while the free generates done are below the app's limit: with a limit of 3, two
        // done gives true and three done gives false.
        boolean anyGenerateDone = InpaintingPrefs.getFreeGeneratesDoneCount(activity) < freeGenerates;
        boolean isProInstalled = AppConsts.isProVersion(activity);
        // Any one condition is enough. The running job id is cleared so that a fresh generate
        // starts.
        if (anyGenerateDone || generateUnlocked || adWatched || isProInstalled) {
            InpaintingGenerateTask.setRunningJobId(activity, null);
            listener.onGenerateReady(this);
        } else {
            showUnlockDialog(true);
        }
    }

    /**
     * Stores the ad unlock before generating, so a later requestGenerate passes even if this
     * attempt stops because the device is offline.
     */
    protected void onAdWatched(TattooLibraryApp app) {
        adShowing = false;
        InpaintingPrefs.setGenerateAdUnlocked(app, true);
        generateOrShowOffline(false);
    }

    /**
     * reRun keeps the stored running job id, as onResumeAds does after recreation. When offline,
     * this shows a toast and starts nothing.
     */
    protected void generateOrShowOffline(boolean reRun) {
        if (activity == null) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        boolean done = activity.isOnline();
        if (!done) {
            Toast.makeText(activity, AppResources.StringRes.offline, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!reRun) {
            InpaintingGenerateTask.setRunningJobId(activity, null);
        }
        listener.onGenerateReady(this);
    }

    public void onShareUnlocked(TattooLibraryApp app) {
        InpaintingPrefs.setGenerateShareUnlocked(app, true);
        generateOrShowOffline(false);
    }

    public void pauseAds() {
        for (AdProvider adProvider : adProviders) {
            adProvider.pause();
        }
    }

    public void onDialogDismissed(ProDialogFragment dialog) {
        // Generates again only if the pro button was tapped and the app is now pro. The pending
        // flag is cleared on every dismissal.
        if (proUnlockPending && activity != null && AppConsts.isProVersion(activity)) {
            requestGenerate();
        }
        proUnlockPending = false;
    }

    public void onResumeAds() {
        for (AdProvider adProvider : adProviders) {
            adProvider.onResume();
        }
        if (pendingDialogRestore) {
            generateOrShowOffline(true);
            pendingDialogRestore = false;
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(generateAdInProgressKey, adShowing);
        outState.putInt(nextGenerateSeedKey, seed);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void showUnlockDialog(boolean showPro) {
        final TattooLibraryApp app = activity.getApp();
        // Share is offered while shares done stay below the stored limit, which falls back to 0,
        // so with no stored limit no share option appears.
        final boolean shareAvailable = InpaintingPrefs.getShareGeneratesDoneCount(activity) < PrefsUtil.getLong(activity, "generates_share_limit", 0L);
        String message = activity.getString(
                showPro
                        ? AppResources.StringRes.generate_unlock_dialog_message_free
                        : AppResources.StringRes.generate_unlock_dialog_message_pro
        );

        if (shareAvailable) {
            message += "\n\n" + activity.getString(AppResources.StringRes.generate_unlock_dialog_message_share);
        }
        GenerateUnlockDialog.GenerateUnlockDialogBuilder builder = new GenerateUnlockDialog.GenerateUnlockDialogBuilder(activity)
                .setTitle(activity.getString(AppResources.StringRes.generate_unlock_dialog_title))
                .setMessage(message)
                .setNeutralAction(activity.getString(AppResources.StringRes.generate_unlock_dialog_ad), new AdUnlockListener(this, app))
                .setCancelable(true);

        // Tapping the pro button sets proUnlockPending, so that onDialogDismissed can retry once
        // pro is active.
        if (showPro) {
            builder.setOkAction(
                    activity.getString(AppResources.StringRes.generate_unlock_dialog_pro),
                    new GenerateUnlockDialog.GenerateUnlockDialogListener() {
                        @Override
                        public void onClick2(GenerateUnlockDialog dialog) {
                            listener.onProUnlockRequested(GenerateUnlockManager.this);
                            proUnlockPending = true;
                        }
                    });
        }
        if (shareAvailable) {
            builder.setNegativeAction(activity.getString(AppResources.StringRes.generate_unlock_dialog_share), new GenerateUnlockDialog.GenerateUnlockDialogListener() {
                        @Override
                        public void onClick2(GenerateUnlockDialog dialog) {
                            listener.onShareUnlockRequested(GenerateUnlockManager.this);
                        }
                    });
        }

        unlockDialog = builder.build();
        unlockDialog.show();
    }

    public interface GenerateUnlockHost {
        void onGenerateReady(GenerateUnlockManager manager);

        boolean canGenerate(GenerateUnlockManager manager);

        void onProUnlockRequested(GenerateUnlockManager manager);

        void onShareUnlockRequested(GenerateUnlockManager manager);
    }
}
