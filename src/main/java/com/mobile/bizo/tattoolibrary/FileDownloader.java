/*
 * Downloads a URL to a local file, streaming it in 10240-byte chunks over a URLConnection with
 * 5-second connect and read timeouts. An optional listener gets the running byte count and can
 * cancel. On any error or cancellation, the partly written target file is deleted and the error is
 * rethrown, so a returned file holds the whole stream.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    public static interface DownloadListener {
        /**
         * @return true if download should be canceled
         */
        boolean onProgress(Uri fileUri, File targetFile, int newTotalByteCount);
    }

    public static File downloadFile(Context ctx, Uri fileUri, File target) throws IOException {
        return downloadFileWithListener(ctx, fileUri, target, null);
    }

    public static File downloadFileWithListener(Context ctx, Uri fileUri, File target, DownloadListener listener) throws IOException {
        // a directory target gets the last path segment of the uri as file name
        File targetFile;
        if (target.isDirectory()) {
            // For example, a uri ending in /tattoos/rose.png and a directory dir give
            // dir/rose.png.
            targetFile = new File(target, fileUri.getLastPathSegment());
        } else {
            targetFile = target;
        }

        BufferedInputStream bis = null;
        OutputStream os = null;
        try {
            URL url = new URL(fileUri.toString());
            URLConnection c = url.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.connect();

            bis = new BufferedInputStream(c.getInputStream());
            os = new FileOutputStream(targetFile);

            int repeat;
            byte data[] = new byte[10240];
            int totalCount = 0;
            while ((repeat = bis.read(data)) != -1) {
                totalCount += repeat;
                os.write(data, 0, repeat);
                if (listener != null) {
                    // The listener runs after each chunk is written; returning true throws, which
                    // reaches the catch block and deletes the partial file.
                    if (listener.onProgress(fileUri, targetFile, totalCount)) {
                        throw new IOException("Downloading cancelled");
                    }
                }
            }
            os.flush();
        } catch (Throwable t) {
            try { bis.close(); } catch (Throwable e) { }
            try { os.close(); } catch (Throwable e) { }
            // Deleting here keeps a truncated file from looking like a finished download.
            targetFile.delete();
            throw t;
        } finally {
            // Runs on both paths; when the catch block has already closed the streams, any errors
            // from the second close are swallowed.
            try { bis.close(); } catch (Throwable e) { }
            try { os.close(); } catch (Throwable e) { }
        }

        return targetFile;
    }
}
