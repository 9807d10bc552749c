package com.welrobex.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the click intent of a notification posted by LocalNotificationWorker, records its id and
 * return value for Unity to read, and opens the game.
 */
public class LocalNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotifications.SetLocalNotificationClickResult(
                intent.getIntExtra(LocalNotifications.KEY_NOTIFICATION_ID, -1),
                intent.getStringExtra(LocalNotifications.KEY_NOTIFICATION_RETURN_VALUE));

        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }
}
