/*
 * Loads a picked photo through the reusable image loader and, for a new pick, builds an inpainting
 * mask from it. After the inherited load succeeds, doInBackground resizes the shared bitmap from
 * InpaintingMainActivity to the photo's aspect ratio and fills it with half-transparent red. It
 * writes that bitmap to a WEBP file in app storage. It then replaces MainActivity's pending
 * picture with a FilePicture of that file, carrying over the old picture's key2 and label.
 * onPreExecute and onPostExecute start and stop a tracer span around the work.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.mobile.bizo.tattoolibrary.FilePicture;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.ReusableBitmapBuffer;
import com.mobile.bizo.tattoolibrary.ReusableLoadImageTask;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.File;
import java.io.IOException;

public class InpaintingLoadPhotoTask extends ReusableLoadImageTask {
    public InpaintingLoadPhotoTask(Uri photoUri, Context context, ReusableBitmapBuffer overrideDestBitmapBuffer) {
        super(photoUri, context, overrideDestBitmapBuffer);
    }

    public InpaintingLoadPhotoTask(Uri photoUri, Context context, Bitmap overrideDestBitmap, Bitmap overrideTempBitmap) {
        super(photoUri, context, overrideDestBitmap, overrideTempBitmap);
    }

    protected Bitmap createMaskBitmap(Bitmap imgBitmap) {
        Bitmap mask = InpaintingMainActivity.getSharedBitmap();
        long canvasSize = imgBitmap.getWidth() * imgBitmap.getHeight();
        // Scale down so that the image size fits into the shared bitmap's allocation
        double scale = Math.min(1, Math.sqrt((long)(mask.getAllocationByteCount() / 4) * 1.0F / canvasSize));
        // reconfigure reuses the shared allocation rather than creating a new bitmap, so the
        // returned mask is the same object that getSharedBitmap hands out.
        mask.reconfigure((int)(imgBitmap.getWidth() * scale), (int)(imgBitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mask);
        // Alpha 128 of 255 makes the red fill about half transparent.
        int maskColor = Color.argb(128, 255, 0, 0);
        canvas.drawColor(maskColor);
        // Detaches the canvas from the bitmap once the fill is drawn.
        canvas.setBitmap(null);
        return mask;
    }

    protected FilePicture buildMaskPicture(Picture source, Bitmap maskBitmap) throws IOException {
        // Saves the mask to a file and wraps it in a picture carrying the source's prompts
        File maskImageFile = new File(context.getFilesDir(), "maskPicture");
        SaveImageTask.compressToFile(context, maskBitmap, maskImageFile, Bitmap.CompressFormat.WEBP, false);
        FilePicture out = new FilePicture(maskImageFile, source.getName(), true, 0, true, false);
        // key2 and label carry the prompt and negative prompt that InpaintingPromptLoader stores
        // on each picture.
        out.setKey2(source.getKey2());
        out.setLabel(source.getLabel());
        return out;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Stopped after the superclass has finished its post-execute work, matching the start in
        // onPreExecute.
        TattooLibraryApp.tracer.stop("InpaintingLoadPhotoTask_working");
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        Void out = super.doInBackground(nothing);
        // A reload of a saved photo (restoring) is not a new pick: only a new pick gets a mask.
        if(result.isSuccess() && !restoring) {
            LoadImageTask.LoadResult loadResult = (LoadImageTask.LoadResult) result.getPayload();
            Bitmap maskBitmap = createMaskBitmap(loadResult.bitmap);
            try {
                // Replace the pending picture with the mask built from it
                MainActivity.setPendingTattoo(buildMaskPicture(MainActivity.getPendingTattoo(), maskBitmap));
            }
            catch(Exception e) {
                // Any exception from building or saving the mask replaces the successful load
                // result with an error result carrying this message.
                result = createResult(true, false, "Error preparing mask picture", null);
            }
        }

        return out;
    }

    @Override
    protected void onPreExecute() {
        // The span starts before the superclass's pre-execute work, so it also covers that work.
        TattooLibraryApp.tracer.start("InpaintingLoadPhotoTask_working");
        super.onPreExecute();
    }
}
