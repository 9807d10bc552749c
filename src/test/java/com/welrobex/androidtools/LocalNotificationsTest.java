/*
 * Checks LocalNotifications against WorkManager's test set-up: each scheduled notification becomes
 * one WorkManager job under its tag, the notification appears only once the test driver marks that
 * job's delay as met, and a click on it goes through LocalNotificationActionReceiver. The set-up
 * starts the plug-in before every test, and the schedule helper fixes all arguments except id, tag
 * and large icon, so each test varies only those. Tests give each schedule its own tag so
 * passDelay and work touch only their own jobs.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Activity activity;
    private NotificationManager notificationManager;

    @Before
    public void startAsUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // WorkManager must be initialised before the plug-in schedules anything; the synchronous
        // executor runs a job inside setInitialDelayMet, so results can be checked right after it.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalNotifications.InitiatePlugin("NotificationObject", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The delay of 3600 keeps the job from running until passDelay; the fourth argument is the
     * value GetNotificationReturnValue returns after a click.
     */
    private void schedule(int id, String tag, String largeIcon) {
        LocalNotifications.instance.SetScheduledLocalNotification(3600, id, tag, "reward", "daily",
                "channel", "Daily", "Daily rewards", "Title", "Short text", "Long text", largeIcon,
                NotificationManager.IMPORTANCE_HIGH);
    }

    private List<WorkInfo> work(String tag) throws Exception {
        // get() waits for the query; the list holds every job under the tag, cancelled ones
        // included.
        return WorkManager.getInstance(activity).getWorkInfosByTag(tag).get();
    }

    /** Lets the delay of each job under the tag pass, as time would on the device. */
    private void passDelay(String tag) throws Exception {
        for (WorkInfo info : work(tag)) {
            WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(info.getId());
        }
    }

    @Test
    public void initiatePluginSetsApplicationContext() {
        // The stored context is the application's, not the activity's.
        assertSame(activity.getApplicationContext(), LocalNotifications.globalContext);
    }

    @Test
    public void scheduledNotificationIsPostedAfterItsDelay() throws Exception {
        schedule(7, "daily", "");
        UnityPlayer.currentActivity = null; // the game may be gone when the work runs
        // Scheduling alone enqueues exactly one job and posts nothing.
        assertEquals(1, work("daily").size());
        assertEquals(WorkInfo.State.ENQUEUED, work("daily").get(0).getState());
        assertEquals(0, shadowOf(notificationManager).size());

        passDelay("daily");

        // The notification is found under the same id that was passed to schedule.
        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertEquals("channel", notification.getChannelId());
        assertEquals("Daily", notificationManager.getNotificationChannel("channel").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("channel").getImportance());
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Short text", shadowOf(notification).getContentText());
        assertEquals("Long text", shadowOf(notification).getBigText());
        // The small icon is a fixed drawable, and the empty large-icon path leaves the large icon
        // unset.
        assertEquals(R.drawable.notificationpalettewhite, notification.getSmallIcon().getResId());
        assertNull(notification.getLargeIcon());
        // The click is routed to the receiver rather than straight to an activity, so the id and
        // return value are recorded before the game opens.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LocalNotificationActionReceiver.class.getName(), click.getComponent().getClassName());
    }

    @Test
    public void largeIconOnlyFromReadableImage() throws Exception {
        // A real 64 by 64 PNG is written so a large icon can be decoded from it; a path to a file
        // that does not exist must still post the notification, only without a large icon.
        File image = new File(activity.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        schedule(1, "withIcon", image.getPath());
        passDelay("withIcon");
        assertNotNull(shadowOf(notificationManager).getNotification(1).getLargeIcon());

        schedule(2, "missingIcon", new File(activity.getFilesDir(), "missing.png").getPath());
        passDelay("missingIcon");
        assertNull(shadowOf(notificationManager).getNotification(2).getLargeIcon());
    }

    @Test
    public void clickRecordsResultAndOpensGame() throws Exception {
        // The receiver opens whatever getLaunchIntentForPackage returns, so a launcher activity
        // named Game is registered and then expected as the started component.
        ComponentName game = new ComponentName(activity, "com.welrobex.androidtools.Game");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        schedule(7, "daily", "");
        passDelay("daily");

        shadowOf(notificationManager).getNotification(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Both getters are static and keep the click's values until ClearReceivedNotificationData
        // resets them to -1 and null.
        assertEquals(7, LocalNotifications.GetNotificationId());
        assertEquals("reward", LocalNotifications.GetNotificationReturnValue());
        assertEquals(game, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
        LocalNotifications.ClearReceivedNotificationData();
        assertEquals(-1, LocalNotifications.GetNotificationId());
        assertNull(LocalNotifications.GetNotificationReturnValue());
    }

    @Test
    public void removeByTagCancelsOnlyThatTag() throws Exception {
        // Neither delay is let pass, so both jobs are still enqueued when cancelled; get(0) works
        // because each tag holds exactly one job.
        schedule(1, "daily", "");
        schedule(2, "weekly", "");

        LocalNotifications.RemoveNotificationsWithTag("daily");
        assertEquals(WorkInfo.State.CANCELLED, work("daily").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("weekly").get(0).getState());

        // RemoveAllNotifications cancels whatever is left, here the weekly job.
        LocalNotifications.RemoveAllNotifications();
        assertEquals(WorkInfo.State.CANCELLED, work("weekly").get(0).getState());
    }
}
