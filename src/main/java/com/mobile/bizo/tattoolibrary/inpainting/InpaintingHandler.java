/*
 * Keeps a per-subscription count of generations in the Firestore "subscriptions" collection, in
 * the document whose id is the purchase id stored in InpaintingPrefs. fetchSubscription loads that
 * document asynchronously and passes the snapshot on, and getGenerationsUsed and
 * incrementGenerationsUsed then read or bump one counter field in that snapshot. The counter is
 * chosen by buildGenerationsKey, which divides the time elapsed since purchase by the app's
 * renewal duration. Each renewal period therefore gets its own "gensN" field, and the count starts
 * again from zero in every new period.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.util.HashMap;
import java.util.Map;

public class InpaintingHandler {
    protected Context context;
    protected static final String PURCHASE_TIME_FIELD = "purchaseTime";
    protected static final String SUBSCRIPTIONS_COLLECTION = "subscriptions";

    public InpaintingHandler(Context context) {
        this.context = context;
    }

    public void fetchSubscription(final InpaintingGenerateTask.ResultHolder<DocumentSnapshot> callback) {
        String purchaseId = InpaintingPrefs.getCurrentPurchaseId(context);
        FirebaseFirestore.getInstance().collection(SUBSCRIPTIONS_COLLECTION).document(purchaseId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                Logger.debug("test", "getProGenerationsDoc success=" + task.isSuccessful());

                if (task.isSuccessful()) {
                    Logger.debug("test", "getProGenerationsDoc exists=" + task.getResult().exists());
                    // The snapshot is passed on even when the document does not exist, so callers
                    // must check exists(); getGenerationsUsed and incrementGenerationsUsed both
                    // do.
                    callback.complete(task.getResult());
                } else {
                    Logger.error("test", "getProGenerationsDoc exc", task.getException());
                    callback.fail(task.getException());
                }
            }
        });
    }

    /**
     * Gives the counter field for the renewal period that contains curTime, or the current time
     * when curTime is null. For example, purchaseTime 1000, curTime 251000 and a duration of
     * 100000 give 250000 / 100000 = 2, so the key is "gens2". If curTime is earlier than the
     * purchase, the negative quotient is clamped to 0.
     */
    protected String buildGenerationsKey(Long purchaseTime, Long curTime) {
        if (curTime == null)
            curTime = System.currentTimeMillis();
        long durationMillis = ((TattooLibraryApp) context.getApplicationContext()).getRenewalDuration();
        long renewalId = Math.max(0, (curTime - purchaseTime) / durationMillis);
        Logger.debug("test", "curTime=" + curTime + ", purchaseTime=" + purchaseTime + ", renewalDuration=" + durationMillis + ", renewalId=" + renewalId);
        return "gens" + renewalId;
    }

    public long getGenerationsUsed(DocumentSnapshot subscriptionDoc, Long curTime) {
        if (!subscriptionDoc.exists())
            return 0;
        Long purchaseTime = subscriptionDoc.getLong(PURCHASE_TIME_FIELD);
        // A missing or negative purchase time counts as no usage; -1 is the value InpaintingPrefs
        // returns when no purchase time is stored.
        if (purchaseTime == null || purchaseTime < 0)
            return 0;
        String generationsKey = buildGenerationsKey(purchaseTime, curTime);
        Long used = subscriptionDoc.getLong(generationsKey);
        return used == null ? 0 : used;
    }

    public void incrementGenerationsUsed(DocumentSnapshot doc, Long curTime) {
        Map<String, Object> save = new HashMap<>();
        // The stored purchase time is only a fallback. When the document exists and has its own
        // purchaseTime, that value wins, so the key matches the one getGenerationsUsed builds from
        // the same document.
        Long purchaseTime = InpaintingPrefs.getCurrentPurchaseTime(context);
        if (!doc.exists())
            save.put(PURCHASE_TIME_FIELD, purchaseTime);
        else {
            Long [] tmp = new Long[1];

            tmp[0] = doc.getLong(PURCHASE_TIME_FIELD);
            if (tmp[0] != null) {
                purchaseTime = tmp[0];
            }
        }

        final String genKey = buildGenerationsKey(purchaseTime, curTime);
        // The new count is the snapshot's value plus one. It is not a server-side increment, so
        // the snapshot should be a fresh one.
        Long used = doc.getLong(genKey);
        if (used == null)
            used = 0L;
        used++;
        save.put(genKey, used);
        // The merge keeps fields already in the document, such as the counters of earlier periods
        // and an existing purchaseTime.
        Task<Void> task = doc.getReference().set(save, SetOptions.merge());
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.debug("test", "incProGenerationsUsed success=" + task.isSuccessful());
                // A failed write is only logged, and the caller is not told.
                if (!task.isSuccessful()) {
                    Logger.error("test", "incProGenerationsUsed exc", task.getException());
                }
            }
        });
    }
}
