/*
 * Handles Firebase Cloud Messaging events. A message carrying a notification payload is shown as a
 * system notification that opens WebView_Activity. Each new registration token is stored in the
 * static WebView_Activity.FCMToken.
 */
package com.norvivia.shell.util.FireBase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norvivia.shell.R;
import com.norvivia.shell.WebView_Activity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FBMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "fcm_default_channel";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // getNotification is null for data-only messages, so those are dropped without any
        // notification.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        WebView_Activity.FCMToken = token;
    }

    private void sendNotification(String title, String msg) {
        Intent intent = new Intent(this, WebView_Activity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running WebView_Activity is brought forward instead of
        // a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 makes every notification share one PendingIntent, which
        // FLAG_UPDATE_CURRENT updates in place. FLAG_IMMUTABLE keeps the receiver from altering
        // the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.loaderlogo)
                        .setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.Loader_BackgroundColor))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Firebase messaging channel",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose ID already exists does not add a second one, so this call can
        // repeat for every message.
        notificationManager.createNotificationChannel(channel);

        // With the fixed ID 0, a newer notification replaces the one still shown instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
