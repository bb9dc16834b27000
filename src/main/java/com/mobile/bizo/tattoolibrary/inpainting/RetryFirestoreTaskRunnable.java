/*
 * Posted with a 5-second delay by FirestoreTaskListener; repeats the key read with one retry
 * fewer, reusing the same holder, context and handler.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

class RetryFirestoreTaskRunnable implements Runnable {
   final FirestoreTaskListener listener;

   RetryFirestoreTaskRunnable(FirestoreTaskListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      InpaintingGenerateTask.fetchApiKeyWithRetries(this.listener.context, this.listener.holder, this.listener.handler, this.listener.retriesLeft - 1);
   }

}
