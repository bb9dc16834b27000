/*
 * Base AsyncTask for loading a named tattoo and handing a TaskResult to a TattooLoadListener;
 * subclasses supply doInBackground. Whether the task finishes or is cancelled, deliverResult
 * passes the result field to the listener and then drops both references.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ImageLoadTask extends AsyncTask<Void, Void, Void> implements TattooLoadSource {
    protected Context context;
    protected String tattooName;
    protected int progress;
    protected TattooLoadListener listener;
    protected TaskResult result;

    public ImageLoadTask(Context context, String tattooName) {
        this.context = context;
        this.tattooName = tattooName;
    }

    @Override
    public void setListener(TattooLoadListener listener) {
        this.listener = listener;

        if(listener != null) {
            listener.onError(tattooName, this.progress);
            // A listener attached after a successful result is already stored gets that result
            // straight away.
            if(result != null && result.isSuccess()) {
                listener.onLoaded(this, result, null);
            }
        }
    }

    /**
     * With no listener, the result stays stored, so a later setListener can still deliver it if it
     * succeeded.
     */
    protected void deliverResult() {
        if(listener != null) {
            listener.onLoaded(this, result, null);
            result = null;
            listener = null;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult();
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onCancelled() {
        deliverResult();
        super.onCancelled();
    }

    @Override
    public void start() {
        // AsyncTask.execute can run only once per instance, so start must not be called twice.
        execute((Void)null);
    }
}
