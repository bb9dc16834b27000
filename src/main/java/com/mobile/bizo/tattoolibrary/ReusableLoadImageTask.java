package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.mobile.bizo.common.BitmapUtils;

import java.io.InputStream;

/**
 * Loads like LoadImageTask, but decodes into the given bitmaps instead of allocating: the photo is
 * decoded into the destination (sampled down to fit it) and, when it has to be rotated, drawn
 * rotated into the temporary bitmap, which then holds the result.
 */
public class ReusableLoadImageTask extends LoadImageTask {
    protected ReusableBitmapBuffer buffer;
    protected Bitmap destBitmap;
    protected Bitmap tempBitmap;
    protected boolean recycleBitmaps = true;

    public ReusableLoadImageTask(Uri imageUri, Context context, ReusableBitmapBuffer buffer) {
        this(imageUri, context, buffer.getPrimary(), buffer.getSecondary());
        this.buffer = buffer;
        // The shared buffers must survive every load.
        this.recycleBitmaps = false;
    }

    public ReusableLoadImageTask(Uri imageUri, Context context, Bitmap destBitmap, Bitmap tempBitmap) {
        super(imageUri, context, false);
        this.destBitmap = destBitmap;
        this.tempBitmap = tempBitmap;
    }

    /**
     * Decoding into an existing bitmap of another size (inBitmap, reconfigure) needs API 19.
     */
    public static boolean isReusableSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Whether the Uri's data decodes as an image (bounds only).
     */
    public static boolean isValidImage(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Whether the destination bitmap may be recycled when the rotated photo does not fit the
     * temporary bitmap and a new one has to be made.
     */
    public void setRecycleBitmaps(boolean recycleBitmaps) {
        this.recycleBitmaps = recycleBitmaps;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Uri imageUri = resolveUri(sourceUri);
        if (imageUri == null || !isValidImage(context, imageUri)) {
            result = createResult(true, false, context.getString(AppResources.StringRes.loading_error), null);
            return null;
        }

        Bitmap bitmap;
        try {
            BitmapUtils.decodeUriInto(context, imageUri, destBitmap, tempBitmap);
            bitmap = rotate(destBitmap, imageUri);
        } catch (Exception e) {
            Log.e("ReusableLoadImageTask", "Loading into the given bitmaps failed", e);
            result = createResult(true, false, context.getString(AppResources.StringRes.loading_error), null);
            return null;
        }

        boolean photoCopyCreated = createPhotoCopy(imageUri);
        result = createResult(true, true, null, new LoadResult(bitmap, buffer, photoCopyCreated ? photoCopy : null));
        return null;
    }

    /**
     * Applies the EXIF orientation and the requested rotation, into tempBitmap when it can hold the
     * result.
     */
    protected Bitmap rotate(Bitmap decoded, Uri imageUri) {
        Matrix m = getExifMatrix(context, imageUri, decoded);
        if (rotation != null) {
            m.postRotate(rotation.degrees);
        }
        if (m.isIdentity()) {
            return decoded;
        }
        RectF bounds = new RectF(0, 0, decoded.getWidth(), decoded.getHeight());
        m.mapRect(bounds);
        int width = Math.round(bounds.width());
        int height = Math.round(bounds.height());
        if ((long) width * height * 4 > tempBitmap.getAllocationByteCount()) {
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
            if (recycleBitmaps && rotated != decoded) {
                decoded.recycle();
            }
            return rotated;
        }
        tempBitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.translate(-bounds.left, -bounds.top);
        canvas.concat(m);
        canvas.drawBitmap(decoded, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(null);
        return tempBitmap;
    }
}
