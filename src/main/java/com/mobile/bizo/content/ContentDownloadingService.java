/*
 * A WorkManager worker that rebuilds the ContentBase which downloadConfig marshalled into the
 * input data, using the subclass's Creator. It then gets that content's ContentManager and runs
 * update on a new thread, setting a SettableFuture when the thread finishes. Subclasses must
 * return a Creator for the same ContentBase type that schedules this worker.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ContentManager;

/**
 * Worker that restores the ContentBase from its input data and downloads its content set.
 */
public abstract class ContentDownloadingService extends ListenableWorker {
    protected Data jobExtras;

    public ContentDownloadingService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The input data is kept both to decode the content and to read the force flag later on
        // the download thread.
        jobExtras = workerParams.getInputData();
    }

    protected abstract Parcelable.Creator<? extends ContentBase> getCreator();

    /** The parcelled ContentBase of the work, or null when there is none. */
    protected ContentBase readContentHelper(Data extras) {
        byte[] bytes = extras != null ? extras.getByteArray(ContentBase.CONTENT_KEY) : null;
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is reset to 0 and createFromParcel
            // reads fields in the order writeToParcel wrote them.
            parcel.setDataPosition(0);
            return getCreator().createFromParcel(parcel);
        } finally {
            // Recycled in finally so the parcel returns to the pool even when the creator throws.
            parcel.recycle();
        }
    }

    /** Downloads the content set with ContentManager.update, unless a download is running. */
    @Override
    public ListenableFuture<Result> startWork() {
        final SettableFuture<Result> result = SettableFuture.create();
        final ContentBase content = readContentHelper(jobExtras);
        if (content == null) {
            // Without parcelled content the work fails at once and no thread is started.
            result.set(Result.failure());
            return result;
        }
        final ContentManager manager = content.getContentManager((Application) getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                // When a download is already running, update is skipped and changed stays false,
                // yet onDownloadFinished still runs and success is reported.
                if (!manager.isDownloading()) {
                    manager.setDownloading(true);
                    try {
                        changed = manager.update(jobExtras.getBoolean(ContentBase.FORCE_KEY, false));
                    } finally {
                        manager.setDownloading(false);
                    }
                }
                // Stores the current time as the last download time, so isContentDue counts the
                // refresh interval from now.
                content.onDownloadFinished(getApplicationContext(), changed);
                result.set(Result.success());
            }
        }).start();
        return result;
    }
}
