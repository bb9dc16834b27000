/*
 * Base fragment that forwards text-tool, touch and busy-state calls to a per-fragment
 * FragmentHelper, passing along the host activity. Typeface, upper-case and logging work goes
 * through the host MainActivity instead. onPause, onResume and onDestroyView call the helper
 * before the superclass, so the helper follows the fragment lifecycle. A dataLoaded flag is set
 * through markLoaded, either from ensureLoaded or from onResume once TattooBaseActivity reports
 * INIT_DONE, so a subclass can override markLoaded to load its data once. When a listener is set,
 * it is attached to the fragment's transition animations in onCreateAnimation.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mobile.bizo.common.AppLogger;

public abstract class BaseTattooFragment2 extends androidx.fragment.app.Fragment {
    /**
     * One helper per fragment instance; its pause, resume and destroy-view hooks are driven from
     * this class's lifecycle methods.
     */
    protected FragmentHelper fragmentHelper = new FragmentHelper();

    protected boolean addTextTool(String text, ViewGroup parent, boolean isOnScreen) {
        return fragmentHelper.addTextTool(getMainActivity(), text, parent, isOnScreen);
    }

    protected boolean addTextToolAlt(String text, ViewGroup parent, boolean isOnScreen) {
        return fragmentHelper.addTextToolAlt(getMainActivity(), text, parent, isOnScreen);
    }

    protected boolean onTouchPoint(ViewGroup parentView, Point point) {
        return fragmentHelper.onTouchPoint(getMainActivity(), parentView, point);
    }

    /**
     * Returns false when the fragment has no activity or the typeface was not applied.
     */
    protected boolean applyLocalizedTypeface(TextView textView) {
        TattooBaseActivity activity = getMainActivity();
        if (activity == null)
            return false;

        return activity.applyLocalizedTypeface(textView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event name comes from the concrete subclass, e.g. a subclass named SearchFragment
        // logs "opened_SearchFragment".
        getTattooApp().logEvent("opened_" + getClass().getSimpleName());
    }

    protected void applyLocalizedTypefaces(TextView... textViews) {
        TattooBaseActivity activity = getMainActivity();
        if (activity == null)
            return;

        activity.applyLocalizedTypefaces(textViews);
    }

    protected AppLogger getLogger() {
        return getMainActivity().getLifecycleLogger();
    }

    /**
     * The cast assumes getActivity() yields a MainActivity or null. Any other host type throws
     * ClassCastException.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected TattooLibraryApp getTattooApp() {
        TattooBaseActivity activity = getMainActivity();

        return activity != null ? activity.getApp() : null;
    }

    @Override
    public void onDestroyView() {
        fragmentHelper.onDestroyView();
        super.onDestroyView();
    }

    protected LocalizedTypeface getLocalizedTypeface() {
        return getMainActivity().getLocalizedTypeface();
    }

    protected void setUpperCaseText(TextView textView) {
        TattooBaseActivity activity = getMainActivity();
        if (activity == null)
            return;

        activity.setUpperCaseText(textView);
    }

    protected void setUpperCaseTexts(TextView... textViews) {
        TattooBaseActivity activity = getMainActivity();
        if (activity == null)
            return;

        activity.setUpperCaseTexts(textViews);
    }

    protected boolean addTextToolWithSubtitle(String text, String subtitle, ViewGroup parent, boolean onScreen) {
        return fragmentHelper.addTextToolWithSubtitle(getMainActivity(), text, subtitle, parent, onScreen);
    }

    protected boolean isPurchased() {
        return getMainActivity().hasUnlocked();
    }

    protected void setBusy(boolean busy) {
        fragmentHelper.setBusy(busy);
    }

    /**
     * Set by markLoaded and not cleared in this class; ensureLoaded and onResume check it so they
     * skip markLoaded once it has run.
     */
    protected boolean dataLoaded;

    /**
     * Returns false when getLogger yields null, so a caller can tell that the message was dropped.
     */
    protected boolean logMessage(String message) {
        AppLogger logger = getLogger();
        if (logger != null) {
            logger.log(message);
            return true;
        }
        return false;
    }

    protected boolean logException(Throwable e) {
        AppLogger logger = getLogger();
        if (logger != null) {
            logger.logException(e);
            return true;
        }
        return false;
    }

    /**
     * Public entry point that lets a host force loading; it does nothing if markLoaded already
     * ran.
     */
    public void ensureLoaded() {
        if (!dataLoaded) {
            markLoaded();
        }
    }

    /**
     * A subclass that overrides this to load data must still set dataLoaded, otherwise
     * ensureLoaded and onResume will call it again.
     */
    protected void markLoaded() {
        dataLoaded = true;
    }

    /**
     * Empty hook that subclasses override to react when a ProDialogFragment closes.
     */
    public void onProDialogClosed(ProDialogFragment dialog) { }

    /**
     * By default the loading indicator becomes the helper's busy state, and isBreakpoint is
     * ignored.
     */
    public void updateLoading(boolean show, boolean isBreakpoint) {
        setBusy(show);
    }

    @Override
    public void onPause() {
        fragmentHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        fragmentHelper.onResume();

        // Loading waits until the activity's static init state reaches INIT_DONE; before that,
        // resume only forwards to the helper, and a later resume or ensureLoaded triggers
        // markLoaded.
        if (TattooBaseActivity.initState == TattooBaseActivity.InitState.INIT_DONE && !dataLoaded) {
            markLoaded();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        logMessage(getClass().getSimpleName() + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logMessage(getClass().getSimpleName() + " onStop");
    }

    /**
     * Listener set by the host; onCreateAnimation wraps the transition animations so that this
     * listener is notified.
     */
    protected Animation.AnimationListener animationListener;

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Without a listener, the superclass result is returned unchanged.
        if (animationListener != null) {
            Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
            // The superclass gives null when it supplies no animation, so the resource id nextAnim
            // is loaded here; 0 means there is no animation resource, and the result stays null.
            if (animation == null && nextAnim != 0) {
                animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
            }
            if (animation != null) {
                // The wrapper reads the field again on each callback, so clearing or replacing the
                // listener after the animation starts affects later events.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (animationListener != null) {
                            animationListener.onAnimationRepeat(animation);
                        }
                    }
                });
            }
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
}
