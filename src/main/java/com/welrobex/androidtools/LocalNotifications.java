/*
 * Schedules local notifications through WorkManager on behalf of Unity and keeps the last tapped
 * notification's id and return value for Unity to read. InitiatePlugin creates the shared instance
 * and queues it as a retained headless fragment, and its onCreate stores the application context.
 * Scheduling and cancelling need that context and do nothing without it.
 * SetScheduledLocalNotification packs its fields under the KEY_ constants into Data for
 * LocalNotificationWorker, delayed and tagged so RemoveNotificationsWithTag can cancel it.
 * SetLocalNotificationClickResult writes the click state that the getters return until
 * ClearReceivedNotificationData resets it.
 */
package com.welrobex.androidtools;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

@SuppressLint("WrongConstant")
public class LocalNotifications extends Fragment {

    public static boolean debug = false;
    public static final String LOGGINGPREFIX = "Notification: ";
    /**
     * These keys are shared by the Data built here, the worker that reads it, and the extras of
     * the tap intent, so renaming one on a single side breaks the match.
     */
    public static final String KEY_NOTIFICATION_ID = "NotificationId";
    public static final String KEY_NOTIFICATION_TYPE = "NotificationType";
    public static final String KEY_NOTIFICATION_RETURN_VALUE = "NotificationTypeValue";
    public static final String KEY_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String KEY_NOTIFICATION_DESC = "NotificationDesc";
    public static final String KEY_NOTIFICATION_CHANNEL_ID = "ChannelId";
    public static final String KEY_NOTIFICATION_CHANNEL_NAME = "ChannelName";
    public static final String KEY_NOTIFICATION_CHANNEL_DESCRIPTION = "ChannelDesc";

    public static final String KEY_NOTIFICATION_LONGDESC = "NotificationLongDesc";
    public static final String KEY_NOTIFICATION_LARGEICON = "NotificationLargeIcon";
    public static final String KEY_NOTIFICATION_IMPORTANCE = "NotificationImportance";


    public static LocalNotifications instance;
    /**
     * Application context, set only in onCreate when a Unity activity exists. It is null until
     * then, which turns scheduling and cancelling into silent no-ops.
     */
    public static Context globalContext;
    /**
     * -1 together with a null return value means no tap is recorded. Both are static, so they live
     * for the process and a second tap overwrites the first.
     */
    public static int notificationId = -1;
    public static String notificationReturnValue = null;

    public static final String TAG = "UnityMonkeysNotif";

    String gameObjectName;

    public static int GetNotificationId() {
        return notificationId;
    }

    public static void ClearReceivedNotificationData() {
        // Returns to the no-tap sentinels read by GetNotificationId and
        // GetNotificationReturnValue.
        notificationId = -1;
        notificationReturnValue = null;
    }

    public static String GetNotificationReturnValue() {
        return notificationReturnValue;
    }

    public static void InitiatePlugin(String gameObjectName, boolean printLog) {
        debug = printLog;
        PrintLog("Start LocalNotification activity (fragment)");
        instance = new LocalNotifications();
        instance.gameObjectName = gameObjectName;

        // commit() is asynchronous, so globalContext is still null right after this returns, and a
        // notification scheduled before the transaction runs is dropped.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    public static void RemoveAllNotifications() {
        if(globalContext == null)
            return;

        // Cancels all of the app's unfinished WorkManager work, not only notification jobs.
        // Notifications already posted stay visible.
        WorkManager.getInstance(globalContext).cancelAllWork();
    }

    public static void RemoveNotificationsWithTag(String tag) {
        if(globalContext == null)
            return;

        // Only work tagged through addTag in SetScheduledLocalNotification matches, and
        // notifications already posted are left in place.
        WorkManager.getInstance(globalContext).cancelAllWorkByTag(tag);
    }

    private static void PrintLog(String msg) {
        if(debug) {
            Log.d(TAG, LOGGINGPREFIX + msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment across activity recreation, so onCreate and this context setup are
        // not repeated on rotation.
        setRetainInstance(true);
        if(UnityPlayer.currentActivity != null) {
            // The application context outlives the activity, so the WorkManager calls keep working
            // after the activity is recreated.
            LocalNotifications.globalContext = UnityPlayer.currentActivity.getApplicationContext();
        }
        PrintLog("LocalNotification activity created");
    }

    public static void SetLocalNotificationClickResult(int notificationId, String value) {
        Log.d(TAG, "Set Click result: returnValue: " + value);
        // Only the latest tap is kept, and nothing here checks that a previous result was read
        // first.
        LocalNotifications.notificationId = notificationId;
        LocalNotifications.notificationReturnValue = value;
    }


    public void SetScheduledLocalNotification(int delaySeconds,
                                             int notificationId,
                                             String notificationTag,
                                             String notificationTypeValue,
                                             String notificationType,
                                             String channelId,
                                             String channelName,
                                             String channelDescription,
                                             String title,
                                             String shortDescription,
                                             String longDescription,
                                             String largeIcon,
                                             int importance) {

        if(debug) {
            PrintLog("Input CHANNEL_ID: " + channelId);
            PrintLog("Delay in seconds: " + delaySeconds);
            PrintLog("Notification TAG: " + notificationTag);
            PrintLog("Notification ID: " + notificationId);
            PrintLog("Notification Title: " + title);
            PrintLog("Notification Desc: " + longDescription);
            PrintLog("Notification ReturnValue: " + notificationTypeValue);
            PrintLog("Notification Importance: " + importance);
        }

        // Every argument except the delay and tag travels in Data, which WorkManager stores so the
        // job survives app restarts until it runs or is cancelled. Long texts count toward the
        // Data size limit, and build() throws once it is exceeded.
        Data notificationInformation = new Data.Builder()
                .putString(KEY_NOTIFICATION_CHANNEL_ID, channelId)
                .putString(KEY_NOTIFICATION_CHANNEL_NAME, channelName)
                .putString(KEY_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription)
                .putString(KEY_NOTIFICATION_TYPE, notificationType)
                .putString(KEY_NOTIFICATION_RETURN_VALUE, notificationTypeValue)
                .putString(KEY_NOTIFICATION_TITLE, title)
                .putString(KEY_NOTIFICATION_DESC, shortDescription)
                .putString(KEY_NOTIFICATION_LONGDESC, longDescription)
                .putInt(KEY_NOTIFICATION_ID, notificationId)
                .putString(KEY_NOTIFICATION_LARGEICON, largeIcon)
                .putInt(KEY_NOTIFICATION_IMPORTANCE, importance)
                .build();

        // For example, delaySeconds 600 runs the worker no earlier than ten minutes later, and
        // WorkManager may start it somewhat after that.
        OneTimeWorkRequest notificationWork =
                new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                        .setInputData(notificationInformation)
                        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                        .addTag(notificationTag)
                        .build();

        // The request is built before this check, but without a context nothing is enqueued and no
        // error is reported.
        if(globalContext == null)
            return;

        // Each call enqueues a separate job. Two calls with the same notificationId both run, and
        // the later post replaces the earlier one on screen.
        WorkManager.getInstance(globalContext).enqueue(notificationWork);

    }
}
