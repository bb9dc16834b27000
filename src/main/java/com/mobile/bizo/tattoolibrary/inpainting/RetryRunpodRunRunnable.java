/*
 * Posted by RunpodRunCallback after a failed submission; resubmits the same input into the same
 * holder with one retry fewer.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

class RetryRunpodRunRunnable implements Runnable {
   final RunpodRunCallback callback;

   RetryRunpodRunRunnable(RunpodRunCallback callback) {
      this.callback = callback;
   }

   @Override
   public void run() {
      this.callback.task.executeRunpodJobWithRetries(this.callback.apiKey, this.callback.input, this.callback.holder, this.callback.retriesLeft - 1);
   }

}
