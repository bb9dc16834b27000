/*
 * Starts polling one job on the main thread and picks the poll method. A job submitted as cheap
 * always uses pollCheapJob. Otherwise, attempts with retries left and a key use pollJob, while the
 * last attempt, or any attempt without a key, uses pollJobCheck without the key. RunpodJobCallback
 * and RetryRunpodJobRunnable read its fields back to report and retry.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.os.Handler;
import android.text.TextUtils;

import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

class RunpodJobRunnable implements Runnable {
   final InpaintingGenerateTask task;
   final InpaintingGenerateTask.ResultHolder holder;
   final int retriesLeft;
   final Handler handler;
   final String apiKey;
   final String jobId;
   final TattooLibraryApp app;

   RunpodJobRunnable(InpaintingGenerateTask task, InpaintingGenerateTask.ResultHolder holder, int retriesLeft, Handler handler, String apiKey, String jobId, TattooLibraryApp app) {
      this.task = task;
      this.holder = holder;
      this.retriesLeft = retriesLeft;
      this.handler = handler;
      this.apiKey = apiKey;
      this.jobId = jobId;
      this.app = app;
   }

   @Override
   public void run() {
      RunpodJobCallback jobCallback = new RunpodJobCallback(this);
      if(InpaintingGenerateTask.isRunningJobCheap(this.task.getTattooApp())) {
         this.app.getRunpodServer().pollCheapJob(this.apiKey, this.jobId, jobCallback);
      } else if(this.retriesLeft != 0 && !TextUtils.isEmpty(this.apiKey)) {
         this.app.getRunpodServer().pollJob(this.apiKey, this.jobId, jobCallback);
      } else {
         this.app.getRunpodServer().pollJobCheck(this.jobId, jobCallback);
      }

   }
}
