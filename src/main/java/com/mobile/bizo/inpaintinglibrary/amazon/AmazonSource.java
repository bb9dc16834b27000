/*
 * Wraps the item list as a content set that can be parcelled into a background worker.
 * DownloadingService rebuilds the set from the parcel through CREATOR. The serializable Provider
 * carried inside it then finds the live items manager in the application object. The constructor
 * taking an index attaches that Provider.
 */
package com.mobile.bizo.inpaintinglibrary.amazon;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.mobile.bizo.common.ContentManager;
import com.mobile.bizo.content.ContentBase;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentManagerProvider;
import com.mobile.bizo.inpaintinglibrary.InpaintingBaseActivity;

/**
 * The app's Amazon items as a content set: showAd/downloadConfig refresh the items of
 * InpaintingBaseActivity.getAmazonItems() in a worker.
 */
public class AmazonSource extends ContentBase {
    private static final long serialVersionUID = 1L;

    /**
     * Handed to the worker through getCreator, so the unparcelled object is an AmazonSource and
     * not a plain ContentBase.
     */
    public static final Parcelable.Creator<AmazonSource> CREATOR = new Parcelable.Creator<AmazonSource>() {
        @Override
        public AmazonSource createFromParcel(Parcel source) {
            return new AmazonSource(source);
        }

        @Override
        public AmazonSource[] newArray(int size) {
            return new AmazonSource[size];
        }
    };

    /**
     * Serializable, so it can travel with the parcelled set. It holds no state and reaches the
     * live manager through getAmazonItems.
     */
    static class Provider implements ContentManagerProvider {
        private static final long serialVersionUID = 1L;

        @Override
        public ContentManager getContentManager(Application application) {
            return ((InpaintingBaseActivity) application).getAmazonItems();
        }
    }

    /**
     * It must stay public, static and keep this two-argument constructor, because WorkManager's
     * default factory creates workers by reflection with exactly these arguments.
     */
    public static class DownloadingService extends ContentDownloadingService {
        public DownloadingService(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        protected Parcelable.Creator<? extends ContentBase> getCreator() {
            return CREATOR;
        }
    }

    public AmazonSource(int index) {
        super(index, new Provider());
    }

    /**
     * Restores the fields that ContentBase wrote, the provider among them. This is what CREATOR
     * calls.
     */
    protected AmazonSource(Parcel in) {
        super(in);
    }

    @Override
    protected String getTag() {
        return "AmazonSource";
    }

    @Override
    protected Class<? extends ListenableWorker> getWorkerClass() {
        return DownloadingService.class;
    }
}
