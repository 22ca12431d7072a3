/*
 * Builds one notification at construction, in a low-importance channel with id "steps", and shows
 * or cancels it under notification id 1. Tapping it starts MainActivity with the launcher action
 * and category. If any step of the build throws, notificationManager stays null, and then
 * showNotification and cancelNotification do nothing.
 */
package com.weltevo.stepcounter.app2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.weltevo.stepcounter.MainActivity;
import com.weltevo.stepcounter.R;

public class StepNotification {

    private final MainActivity activity;

    private Notification notification;

    private NotificationManager notificationManager;

    public StepNotification(MainActivity activity) {
        this.activity = activity;
        createNotification();
    }

    private void createNotification() {
        try {
            Intent intent = new Intent(this.activity, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT updates an existing pending intent with request code 0 instead
            // of creating a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE);
            // Android 8 and later drop a notification that has no channel
            NotificationManagerCompat.from(this.activity).createNotificationChannel(new NotificationChannelCompat.Builder("steps", NotificationManagerCompat.IMPORTANCE_LOW).setName(this.activity.getString(R.string.app_name)).build());
            // The builder names the same "steps" channel created on the line above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.activity, "steps");
            builder.setSmallIcon(R.drawable.ic_stat_name);
            builder.setContentTitle(this.activity.getString(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            this.notification = builder.build();
            // Cannot be cleared or swiped away
            this.notification.flags |= Notification.FLAG_NO_CLEAR;
            // The manager is fetched last, so an exception earlier in the build leaves it null.
            this.notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelNotification() {
        if (this.notificationManager != null) {
            try {
                // Uses the same id 1 as showNotification, so it removes that notification.
                this.notificationManager.cancel(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showNotification() {
        if (this.notificationManager != null) {
            try {
                // Posting again under id 1 replaces the shown notification rather than adding
                // another.
                this.notificationManager.notify(1, this.notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
