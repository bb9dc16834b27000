package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.ContentManager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * One downloadable content set: its id, where its ContentManager lives (provider), its refresh
 * interval and the worker that downloads it. downloadConfig schedules that worker with this object
 * parcelled into the work's input; the time of the last download is kept in preferences.
 */
public abstract class ContentBase implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String PREFS_NAME = "contentBase";
    static final String CONTENT_KEY = "contentHelper";
    static final String FORCE_KEY = "force";

    protected int id;
    protected ContentManagerProvider provider;

    protected ContentBase(int id, ContentManagerProvider provider) {
        this.id = id;
        this.provider = provider;
    }

    protected ContentBase(Parcel in) {
        id = in.readInt();
        provider = (ContentManagerProvider) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeSerializable(provider);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract String getTag();

    /** Time after which the content is due again; null: only when forced or never downloaded. */
    public Long getRefreshInterval() {
        return null;
    }

    protected abstract Class<? extends ListenableWorker> getWorkerClass();

    public ContentManager getContentManager(Application application) {
        return provider.getContentManager(application);
    }

    /** True when the content is due: never downloaded (or reset to 0), or its refresh interval passed. */
    public boolean isContentDue(Context context) {
        long last = getPreferences(context).getLong(getTag() + id, 0L);
        Long interval = getRefreshInterval();
        return last == 0L || (interval != null && System.currentTimeMillis() - last >= interval);
    }

    public void onDownloadFinished(Context context, boolean contentChanged) {
        setLastConfigUpdateTime(context, System.currentTimeMillis());
    }

    public void setLastConfigUpdateTime(Context context, long time) {
        getPreferences(context).edit().putLong(getTag() + id, time).apply();
    }

    /** Schedules the download worker after delayMs; without force it is skipped while the content is not due, with force it is made due. */
    public void downloadConfig(Context context, boolean force, long delayMs) {
        if (!force && !isContentDue(context)) {
            return;
        }
        if (force) {
            setLastConfigUpdateTime(context, 0L);
        }
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        Data input = new Data.Builder().putByteArray(CONTENT_KEY, bytes).putBoolean(FORCE_KEY, force).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getWorkerClass()).setInputData(input)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(context).enqueueUniqueWork(getTag() + id, ExistingWorkPolicy.REPLACE, request);
    }

    public void showAd(Context context, boolean force, long delayMs) { downloadConfig(context, force, delayMs); }

    /** Runs manager.update(force) on a background thread after delayMs. */
    public static void updateInBackground(final ContentManager manager, final boolean force, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        manager.update(force);
                    }
                }).start();
            }
        }, delayMs);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
