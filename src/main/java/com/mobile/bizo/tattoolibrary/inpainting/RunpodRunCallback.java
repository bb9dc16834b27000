/*
 * Handles the result of submitting a job. On success it records the returned id as both the
 * running and the last job id, clears any stored results so a later task will not reuse them, and
 * completes the holder. A failure is final only once retriesLeft is below zero; before that, it
 * resubmits after 5 seconds through the shared main handler. Starting from 2, the submission is
 * tried with retries of 2, 1, 0 and -1, four times in all.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.runpod.JobInput;
import com.mobile.bizo.tattoolibrary.runpod.RunpodStatus;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;

class RunpodRunCallback implements ServerManager.ResultCallback<RunpodStatus> {
   final InpaintingGenerateTask task;
   final InpaintingGenerateTask.ResultHolder holder;
   final int retriesLeft;
   final String apiKey;
   final JobInput input;

   RunpodRunCallback(InpaintingGenerateTask task, InpaintingGenerateTask.ResultHolder holder, int retriesLeft, String apiKey, JobInput input) {
      this.task = task;
      this.holder = holder;
      this.retriesLeft = retriesLeft;
      this.apiKey = apiKey;
      this.input = input;
   }

   @Override
   public void onSuccess(RunpodStatus result) {
      Logger.info("test", "runpod run ok, status=" + result);
      InpaintingGenerateTask.setRunningJobId(this.task.getTattooApp(), result.id);
      InpaintingGenerateTask.saveRunningJobResults(this.task.getTattooApp(), null);
      InpaintingGenerateTask.setLastJobId(this.task.getTattooApp(), result.id);
      this.holder.complete(result);
   }

   @Override
   public void onFailure(Exception error) {
      if(this.retriesLeft < 0) {
         InpaintingGenerateTask.RunpodException ex = new InpaintingGenerateTask.RunpodException("Runpod run failed", error);
         this.holder.fail(ex);
         Logger.warn("test", "runpod run failed", error);
      } else {
         InpaintingGenerateTask.mainHandler.postDelayed(new RetryRunpodRunRunnable(this), 5000L);
      }

   }
}
