/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload is logged, may
 * move a stored paywall timestamp, and is then shown as a system notification that opens
 * SplashActivity with the message's data pairs as extras. A message without a notification payload
 * is only logged by sender. Token refreshes are logged and passed to sendRegistrationToServer.
 */
package com.dordabex.simpleovpncon.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.dordabex.simpleovpncon.R;

import java.util.Map;

public class FBMessagingService extends FirebaseMessagingService {

    private static final String TAG = FBMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            Map<String, String> data = remoteMessage.getData();
            for (String key : data.keySet()) {
                String value = data.get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);

                // The key is matched ignoring case, so SpecialPaywall_50 also counts; its value is
                // not read.
                if (TextUtils.equals(key.toLowerCase(), "specialpaywall_50")) {
                    // Two days in milliseconds is 2*24*60*60*1000 = 172,800,000, so the stored
                    // paywalltimer becomes the current time minus two days.
                    long timeShift = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putLong("paywalltimer", timeShift);
                    editor.apply();
                }
            }

            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void scheduleJob() {
        Log.d(TAG, "scheduleJob");
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Builds the tap intent from the message data, so the launched activity receives each pair as
     * a string extra; CLEAR_TOP brings an existing SplashActivity forward and closes any
     * activities above it.
     */
    private void sendNotification(String title, String messageBody, Map<String, String> data) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(data != null){
            for (String key : data.keySet()) {
                String value = data.get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                intent.putExtra(key, value);
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // overwritten by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.fcm_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "TrymeVPN notify channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
