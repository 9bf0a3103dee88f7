/*
 * Receives Firebase Cloud Messaging pushes and passes on only those with a notification payload,
 * as a local broadcast with the action "NotificationAction". That broadcast carries the title, the
 * body and seven data values, and it reaches only receivers registered inside this app. Data-only
 * messages cause no broadcast, and new tokens are only handed to the superclass.
 */
package com.GarmeTra.SGControl;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GetFCMTokenService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A push without a notification part is dropped here, even if it carries data.
        if (remoteMessage.getNotification() != null) {
            String sTitle = remoteMessage.getNotification().getTitle();
            String sBody = remoteMessage.getNotification().getBody();
            String sExtra1 = remoteMessage.getData().get("");
            String sExtra2 = remoteMessage.getData().get("");
            String sExtra3 = remoteMessage.getData().get("");
            String sExtra4 = remoteMessage.getData().get("");
            String sExtra5 = remoteMessage.getData().get("");
            String sExtra6 = remoteMessage.getData().get("");
            String sExtra7 = remoteMessage.getData().get("");

            // Uses the base context because LocalBroadcastManager keeps one instance per
            // application.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
            Intent intent = new Intent("NotificationAction");
            intent.putExtra("title", sTitle);
            intent.putExtra("body", sBody);
            intent.putExtra("", sExtra1);
            intent.putExtra("", sExtra2);
            intent.putExtra("", sExtra3);
            intent.putExtra("", sExtra5);
            intent.putExtra("", sExtra4);
            intent.putExtra("", sExtra6);
            intent.putExtra("", sExtra7);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
