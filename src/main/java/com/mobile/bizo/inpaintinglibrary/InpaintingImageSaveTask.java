/*
 * Copies an already-encoded image file, named by a URI, to shared picture storage in the
 * background as a WEBP file. It then reports a SavedImage payload with the given width and height.
 * doInBackground picks a route by OS version. On Q and later it copies into the app picture folder
 * and inserts that copy into the MediaStore. Earlier versions try the public picture folder, then
 * the app folder. A null result from either route, or any throwable, is passed to the inherited
 * handleSaveError.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.MediaUtils;
import com.mobile.bizo.tattoolibrary.PictureFilesManager;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
import com.mobile.bizo.tattoolibrary.TaskResult;

import java.io.File;
import java.io.IOException;

public class InpaintingImageSaveTask extends SaveImageTask {
    protected Uri imageUri;
    protected int imageWidth;
    protected int imageHeight;

    public InpaintingImageSaveTask(Context context, Uri imageUri, int imageWidth, int imageHeight) {
        // The superclass arguments are all null; this task fills tattooName and result itself.
        super(context, null, null, null, null, null);
        this.imageUri = imageUri;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The wait message is set before progress is published so the progress update can show
            // it before the copy starts.
            tattooName = getSaveWaitMessage();
            publishProgress((Void) null);
            // Only the URI's path is used, so it has to name a local file.
            File imageToSave = new File(imageUri.getPath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = saveToMediaStore(imageToSave);
            }
            else {
                result = saveToLegacyStorage(imageToSave);
            }

            if(result == null) { //If still not saved, then show error
                throw new Exception("Image could not be saved anywhere");
            }
        } catch (Throwable t) {
            // Every failure, including the explicit null case above, becomes the result returned
            // by handleSaveError.
            result = handleSaveError(t, null);
        }

        return null;
    }

    protected TaskResult saveToLegacyStorage(File imageToSave) {
        //Try copying image into the public picture folder first, then into the app's picture folder
        File[] files = new File[] {
                PictureFilesManager.createPublicPictureFile(context, ".webp"),
                PictureFilesManager.createPictureFile(context, ".webp")
        };

        // Returns on the first successful copy. A null file, meaning creation failed, is skipped,
        // and a failed copy deletes its partial output before the next file is tried.
        for (int i = 0; i < 2; i++) {
            File outFile = files[i];
            if (outFile != null) {
                try {
                    FileUtils.copyFile(imageToSave, outFile);
                    // Makes the copy readable by everyone before the media scan indexes it.
                    outFile.setReadable(true, false);
                    MediaUtils.scanFile(context, outFile.getAbsoluteFile());
                    SavedImage savedImage = new SavedImage(Uri.fromFile(outFile), imageWidth, imageHeight, null);
                    TaskResult result = new TaskResult(true, true, null);
                    result.setPayload(savedImage);
                    return result;
                } catch (IOException ignored) {    //Try saving the next file, and if all fail then return null
                    outFile.delete();
                }
            }
        }

        return null;
    }

    protected TaskResult saveToMediaStore(File imageToSave) {
        File outFile = PictureFilesManager.createPictureFile(context, ".webp");
        if (outFile == null) {
            return null;
        }

        try {
            // A failed copy removes its partial file and yields null, which doInBackground turns
            // into an error.
            FileUtils.copyFile(imageToSave, outFile);
        } catch (IOException ignored) {
            outFile.delete();
            return null;
        }

        Uri uri;
        String relPath = PictureFilesManager.getRelativePicturesPath(context);
        try {
            uri = MediaUtils.insertIntoMediaStore(context, outFile, relPath, outFile.getName(), "image/webp");
        } catch (IOException ignored) {
            uri = null;
        }

        // If the MediaStore insert fails, the copy in the app folder is kept, scanned and
        // returned. On success that copy is deleted and the MediaStore URI is returned.
        TaskResult result = new TaskResult(true, true, null);
        if(uri == null) { //Fall back to the copied file itself
            uri = Uri.fromFile(outFile);
            MediaUtils.scanFile(context, outFile);
        }
        else {
            outFile.delete();
        }
        result.setPayload(new SavedImage(uri, imageWidth, imageHeight, null));
        return result;
    }
}
