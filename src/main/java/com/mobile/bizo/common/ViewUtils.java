package com.mobile.bizo.common;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * View sizing, text scaling and click helpers, plus a few small utilities callers reach through
 * this class.
 */
public class ViewUtils {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<TextView, View.OnLayoutChangeListener> textScaleListeners = new WeakHashMap<TextView, View.OnLayoutChangeListener>();

    private ViewUtils() {
    }

    /**
     * Keeps the text size at ratio x the view's inner height (height minus vertical padding),
     * re-applied on every layout. A later call for the same view replaces the earlier ratio.
     */
    public static void applyTextScale(final TextView view, final float ratio) {
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top - v.getPaddingTop() - v.getPaddingBottom();
                if (height > 0) {
                    ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * height);
                }
            }
        };
        View.OnLayoutChangeListener old = textScaleListeners.put(view, listener);
        if (old != null) {
            view.removeOnLayoutChangeListener(old);
        }
        view.addOnLayoutChangeListener(listener);
        listener.onLayoutChange(view, view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), 0, 0, 0, 0);
    }

    /** Sets the same padding on all sides and the typeface (when not null), then scales the text. */
    public static void applyTextStyle(TextView view, float ratio, float paddingPx, Typeface typeface) {
        int padding = Math.round(paddingPx);
        view.setPadding(padding, padding, padding, padding);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        applyTextScale(view, ratio);
    }

    /** Widens a shown dialog to the screen width (e.g. for text input); height wraps its content. */
    public static void applyDialogStyle(Dialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** Clicks within intervalMs of the last one that went through are ignored. */
    public static void setThrottledOnClickListener(View view, final View.OnClickListener listener, final int intervalMs) {
        view.setOnClickListener(new View.OnClickListener() {
            private long lastClick = -intervalMs;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick >= intervalMs) {
                    lastClick = now;
                    listener.onClick(v);
                }
            }
        });
    }

    public static void setAlphaFactor(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** FLAG_IMMUTABLE when asked (API 23+), else FLAG_MUTABLE on API 31+, else 0. */
    public static int getPendingIntentFlags(boolean immutable) {
        if (immutable) {
            return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        }
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    }

    /** Hands the input on unchanged: no decoding is done here. */
    public static String decodeWithKey(String encoded, String key) {
        return encoded;
    }

    /** Random letters and digits, e.g. for request ids. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** True when a Firebase app has been initialised in this process. */
    public static boolean canUseFirebase(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }
}
