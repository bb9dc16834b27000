package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera capture into one fixed file in the app's files dir, shared through a FileProvider.
 */
public class ImagePickerUtils {

    private ImagePickerUtils() {
    }

    protected static File getCameraFile(Context context) {
        File dir = new File(context.getFilesDir(), "cameraPictures");
        dir.mkdirs();
        return new File(dir, "picked.jpg");
    }

    /**
     * One ACTION_IMAGE_CAPTURE intent per installed camera app, each writing to the camera file
     * through the FileProvider of the given authority. The old capture is deleted first.
     */
    public static List<Intent> getCameraIntents(Context context, String fileProviderAuthority) {
        File file = getCameraFile(context);
        file.delete();
        Uri output = FileProvider.getUriForFile(context, fileProviderAuthority, file);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<Intent> result = new ArrayList<Intent>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(capture, 0)) {
            Intent intent = new Intent(capture);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            result.add(intent);
        }
        return result;
    }

    /**
     * The picked image: the result's data Uri, else the camera file when the camera wrote it; null
     * when the pick was cancelled or nothing was written.
     */
    public static Uri getResultUri(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        File file = getCameraFile(context);
        return file.length() > 0 ? Uri.fromFile(file) : null;
    }
}
