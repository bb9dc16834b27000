/*
 * Handles the result of one Firestore read of the "runpod/prod" document that supplies the API key
 * for job submission. On success it decodes the "ak" field with the fixed key, completes the
 * shared ResultHolder and logs a success event. On failure it fails the holder when no retries
 * remain, or else posts a RetryFirestoreTaskRunnable that repeats the read 5 seconds later with
 * one retry fewer. Starting from RETRY_COUNT of 2, the document is read up to three times.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;

class FirestoreTaskListener implements OnCompleteListener<DocumentSnapshot> {
   final InpaintingGenerateTask.ResultHolder holder;
   final Context context;
   final int retriesLeft;
   final Handler handler;

   FirestoreTaskListener(InpaintingGenerateTask.ResultHolder holder, Context context, int retriesLeft, Handler handler) {
      this.holder = holder;
      this.context = context;
      this.retriesLeft = retriesLeft;
      this.handler = handler;
   }

   @Override
   public void onComplete(Task<DocumentSnapshot> task) {
      if(task.isSuccessful()) {
         DocumentSnapshot result = task.getResult();
         String encodedKey = result.getString("ak");
         String apiKey = ViewUtils.decodeWithKey(encodedKey, "YOUR_DECODE_KEY");
         this.holder.complete(apiKey);
         // The event name ends with the remaining retry count, so a first-try success logs
         // "ak_success_firestore2" and a last-try failure logs "ak_fail_firestore0".
         InpaintingGenerateTask.logEvent(this.context, "ak_success_firestore" + this.retriesLeft);
      } else {
         InpaintingGenerateTask.logEvent(this.context, "ak_fail_firestore" + this.retriesLeft);
         if(this.retriesLeft == 0) {
            InpaintingGenerateTask.FirestoreException ex = new InpaintingGenerateTask.FirestoreException(task.getException());
            this.holder.fail(ex);
            Logger.error("test", "firestore failed", ex);
         } else {
            this.handler.postDelayed(new RetryFirestoreTaskRunnable(this), 5000L);
         }
      }

   }
}
