package com.mobile.bizo.social;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;

/**
 * Receives push messages and hands them to the app's MessageListener (AppLibraryApp.getPushHandler()).
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    public interface MessageListener {
        /** @return true when the message was handled */
        boolean onMessageReceived(Context context, RemoteMessage message);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MessageListener handler = ((AppLibraryApp) getApplication()).getPushHandler();
        if (handler != null) {
            handler.onMessageReceived(getApplicationContext(), message);
        }
    }
}
