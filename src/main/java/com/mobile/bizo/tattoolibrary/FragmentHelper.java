package com.mobile.bizo.tattoolibrary;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the text blocks (a title, optionally with a subtitle) of a fragment's screen into a
 * container, styled like the app's banners, and releases them with the fragment's views. The
 * titles scroll (marquee) only while the fragment is resumed.
 */
public class FragmentHelper {
    private final List<View> textTools = new ArrayList<View>();
    private final List<TextView> textViews = new ArrayList<TextView>();
    private boolean busy;
    private boolean resumed;

    /**
     * onScreen puts the block on top of the container; otherwise it is appended. Returns false
     * when there is no activity, container or text.
     */
    public boolean addTextTool(MainActivity activity, String text, ViewGroup parent, boolean onScreen) {
        return addBlock(activity, parent, onScreen, createText(activity, text, 1f));
    }

    /**
     * Like addTextTool, with a smaller text.
     */
    public boolean addTextToolAlt(MainActivity activity, String text, ViewGroup parent, boolean onScreen) {
        return addBlock(activity, parent, onScreen, createText(activity, text, 0.7f));
    }

    public boolean addTextToolWithSubtitle(MainActivity activity, String text, String subtitle, ViewGroup parent, boolean onScreen) {
        return addBlock(activity, parent, onScreen, createText(activity, text, 1f), createText(activity, subtitle, 0.6f));
    }

    /**
     * Whether the point (in the container's coordinates) hits one of the added blocks.
     */
    public boolean onTouchPoint(MainActivity activity, ViewGroup parent, Point point) {
        if (activity == null || parent == null) {
            return false;
        }
        Rect rect = new Rect();
        for (View view : textTools) {
            if (view.getParent() == parent) {
                view.getHitRect(rect);
                if (rect.contains(point.x, point.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While busy the blocks are dimmed and take no clicks.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        for (View view : textTools) {
            view.setEnabled(!busy);
            view.setAlpha(busy ? 0.5f : 1f);
        }
    }

    public void onPause() {
        resumed = false;
        updateMarquee();
    }

    public void onResume() {
        resumed = true;
        updateMarquee();
    }

    public void onDestroyView() {
        for (View view : textTools) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        textTools.clear();
        textViews.clear();
    }

    private TextView createText(MainActivity activity, String text, float sizeMult) {
        if (activity == null || TextUtils.isEmpty(text)) {
            return null;
        }
        TextFitTextView textView = new TextFitTextView(activity);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 * sizeMult);
        activity.applyLocalizedTypeface(textView);
        return textView;
    }

    private boolean addBlock(MainActivity activity, ViewGroup parent, boolean onScreen, TextView... texts) {
        if (activity == null || parent == null || texts[0] == null) {
            return false;
        }
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        for (TextView text : texts) {
            if (text != null) {
                block.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textViews.add(text);
            }
        }
        parent.addView(block, onScreen ? 0 : parent.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textTools.add(block);
        setBusy(busy);
        updateMarquee();
        return true;
    }

    private void updateMarquee() {
        for (TextView text : textViews) {
            text.setSelected(resumed);
        }
    }
}
