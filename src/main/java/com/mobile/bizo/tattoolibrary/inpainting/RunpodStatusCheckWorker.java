/*
 * Runs as a background WorkManager job that checks one stored generation job and decides whether
 * to save results, try again later or give up. doWork reads the job id, then fetches an API key
 * and the job status in turn. Each of these lookups is posted to the main thread and reports into
 * a ResultHolder, which doWork polls until it is done. A COMPLETED status is turned into saved
 * image URIs and stored as the running job's results. FAILED or TIMED_OUT, errors and empty
 * results end in failure, and any other state asks WorkManager to retry.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.runpod.RunpodStatus;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;

/**
 * Checks the status of the job stored by InpaintingGenerateTask once per run. doWork blocks its thread
 * while the lookups finish on the main thread.
 */
public class RunpodStatusCheckWorker extends Worker {

    public RunpodStatusCheckWorker(Context context, WorkerParameters params) {
        super(context, params);

    }

    /**
     * Posts the status request to the main looper and returns at once; the holder is completed or
     * failed later from the server callback, which doWork waits on.
     */
    protected void fetchJobResult(final TattooLibraryApp appContext, final String apiKey, final String jobId, final InpaintingGenerateTask.ResultHolder<RunpodStatus> holder) {
        // the server calls are made from the main thread
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServerManager.ResultCallback<RunpodStatus> callback = new ServerManager.ResultCallback<RunpodStatus>() {
                    @Override
                    public void onSuccess(RunpodStatus result) {
                        holder.complete(result);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        holder.fail(e);
                    }
                };
                // The stored job kind picks the endpoint, so the status is read from the same
                // service that started the job.
                if(InpaintingGenerateTask.isRunningJobCheap(appContext.getApplicationContext())) {
                    appContext.getRunpodServer().fetchCheapStatus(apiKey, jobId, callback);
                } else {
                    appContext.getRunpodServer().fetchApiStatus(apiKey, jobId, callback);
                }
            }
        });
    }

    @Override
    public Result doWork() {
        TattooLibraryApp appContext = (TattooLibraryApp) getApplicationContext();
        Handler mainHandler = new Handler(appContext.getMainLooper());

        String jobId = InpaintingGenerateTask.getRunningJobId(appContext);
        // With no job to check, success ends the work instead of retrying something that can never
        // succeed.
        if(TextUtils.isEmpty(jobId)) {
            Logger.warn("RunpodStatusWorker", "No job id found!");
            return Result.success();
        }
        try {
            final InpaintingGenerateTask.ResultHolder<String> apiKeyHolder = new InpaintingGenerateTask.ResultHolder<String>();
            fetchApiKey(appContext, apiKeyHolder, mainHandler);
            // poll until the main thread delivers the result
            while (!apiKeyHolder.isDone()) {
                Thread.sleep(100);
            }
            if(!apiKeyHolder.isSuccess()) {
                // The holder's error is rethrown so every lookup failure goes through the single
                // catch and becomes Result.failure.
                throw apiKeyHolder.getError();
            }

            final InpaintingGenerateTask.ResultHolder<RunpodStatus> jobResultHolder = new InpaintingGenerateTask.ResultHolder<>();
            fetchJobResult(appContext, apiKeyHolder.getValue(), jobId, jobResultHolder);

            while (!jobResultHolder.isDone()) {
                Thread.sleep(100);
            }
            if(!jobResultHolder.isSuccess()) {
                throw jobResultHolder.getError();
            }

            // Once the work has been stopped, the status is not processed and nothing is saved.
            if(isStopped()) {
                return Result.success();
            }
            RunpodStatus.JobState state = jobResultHolder.getValue().getState();
            if(state == RunpodStatus.JobState.COMPLETED) {
                InpaintingGenerateTask.JobResults jobResults = InpaintingGenerateTask.buildJobResults(appContext, jobResultHolder.getValue());

                // A completed job that yields no saved images counts as a failure, not a success
                // with nothing to show.
                if(jobResults.uris.isEmpty()) {
                    throw new InpaintingGenerateTask.GenerationFailedException("Failed to save images");
                }
                for(Uri uri : jobResults.uris) {
                    Logger.debug("test", "worker saved uri: " + uri.toString());
                }
                InpaintingGenerateTask.saveRunningJobResults(appContext, jobResults);

                return Result.success();
            } else if(state != RunpodStatus.JobState.FAILED && state != RunpodStatus.JobState.TIMED_OUT) {
                return Result.retry();
            } else {
                throw new RuntimeException("Runpod task failed");
            }
        } catch (Throwable t) {
            Logger.error("RunpodStatusWorker", "Exception", t);

            return Result.failure();
        }
    }

    private static void fetchApiKey(TattooLibraryApp appContext, InpaintingGenerateTask.ResultHolder<String> holder, Handler mainHandler) {
        InpaintingGenerateTask.fetchApiKey(appContext, holder, mainHandler);
    }
}
