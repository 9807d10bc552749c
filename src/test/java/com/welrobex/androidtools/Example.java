/*
 * Runs the plug-ins end to end in one test and prints what each call produced instead of
 * asserting. The activity and WorkManager are prepared first, then the three plug-ins are started
 * and the main looper idled before their instances are used. A notification is scheduled, its
 * delay is let pass so WorkManager posts it, and its click is replayed to show what the game reads
 * back; last, the three share calls print the intents they started.
 */
package com.welrobex.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The example: Unity's part only. Robolectric gives the activity Unity runs the game in, the game's
 * start-up starts WorkManager (here WorkManager's own test set-up, whose clock the example moves
 * on), then come the calls the game's C# side makes. Run it with mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LocalNotificationActionReceiver opens the game with getLaunchIntentForPackage, which
        // finds nothing unless an activity in the package answers MAIN with the LAUNCHER category,
        // so the activity is given that filter here.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        UnityPlayer.currentActivity = activity;
        // The synchronous executor runs each job on the calling thread as soon as it is due, so
        // the notification is already posted when setInitialDelayMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // The last argument is true in every call here, the value with which DeviceInfoTest sees
        // device facts logged; ShadowLog.stream sends those logs to standard output beside the
        // prints.
        DeviceInfo.InitiatePlugin("DeviceInfo", true);
        LocalNotifications.InitiatePlugin("LocalNotifications", true);
        Sharing.InitiatePlugin("Sharing", true);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("DeviceBrand: " + DeviceInfo.DeviceBrand());
        System.out.println("DeviceManufacturer: " + DeviceInfo.DeviceManufacturer());
        System.out.println("DeviceSDK: " + DeviceInfo.DeviceSDK());
        System.out.println("DeviceModel: " + DeviceInfo.DeviceModel());
        System.out.println("DeviceLanguageISO: " + DeviceInfo.DeviceLanguageISO());
        System.out.println("GetTelephoneNetworkProviderCountry: " + DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
        System.out.println("IsAppInstalled(" + activity.getPackageName() + "): " + DeviceInfo.instance.IsAppInstalled(activity.getPackageName()));

        // Id 1 under tag daily, return value dailyReward, delay 60; the second call uses id 2, tag
        // weekly and an empty long text, and its delay is never let pass.
        LocalNotifications.instance.SetScheduledLocalNotification(60, 1, "daily", "dailyReward", "reward",
                "rewards", "Rewards", "Daily rewards", "Your reward is ready", "Come back and collect it",
                "Your daily reward is waiting for you in the game.", "", NotificationManager.IMPORTANCE_DEFAULT);
        LocalNotifications.instance.SetScheduledLocalNotification(3600, 2, "weekly", "weeklyReward", "reward",
                "rewards", "Rewards", "Daily rewards", "Weekly chest", "Open it", "", "", NotificationManager.IMPORTANCE_DEFAULT);
        // The device's clock is the host's: let the first one's delay pass.
        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(
                WorkManager.getInstance(activity).getWorkInfosByTag("daily").get().get(0).getId());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the id given when scheduling, so 1 is the daily one.
        Notification posted = shadowOf(notifications).getNotification(1);
        System.out.println("Posted after 60 s: title=" + shadowOf(posted).getContentTitle() + ", text="
                + shadowOf(posted).getContentText() + ", channel=" + posted.getChannelId());
        // Sending the content intent delivers it to LocalNotificationActionReceiver, which records
        // id 1 and dailyReward and starts the game from its own context, so the started activity
        // is read from the application's shadow.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Clicked: GetNotificationId=" + LocalNotifications.GetNotificationId()
                + ", GetNotificationReturnValue=" + LocalNotifications.GetNotificationReturnValue()
                + ", opened " + shadowOf(activity.getApplication()).getNextStartedActivity());
        LocalNotifications.ClearReceivedNotificationData();
        // The weekly job is still waiting for its delay, so this cancels it before it ever posts,
        // and the printed state is CANCELLED.
        LocalNotifications.RemoveNotificationsWithTag("weekly");
        System.out.println("After RemoveNotificationsWithTag(weekly): "
                + WorkManager.getInstance(activity).getWorkInfosByTag("weekly").get().get(0).getState());

        // The file is never written; only its path under the files folder is used to build the
        // shared content URI.
        String screenshot = new File(activity.getFilesDir(), "screenshot.png").getPath();
        Sharing.instance.ShareImage(screenshot, "My high score", "Share via", "");
        print("ShareImage", shadowOf(activity).getNextStartedActivity());
        Sharing.instance.ShareText("Play with me", "Share via", "");
        print("ShareText", shadowOf(activity).getNextStartedActivity());
        // No mail app is registered here, so this falls back to a chooser, as SharingTest shows.
        Sharing.instance.ShareToEmail("friend@example.com", "My score", "Beat this", screenshot, "Send via");
        print("ShareToEmail", shadowOf(activity).getNextStartedActivity());
    }

    private static void print(String call, Intent intent) {
        // A chooser carries the real send intent in EXTRA_INTENT; a direct send has none, and then
        // only the outer intent and its extras are printed.
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println(call + " started " + intent + " " + intent.getExtras()
                + (send == null ? "" : "\n  sending " + send + " " + send.getExtras()));
    }
}
