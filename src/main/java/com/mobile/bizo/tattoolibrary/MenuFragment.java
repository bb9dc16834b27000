/*
 * Shows the app's main menu in two stages. A small stub view is inflated and returned at once,
 * while the real menu layout is inflated off the main thread. After a delay, MenuSetupRunnable
 * puts that layout into the stub, wires click listeners and sets visibility. Taps on menu views
 * and on the options menu both go to the host activity through OnMenuActionSelectedCallback. The
 * static loadingShown flag, also kept in saved state, makes the long start delay happen only on
 * the first creation in a process. setBusy and the refresh methods change item visibility from
 * purchase, subscription, picture and app state.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.math.MathUtils;

import com.mobile.bizo.adbutton.AdButtonItem;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class MenuFragment extends BaseTattooFragment2 implements View.OnClickListener {
    /**
     * The host activity must implement this; onAttach casts the activity to it and fails fast
     * otherwise.
     */
    public interface OnMenuActionSelectedCallback {
        void onGalleryClicked(MenuFragment fragment);
        void onStartClicked(MenuFragment fragment);
        void onUsersClicked(MenuFragment fragment);
        void onHelpClicked(MenuFragment fragment);
        void onLikeClicked(MenuFragment fragment);
        void onMoreAppsClicked(MenuFragment fragment);
        void onSettingsClicked(MenuFragment fragment);
        void onProInfoClicked(MenuFragment fragment);
        void onRateClicked(MenuFragment fragment);
    }

    /**
     * Static, so it is shared by every instance in the process; once true, later menus wait 10 ms
     * instead of the configured loading duration.
     */
    protected static boolean loadingShown = false;

    protected static final String STATE_START_LOADING_SHOWED = "startLoadingShowed";

    /**
     * Minimum gap between two accepted taps, compared against lastClickTime in isClickAllowed.
     */
    private static final long CLICK_DELAY_MS = 500;
    protected OnMenuActionSelectedCallback menuCallback;

    /**
     * Holds SystemClock.elapsedRealtime of the last accepted tap; it is set only in onClick, after
     * the throttle check passes.
     */
    protected long lastClickTime;
    protected View menuView;
    protected TextView startTextView, galleryTextView, usersTextView, helpTextView, likeButton,
            moreAppsTextView, settingsTextView, rateTextView;
    protected View proInfoSeparator;
    protected TextFitTextView proInfoTextView;
    protected AdButtonItem adButton;

    protected int getLikeTitleResId() {
        return AppResources.StringRes.menu_like;
    }

    /**
     * Builds whose app reports custom menu content override this to add it.
     */
    protected void addCustomContent(ViewGroup container, Bundle savedInstanceState) {
    }

    protected boolean isClickAllowed() {
        // A tap is accepted only when no external activity is running and 500 ms have passed; e.g.
        // last tap at 10000 ms, a tap at 10300 is dropped and one at 10500 is accepted.
        return !getMainActivity().isExternalActivityLaunched() && SystemClock.elapsedRealtime() - lastClickTime >= CLICK_DELAY_MS;
    }

    protected boolean isAnimationEnabled() {
        return true;
    }

    /**
     * Runs from MenuSetupRunnable once the async inflate is done: rootView is the real layout and
     * contentViews is the stub it is added to. The views must be looked up before setBusy and the
     * refresh calls below, because those skip any view field that is still null.
     */
    protected void setupViews(View rootView, ViewGroup contentViews, Bundle savedInstanceState) {
        contentViews.addView(rootView);
        menuView = rootView;
        startTextView = findStartView(rootView);
        galleryTextView = findGalleryView(rootView);
        usersTextView = findUsersView(rootView);
        helpTextView = findHelpView(rootView);
        likeButton = findLikeButton(rootView);
        rateTextView = findRateView(rootView);
        moreAppsTextView = findMoreAppsView(rootView);
        settingsTextView = findSettingsView(rootView);
        initProInfo(rootView);

        applyMenuBackground(rootView);

        // Gallery, users and help are dimmed to 0.8 by getMenuItemAlpha; each finder may return
        // null when the layout lacks that id, hence the checks.
        if (this.galleryTextView != null) {
            this.galleryTextView.setAlpha(this.getMenuItemAlpha(this.galleryTextView));
        }
        if (this.usersTextView != null) {
            this.usersTextView.setAlpha(this.getMenuItemAlpha(this.usersTextView));
        }
        if (this.helpTextView != null) {
            this.helpTextView.setAlpha(this.getMenuItemAlpha(this.helpTextView));
        }

        if(isAnimationEnabled()) {
            applyLocalizedTypefaces(startTextView, galleryTextView, helpTextView, likeButton,
                    rateTextView, moreAppsTextView, settingsTextView);
        }
        // usersTextView is not in these lists; it gets its typeface and upper case below, only
        // when it exists.
        setUpperCaseTexts(likeButton, rateTextView, moreAppsTextView, settingsTextView);

        if(startTextView != null) {
            startTextView.setOnClickListener(this);
        }

        if(galleryTextView != null) {
            galleryTextView.setOnClickListener(this);
        }

        if(usersTextView != null) {
            usersTextView.setOnClickListener(this);
            if(isAnimationEnabled()) {
                applyLocalizedTypeface(usersTextView);
            }
            setUpperCaseText(usersTextView);
        }

        if(helpTextView != null) {
            helpTextView.setOnClickListener(this);
        }
        if(likeButton != null) {
            likeButton.setOnClickListener(this);
        }
        if(rateTextView != null) {
            rateTextView.setOnClickListener(this);
        }
        if(moreAppsTextView != null) {
            moreAppsTextView.setOnClickListener(this);
        }
        if(settingsTextView != null) {
            settingsTextView.setOnClickListener(this);
        }

        // Busy state follows the purchase state, which drives the help and pro-info visibility in
        // setBusy.
        setBusy(isPurchased());

        refreshGalleryVisibility();
        refreshUsersVisibility();
    }

    /**
     * Takes the ad button from the app and, for a TextFitButton, swaps in its banner. The old
     * image is released before the new one is set, so the previous bitmap is not left held.
     * likeButton must be non-null here.
     */
    protected void refreshLikeButton() {
        adButton = getTattooApp().getAdButton();

        if(likeButton instanceof TextFitButton) {
            RectF imageRelRect = getLikeButtonRect();
            Bitmap image = adButton.loadBanner(getContext());
            ((TextFitButton) likeButton).releaseImage(true);
            ((TextFitButton) likeButton).setImage(image, imageRelRect, Matrix.ScaleToFit.CENTER);

            ((TextFitButton) likeButton).setRelPadding(getLikeButtonPadding());
        }

        likeButton.setTypeface(Typeface.DEFAULT_BOLD);
        likeButton.setText(adButton.getTitle(getContext(), true));
    }

    // Relative placement of the like button image
    protected RectF getLikeButtonRect() {
        // Relative values passed straight to TextFitButton.setImage, which decides how they map
        // onto the button.
        return new RectF(0.28f, 0.145f, 0.18f, 0.335f);
    }

    protected TextFitHelper.RelPadding getLikeButtonPadding() {
        return new TextFitHelper.RelPadding(0.155f, 0.69f, 0.225f, 0.09f);
    }

    /**
     * Returns true only when the gallery view and activity exist and at least one picture file is
     * listed. With no files, or a null list, the item is hidden (GONE). If the view or activity is
     * missing, visibility is left untouched and false is returned.
     */
    public boolean refreshGalleryVisibility() {
        MainActivity activity = getMainActivity();

        if(galleryTextView == null || activity == null) {
            return false;
        }

        List<PictureFilesManager.PictureItem> files = PictureFilesManager
                .getPictureFiles(activity);
        if (files != null && !files.isEmpty()) {
            galleryTextView.setVisibility(View.VISIBLE);
            return true;
        } else {
            galleryTextView.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Shows the users item only when the app enables users content; returns false and changes
     * nothing if the view or app is missing.
     */
    protected boolean refreshUsersVisibility() {
        TattooLibraryApp app = getTattooApp();
        if(usersTextView == null || app == null) {
            return false;
        }

        boolean visible = app.isUsersContentEnabled();
        usersTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity's name so a host that does not implement the callback is
            // easy to spot.
            menuCallback  = (OnMenuActionSelectedCallback)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMenuActionSelectedCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Adds either the app's menu text and subtitle or the custom content into linearLayout1.
     * super.markLoaded runs only after that content has been added. If the view or container is
     * missing, as before setupViews has run, nothing happens here.
     */
    @Override
    protected void markLoaded() {
        View menuView = getView();
        ViewGroup contentViews = null;
        if(menuView != null) {
            contentViews = getLinearLayout(menuView);
        }
        if(contentViews != null) {
            if (!getTattooApp().hasCustomMenuContent()) {
                addTextToolWithSubtitle(getTattooApp().getMenuText(),
                        getTattooApp().getMenuSubtitle(), contentViews,
                        false);
            } else {
                addCustomContent(contentViews, null);
            }

            super.markLoaded();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Qwerty mode makes the alphabetic shortcuts a, b and c usable from a hardware keyboard.
        menu.setQwertyMode(true);

        // These item ids must match the cases handled in onOptionsItemSelected.
        MenuItem moreItem = menu.add(Menu.NONE, ITEM_MORE_ID , 0, AppResources.StringRes.menu_more);
        moreItem.setAlphabeticShortcut('a');
        MenuItem rateItem = menu.add(Menu.NONE, ITEM_RATE_ID , 1, AppResources.StringRes.menu_rate);
        rateItem.setAlphabeticShortcut('b');
        MenuItem likeItem = menu.add(Menu.NONE, ITEM_LIKE_ID , 2, getLikeTitleResId());
        likeItem.setAlphabeticShortcut('c');

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub is what the framework receives as this fragment's view; the real layout is
        // added into it later.
        View menuStub = inflater.inflate(AppResources.LayoutRes.menu_stub, container,
                false);
        if(savedInstanceState != null) {
            // OR-assign, so a restored true sets the flag but a restored false never clears a flag
            // already set in this process.
            loadingShown |= savedInstanceState.getBoolean(STATE_START_LOADING_SHOWED, false);
        }

        double loadingDuration = PrefsUtil.getDouble(getContext(),
                "start_loading_duration", 0);
        // The first show waits the stored duration clamped to 0.5–8 s, e.g. 3.2 gives 3200 ms, the
        // default 0 gives 500 ms and 12 gives 8000 ms; once loadingShown is set, the wait is 10
        // ms.
        int delayMillis = loadingShown ? 10 : (int)(MathUtils.clamp(loadingDuration, 0.5, 8.0) * 1000);

        // The hook gets the computed delay before loadingShown flips to true.
        onMenuViewCreated(menuStub, savedInstanceState, delayMillis);

        // Set before the async inflate finishes, so a recreation during the wait already uses the
        // short delay.
        loadingShown = true;

        // AsyncLayoutInflater inflates on a background thread and calls the listener back on the
        // main thread.
        AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(inflater.getContext());
        asyncInflater.inflate(getMenuLayoutResId(), container,
                new ShowMenuCallback(this, menuStub, savedInstanceState, delayMillis));

        return menuStub;
    }

    /**
     * Carries the fragment, stub, saved state and delay from onCreateView to the delayed setup.
     */
    static class ShowMenuCallback implements AsyncLayoutInflater.OnInflateFinishedListener {
        final MenuFragment fragment;
        final View view;
        final Bundle bundle;
        final int delayMillis;

        ShowMenuCallback(MenuFragment fragment, View view, Bundle bundle, int delayMillis) {
            this.fragment = fragment;
            this.view = view;
            this.bundle = bundle;
            this.delayMillis = delayMillis;
        }

        /**
         * new Handler() binds to the calling thread's looper, which is the main thread here since
         * the inflater calls back there. The setup then runs delayMillis later; the return value
         * is always null.
         */
        public Object showMenu(View layout) {
            Handler handler = new Handler();
            MenuSetupRunnable task = new MenuSetupRunnable(this, layout);
            handler.postDelayed(task, delayMillis);
            return null;
        }

        @Override
        public void onInflateFinished(View layout, int resid, ViewGroup parent) {
            // This adapts the inflater callback to showMenu.
            showMenu(layout);
        }

        /**
         * Performs the deferred half of view creation with the inflated layout.
         */
        static class MenuSetupRunnable implements Runnable {
            final ShowMenuCallback callback;
            final View view;

            MenuSetupRunnable(ShowMenuCallback callback, View view) {
                this.callback = callback;
                this.view = view;
            }

            public void run() {
                Activity activity = callback.fragment.getMainActivity();
                // The delay can end after the fragment was detached or removed, or after the
                // activity was destroyed; in those cases setup is skipped entirely.
                if(!callback.fragment.isDetached() && !callback.fragment.isRemoving() && activity != null && !activity.isDestroyed()) {
                    callback.fragment.setupViews(view, (ViewGroup) callback.view, callback.bundle);
                    // The framework already called onViewCreated with the stub, so it is called
                    // again here with the real layout.
                    callback.fragment.onViewCreated(view, callback.bundle);
                    callback.fragment.onMenuReady(callback.view, callback.bundle);
                    // markLoaded runs here only if app initialization is already done and data is
                    // not yet marked loaded; otherwise it is left to whoever finishes
                    // initialization.
                    if (TattooBaseActivity.initState == TattooBaseActivity.InitState.INIT_DONE && !callback.fragment.dataLoaded) {
                        callback.fragment.markLoaded();
                    }
                }
            }
        }
    }

    /**
     * Empty hooks for subclasses: the first gets the stub and delay right after inflation, the
     * second runs after setupViews.
     */
    protected void onMenuViewCreated(View menuView, Bundle savedInstanceState, int delayMillis) { }

    protected void onMenuReady(View menuView, Bundle savedInstanceState) { }

    protected int getMenuLayoutResId() {
        return AppResources.LayoutRes.menu_activity;
    }

    /**
     * null means no fallback, so applyMenuBackground leaves the background unset when the main
     * drawable fails.
     */
    protected Integer getFallbackBackgroundResId() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match those added in onCreateOptionsMenu; false for any other id leaves the item
        // to other handlers.
        switch (item.getItemId()) {
            case ITEM_MORE_ID:
                menuCallback.onMoreAppsClicked(this);
                return true;

            case ITEM_RATE_ID:
                menuCallback.onRateClicked(this);
                return true;

            case ITEM_LIKE_ID:
                menuCallback.onLikeClicked(this);
                return true;

            default:
                return false;
        }
    }

    /**
     * Full version means either subscription check passes. busy and no full version hides help but
     * keeps its space (INVISIBLE). The separator is GONE with full version and INVISIBLE
     * otherwise, so it is never shown here. Pro text shows only when busy. E.g. busy and no
     * subscription: help invisible, separator invisible, pro text visible.
     */
    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);

        Context context = getContext();
        if(context == null) {
            return;
        }

        boolean hasFullOnce = UsageManager.isFullVersionFromSubscription(context);

        // The alternate subscription is checked only when the first check is false.
        boolean hasFull = hasFullOnce || UsageManager.isFullVersionFromAltSubscription(context);

        // Change visibility of help text
        if(helpTextView != null) {
            helpTextView.setVisibility(busy && !hasFull ? View.INVISIBLE : View.VISIBLE);
        }

        // Change visibility of pro separator
        if(proInfoSeparator != null) {
            proInfoSeparator.setVisibility(hasFull ? View.GONE : View.INVISIBLE);
        }

        // Change visibility of pro text
        if(proInfoTextView != null) {
            proInfoTextView.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Frees the like button's bitmap before its view is torn down.
        if(likeButton instanceof TextFitButton) {
            ((TextFitButton) likeButton).releaseImage(true);
        }
        super.onDestroyView();
    }

    protected ViewGroup getLinearLayout(View menuView) {
        return (ViewGroup) menuView.findViewById(AppResources.IdRes.linearLayout1);
    }

    /**
     * Any exception setting the background is reported as a stat event, then the fallback resource
     * is tried. If the fallback also throws, the view turns black; with no fallback the background
     * stays as it was.
     */
    protected void applyMenuBackground(View menuView) {
        try {
            menuView.setBackgroundResource(AppResources.DrawableIds.menu_background);
        } catch (Exception e) {
            MainActivity.sendStatEvent(getContext(), "menu_bg_fail", 1);

            Integer backupBgRes = getFallbackBackgroundResId();
            if(backupBgRes != null) {
                try {
                    menuView.setBackgroundResource(backupBgRes);
                } catch(Exception e2) {
                    MainActivity.sendStatEvent(getContext(), "menu_bg_backup_fail", 1);
                    menuView.setBackgroundColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Compares by identity with the fields, so it gives 0.8 only after setupViews has assigned
     * them.
     */
    protected float getMenuItemAlpha(View menuItem) {
        if(menuItem == galleryTextView || menuItem == usersTextView || menuItem == helpTextView){
            return 0.8f;
        }  else {
            return 1F;
        }
    }

    /**
     * These finders are overridable so subclasses can point at other ids; each returns null when
     * the id is absent.
     */
    protected TextView findStartView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_start);
    }

    protected TextView findGalleryView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_gallery);
    }

    protected TextView findUsersView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_users_content);
    }

    protected TextView findHelpView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_help);
    }

    protected TextView findLikeButton(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_like);
    }

    protected TextView findRateView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_rate);
    }

    protected TextView findMoreAppsView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_more_apps);
    }

    protected TextView findSettingsView(View menuView) {
        return (TextView) menuView.findViewById(AppResources.IdRes.menu_settings);
    }

    /**
     * Unlike the other views, proInfoTextView is used without a null check, so the layout is
     * expected to contain menu_pro_info.
     */
    protected void initProInfo(View menuView) {
        proInfoSeparator = menuView.findViewById(AppResources.IdRes.menu_pro_info_sub_separator);
        proInfoTextView = (TextFitTextView) menuView.findViewById(AppResources.IdRes.menu_pro_info);
        proInfoTextView.setMaxLines(1);
        applyLocalizedTypeface(proInfoTextView);
    }

    @Override
    public void onStart()	{
        super.onStart();
        // Refreshes on each start so the gallery item appears once pictures exist; before
        // setupViews has run it returns early.
        refreshGalleryVisibility();
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped without touching lastClickTime, so the 500 ms window keeps
        // counting from the last accepted tap.
        if(!isClickAllowed()) {
            return;
        }

        // Stamped for every accepted tap, even one on a view that matches no branch below.
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == startTextView) {
            menuCallback.onStartClicked(this);
        } else if (v == galleryTextView) {
            menuCallback.onGalleryClicked(this);
        } else if (v == usersTextView) {
            menuCallback.onUsersClicked(this);
        } else if (v == helpTextView) {
            menuCallback.onHelpClicked(this);
        }  else if (v == likeButton) {
            menuCallback.onLikeClicked(this);
        } else if (v == rateTextView) {
            menuCallback.onRateClicked(this);
        } else if (v == moreAppsTextView) {
            menuCallback.onMoreAppsClicked(this);
        } else if (v == settingsTextView) {
            menuCallback.onSettingsClicked(this);
        }
    }

    private static final int ITEM_MORE_ID = 0;
    private static final int ITEM_RATE_ID = 1;
    private static final int ITEM_LIKE_ID = 2;
    private static final int MENU_CODE = 4401;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the static flag so a restored fragment keeps the short delay.
        outState.putBoolean(STATE_START_LOADING_SHOWED, loadingShown);
    }

    /**
     * Returns null until refreshLikeButton has run.
     */
    public AdButtonItem getAdButton() {
        return adButton;
    }
}
