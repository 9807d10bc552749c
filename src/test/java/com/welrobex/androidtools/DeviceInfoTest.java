/*
 * Checks DeviceInfo under Robolectric: each test first builds a real activity and stores it in
 * UnityPlayer.currentActivity, where the plug-in looks for the game's activity, then calls
 * InitiatePlugin where needed and reads shadowed device state back through the plug-in. Brand,
 * country and installed packages are set on Robolectric shadows before each call, so every
 * assertion compares the plug-in's answer with a value the test chose.
 */
package com.welrobex.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity activity;

    @Before
    public void startAsUnity() {
        // setup() drives the activity through create, start and resume, so a fragment can be added
        // to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void initiatePluginAddsFragmentAndLogsFacts() {
        ShadowBuild.setBrand("TestBrand");
        DeviceInfo.InitiatePlugin("DeviceInfoObject", true);
        // Idling the main looper runs the work queued there, such as a committed fragment
        // transaction, before the fragment is looked up and the logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(DeviceInfo.instance, activity.getFragmentManager().findFragmentByTag(DeviceInfo.TAG));
        // Unlike LocalNotifications, which keeps the application context, DeviceInfo keeps the
        // activity itself.
        assertSame(activity, DeviceInfo.globalContext);
        assertTrue(ShadowLog.getLogsForTag(DeviceInfo.TAG).stream()
                .anyMatch(log -> log.msg.equals(DeviceInfo.LOGGINGPREFIX + "Device: brand: TestBrand")));
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ShadowBuild.setBrand("TestBrand");
        ShadowBuild.setManufacturer("TestMaker");
        ShadowBuild.setModel("TestModel");
        Locale.setDefault(Locale.FRANCE);

        assertEquals("TestBrand", DeviceInfo.DeviceBrand());
        assertEquals("TestMaker", DeviceInfo.DeviceManufacturer());
        assertEquals("TestModel", DeviceInfo.DeviceModel());
        assertEquals(35, DeviceInfo.DeviceSDK());
        assertEquals("fr", DeviceInfo.DeviceLanguageISO());
    }

    @Test
    public void networkCountryIsUpperCased() {
        DeviceInfo.InitiatePlugin("DeviceInfoObject", false);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setNetworkCountryIso("gb");
        assertEquals("GB", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
        // An empty country code stays empty rather than failing or turning into something else.
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("", DeviceInfo.instance.GetTelephoneNetworkProviderCountry());
    }

    @Test
    public void appInstalledOnlyForInstalledPackage() {
        DeviceInfo.InitiatePlugin("DeviceInfoObject", false);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Only packages installed on the shadow package manager count; any other name reports
        // false.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        assertTrue(DeviceInfo.instance.IsAppInstalled("com.example.installed"));
        assertFalse(DeviceInfo.instance.IsAppInstalled("com.example.unknown"));
    }
}
