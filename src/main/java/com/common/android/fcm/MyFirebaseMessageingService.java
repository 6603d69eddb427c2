/*
 * Receives Firebase Cloud Messaging callbacks and logs them: each refreshed registration token,
 * and the sender, data map and notification body of each incoming message.
 */
package com.common.android.fcm;

import com.common.android.utils.TLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessageingService extends FirebaseMessagingService {
    public MyFirebaseMessageingService() {}

    @Override
    public void onNewToken(String token) {
        TLog.d("MyFirebaseMsgService", "Refreshed token: " + token);
        this.sendRegistrationToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        TLog.d("MyFirebaseMsgService", "From: " + message.getFrom());
        // The data payload is handed on only when the message carries at least one key-value pair,
        // so notification-only messages skip it.
        if (message.getData().size() > 0) {
            TLog.d("MyFirebaseMsgService", "Message data payload: " + message.getData());
            this.handleDataPayload();
        }

        // The notification part is null for data-only messages, so the body is read only after
        // this check.
        if (message.getNotification() != null) {
            TLog.d("MyFirebaseMsgService", "Message Notification Body: " + message.getNotification().getBody());
        }

    }

    private void handleDataPayload() {
    }

    private void sendRegistrationToken(String token) {
    }
}
