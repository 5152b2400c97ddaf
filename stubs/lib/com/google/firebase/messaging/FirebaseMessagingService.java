// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging needs Google's
// servers): a push message is delivered by starting the app's subclass with an Intent whose extras are
// the message (see RemoteMessage); onMessageReceived gets it on the worker thread. Nothing here sends
// upstream messages, so onMessageSent and onSendError are only hooks for such a sender.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }
}
