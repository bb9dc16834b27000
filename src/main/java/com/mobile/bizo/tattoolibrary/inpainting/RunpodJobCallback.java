/*
 * Receives the results of polling one Runpod job for InpaintingGenerateTask. Each status update
 * first checks that the task is still current, then reschedules the background status check and
 * records the job state; a superseded task fails the holder and rejects the status instead. On
 * completion or final failure it clears the stored running job id and cancels the background
 * check, and earlier failures post a retry after 5 seconds.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.runpod.RunpodStatus;
import com.mobile.bizo.tattoolibrary.runpod.ServerManager;

class RunpodJobCallback implements ServerManager.FilteredCallback<RunpodStatus, RunpodStatus> {
   final RunpodJobRunnable runnable;

   RunpodJobCallback(RunpodJobRunnable runnable) {
      this.runnable = runnable;
   }

   @Override
   public boolean accepts(RunpodStatus status) {
      Logger.info("test", "Generate task onCheckDone, status=" + status.status);

      try {
         this.runnable.task.throwIfSuperseded();
         this.runnable.task.scheduleStatusCheck(60);
         this.runnable.task.runpodStatus = status.getState();
         return true;
      } catch (InpaintingGenerateTask.TaskSupersededException exception) {
         this.runnable.holder.fail(exception);
         return false;
      }
   }

   @Override
   public void onSuccess(RunpodStatus result) {
      Logger.info("test", "runpod job finished, status=" + result);
      this.runnable.holder.complete(result);
      InpaintingGenerateTask.setRunningJobId(this.runnable.task.getTattooApp(), null);
      this.runnable.task.cancelStatusCheck();
   }

   @Override
   public void onFailure(Exception error) {
      // A retry count of 0 is final; starting from 2, the job is polled up to three times.
      if(this.runnable.retriesLeft == 0) {
         Logger.warn("test", "runpod job failed", error);
         this.runnable.holder.fail(new InpaintingGenerateTask.RunpodException("Runpod job failed", error));
         InpaintingGenerateTask.setRunningJobId(this.runnable.task.getTattooApp(), null);
         this.runnable.task.cancelStatusCheck();
      } else {
         this.runnable.handler.postDelayed(new RetryRunpodJobRunnable(this), 5000L);
      }

   }
}
