/*
 * Shows one undo bar at a time along the bottom of an activity's content view and reports through
 * Listener how it went away. A Builder collects message, style and listener, builds its view on
 * first show, and posts an auto-hide on the main thread after the style's duration. The static
 * current points to the bar on screen, so showing another Builder first dismisses the old one. The
 * timeout, the undo tap and dismiss all go through hide(), which reports whether the bar was
 * showing, so each show leads to at most one listener call.
 */
package com.mobile.bizo.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar at the bottom of the activity with a message and an "Undo" button. Tapping the button calls
 * Listener.onUndo, the bar hiding after its time calls onHide, dismissing it (or showing another
 * bar) calls onClear.
 */
public class UndoBar {

    public static class Style {
        final int backgroundColor;
        final int textColor;
        final long durationMs;

        public Style(int backgroundColor, int textColor, long durationMs) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.durationMs = durationMs;
        }
    }

    /**
     * The bar stays on screen for five seconds before it hides itself.
     */
    public static final Style DEFAULT_STYLE = new Style(0xE0323232, Color.WHITE, 5000L);

    public interface Listener {
        void onHide(Parcelable token);

        void onClear(Parcelable[] tokens);

        void onUndo(Parcelable token);
    }

    /** The bar on screen; showing another one clears it. */
    private static Builder current;

    public static class Builder {
        private final Activity activity;
        /**
         * Bound to the main looper, so the delayed hide runs on the UI thread, where the view may
         * be touched.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private CharSequence message;
        private Style style = DEFAULT_STYLE;
        private Listener listener;
        private View view;
        private boolean showing;

        /**
         * Timeout path: onHide fires only if hide() finds the bar still showing, so a bar that was
         * already tapped or dismissed stays silent.
         */
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (hide() && listener != null) {
                    listener.onHide(null);
                }
            }
        };

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(int stringRes) {
            this.message = activity.getText(stringRes);
            return this;
        }

        public Builder style(Style style) {
            this.style = style;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /** The bar's view (in the activity's content view, at the bottom), created on first use. */
        public View getView() {
            if (view == null) {
                LinearLayout bar = new LinearLayout(activity);
                bar.setBackgroundColor(style.backgroundColor);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
                bar.setPadding(pad, pad, pad, pad);
                TextView messageView = new TextView(activity);
                messageView.setTextColor(style.textColor);
                messageView.setText(message);
                bar.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView undoView = new TextView(activity);
                undoView.setTextColor(style.textColor);
                undoView.setText("UNDO");
                undoView.setPadding(pad, 0, 0, 0);
                undoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hide() && listener != null) {
                            listener.onUndo(null);
                        }
                    }
                });
                bar.addView(undoView);
                // Added hidden; show() makes it visible.
                bar.setVisibility(View.GONE);
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // FrameLayout params with bottom gravity pin the bar along the bottom edge, over
                // the activity's content.
                content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                view = bar;
            }
            return view;
        }

        public void show() {
            // The previous bar is dismissed first, so its listener gets onClear before this one
            // appears.
            if (current != null && current != this) {
                current.dismiss();
            }
            current = this;
            getView().setVisibility(View.VISIBLE);
            showing = true;
            // Removing the old callback first means showing the same bar again restarts the full
            // duration and does not leave an earlier hide pending.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, style.durationMs);
        }

        /** Removes the bar; the listener gets onClear if it was showing. */
        public void dismiss() {
            if (hide() && listener != null) {
                listener.onClear(new Parcelable[0]);
            }
        }

        /**
         * Detaches and forgets the view so the next show builds a new one. It clears current only
         * when current is this bar, so a newer bar stays registered.
         */
        private boolean hide() {
            handler.removeCallbacks(hideRunnable);
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
            if (current == this) {
                current = null;
            }
            // The return value lets each caller fire its listener only on the first hide after a
            // show.
            boolean wasShowing = showing;
            showing = false;
            return wasShowing;
        }
    }
}
