package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Checks for apps that pick images from the MediaStore.
 */
public final class PickerSupport {

    private PickerSupport() {
    }

    /**
     * Number of activities answering ACTION_PICK on MediaStore images.
     */
    public static int getPickAppsCount(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return context.getPackageManager().queryIntentActivities(intent, 0).size();
    }
}
