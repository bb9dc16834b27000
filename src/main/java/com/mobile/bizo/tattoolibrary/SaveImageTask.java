/*
 * Draws tattoo layers onto a base image and saves the result as a quality-100 JPEG plus a small
 * thumbnail. doInBackground borrows a working bitmap from resizer and reshapes it to the base
 * image. It draws the layers, filter, crop and optional watermark onto it, builds the thumbnail,
 * then stores the image through MediaStore from Android Q on, or otherwise as a picture file.
 * Success yields a SavedImage payload. Any throwable goes through handleSaveError into a failed
 * result carrying a SaveException.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mobile.bizo.common.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SaveImageTask extends ImageLoadTask {

    protected ImageItem source;
    protected List<PictureEditor> layers;
    protected BitmapPair resizer;
    protected PhotoFilter filter;
    protected TutorialRatio cropType;
    protected Point thumbSize;
    /**
     * Stays null unless setWatermarkRegion is called before the task runs; it is passed unchanged
     * to TattooView.drawTattoosOnto.
     */
    protected TattooRegion watermarkRegion;
    
    public SaveImageTask(Context context, ImageItem source, List<PictureEditor> layers, BitmapPair resizer, PhotoFilter filter, TutorialRatio cropType) {
        this(context, source, layers, resizer, filter, cropType, new Point(256, 256));
    }
    
    public SaveImageTask(Context context, ImageItem source, List<PictureEditor> layers, BitmapPair resizer, PhotoFilter filter, TutorialRatio cropType, Point thumbSize) {
        super(context, context.getString(R.string.save_wait));
        
        this.source = source;
        this.layers = layers;
        this.resizer = resizer;
        this.filter = filter;
        this.cropType = cropType;
        this.thumbSize = thumbSize;
    }

    private File saveJpeg(Bitmap bm, File f, boolean isSharedStorage) throws IOException {
        compressToFile(context, bm, f, CompressFormat.JPEG, isSharedStorage);
        return f;
    }

    /**
     * Throws IOException when encoding reports failure, so callers can delete the partial file.
     * With isSharedStorage set, the file is made readable to all and handed to the media scanner.
     * Any failure while closing is swallowed, so it cannot replace an earlier exception.
     */
    public static void compressToFile(Context context, Bitmap bm, File f, CompressFormat format, boolean isSharedStorage) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(f);
            if (!bm.compress(format, 100, os)) {
                throw new IOException("Bitmap could not be encoded");
            }
            os.flush();

            if (isSharedStorage) {
                f.setReadable(true, false);
                MediaUtils.scanFile(context, f.getAbsoluteFile());
            }
        } finally {
            try {
                os.close();
            } catch (Throwable e) {
            }
        }
    }

    protected Bitmap createThumbnail(Bitmap source) {
        try {
            Point dim = new Point(source.getWidth(), source.getHeight());
            
            // Shrinks only when a side exceeds thumbSize, dividing both sides by the larger ratio
            // to keep the aspect: 1000 x 500 with a 256 x 256 bound gives ratio 3.906 and a 256 x
            // 128 thumbnail.
            if(dim.x > thumbSize.x || dim.y > thumbSize.y) {
                float ratio = Math.max(dim.x * 1f / thumbSize.x, dim.y * 1f / thumbSize.y);
                dim.set((int)(dim.x / ratio), (int)(dim.y / ratio));
            }
            
            Bitmap result = Bitmap.createScaledBitmap(source, dim.x, dim.y, false);
            // When no scaling is needed, createScaledBitmap can hand back source itself, so a copy
            // keeps the thumbnail independent of the working bitmap.
            return result == source? source.copy(source.getConfig(), false) : result;
        } catch(Exception e) {
            // Return null if the thumbnail could not be created
            Log.e("SaveImageTask", "Exception while creating thumb", e);
            return null;
        }
    }

    @Override
    protected Void doInBackground(Void... v) {
        Bitmap bg = source.getBitmap();
        Bitmap bm = resizer.getBitmapFor(bg.getHeight(),bg.getWidth(), bg);
        Bitmap thumb = null;
        // Size and config are recorded before anything changes, so the finally block can return
        // the resizer's bitmap to that shape on success and failure alike; a null config is
        // recorded as ARGB_8888.
        Point bmSize = new Point(bm.getWidth(), bm.getHeight());
        Bitmap.Config bmConfig = bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888;
        try {
            tattooName = getSaveWaitMessage();
            publishProgress((Void) null);

            // Reshapes bm in place to the base image's size and config, reusing its memory; if the
            // allocation is too small this throws and ends in handleSaveError.
            bm.reconfigure(bg.getWidth(), bg.getHeight(), bg.getConfig());
            TattooView.drawTattoosOnto(bg, bm, source.getMatrix(), layers, filter, cropType, watermarkRegion);

            thumb = createThumbnail(bm);
            
            // From Android Q on, the image goes through MediaStore; earlier versions write a
            // picture file directly. Either helper returns null when nothing could be stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = saveToMediaStore(bm, CompressFormat.JPEG, thumb);
            } else {
                result = saveToFallbackFile(bm, CompressFormat.JPEG, thumb);
            }
            
            if (result == null)
                throw new Exception("Image could not be saved anywhere");
            
        } catch (Throwable e) {
            result = handleSaveError(e, thumb);
        } finally {
            // The size and config recorded before drawing are compared and set back.
            if (bm.getWidth() != bmSize.x || bm.getHeight() != bmSize.y || bm.getConfig() != bmConfig) {
                bm.reconfigure(bmSize.x, bmSize.y, bmConfig); // Restore bitmap dimensions
            }
        }
        return null;
    }
    
    protected String getSaveErrorMessage(){
        return context.getString(R.string.save_error);
    }
    
    protected String getSaveWaitMessage(){
        return context.getString(R.string.save_wait);
    }
    
    public TattooRegion getWatermarkRegion() {
        return watermarkRegion;
    }

    @Override
    protected void onProgressUpdate(Void... v) {
        // Reading the listener once into a local keeps the null check and the call on the same
        // object.
        TattooLoadListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onError(tattooName, progress);
        }
    }
    
    /**
     * Recycles any thumbnail already made, since no SavedImage will hold it. Reports the throwable
     * to the application's logger, which requires the application context to be a
     * TattooLibraryApp.
     */
    protected TaskResult handleSaveError(Throwable e, Bitmap thumb) {
        Log.e("SaveImageTask", "Exception while saving", e);

        // recycle thumb if the exception was later than when creating thumbnail
        if (thumb != null) {
            thumb.recycle();
        }

        // Report the exception
        ((TattooLibraryApp)context.getApplicationContext()).getAppLogger().logException(e);

        TaskResult result = new TaskResult(true, false, getSaveErrorMessage());
        result.setPayload(new SaveException(e));
        return result;
    }
    
    /**
     * Tries the public pictures location first and the app's own picture file second, skipping
     * files that could not be created. A file that fails to encode is deleted and the next one is
     * tried. Both are written as shared, so they become world-readable and are scanned. Returns
     * null when every attempt fails.
     */
    protected TaskResult saveToFallbackFile(Bitmap bitmap, CompressFormat format, Bitmap thumb) {
        String fileExt = format == CompressFormat.PNG? ".png" : ".jpg";
        File[] possibleOutputFiles = {
            PictureFilesManager.createPublicPictureFile(context, fileExt),
            PictureFilesManager.createPictureFile(context, fileExt)
        };
        
        for(File outputFile : possibleOutputFiles) {
            if(outputFile == null)
                continue;
            
            try {
                compressToFile(context, bitmap, outputFile, format, true);
                
                SavedImage result = new SavedImage(Uri.fromFile(outputFile), bitmap.getWidth(), bitmap.getHeight(), thumb);
                TaskResult taskResult = new TaskResult(true, true, null);
                taskResult.setPayload(result);
                return taskResult;
            } catch (IOException e) {
                // Delete the partially written file
                outputFile.delete();
            }
        }
        
        return null;
    }
    
    /**
     * Encodes into the app's picture file without scanning, then inserts it into MediaStore under
     * the relative pictures path. Returns null only when that file cannot be created or written.
     */
    protected TaskResult saveToMediaStore(Bitmap bitmap, CompressFormat format, Bitmap thumb) {
        String fileExt = format == CompressFormat.PNG? ".png" : ".jpg";
        File outputFile = PictureFilesManager.createPictureFile(context, fileExt);
        if(outputFile == null)
            return null;
        
        try {
            compressToFile(context, bitmap, outputFile, format, false);
        } catch (IOException e) {
            // Delete the partially written file
            outputFile.delete();
            return null;
        }
        
        String relativePicturesPath = PictureFilesManager.getRelativePicturesPath(context);
        String mimeType = format == CompressFormat.PNG? "image/png" : "image/jpeg";
        
        Uri sourceUri = null;
        try {
            sourceUri = MediaUtils.insertIntoMediaStore(context, outputFile, relativePicturesPath, outputFile.getName(), mimeType);
        } catch (IOException e) {
        }
        
        TaskResult result = new TaskResult(true, true, null);
        // A failed insertion still counts as success: the local file is kept, scanned, and its
        // file Uri returned.
        if(sourceUri == null) {
            // MediaStore insertion failed - keep the file and scan it
            sourceUri = Uri.fromFile(outputFile);
            MediaUtils.scanFile(context, outputFile);
        } else {
            // Delete original, uri is from mediastore
            outputFile.delete();
        }
        
        result.setPayload(new SavedImage(sourceUri, bitmap.getWidth(), bitmap.getHeight(), thumb));
        return result;
    }

    /**
     * Sets the watermark region for this task.
     * @param watermarkRegion region passed to tattoo drawing
     */
    public void setWatermarkRegion(TattooRegion watermarkRegion) {
        this.watermarkRegion = watermarkRegion;
    }

    /**
     * Result payload with the saved image's Uri, the full image's pixel size, and the thumbnail,
     * which is null when thumbnail creation failed.
     */
    public static class SavedImage implements Parcelable {
        public final Uri uri;
        public final int width, height; // In pixels
        public final Bitmap thumbnail;
        
        public SavedImage(Uri uri, int width, int height, Bitmap thumbnail) {
            super();
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.thumbnail = thumbnail;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeParcelable(thumbnail, flags);
        }
        
        public static final Parcelable.Creator<SavedImage> CREATOR = new Parcelable.Creator<SavedImage>() {

            @Override
            public SavedImage createFromParcel(Parcel source) {
                return new SavedImage(source);
            }

            @Override
            public SavedImage[] newArray(int size) {
                return new SavedImage[size];
            }
            
        };
        
        /**
         * Fields must be read in the order writeToParcel writes them: uri, width, height,
         * thumbnail.
         */
        protected SavedImage(Parcel in) {
            uri = in.readParcelable(Uri.class.getClassLoader());
            width = in.readInt();
            height = in.readInt();
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        }

    }
    
    public class SaveException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public SaveException(Throwable e) {
            super(e);
        }
    }
}
