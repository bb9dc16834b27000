/*
 * A Picture backed by a local file, which counts as available when the file exists and is
 * non-empty. getState compares a stored checksum with one computed from the file and classifies it
 * as UP_TO_DATE, STALE, MISSING or UNKNOWN. Thumbnails and streams are read from the same file.
 * name2, source and checksum are metadata set after construction.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.bizo.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePicture extends Picture {
	/**
	 * MISSING means no usable file; UNKNOWN means the file exists but no checksum is stored or
	 * computing one failed.
	 */
	public enum PictureState {
		UP_TO_DATE,
		STALE,
		MISSING,
		UNKNOWN;
	}

	protected File file;
	protected String name2;
	protected String source;
	protected String checksum;
	
	public FilePicture(File file, String name, boolean editable, int priority, boolean colored, boolean isNew) {
		super(name, editable, priority, colored, isNew);
		this.file = file;
	}
	
	@Override
	public boolean isAvailable(Context context) {
		// A zero-length file counts as unavailable, as does a null file.
		return file != null && file.exists() && file.length() > 0;
	}

	public File getFile() {
		return file;
	}

	public String getName2() {
		return name2;
	}

	public String getSource() {
		return source;
	}

	public String getChecksum() {
		return checksum;
	}

    public PictureState getState(Context context) {
        if (!isAvailable(context)) {
            return PictureState.MISSING;
        }

        if (TextUtils.isEmpty(getChecksum())) {
            // can't really verify anything
            return PictureState.UNKNOWN;
        }

        String expectedChecksum = getChecksum();
        String actualChecksum;
        try {
            actualChecksum = StringUtils.calculateChecksum(getFile());
        } catch (IOException e) {
            Log.e("FilePicture", "Calculating checksum has failed", e);
            return PictureState.UNKNOWN;
        }

        // The comparison ignores case, so checksums that differ only in letter case still match.
        if (expectedChecksum.equalsIgnoreCase(actualChecksum)) {
            return PictureState.UP_TO_DATE;
        } else {
            return PictureState.STALE;
        }
    }

	@Override
	public Bitmap createThumbnail(Context context) {
		return loadFileBitmap(context, file);
	}

	@Override
	public InputStream openStream(Context context) {
		return openFileStream(file);
	}

    /**
     * Returns null when the file can't be opened; the error is only logged.
     */
    protected InputStream openFileStream(File file) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
        } catch (IOException e) {
            Log.e("FilePicture", "Error while opening file", e);
        }
        return input;
    }

    /**
     * Writes name2, not the name passed to the Picture constructor.
     */
    public void setName(String name) {
		this.name2 = name;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
