package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentBase;

/**
 * The extra tattoos as a content set (TattooLibraryApp#getContentHelper): its worker runs the app's
 * ExtraTattoosLoader, which downloads the config (the test config in content test mode) and the tattoos.
 */
public class ExtraTattoosContent extends ContentBase {
    private static final long serialVersionUID = 1L;

    public ExtraTattoosContent() {
        super(0, null);
    }

    @Override
    protected String getTag() {
        return "extraTattoos";
    }

    @Override
    protected Class<? extends ListenableWorker> getWorkerClass() {
        return UpdateWorker.class;
    }

    public static class UpdateWorker extends Worker {

        public UpdateWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            ((TattooLibraryApp) getApplicationContext()).getExtraTattoos().update(getInputData().getBoolean("force", false));
            return Result.success();
        }
    }
}
