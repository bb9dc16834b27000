/*
 * Adds a grab handle to a side drawer of a DrawerLayout. The constructor puts a full-size
 * container just below the drawer, places the inflated handle and an empty touch strip at the
 * drawer's edge, and registers itself as a drawer listener. While the drawer slides, the handle
 * moves by the same distance as the drawer, and each drawer callback then goes on to the listener,
 * if one is set. The drawer view must already be a direct child of a DrawerLayout with
 * DrawerLayout.LayoutParams.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Grab handle glued to the edge of a side drawer: a strip (touchArea wide and high) at the
 * drawer's edge shows the handle layout and opens the drawer when touched; it follows the drawer
 * while it slides. Drawer events are passed on to the listener set with setDrawerListener.
 */
public class DrawerHandle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final View drawerView;
    private final FrameLayout container;
    private final View strip;
    private DrawerLayout.DrawerListener listener;

    private DrawerHandle(final View drawerView, int layoutRes, Point touchArea, Integer[] ignoredViewIds) {
        this.drawerView = drawerView;
        this.drawerLayout = (DrawerLayout) drawerView.getParent();
        // Any gravity other than START or LEFT, such as END or RIGHT, puts the handle on the end
        // side.
        boolean end = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity != Gravity.START
                && ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity != Gravity.LEFT;
        int edge = (end ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;

        // Full-size, click-through container placed right below the drawer.
        container = new FrameLayout(drawerView.getContext());
        // Inserting at the drawer's index moves the drawer up one, so the container draws beneath
        // it. The params have no gravity, so DrawerLayout lays the container out as content, not
        // as a drawer.
        drawerLayout.addView(container, drawerLayout.indexOfChild(drawerView),
                new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        strip = LayoutInflater.from(drawerView.getContext()).inflate(layoutRes, container, false);
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, edge);
        container.addView(strip, handleParams);
        // Views with these ids are made non-clickable and non-focusable, so taps on them fall
        // through to the strip's open listener.
        if (ignoredViewIds != null) {
            for (Integer id : ignoredViewIds) {
                View ignored = strip.findViewById(id);
                if (ignored != null) {
                    ignored.setClickable(false);
                    ignored.setFocusable(false);
                }
            }
        }

        View touchStrip = new View(drawerView.getContext());
        // Added after the handle, so it lies on top and gets touches first. The FrameLayout params
        // take touchArea in pixels, x as width and y as height.
        container.addView(touchStrip, new FrameLayout.LayoutParams(touchArea.x, touchArea.y, edge));
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        };
        touchStrip.setOnClickListener(open);
        strip.setOnClickListener(open);

        // addDrawerListener lets other drawer listeners stay registered next to this one.
        drawerLayout.addDrawerListener(this);
    }

    public static DrawerHandle attach(View drawerView, int layoutRes, Point touchArea, Integer[] ignoredViewIds) {
        return new DrawerHandle(drawerView, layoutRes, touchArea, ignoredViewIds);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Hides or shows the handle and the touch strip together.
     */
    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        if (view == drawerView) {
            // slideOffset runs from 0 (closed) to 1 (open); a 300px drawer at 0.5 moves the handle
            // 150px.
            float shift = drawerView.getWidth() * slideOffset;
            // The side is read from the handle's layout position, which translation does not
            // change. A handle past the container's middle is on the end side and moves left.
            boolean end = strip.getLeft() > container.getWidth() / 2;
            strip.setTranslationX(end ? -shift : shift);
        }
        if (listener != null) {
            listener.onDrawerSlide(view, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        if (listener != null) {
            listener.onDrawerOpened(view);
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        if (listener != null) {
            listener.onDrawerClosed(view);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (listener != null) {
            listener.onDrawerStateChanged(newState);
        }
    }
}
