/*
 * Parcelable holder for an image's URI, an optional decoded bitmap, its size and rotation, and a
 * transform matrix. setBitmap makes width and height follow the bitmap, though they can also be
 * set on their own. Parcelling writes the URI, the three ints and an optional matrix as a flag
 * followed by nine values. The bitmap is not written, so an item read back from a parcel has a
 * null bitmap and must be decoded again.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem implements Parcelable {
    /**
     * Flag written before the matrix so the reader knows whether nine floats follow.
     */
    private static final int NO_MATRIX = 0;
    private static final int HAS_MATRIX = 1;

    private Bitmap bitmap;
    private int height;
    private int rotation;
    private int width;
    private Matrix matrix;
    private Uri uri;

    public ImageItem(Uri uri) {
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Uri getUri() {
        return uri;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateSize();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void updateSize() {
        // A null bitmap resets both dimensions to 0.
        setWidth( bitmap != null ? bitmap.getWidth() : 0 );
        setHeight( bitmap != null ? bitmap.getHeight() : 0 );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel reads are positional, so the order here must match the Parcel constructor
        // exactly.
        dest.writeParcelable(uri, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);

        if (matrix != null) {
            dest.writeInt(HAS_MATRIX);
            // Matrix.getValues fills the 3x3 matrix in row-major order, so nine floats capture all
            // of it.
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            dest.writeFloatArray(matrixValues);
        } else {
            dest.writeInt(NO_MATRIX);
        }
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    public ImageItem(Parcel in) {
        // Reads the URI with Uri's class loader, then the remaining fields in the order
        // writeToParcel wrote them.
        this((Uri)in.readParcelable(Uri.class.getClassLoader()));
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        // With NO_MATRIX, the matrix field stays null.
        if (in.readInt() == HAS_MATRIX) {
            float[] matrixValues = in.createFloatArray();
            matrix = new Matrix();
            matrix.setValues(matrixValues);
        }
    }
}
