/*
 * Builds a full-screen dialog that cannot be cancelled, with its layout made in code in onCreate:
 * a media area (an ImageView with a VideoView stacked over it), a title, a subtitle and a button.
 * showPage copies one Page's resources into those views and starts a looping video when the page
 * has one. The button's handler moves current forward by one and dismisses after the last page.
 * The views exist only once onCreate has run, so showPage needs it first, and pages must hold at
 * least one entry because onCreate shows index 0.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Full-screen onboarding: one page at a time (image, or a looping video from res/raw over it,
 * then title and subtitle). The button moves to the next page and on the last one dismisses the
 * dialog; listen with setOnDismissListener.
 */
public class OnboardingDialog extends Dialog {

    /**
     * Resource ids for one page; showPage reads all four each time the page is shown.
     */
    public static class Page {
        public final int imageRes;
        /** 0 = no video. */
        public final int rawVideoRes;
        public final int titleRes;
        public final int subtitleRes;

        public Page(int imageRes, int rawVideoRes, int titleRes, int subtitleRes) {
            this.imageRes = imageRes;
            this.rawVideoRes = rawVideoRes;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
        }
    }

    protected final Page[] pages;
    /**
     * Index into pages of the page on screen, set only by showPage; the button compares it with
     * pages.length to choose between advancing and dismissing.
     */
    protected int current;
    protected ImageView imageView;
    protected VideoView videoView;
    protected TextView titleView;
    protected TextView subtitleView;

    public OnboardingDialog(Context context, Page[] pages) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.pages = pages;
        // The back key does not close the dialog, so it ends through the button's dismiss on the
        // last page.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // 16 dp converted to pixels and rounded, e.g. 32 px at density 2.
        int padding = Math.round(ViewUtils.dpToPx(context, 16));
        root.setPadding(padding, padding, padding, padding);

        FrameLayout media = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        media.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView = new VideoView(context);
        // Looping is set on each prepared MediaPlayer, so every video that showPage loads repeats
        // until the next stopPlayback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // Added after imageView, so the video draws over the image; setting it GONE lets the image
        // show.
        media.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the media area all vertical space left after the texts and
        // the button.
        root.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        titleView = addText(root, 24);
        subtitleView = addText(root, 16);

        Button button = new Button(context);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages, on index 2 the check 3 < 3 fails, so the dialog is dismissed.
                if (current + 1 < pages.length) {
                    showPage(current + 1);
                } else {
                    dismiss();
                }
            }
        });
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showPage(0);
    }

    /**
     * Appends a centred black TextView of sizeSp scaled pixels below root's earlier children, so
     * the call order sets the on-screen order.
     */
    protected TextView addText(LinearLayout root, int sizeSp) {
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    protected void showPage(int index) {
        current = index;
        Page page = pages[index];
        imageView.setImageResource(page.imageRes);
        titleView.setText(page.titleRes);
        subtitleView.setText(page.subtitleRes);
        // Stops the previous page's video before loading a new one or hiding the view, so it does
        // not keep playing behind the next page.
        videoView.stopPlayback();
        if (page.rawVideoRes != 0) {
            videoView.setVisibility(View.VISIBLE);
            // Builds an android.resource URI from the package name and the numeric raw resource
            // id.
            videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + page.rawVideoRes));
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
        }
    }
}
