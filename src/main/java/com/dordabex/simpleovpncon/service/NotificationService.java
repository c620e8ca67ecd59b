/*
 * Started service that shows a single low-importance notification with the app name as its title
 * and the text from the notifyText extra; tapping it opens SOVPNConMainActivity with its parent
 * back stack. One id serves both the plain and the foreground notification. The service goes
 * foreground only when the caller sends isClose as false, and onDestroy drops the foreground
 * state.
 */
package com.dordabex.simpleovpncon.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.R;

public class NotificationService extends Service {
    
    /**
     * The channel is created with IMPORTANCE_LOW on first use; the system keeps a channel's
     * importance once it exists, so later changes to the value here do not reach existing
     * installs.
     */
    private final String NOTIFICATION_CHANNEL_ID = "bp_notifychanel_2";
    private String notificationTitle = "BrowserProxy";
    private boolean isShowing = false;
    /**
     * Shared by notify and startForeground, so each later call replaces the notification already
     * shown.
     */
    public static final int NOTI_ID = 1;

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        String text = "";
        boolean isClose = true;
        if (intent != null && intent.hasExtra("notifyText")) {
            text = intent.getStringExtra("notifyText");
            isClose = intent.getBooleanExtra("isClose", isClose);
        }

        boolean isForeground = !isClose;

        updateNotification(text, isForeground);
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        stopForeground(true);
        isShowing = false;
        super.onDestroy();
    }

    /**
     * From API 26 notifications need a channel, so the channel is made sure to exist before
     * building; older versions use the builder without a channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else
        {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    @TargetApi(26)
    private void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            // An existing channel is left as it is, so the importance argument only counts on
            // first creation.
            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nm.createNotificationChannel(nChannel);
            }
        }
    }

    private void updateNotification(String text, boolean isForeground){
        // Does nothing while isShowing is true; onDestroy resets it to false.
        if(isShowing) return;

        notificationTitle = getString(R.string.app_name);

        Intent notificationIntent = new Intent(this, SOVPNConMainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = getNotificationBuilder(this, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

        builder.setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(notificationTitle)
                .setContentText(text);

        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // startForeground already posts the notification, and the notify call below posts it again
        // under the same id, which also covers the non-foreground path.
        if(isForeground) {
            startForeground(NOTI_ID, notification);
        }

        notificationManager.notify(NOTI_ID, notification);
    }

}
