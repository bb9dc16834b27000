/*
 * Copies a source file into app-private storage, then POSTs that copy and any extra files as one
 * raw body to the app's feedback URL on a background thread. doInBackground makes the copy, calls
 * uploadFiles and deletes the copy afterwards. uploadFiles puts the encoded record key, a hash of
 * it and each file's size into the query string, so the receiver can split the joined bytes back
 * into files. A response body equal to "ok", ignoring case, counts as success, though
 * doInBackground does not use that result.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.StringUtils;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.LinkedHashMap;

public class FeedbackUploadTask extends AsyncTask {
	
	protected Context context;

	protected File sourceFile;

	protected File[] extraFiles;

	protected String recordKey;
	
	public FeedbackUploadTask(Context context, String recordKey, File sourceFile, File...extraFiles) {
		this.context = context;
		this.recordKey = recordKey;
		this.sourceFile = sourceFile;
		this.extraFiles = extraFiles;
	}
	
	private static final String UTF8_ENCODING = "UTF-8";

	/**
	 * The hash is StringUtils.hash of the record key placed between fixed prefix and suffix
	 * strings.
	 */
	private static String computeHash(String recordKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("<salt-prefix>").append(recordKey).append("<salt-suffix>");
		return StringUtils.hash(sb.toString());
	}
	
	protected File getFeedbackFile() {
		return new File(context.getFilesDir(), "feedback");
	}
	
	protected boolean uploadFiles(final File copy, final File...files) {
		TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
		DataOutputStream outputStream = null;
		HttpURLConnection urlConnection = null;
		FileInputStream fileInputStream = null;
		BufferedReader rd = null;
		
		try {
			List<File> filesToSend = new ArrayList<File>();
			filesToSend.add(copy);
			filesToSend.addAll(Arrays.asList(files));
			
			// Keyed by absolute path in list order, the order the sizes are numbered in.
			LinkedHashMap<String, Long> paths = new LinkedHashMap<String, Long>();
			
			String size = "";
			int i = 0;
			long totalSize = 0;
			
			// Missing or zero-length files are skipped without taking an index, so the numbers
			// count only files that are sent.
			for (File file : filesToSend) {
				if (file.exists() && file.length() > 0) {
					long fileSize = file.length();
					
					paths.put(file.getAbsolutePath(), fileSize);
					size += "file" + i++ + "=" + fileSize + "&";
					totalSize += fileSize;
				}
			}
			
			// Drops the trailing '&'. For a 500-byte copy, an empty extra and a 200-byte extra
			// this gives "file0=500&file1=200", with totalSize 700.
			size = size.substring(0, size.length() - 1);
			String id = URLEncoder.encode(recordKey, UTF8_ENCODING);
			String hash = computeHash(recordKey);
			String targetUrl = app.getFeedbackUrl();
			String address = String.format(Locale.US, "%s?id=%s&%s&hash=%s", targetUrl, id, size, hash);
			URL url = new URL(address);
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);

			// Fixed-length streaming needs the exact body length in advance, so totalSize must
			// match the bytes written below, in the same map order.
			urlConnection.setFixedLengthStreamingMode(totalSize);
			urlConnection.setRequestMethod("POST");

			byte[] buffer = new byte[1024 * 100];
			
			outputStream = new DataOutputStream(urlConnection.getOutputStream());
			for (String path : paths.keySet()) {
				
				fileInputStream = new FileInputStream(path);

				// Each read is capped by what available() reports and by the 100 KB buffer, and
				// the loop ends when a read returns zero or less.
				int bytesRead = fileInputStream.read(buffer, 0, Math.min(fileInputStream.available(), buffer.length));
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					bytesRead = fileInputStream.read(buffer, 0, Math.min(fileInputStream.available(), buffer.length));
				}

				try {
					fileInputStream.close();
				} catch (Exception e) {
				}
			}

			outputStream.flush();
			
			try {
				outputStream.close();
			} catch (Exception e) {}
			
			StringBuilder sb = new StringBuilder();
			String response;
			try {
				// Reply lines are joined with "\n" and get no trailing newline, so a single-line
				// "ok" compares equal at the return.
				rd  = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				boolean first = true;
				while ((line = rd.readLine()) != null) {
					if(!first) {
						sb.append("\n");
					} else {
						first = false;
					}
					sb.append(line);
				}
					
				response = sb.toString();
			} finally {
				try {
					rd.close();
				} catch (Exception e) {}
			}
			
			Logger.debug("test", "response="+response);
			return "ok".equalsIgnoreCase(response);
		} catch (Throwable e) {
			try {
				outputStream.close();
			} catch (Exception e1) {}
			Logger.error("test", "Error while uploading file", e);
		} finally {
			try {
				urlConnection.disconnect();
			} catch (Exception e) {}
			try {
				fileInputStream.close();
			} catch (Exception e) {}
		}

		return false;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		File copy = getFeedbackFile();
		
		// A copy left behind by an earlier run stops this task; nothing is uploaded and the copy
		// is not deleted.
		if(copy.exists()) {
			Logger.warn("test", "copy already exists, aborting");
			return null;
		}
		
		try {
			try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(sourceFile))) {
				FileUtils.copy(in, new FileOutputStream(getFeedbackFile()));
			}
		} catch (Exception e) {
			Logger.error("test", "copy exception", e);
			copy.delete();
			return null;
		}
		
		uploadFiles(copy, extraFiles);
		
		// The copy is deleted whether or not the upload succeeded.
		copy.delete();
		
		return null;
	}

}
