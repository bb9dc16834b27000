/*
 * Share dialog that shows the thumbnail cropped to fill its view, padded by a share of the screen
 * width, and laid out as a 512x512 square whatever the photo's real size.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.tattoolibrary.ShareDialogFragment;

public class InpaintingShareDialogFragment extends ShareDialogFragment {

    @Override
    protected void loadThumbnail() {
        getMainActivity().getPicasso().load(photoUri).fit().centerCrop().into(thumbView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // 3.3% of the screen width, for example 1080 px gives 35.64, truncated to 35 px on every
        // side.
        int padding = (int) (.033f * getResources().getDisplayMetrics().widthPixels);
        thumbView.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    protected synchronized void updateThumbLayout() {
        // The real size is saved, the base layout runs with 512x512 so the thumbnail box is
        // square, then the real size is restored; the method is synchronized, so other
        // synchronized code on this dialog can't run while the temporary size is set.
        int width = photoWidth;
        int height = photoHeight;
        photoWidth = 512;
        photoHeight = 512;
        super.updateThumbLayout();
        photoWidth = width;
        photoHeight = height;
    }

}
