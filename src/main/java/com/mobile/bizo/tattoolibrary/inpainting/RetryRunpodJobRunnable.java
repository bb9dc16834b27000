/*
 * Posted by RunpodJobCallback after a failed poll; restarts polling the same job id into the same
 * holder with one retry fewer.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

class RetryRunpodJobRunnable implements Runnable {
   final RunpodJobCallback callback;

   RetryRunpodJobRunnable(RunpodJobCallback callback) {
      this.callback = callback;
   }

   @Override
   public void run() {
      this.callback.runnable.task.startRunpodJob(this.callback.runnable.apiKey, this.callback.runnable.jobId, this.callback.runnable.holder, this.callback.runnable.retriesLeft - 1);
   }

}
