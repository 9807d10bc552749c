/*
 * Exposes device facts to Unity through static getters and installs itself as a headless retained
 * fragment on the Unity activity. InitiatePlugin must run first: it records the debug flag and the
 * target game object, creates the shared instance and queues it with the fragment manager.
 * onCreate fills globalContext later. The instance methods read UnityPlayer.currentActivity
 * directly, so they already work before the fragment is attached.
 */
package com.welrobex.androidtools;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

@SuppressLint("WrongConstant")
public class DeviceInfo extends Fragment {
    public static boolean debug = false;
    public static final String LOGGINGPREFIX = "Info: ";
    /**
     * Set by InitiatePlugin and replaced on each call, so initiating again adds another fragment
     * under the same tag.
     */
    public static DeviceInfo instance;
    /**
     * Holds the hosting activity and is assigned only in onCreate, so it stays null until the
     * queued fragment transaction has run.
     */
    public static Context globalContext;
    public static final String TAG = "UnityMonkeysDeviceInfo";
    /**
     * Unity object that SendUnityMessage addresses.
     */
    String gameObjectName;

    public static String DeviceBrand() {
        return Build.BRAND;
    }

    public static String DeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int DeviceSDK() {
        return Build.VERSION.SDK_INT;
    }

    public static String DeviceModel() {
        return Build.MODEL;
    }

    /**
     * Language of the process default locale as a lowercase code, for example "en".
     */
    public static String DeviceLanguageISO() {
        return Locale.getDefault().getLanguage();
    }

    public static void InitiatePlugin(String gameObjectName, boolean printLog) {
        debug = printLog;
        PrintLog("Start DeviceInfo activity (fragment)");
        instance = new DeviceInfo();
        DeviceInfo.instance.gameObjectName = gameObjectName;

        // commit() only schedules the transaction, so onCreate runs later on the main thread, not
        // before this method returns.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();

        if(debug) {
            PrintLog("Device: brand: " + DeviceInfo.DeviceBrand());
            PrintLog("Device: model: " + DeviceInfo.DeviceModel());
            PrintLog("Device: manufacturer: " + DeviceInfo.DeviceManufacturer());
            PrintLog("Device: SDK: " + DeviceInfo.DeviceSDK());
            PrintLog("Device: Language: " + DeviceInfo.DeviceLanguageISO());
            PrintLog("Device: Telecom Language: " + instance.GetTelephoneNetworkProviderCountry());

            PrintLog("Device: Facebook installed? " + instance.IsAppInstalled("com.facebook.katana"));
            PrintLog("Device: WhatsApp installed? " + instance.IsAppInstalled("com.whatsapp"));
        }
    }

    private static void PrintLog(String msg) {
        if(debug) {
            Log.d(TAG, LOGGINGPREFIX + msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and its gameObjectName, across activity recreation such as
        // rotation.
        setRetainInstance(true);
        DeviceInfo.globalContext = getActivity();
        PrintLog("DeviceInfo activity created");
    }

    public String GetTelephoneNetworkProviderCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountry = telephonyManager.getNetworkCountryIso();
        // Upper-cases the network country code, so "de" becomes "DE"; a null result is passed
        // through unchanged.
        if(networkCountry != null) {
            networkCountry = networkCountry.toUpperCase();
        }

        return networkCountry;
    }

    /**
     * Check for the existence of a package.
     * @param packageName Fully-qualified package name.
     * @return true if app is installed, false otherwise
     */
    public boolean IsAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra data; only whether the lookup throws matters.
            UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception ex) {
            // A missing package returns false silently, and any other failure also ends at false,
            // logged only when debug is on.
            PrintLog("Exception thrown while checking if app installed: " + ex.getMessage());
        }

        return false;
    }



    /// <summary> Send a message to the Unity app </summary>
    /// <param name="methodname">Unity method to use for receiving</summary>
    /// <param name="message">Message send back, mainly used for debugging</param>
    void SendUnityMessage(String methodname, String message)
    {
        // This line is logged whether or not debug is on; the message then goes to the method
        // named methodname on the game object set in InitiatePlugin.
        Log.i(TAG, "UnityMonkeysDeviceInfoSendUnityMessage(`" + methodname + "`, `" + message + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, methodname, message);
    }
}
