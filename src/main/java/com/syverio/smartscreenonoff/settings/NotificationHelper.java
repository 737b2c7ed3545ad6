/*
 * Builds and posts the app's ongoing notification, which opens LockNowActivity when touched, and
 * cancels it again. On API 26 and later it first registers a channel named after the app, since
 * notifications there need a channel. Both methods use pendingRequestCode as the notification id,
 * so cancelNotification removes exactly what buildNotification posted.
 */
package com.syverio.smartscreenonoff.settings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syverio.smartscreenonoff.R;
import com.syverio.smartscreenonoff.activity.LockNowActivity;

public class NotificationHelper {
    /**
     * Channel id shared by channel creation and the builder; changing it creates a new channel and
     * leaves the old one registered.
     */
    public static final String CHANNEL_ID = "MY_CH_SMT";
    /**
     * Used both as the PendingIntent request code and as the notification id.
     */
    public static int pendingRequestCode = 1;

    public static Notification buildNotification(Context context) {
        // Taọ kênh Notify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel that already exists does not change its importance, so repeated
            // calls are harmless.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        // Khai báo Notification
        // The channel id is passed on every API level; older platforms ignore it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)                                                           // Icon mặc định của Notification bắt buộc phải có
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.touchtoturnoff));

        Intent contentIntent = new Intent(context.getApplicationContext(), LockNowActivity.class);
        // NEW_TASK is needed because the intent may start from a non-activity context, and
        // SINGLE_TOP reuses an instance already on top.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code instead of creating another.
        PendingIntent pIntent = PendingIntent.getActivity(context, pendingRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentIntent(pIntent);

        Notification notification = notificationBuilder.build();
        // Plain assignment replaces every flag the builder set, leaving only the ongoing flag so
        // the user cannot swipe it away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // This field matters only below API 26; on newer levels the channel importance decides.
        notification.priority = NotificationCompat.PRIORITY_HIGH;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first and then posting under the same id replaces any earlier copy.
        notificationManager.cancel(pendingRequestCode);
        notificationManager.notify(pendingRequestCode, notification);
        return notification;
    }


    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(pendingRequestCode);
    }
}
