/*
 * Checks Sharing's three share calls by reading back the intents they start on the activity. Each
 * test begins with a fresh activity in UnityPlayer.currentActivity, a started plug-in and a path
 * under that activity's files folder, which the plug-in turns into a content URI under the
 * provider authority seen in the assertions. With no target package the send intent is wrapped in
 * a chooser titled by the given text; with one, or with a mail app present for email, the send
 * intent is started directly.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Activity activity;
    private String image;

    @Before
    public void startAsUnity() throws Exception {
        // FileProvider keeps its roots for the process, while each test gets a new files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection is the only way to reset it; otherwise a
        // root cached for an earlier test's folder would not match this test's paths.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The file is never written; the URI is built from the path alone.
        image = new File(activity.getFilesDir(), "screenshot.png").getPath();
        Sharing.InitiatePlugin("SharingObject", false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Pops the next started intent, or null once none is left, which the assertNull checks
        // rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void initiatePluginAddsFragment() {
        assertSame(Sharing.instance, activity.getFragmentManager().findFragmentByTag(Sharing.TAG));
        // isAdded confirms the fragment is attached to the activity, not just created.
        assertTrue(Sharing.instance.isAdded());
    }

    @Test
    public void shareImageGoesThroughChooserWithContentUri() {
        Sharing.instance.ShareImage(image, "Look", "Share with", "");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        // The URI is made of the provider authority, the files root and the file name, and the
        // send carries a read grant so the receiving app can open it.
        assertEquals(Uri.parse("content://com.welrobex.androidtools.provider/files/screenshot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareImageTypeFollowsExtension() {
        String[][] cases = {{"a.png", "image/png"}, {"a.JPG", "image/jpeg"}, {"a.gif", "image/*"}};
        for (String[] c : cases) {
            // Each call starts one chooser, so started() takes exactly this call's intent.
            Sharing.instance.ShareImage(new File(activity.getFilesDir(), c[0]).getPath(), "", "", "");
            Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(c[1], send.getType());
        }
    }

    @Test
    public void shareImageToPackageSkipsChooser() {
        Sharing.instance.ShareImage(image, "Look", "Share with", "com.example.messenger");

        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.messenger", send.getPackage());
        // Only one intent was started, with no chooser after it.
        assertNull(started());

        // With checkActivities on, starting an intent no activity resolves throws; the call must
        // not throw, and nothing is recorded for the missing package.
        shadowOf(activity.getApplication()).checkActivities(true);
        Sharing.instance.ShareImage(image, "Look", "Share with", "com.example.missing");
        assertNull(started());
    }

    @Test
    public void shareImageWithEmptyPathStartsNothing() {
        // An empty path starts nothing, neither a chooser nor a send.
        Sharing.instance.ShareImage("", "Look", "Share with", "");
        assertNull(started());
    }

    @Test
    public void shareTextOpensChooserOverPlainText() {
        Sharing.instance.ShareText("Hello", "Share with", "");

        Intent chooser = started();
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToEmailGoesToEmailApp() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        // A mail app takes sends too; Robolectric resolves the send itself, not its selector.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, send);

        Sharing.instance.ShareToEmail("player@example.com", "Score", "Beat this", image, "Send with");

        // The mail app resolves, so the send is started directly with no chooser; its selector
        // carries mailto: so that only mail apps can take it.
        Intent email = started();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"player@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Score", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat this", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.welrobex.androidtools.provider/files/screenshot.png"),
                email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.parse("mailto:"), email.getSelector().getData());
    }

    @Test
    public void shareToEmailWithoutEmailAppFallsBackToChooser() {
        // No mail app is registered, so the call falls back to a chooser; the fallback send keeps
        // the body text but drops the subject.
        Sharing.instance.ShareToEmail("player@example.com", "Score", "Beat this", image, "Send with");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beat this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
