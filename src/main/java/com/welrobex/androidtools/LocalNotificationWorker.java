/*
 * Runs as a WorkManager job that posts one local notification from the key-value Data queued by
 * LocalNotifications. doWork passes the input data to DisplayNotification. DisplayNotification
 * clears the app's visible notifications, ensures the channel exists on Android 8.0 and later, and
 * builds a notification whose tap goes to LocalNotificationActionReceiver. It then posts it under
 * the stored id. Keys are the constants declared in LocalNotifications, so the scheduling side and
 * this worker must use the same names.
 */
package com.welrobex.androidtools;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalNotificationWorker extends Worker {

    public static String TAG = "NotifyWorker";

    public LocalNotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    private void DisplayNotification(Data inputData) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app currently shows, so a newly posted one
        // replaces earlier ones rather than stacking with them.
        notificationManager.cancelAll();

        // Channels exist only from API 26. Below that, the importance is mapped to a builder
        // priority further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Importance falls back to IMPORTANCE_DEFAULT (3) when the key is absent.
            NotificationChannel channel = new NotificationChannel(inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID),
                    inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_NAME),
                    inputData.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT));
            channel.setDescription(inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_DESCRIPTION));

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // The tap carries the type, return value and id on to the receiver, and a missing id is
        // sent as -1.
        Intent intent = new Intent(getApplicationContext(), LocalNotificationActionReceiver.class);
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_TYPE, inputData.getString(LocalNotifications.KEY_NOTIFICATION_TYPE));
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE, inputData.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));
        intent.putExtra(LocalNotifications.KEY_NOTIFICATION_ID, inputData.getInt(LocalNotifications.KEY_NOTIFICATION_ID, -1));
        // Request code 0 and a single target class give every run the same PendingIntent identity,
        // because extras are ignored when intents are matched. FLAG_CANCEL_CURRENT drops the
        // previous one and creates a fresh one with this run's extras. FLAG_IMMUTABLE stops the
        // receiving side from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26 and later, the channel id given to the builder must match the one registered
        // above, or the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), inputData.getString(LocalNotifications.KEY_NOTIFICATION_CHANNEL_ID))
                .setSmallIcon(R.drawable.notificationpalettewhite)
                .setContentTitle(inputData.getString(LocalNotifications.KEY_NOTIFICATION_TITLE))
                .setContentText(inputData.getString(LocalNotifications.KEY_NOTIFICATION_DESC))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(inputData.getString(LocalNotifications.KEY_NOTIFICATION_LONGDESC)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // For example, importance 2 (IMPORTANCE_LOW) becomes PRIORITY_LOW. A value with no
            // case, such as 7, leaves the builder's own default priority in place.
            switch (inputData.getInt(LocalNotifications.KEY_NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT)) {
                case NotificationManager.IMPORTANCE_DEFAULT:
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    break;
                case NotificationManager.IMPORTANCE_LOW:
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case NotificationManager.IMPORTANCE_MIN:
                // NONE (0) and UNSPECIFIED (-1000) also map to the lowest priority rather than
                // hiding the notification.
                case NotificationManager.IMPORTANCE_NONE:
                case NotificationManager.IMPORTANCE_UNSPECIFIED:
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case NotificationManager.IMPORTANCE_HIGH:
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;
                case NotificationManager.IMPORTANCE_MAX:
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
            }
        }

        String strLargeIcon = inputData.getString(LocalNotifications.KEY_NOTIFICATION_LARGEICON);
        // An absent or empty path skips the large icon entirely.
        if (strLargeIcon != null && !strLargeIcon.isEmpty()) {
            // Load large icon file
            File file = new File(strLargeIcon);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // ARGB_8888 decodes with full colour and alpha.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap largeIcon = null;
            // A missing or unreadable file ends in IOException and no icon. Data that cannot be
            // decoded makes decodeStream return null, which the check below also skips. The stream
            // is closed either way.
            try (FileInputStream stream = new FileInputStream(file)) {
                largeIcon = BitmapFactory.decodeStream(stream, null, bmOptions);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);

        }

        // Add as notification
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // Here a missing id defaults to 0, while the tap intent carries -1. Posting again with the
        // same id replaces the notification already shown under it.
        notificationManagerCompat.notify(inputData.getInt(LocalNotifications.KEY_NOTIFICATION_ID, 0), builder.build());

        Log.d(TAG, "Notication activated: " + inputData.getString(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));

    }

    @SuppressLint("WrongConstant")
    @Override
    public Result doWork() {

        // Show the scheduled notification.
        DisplayNotification(getInputData());

        // Success is reported however posting went, so WorkManager never retries this job.
        return Result.success();
    }
}
