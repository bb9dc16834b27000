/*
 * Adapts the base editor activity to prompt-driven image generation. Prompts arrive from the
 * chooser, the prompt input dialog or an example dialog. They either update the open
 * InpaintingEffectFragment or start a new flow through onGenerate and onItemChosen. A save request
 * first captures prompt, negative prompt and seed, and createSaveTask passes them to the generate
 * task that startSaveTask enqueues. On completion, onSaveSucceeded opens GenerateResultFragment,
 * or stores the results when the activity is already destroyed. Superseded errors are dropped and
 * limit-reached errors end the ad flow. The static bitmap and listener are shared by every
 * instance of the activity.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.ads.AdUnit;
import com.mobile.bizo.content.ContentBase;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.ImageItem;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.MenuExamplesFragment;
import com.mobile.bizo.tattoolibrary.MenuFragment;
import com.mobile.bizo.tattoolibrary.PhotoFilter;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.ReusableBitmapBuffer;
import com.mobile.bizo.tattoolibrary.ResourcePicture;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
import com.mobile.bizo.tattoolibrary.SettingsFragment;
import com.mobile.bizo.tattoolibrary.ShareDialogFragment;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.TattooChooserDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooItem;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.TattooLoadSource;
import com.mobile.bizo.tattoolibrary.TattooRegion;
import com.mobile.bizo.tattoolibrary.TattooView;
import com.mobile.bizo.tattoolibrary.TutorialRatio;
import com.mobile.bizo.tattoolibrary.UsageManager;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Inpainting variant of MainActivity. It routes prompt, example and generate-result callbacks. It
 * also keeps the prompt, negative prompt and strength read from the effect fragment, and
 * createSaveTask passes them to the generate task.
 */
public class InpaintingMainActivity extends MainActivity implements
        InpaintingTattooChooserDialogFragment.OnPromptActionListener,
        InpaintingEffectFragment.Callback2, GenerateResultFragment.GenerateActionListener, ExampleDialogFragment.ExampleDialogCallback, PromptInputDialogFragment.PromptInputCallback {

    /**
     * This is static, so it outlives a single activity instance. initBitmapCaches creates it only
     * while it is null, at 768x768 ARGB_8888 (768*768*4 = 2,359,296 bytes).
     */
    protected static Bitmap sharedBitmap;
    /**
     * Static, so the listener set through setSharedListener is the one every instance and every
     * caller of getSharedListener sees.
     */
    protected static TattooView.TattooModifier sharedListener;

    /**
     * Set by onPromptChanged and onPromptSubmitted and cleared in onStartClicked; showPromptDialog
     * uses it as the prefill when it gets no prompt.
     */
    protected String customPrompt;

    /**
     * These are filled in onSaveRequested and read by createSaveTask. They hold whatever the last
     * onSaveRequested call captured.
     */
    protected String lastPrompt;
    protected String lastNegativePrompt;
    protected int lastSeed;


    public static Bitmap getSharedBitmap() {
        return sharedBitmap;
    }

    public static TattooView.TattooModifier getSharedListener() {
        return sharedListener;
    }

    public static void setSharedListener(TattooView.TattooModifier sharedListener) {
        InpaintingMainActivity.sharedListener = sharedListener;
    }

    /**
     * Opens the pro dialog when the app enables it, otherwise restores the unlock purchase;
     * onInpaintingReady does the same, and onProRequested differs only in the logged event name.
     */
    @Override
    public void onProClicked(GenerateResultFragment fragment) {
        if (getApp().isProDialogEnabled()) {
            showProDialog(true);
            getApp().logEvent("opened_prodialog_generate");
        } else {
            restoreUnlockPurchase();
        }
    }

    @Override
    protected void cleanEffect() {
        super.cleanEffect();
        // Because this override is the only cleanEffect, every path that cleans the effect also
        // consumes the generate-task working state.
        consumeGenerateTaskWorking();
    }

    @Override
    protected void onFinishEditing() {
        dismissPicsDialog();
        // On the generate result screen, finishing returns to the effect screen instead of the
        // base finish: the effect fragment is cleaned for exit, the effect state is reset, then
        // the stack goes back to EFFECT.
        if (getCurrentFragment() instanceof GenerateResultFragment) {
            if (effectFragment instanceof EffectFragment) {
                ((EffectFragment) effectFragment).cleanOnExit(true);
            }
            cleanEffect();
            goBackToFragment(FragmentTag.EFFECT, true);
        } else {
            super.onFinishEditing();
        }
    }

    @Override
    protected boolean handleSaveError(SaveImageTask.SavedImage input, Throwable err, boolean running, EffectFragment.CompletionCallback callback) {
        // A limit-reached error, thrown directly or wrapped as the cause, ends the ad flow; the
        // callback must then be an InpaintingEffectFragment.ResultCallback or the cast throws. Any
        // other error is reported, and true is returned in both cases.
        if (err instanceof InpaintingGenerateTask.LimitReachedException
                || (err.getCause() instanceof InpaintingGenerateTask.LimitReachedException)) {
            ((InpaintingEffectFragment.ResultCallback) callback).onAdFinished();
        } else {
            reportSaveException(err);
        }

        return true;
    }

    @Override
    public void onChangePromptRequested(InpaintingEffectFragment effectFragment, String prompt) {
        // An empty or null prompt gives no tattoo, so the picker then opens with no category.
        TattooItem tattoo = findTattoo(prompt);
        openTattooPickerForEffect(effectFragment, tattoo != null ? tattoo.getId() : null);
    }

    @Override
    public TattooRegion createWatermark() {
        // If user is pro user, don't create watermark at all
        if (hasUnlocked()) {
            return null;
        }

        // With these sizes and the paddings, the rect runs from left 1-.02-.28 = 0.70 to right
        // 0.98, and from top 1-.01-.05 = 0.94 to bottom 0.99, in the same units as the paddings,
        // pinning the label to the bottom-right corner.
        float w = .28f;
        float h = .05f;

        // Right-padding: .02
        // Bottom-padding: .01
        return new TattooRegion("#AITattoo",
                new RectF(1f - .02f - w, 1f - .01f - h,
                        1f -.02f, 1f - .01f),
                /* font size */ 85,
                /* color */ Color.WHITE,
                /* strokeColor */ Color.BLACK);
    }

    @Override
    public void onRefreshClicked(GenerateResultFragment fragment) {
        // Does nothing when no effect fragment exists; otherwise it casts the fragment to
        // InpaintingEffectFragment, marks a generate ad as pending and returns to the effect
        // screen.
        if (effectFragment != null) {
            ((InpaintingEffectFragment) effectFragment).setGenerateAdPending(true);
            goBackToFragment(FragmentTag.EFFECT, false);
        }
    }

    @Override
    protected void onSaveSucceeded(SaveImageTask.SavedImage result) {
        // The base handling always runs first; only JobResults payloads go on to the result
        // screen.
        super.onSaveSucceeded(result);
        if (!(result instanceof InpaintingGenerateTask.JobResults)) return;

        InpaintingGenerateTask.JobResults payload = (InpaintingGenerateTask.JobResults) result;

        // A destroyed activity can't show a fragment, so the results are stored for later and no
        // generate is consumed. Otherwise the stored results are cleared and one generate is
        // consumed before the result screen opens.
        if (isDestroyed()) {
            InpaintingGenerateTask.saveRunningJobResults(this, payload);
            return;
        }

        InpaintingGenerateTask.saveRunningJobResults(this, null);
        InpaintingPrefs.consumeGenerate(getApp());

        TattooLibraryApp.tracer.start("InpaintingMainActivity_launchGenerateResultFragment");

        TattooLibraryApp.tracer.start("InpaintingMainActivity_launchGenerateResultFragment_prepare");

        Uri[] photos = payload.uris.toArray(new Uri[0]);
        Bundle args = new Bundle();
        args.putParcelableArray("photosUris", photos);
        args.putInt("photoIndex", 0);
        // The tag list is added only when present, so with null tags the fragment finds no
        // photosNSFWS key at all.
        if (payload.nsfwTags != null) {
            args.putStringArrayList("photosNSFWS", new ArrayList<>(payload.nsfwTags));
        }

        Fragment fragment = createGenerateResultFragment();
        fragment.setArguments(args);

        // The GENERATE tag marks the screen that onFinishEditing, onMenuClicked and onBackPressed
        // detect with instanceof GenerateResultFragment.
        replaceFragment(fragment, FragmentTag.GENERATE.getTag());
        TattooLibraryApp.tracer.stop("InpaintingMainActivity_launchGenerateResultFragment_prepare");
    }

    @Override
    public void onMenuClicked(ShareDialogFragment shareDialog) {
        if (getCurrentFragment() instanceof GenerateResultFragment) {
            // If share is closed from generation result, go back
            onEffectClosed(null);
        } else {
            super.onMenuClicked(shareDialog);
        }
    }

    @Override
    public void onInpaintingReady(InpaintingEffectFragment inpaintingEffectFragment) {
        if (getApp().isProDialogEnabled()) {
            showProDialog(true);
            getApp().logEvent("opened_prodialog_generate");
        } else {
            restoreUnlockPurchase();
        }
    }

    @Override
    protected EffectFragment createEffectFragment() {
        return new InpaintingEffectFragment();
    }

    @Override
    public void onMenuClicked(GenerateResultFragment fragment) {
        onEffectClosed(null);
    }

    @Override
    protected void onSaveTaskCompleted(SaveImageTask.SavedImage input, Throwable err, boolean superseded, EffectFragment.CompletionCallback callback) {
        // Superseded-task errors, direct or as the cause, are dropped, so the base completion runs
        // only for success and for other errors; a null err always reaches super.
        if (!(err != null && (err instanceof InpaintingGenerateTask.TaskSupersededException || (err.getCause() instanceof InpaintingGenerateTask.TaskSupersededException)))) {
            super.onSaveTaskCompleted(input, err, superseded, callback);
        }
    }

    @Override
    protected LoadImageTask createLoadImageTask(ImageItem item, boolean preview) {
        // The preview flag is ignored, and bitmapCache must be a ReusableBitmapBuffer or the cast
        // throws.
        return new InpaintingLoadPhotoTask(item.getUri(), this, (ReusableBitmapBuffer) bitmapCache);
    }

    @Override
    public void onPromptChanged(PromptInputDialogFragment dialog, String prompt) {
        customPrompt = prompt;
    }

    @Override
    protected MenuFragment createMenuFragment() {
        return new MenuExamplesFragment();
    }

    @Override
    public void onStartClicked(MenuFragment menuFragment) {
        super.onStartClicked(menuFragment);
        // Cleared after the base start, so a new session's prompt dialog is not prefilled with the
        // previous custom prompt.
        customPrompt = null;
    }

    @Override
    protected List<AdUnit> createBannerAds() {
        // An empty list means no banner ads are created; createInterstitialAds does the same for
        // interstitials.
        return new ArrayList<>();
    }

    @Override
    public void onPromptConfirmed(PromptInputDialogFragment dialog, String prompt) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (effectFragment instanceof InpaintingEffectFragment) {
            InpaintingEffectFragment effectFragment = (InpaintingEffectFragment) this.effectFragment;
            // Objects.equals also covers null prompts; the event is logged only when the confirmed
            // text differs from the current one.
            if (!Objects.equals(effectFragment.getPrompt(), prompt)) {
                getInpaintingController().logEvent("custom_prompt_modified");
            }
            effectFragment.setPrompts(prompt, null);
            dismissPicsDialog();
        } else {
            // With no effect screen, the prompt starts a new flow: onPromptSubmitted wraps it in a
            // picture and onGenerate passes that to onItemChosen.
            getInpaintingController().logEvent("custom_prompt_created");
            onPromptSubmitted(null, prompt);
        }
    }

    @Override
    protected SaveImageTask createSaveTask(PhotoFilter photoFilter, TutorialRatio ratio, TattooRegion watermarkRegion) {
        if (!(effectFragment instanceof InpaintingEffectFragment)) return super.createSaveTask(photoFilter, ratio, watermarkRegion);
        // photoFilter, ratio and watermarkRegion are not used here. Generation relies only on the
        // values captured in onSaveRequested.
        return new InpaintingTattooGenerateTask(this,
                currentBitmapInfo,
                savedTattoos,
                bitmapCache,
                lastPrompt,
                lastNegativePrompt,
                lastSeed);
    }

    @Override
    public void onRateClicked(GenerateResultFragment fragment) {
        rateApp();
    }

    protected void scheduleAdDisplay() {
        // getInpaintingController casts the app, so this requires it to be an
        // InpaintingBaseActivity.
        InpaintingBaseActivity app = getInpaintingController();
        ContentBase source = app.createAmazonSource();

        // If source is null, interstitials are disabled
        if (source == null) return;

        // Wait longer on the first launches
        long duration = UsageManager.getAppLaunchCount(this) < 2 ?
                7000L : 4000L;

        // The no-argument Handler binds to the calling thread's Looper; called from onCreate, that
        // is the main thread, so showAd runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                source.showAd(app, true, 1000L);
            }
        }, duration);
    }

    @Override
    protected SettingsFragment createSettingsFragment() {
        return new InpaintingFeatureActivity();
    }

    protected GenerateResultFragment createGenerateResultFragment() {
        return new GenerateResultFragment();
    }

    @Override
    protected ShareDialogFragment createShareDialogFragment() {
        return new InpaintingShareDialogFragment();
    }

    protected TattooItem findTattoo(String str) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the repository
        // lookup.
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        return getTattooRepository().getCategoryOfTattoo(str, false);
    }

    @Override
    public void onPromptConfirmed(InpaintingTattooChooserDialogFragment fragment, String prompt) {
        showPromptDialog(prompt);
    }

    @Override
    public void onSaveClicked(GenerateResultFragment fragment, SaveImageTask.SavedImage image) {
        showShareDialog(image.uri, image.width, image.height, "Save");
    }

    @Override
    protected void startSaveTask(SaveImageTask task, OnTaskCompleteCallback callback) {
        // Save tasks are enqueued, while onGenerateRequested hands its task to taskQueue.execute.
        taskQueue.enqueue(task, true, false, callback);
    }

    public InpaintingBaseActivity getInpaintingController() {
        // Requires the app object to be an InpaintingBaseActivity, or the cast throws.
        return (InpaintingBaseActivity) getApp();
    }

    @Override
    public void onGenerateRequested(GenerateResultFragment fragment, final Uri uri, final int width, final int height, final GenerateResultFragment.GenerateCompleteListener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getLifecycleLogger().log("saveGeneratedPhoto started");

                taskQueue.execute(new InpaintingImageSaveTask(InpaintingMainActivity.this, uri, width, height), new OnTaskCompleteCallback() {
                    @Override
                    public void onTaskComplete(TattooLoadSource task, TaskResult result) {
                        // On failure the payload stays null, so no share dialog opens and the
                        // listener, if any, receives false and null.
                        boolean success = result.isSuccess();
                        SaveImageTask.SavedImage payload = success ?
                                (SaveImageTask.SavedImage) result.getPayload() : null;

                        getLifecycleLogger().log("onInpaintingSaveTaskCompleted isSuccessful=" + success);
                        if (success) {
                            showShareDialog(payload.uri, payload.width, payload.height, "Save");
                        }

                        if (listener != null) {
                            listener.onGenerated(success, payload);
                        }
                    }
                });

            }
        };
        runWithStoragePermission(runnable, runnable);
    }

    @Override
    protected TattooChooserDialogFragment createTattooChooser(Bundle bundle) {
        return new InpaintingTattooChooserDialogFragment();
    }

    @Override
    protected void initBitmapCaches() {
        super.initBitmapCaches();

        if (sharedBitmap == null) {
            sharedBitmap = Bitmap.createBitmap(768,
                    768,
                    Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public void onBackClicked(GenerateResultFragment fragment) {
        // Routed through onBackPressed so that an open tutorial on the result screen is dismissed
        // first.
        onBackPressed();
    }

    @Override
    public void onPromptEntered(InpaintingEffectFragment fragment, String prompt) {
        showPromptDialog(prompt);
    }

    @Override
    protected List<AdUnit> createInterstitialAds() {
        return new ArrayList<>();
    }

    @Override
    public InpaintingPromptLoader getTattooRepository() {
        return (InpaintingPromptLoader) getApp().getTattooStore();
    }

    @Override
    public void onMaskUpdated(InpaintingEffectFragment fragment) {
        // Request code 470 is the one onActivityResult checks to reapply the mask tattoo.
        launchShare(470);
    }

    protected void showPromptDialog(String prompt) {
        // Show only if not added yet
        FragmentTag tag = FragmentTag.PROMPT_INPUT_DIALOG;
        // The tag check keeps a second dialog from being added, and executePendingTransactions
        // makes the dialog findable at once, so a quick repeat call sees it.
        if (getSupportFragmentManager().findFragmentByTag(tag.getTag()) == null) {
            // A null prompt falls back to customPrompt, which may itself be null.
            PromptInputDialogFragment dialog = PromptInputDialogFragment.newInstance(this, prompt != null ? prompt : customPrompt);
            getSupportFragmentManager().beginTransaction()
                    .add(dialog, tag.getTag()).commit();
            executePendingTransactions();
        }
    }

    @Override
    public void onGenerate(ExampleDialogFragment dialog, Picture picture) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // When an effect screen already exists, the preset is applied to it. Otherwise the picture
        // starts a new flow through onItemChosen.
        if (effectFragment instanceof InpaintingEffectFragment) {
            InpaintingEffectFragment fragment1 = (InpaintingEffectFragment) effectFragment;
            fragment1.applyPreset(picture);
        } else {
            onItemChosen(picture, true);
        }
        // Runs in both branches, so the pictures dialog is closed whether a preset was applied or
        // a new flow started.
        dismissPicsDialog();
    }

    @Override
    public void onSaveRequested(EffectFragment effectFragment, boolean launch,
                              Matrix originDrawMatrix,
                              PhotoFilter photoFilter,
                              TutorialRatio ratio,
                              TattooRegion watermarkRegion,
                              EffectFragment.CompletionCallback callback) {
        if (!(effectFragment instanceof InpaintingEffectFragment)) {
            super.onSaveRequested(effectFragment, launch, originDrawMatrix, photoFilter, ratio, watermarkRegion, callback);
            return;
        }
        final InpaintingEffectFragment fragment = (InpaintingEffectFragment) effectFragment;
        // These must be captured before super.onSaveRequested, because the task built in
        // createSaveTask reads them. The seed is the fragment's.
        lastPrompt = fragment.getPrompt();
        lastNegativePrompt = fragment.getNegativePrompt();
        lastSeed = fragment.getSeed();

        super.onSaveRequested(effectFragment, launch,
                originDrawMatrix, photoFilter, ratio, watermarkRegion, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pairs with launchShare(470) in onMaskUpdated; the mask is reapplied only if the effect
        // fragment is still current.
        if (requestCode == 470
                && getCurrentFragment() instanceof InpaintingEffectFragment) {
            ((InpaintingEffectFragment) getCurrentFragment()).setMaskTattoo(getInpaintingController());
        }

        // Runs for every request code, 470 included, after the mask step.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // dismissTutorial returning true means a tutorial was closed, and that alone consumes the
        // back press.
        if (current instanceof GenerateResultFragment &&
                ((GenerateResultFragment) current).dismissTutorial()) {
            // Dismiss tutorial and skip onBackPressed
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every onCreate, recreations included, marks the subscription free trial as used before
        // the ad is scheduled.
        UsageManager.setSubscriptionFreeTrialUsed(this, true);
        scheduleAdDisplay();
    }

    @Override
    public void onPicturesReady() {
        // NOOP
    }

    @Override
    public void onTattooSelected(TattooChooserDialogFragment dialogFragment, Picture tattoo, TattooItem style) {
        // Inaccessible items, SimpleLayerItem and PlainResourcePicture keep the base behavior;
        // every other picture opens an example dialog whose onGenerate applies or starts it.
        if (!isItemAccessible(tattoo, style) || tattoo instanceof com.mobile.bizo.tattoolibrary.SimpleLayerItem
                || tattoo instanceof com.mobile.bizo.tattoolibrary.PlainResourcePicture) {
            super.onTattooSelected(dialogFragment, tattoo, style);
            return;
        }

        ExampleDialogFragment dialog = ExampleDialogFragment.newInstance(tattoo);
        // Unlike showPromptDialog, this adds the dialog without checking for an existing one under
        // the same tag.
        getSupportFragmentManager().beginTransaction()
                .add(dialog, FragmentTag.EXAMPLE_DIALOG.getTag()).commit();
        executePendingTransactions();
    }

    @Override
    protected boolean isFullScreenAd() {
        return false;
    }

    @Override
    public void setAdsVisible(boolean visible) {
        // Ads are always kept hidden
        super.setAdsVisible(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPromptSubmitted(InpaintingTattooChooserDialogFragment fragment, String prompt) {
        customPrompt = prompt;
        // The picture carries the prompt as key2; customPrompt is stored too, so a later prompt
        // dialog reopens with this text.
        Picture picture = new ResourcePicture(0, "custom_prompt", true, 0, false, false);
        picture.setKey2(prompt);
        onGenerate(null, picture);
    }

    @Override
    public void onProRequested(InpaintingEffectFragment effectFragment) {
        if (getApp().isProDialogEnabled()) {
            showProDialog(true);
            getApp().logEvent("opened_prodialog_effect");
        } else {
            restoreUnlockPurchase();
        }
    }
}
