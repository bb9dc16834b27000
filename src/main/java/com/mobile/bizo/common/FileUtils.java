package com.mobile.bizo.common;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy, move and delete.
 */
public class FileUtils {

    private FileUtils() {
    }

    /** Copies everything from in to out and closes both, also on failure. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copy(in, out);
    }

    /** Deletes the directory with everything in it; failures are ignored. */
    public static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Moves the file of a file: Uri into dir (rename, or copy and delete across storages) and
     * scans the new file. Failures are logged, not thrown.
     */
    public static void moveFileToDirectory(Context context, File dir, Uri file) {
        File src = new File(file.getPath());
        File dst = new File(dir, src.getName());
        try {
            dir.mkdirs();
            if (!src.renameTo(dst)) {
                copyFile(src, dst);
                src.delete();
            }
            MediaUtils.scanFile(context, dst);
        } catch (IOException e) {
            Logger.warn("FileUtils", "Moving " + src + " failed", e);
        }
    }

    /**
     * Sets RELATIVE_PATH to newRelativePath on the rows of collection whose RELATIVE_PATH matches
     * the LIKE pattern (API 29+; no-op below).
     */
    public static void moveMediaStoreFiles(Context context, Uri collection, String likePattern, String newRelativePath) {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, newRelativePath);
        context.getContentResolver().update(collection, values, MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] { likePattern });
    }
}
