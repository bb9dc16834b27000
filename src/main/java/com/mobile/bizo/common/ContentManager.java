package com.mobile.bizo.common;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one content set from the content server and caches it in the app's files dir:
 * optionally a config text first, then the content (a JSON array of items when there are
 * sources), and for each item and {@link ContentSource} the file named by the item's field
 * source.name, whose local path is written into the item under source.getPathKey().
 * Relative URLs are resolved against "https://" + AppLibraryApp.serverHost.
 */
public class ContentManager {
    protected static final int TIMEOUT_MS = 15000;

    public static class ContentConfig {
        public final String[] configUrls;
        public final String[] contentUrls;
        /** With config URLs: the content is downloaded again only when the config text changed. */
        public final boolean contentOnConfigChange;
        /** Download the files the items name for the sources. */
        public final boolean downloadSourceFiles;

        public ContentConfig(String[] configUrls, String[] contentUrls) {
            this(configUrls, true, true, contentUrls);
        }

        public ContentConfig(String[] configUrls, boolean contentOnConfigChange, boolean downloadSourceFiles, String[] contentUrls) {
            this.configUrls = configUrls;
            this.contentOnConfigChange = contentOnConfigChange;
            this.downloadSourceFiles = downloadSourceFiles;
            this.contentUrls = contentUrls;
        }
    }

    /** A file per content item, stored in dir; an item whose required file fails is left out. */
    public static class ContentSource {
        protected final String name;
        protected final File dir;
        protected final boolean required;

        public ContentSource(String name, File dir, boolean required) {
            this.name = name;
            this.dir = dir;
            this.required = required;
        }

        public String getPathKey() {
            return name + "_filepath";
        }
    }

    protected final Context context;
    protected final ContentConfig config;
    protected final String tag;
    protected final File cacheDir;
    protected final List<ContentSource> sources = new ArrayList<ContentSource>();
    protected volatile boolean downloading;

    public ContentManager(Context context, String[] urls, String tag) {
        this(context, new ContentConfig(new String[0], urls), tag);
    }

    public ContentManager(Context context, ContentConfig config, String tag) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.tag = tag;
        this.cacheDir = new File(this.context.getFilesDir(), "content_" + tag);
    }

    public List<ContentSource> getSources() {
        return sources;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** Cached config text, or null before the first successful update. */
    public String getConfig() {
        return readCache("config");
    }

    /** Cached content text, or null before the first successful update. */
    public String getContent() {
        return readCache("content");
    }

    /** Absolute URLs stay; others become "https://" + AppLibraryApp.serverHost + "/" + url. */
    public static String resolveUrl(String url) {
        return url.contains("://") ? url : "https://" + AppLibraryApp.serverHost + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Downloads and caches the content set (blocking; call off the main thread). Every URL list is
     * tried in order until one answers. Returns true when the cached content changed; on any
     * failure the cache stays as it was.
     */
    public synchronized boolean update(boolean force) {
        String configText = null;
        if (config.configUrls.length > 0) {
            configText = download(config.configUrls);
            if (configText == null || (config.contentOnConfigChange && !force && configText.equals(getConfig()) && getContent() != null)) {
                return false;
            }
        }
        String content = download(config.contentUrls);
        if (content == null) {
            return false;
        }
        if (config.downloadSourceFiles && !sources.isEmpty()) {
            try {
                content = downloadSourceFiles(new JSONArray(content)).toString();
            } catch (JSONException e) {
                Logger.warn(tag, "Content is not a JSON array", e);
                return false;
            }
        }
        boolean changed = !content.equals(getContent());
        cacheDir.mkdirs();
        try {
            if (configText != null) {
                writeCache("config", configText);
            }
            writeCache("content", content);
        } catch (IOException e) {
            Logger.warn(tag, "Caching content failed", e);
            return false;
        }
        return changed;
    }

    protected JSONArray downloadSourceFiles(JSONArray items) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean complete = true;
            for (ContentSource source : sources) {
                String url = item.optString(source.name);
                File file = new File(source.dir, StringUtils.hash(url));
                try {
                    if (url.isEmpty()) {
                        throw new IOException("No " + source.name);
                    }
                    if (!file.exists()) {
                        source.dir.mkdirs();
                        File part = new File(source.dir, file.getName() + ".part");
                        try (InputStream in = open(resolveUrl(url)).getInputStream()) {
                            FileUtils.copy(in, new FileOutputStream(part));
                        }
                        part.renameTo(file);
                    }
                    item.put(source.getPathKey(), file.getAbsolutePath());
                } catch (IOException e) {
                    Logger.warn(tag, "Downloading " + source.name + " failed", e);
                    complete &= !source.required;
                }
            }
            if (complete) {
                result.put(item);
            }
        }
        return result;
    }

    protected String download(String[] urls) {
        for (String url : urls) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copy(open(resolveUrl(url)).getInputStream(), out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.warn(tag, "Downloading " + url + " failed", e);
            }
        }
        return null;
    }

    /** Opens a GET connection; throws unless the server answers 200. */
    protected HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    protected String readCache(String name) {
        File file = new File(cacheDir, name);
        if (!file.exists()) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(new FileInputStream(file), out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    protected void writeCache(String name, String text) throws IOException {
        OutputStream out = new FileOutputStream(new File(cacheDir, name));
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
