/*
 * Runs one background download pass at a time for the app's shared loader, the instance that
 * scheduleUpdate takes from TattooLibraryApp. update starts a worker thread only when none is
 * running, and otherwise just records a force request. The worker first refreshes the config when
 * it is forced or stale, then repeatedly asks nextMissing for a file to fetch. Each file goes to a
 * .tmp file and is renamed into place. Results are posted to the main thread. The viewed queue is
 * guarded by the object's lock, so viewing a tattoo during a pass reorders the remaining
 * downloads.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads the extra (remote) tattoos in the background: first the config (at most once a day
 * unless forced), from AppLibraryApp.serverHost, reloading the catalogue with it, then every tattoo file not yet present, the
 * ones the user has seen first. Each finished file is announced to the listener and to the LocalStore.
 */
public class ExtraTattoosLoader {
    /**
     * Name of the config file stored locally, and also the remote name when test mode is off.
     */
    public static final String CONFIG_FILE = "config.txt";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    private static final long CONFIG_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String PREFS_NAME = "extraTattoos";
    /**
     * Holds the time of the last config that was successfully renamed into place. The default of 0
     * makes the first run count as stale.
     */
    private static final String CONFIG_TIME_KEY = "configTime";

    public interface ExtraTattoosListener {
        void onExtraTattooChanged(String tattooId, boolean isAccessible);
    }

    private final Context context;
    /**
     * Delayed updates and listener notifications both run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Most recently viewed first, with at most one entry per name. It is only touched under this
     * object's lock.
     */
    private final LinkedList<String> viewed = new LinkedList<String>();
    private ExtraTattoosListener listener;
    /**
     * Volatile because the worker writes it and other threads read it through
     * isConfigDownloadInProgress.
     */
    private volatile boolean configDownloadInProgress;
    private boolean running;
    private boolean forceConfig;
    /**
     * Only the worker reads and writes this. It is set even when the download fails.
     */
    private boolean configAttempted;

    public ExtraTattoosLoader(Context context) {
        // work and notifyAvailable cast this context to TattooLibraryApp.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts an update of the app's loader after delayMs, unless new tattoos' download is off in the
     * settings; force downloads the config even when it is fresh.
     */
    public static void scheduleUpdate(Context context, final boolean force, long delayMs) {
        // The setting is checked only when the update is scheduled, not when the delayed runnable
        // runs.
        if (!SettingsFragment.isDownloadEnabled(context)) {
            return;
        }
        final ExtraTattoosLoader loader = ((TattooLibraryApp) context.getApplicationContext()).getExtraTattoos();
        loader.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loader.update(force);
            }
        }, delayMs);
    }

    public void setListener(ExtraTattoosListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the tattoo to the front of the download queue.
     */
    public synchronized void markViewed(String tattooName) {
        // Removing before adding keeps each name once. Viewing A, then B, then A gives [A, B].
        viewed.remove(tattooName);
        viewed.addFirst(tattooName);
        // Starts a pass if none is running. A running pass reads the new order at its next
        // nextMissing call.
        update(false);
    }

    public boolean isConfigDownloadInProgress() {
        return configDownloadInProgress;
    }

    public synchronized void update(boolean force) {
        // OR-ing keeps a force request alive through later non-forced calls until work consumes
        // it.
        forceConfig |= force;
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work();
                } finally {
                    // Cleared under the lock that update checks, so the next update after this
                    // point starts a new thread.
                    synchronized (ExtraTattoosLoader.this) {
                        running = false;
                    }
                }
            }
        }, "ExtraTattoosLoader").start();
    }

    protected String getConfigUrl() {
        boolean testMode = UsageManager.isExtraTattoosTestModeEnabled(context);
        // In test mode the remote name is configTest.txt, but the file is still saved locally as
        // config.txt.
        return "https://" + AppLibraryApp.serverHost + "/tattoo/extraTattoos/" + (testMode ? "configTest.txt" : CONFIG_FILE);
    }

    private void work() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean force;
        synchronized (this) {
            // Reading and clearing the flag together under the lock keeps one request from being
            // consumed twice.
            force = forceConfig;
            forceConfig = false;
        }
        // Without force the config is tried once per process, so browsing offline does not retry it
        // for every viewed tattoo.
        if (force || (!configAttempted && System.currentTimeMillis() - prefs.getLong(CONFIG_TIME_KEY, 0) > CONFIG_MAX_AGE_MILLIS)) {
            configAttempted = true;
            configDownloadInProgress = true;
            try {
                File config = new File(AppConsts.getExtraTattoosDir(context), CONFIG_FILE);
                // The temp file plus rename keeps a partial download from replacing the config. If
                // the rename fails, the time is not saved and the categories are not refreshed.
                File temp = new File(config.getPath() + ".tmp");
                FileDownloader.downloadFile(context, Uri.parse(getConfigUrl()), temp);
                if (temp.renameTo(config)) {
                    prefs.edit().putLong(CONFIG_TIME_KEY, System.currentTimeMillis()).apply();
                    ((TattooLibraryApp) context).getTattooStore().refreshCategories();
                }
            } catch (IOException e) {
                // Only IOException is caught here. The saved time stays unchanged.
                Logger.warn("ExtraTattoosLoader", "Config download failed", e);
            } finally {
                configDownloadInProgress = false;
            }
        }

        // Built after the config step, so entries added by a new config are included.
        List<FilePicture> tattoos = new ExtraTattoosContentHelper().buildTattoos(context);
        int available = 0;
        FilePicture next;
        // Each pass through the loop tries one tattoo once and then removes it from this local
        // list. A failed file is therefore not retried in the same run, and the loop ends once no
        // missing tattoo with a source remains.
        while ((next = nextMissing(tattoos)) != null) {
            try {
                File temp = new File(next.getFile().getPath() + ".tmp");
                FileDownloader.downloadFile(context, Uri.parse(next.getSource()), temp);
                if (temp.renameTo(next.getFile())) {
                    notifyAvailable(next);
                }
            } catch (Exception e) {
                // Any exception is caught per file, so one failure does not stop the rest.
                Logger.warn("ExtraTattoosLoader", "Download of " + next.getName() + " failed", e);
            }
            tattoos.remove(next);
        }
        // A fresh list is counted here, so files downloaded in earlier runs count as well.
        for (FilePicture picture : new ExtraTattoosContentHelper().buildTattoos(context)) {
            if (picture.isAvailable(context)) {
                available++;
            }
        }
        // The dialog flag is raised only when the count grows. For example, with 10 stored and 12
        // now, the flag is set and 12 is stored. A lower count is just stored.
        if (available > UsageManager.getExtraTattoosDownloadedCount(context)) {
            UsageManager.setShowExtraTattoosDownloadedDialog(context, true);
        }
        UsageManager.setExtraTattoosDownloadedCount(context, available);
    }

    /**
     * The next tattoo without its file that has a source: viewed ones first.
     */
    private synchronized FilePicture nextMissing(List<FilePicture> tattoos) {
        List<FilePicture> missing = new ArrayList<FilePicture>();
        for (FilePicture picture : tattoos) {
            // Missing means the file is not available and a source URL exists. The list order is
            // kept.
            if (!picture.isAvailable(context) && picture.getSource() != null) {
                missing.add(picture);
            }
        }
        // Viewed names are the outer loop, so the most recent one wins. With viewed [C, A] and
        // missing [A, B, C], C is returned.
        for (String name : viewed) {
            for (FilePicture picture : missing) {
                if (picture.getName().equals(name)) {
                    return picture;
                }
            }
        }
        // With no viewed match, the first missing tattoo in list order is returned.
        return missing.isEmpty() ? null : missing.get(0);
    }

    private void notifyAvailable(final FilePicture picture) {
        // Posted so the listener and LocalStore.onFileAvailable run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onExtraTattooChanged(picture.getName(), true);
                }
                ((TattooLibraryApp) context).getLocalStore().onFileAvailable(picture.getFile());
            }
        });
    }
}
