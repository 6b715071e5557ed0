package com.melvovio.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melvovio.naseba7855.R;

/**
 * System notifications that open the given intent when tapped.
 */
public class Notifications {

    private static final String CHANNEL = "messages";

    /**
     * A chat notification: one per conversation, so a newer message replaces the older one.
     */
    public static void showNotification(Context context, int conversationId, String title, String body, Intent clickIntent, int icon) {
        notify(context, null, conversationId, clickIntent, title, body, icon, System.currentTimeMillis());
    }

    /**
     * A notification under its own id; a when of 0 means now.
     */
    public static void createNotification(Context context, Intent clickIntent, String id, String title, String message, int icon, long when) {
        notify(context, id, 0, clickIntent, title, message, icon, when == 0 ? System.currentTimeMillis() : when);
    }

    private static void notify(Context context, String tag, int id, Intent clickIntent, String title, String text, int icon, long when) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The request code keeps the pending intents of different notifications apart.
        int requestCode = tag == null ? id : tag.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(tag, id, builder.build());
    }
}
