package com.welrobex.androidtools;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

/**
 * Retained headless fragment. startActivity here goes through the fragment, so the share methods
 * need it attached after InitiatePlugin's commit has run.
 */
public class Sharing extends Fragment {

    public static boolean debug = false;
    public static final String LOGGINGPREFIX = "Sharing: ";

    public static Sharing instance;
    public static Context context;
    public static final String TAG = "UnityMonkeysSharing";
    private Activity globalContext;
    String gameObjectName;

    public static void InitiatePlugin(String gameObjectName, boolean printLog) {
        debug = printLog;
        PrintLog("Start sharing activity (fragment)");
        instance = new Sharing();
        Sharing.instance.gameObjectName = gameObjectName;

        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }
    public static void PrintLog(String msg) {
        if(debug) {
            Log.d(TAG, LOGGINGPREFIX + msg);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        globalContext = getActivity();
        PrintLog("Sharing activity created");
    }

    /// <summary> Send a message to the Unity app </summary>
    /// <param name="methodname">Unity method to use for receiving</summary>
    /// <param name="message">Message send back, mainly used for debugging</param>
    void SendUnityMessage(String methodname, String message)
    {
        Log.i(TAG, "UnityMonkeysSharingSendUnityMessage(`" + methodname + "`, `" + message + "`)");
        UnityPlayer.UnitySendMessage(gameObjectName, methodname, message);
    }

    /* Determine the image type based on its filename */
    private String GetImageIntentType(String filePath) {
        /* Get the type of the image (for example, it'd be "png" for "/mnt/sdcard/image.png") */
        String imageFormatType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath.toLowerCase())).toString());
        String imageIntentType = "image/";
        /* Append the subtype for known extensions; unknown ones end up as image/* */
        switch(imageFormatType) {
            case "png":
                imageIntentType += "png";
                break;
            case "jpg":
                imageIntentType += "jpeg";
                break;
            default:
                imageIntentType += "*";
                break;
        }
        return imageIntentType;
    }

    private void ShowToast(String text) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        toast.show();
    }

    /* Share an image using FileProviders */
    public void ShareImage(String imagePath, String message, String shareText, String packageName)
    {
        PrintLog("Start Sharing Image");
        // A null or empty path returns without sharing and without telling Unity.
        if(TextUtils.isEmpty(imagePath)) {
            PrintLog("Empty imagePath. Please provide a full path to the image");
            return;
        }

        if(debug) {
            PrintLog("Parameter imagePath: " + imagePath);
            PrintLog("Parameter msg: " + message);
            PrintLog("Parameter chooseHeader: " + shareText);
            PrintLog("Parameter packageName: " + packageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("imagePath: " + imagePath);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        /* Get the image type and set it to be the intent type */
        String imageIntentType = GetImageIntentType(imagePath);
        shareIntent.setType(imageIntentType);

        /* Set text if it's been set */
        if(!TextUtils.isEmpty(message)) {
            /* Set the text */
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        /* Restrict to one specific package name if it's not an empty string */
        if(!TextUtils.isEmpty(packageName)) {
            // setPackage limits the intent to that app. If it is not installed, nothing is shared.
            shareIntent.setPackage(packageName);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrintLog("Send image via FileProvider");

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must equal "<applicationId>.provider" as declared for the FileProvider
            // in the manifest. The file must lie under one of that provider's configured paths,
            // otherwise getUriForFile throws IllegalArgumentException.
            File imageFile = new File(imagePath);

            /* Use FileProvider to get the image */
            Uri imageUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider", imageFile);

            /* Add the intent with the image */
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            /* Send a request intent or specified package*/
            if(TextUtils.isEmpty(packageName)) {
                /* Create the chooser with the given title */

                Intent chooser = Intent.createChooser(shareIntent, shareText);
                // The chooser gets the read grant too, and each app that can handle it is granted
                // read and write access explicitly. These grants are not revoked here.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                /* Grant URI access to every app that can handle the chooser */
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    UnityPlayer.currentActivity.grantUriPermission(resolveInfo.activityInfo.packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Reached only without a package. A named package is started directly at the end
                // of the method.
                startActivity(chooser);
            }
        } else {
            PrintLog("Send image without Fileprovider");

            // This branch grants no URI permission.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            /* Create the chooser with the given title */
            if (TextUtils.isEmpty(packageName)) {
                Intent chooser = Intent.createChooser(shareIntent, shareText);
                startActivity(chooser);
            }
        }

        /* Send message to specific package */
        if (!TextUtils.isEmpty(packageName)) {
            // Shared by both API branches: when a package is named, no chooser is shown.
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                PrintLog("App not installed: " + packageName);
            }
        }
    }



    public void ShareText(String message, String shareText, String packageName)
    {
        PrintLog("Start Sharing Image");
        if (debug) {
            PrintLog("Parameter msg: " + message);
            PrintLog("Parameter packageName: " + packageName);
            PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
            PrintLog("PackageName according to Android: " + UnityPlayer.currentActivity.getApplication().getPackageName());
            PrintLog("Contextglobal: " + globalContext.toString());
            PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
            PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
            PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        /* Set text if it's been set */
        if(!TextUtils.isEmpty(message)) {
            /* Set the text */
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        /* Restrict to one specific package name if it's not an empty string */
        if(!TextUtils.isEmpty(packageName)) {
            shareIntent.setPackage(packageName);
        }

        // With a package set, the chooser lists only that app's targets. shareText is the chooser
        // title.
        Intent chooser = Intent.createChooser(shareIntent, shareText);
        startActivity(chooser);
    }

    /* Share to E-Mail */
    public void ShareToEmail(String emailAddress, String subject, String message, String imagePath, String chooserTitle) {
        /* No email if we're below 21 */
        PrintLog("Starting sharing image via email: " + imagePath);
        Intent shareIntent;
        Intent emailSelectorIntent;

        // Below API 21 this goes straight to the ShareImage fallback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager pm = UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager();
            if (debug) {
                PrintLog("Authority: " + UnityPlayer.currentActivity.getApplication().getBaseContext().getPackageManager());
                PrintLog("PackageName: " + UnityPlayer.currentActivity.getApplication().getPackageName());
                PrintLog("Contextglobal: " + globalContext.toString());
                PrintLog("Get base context:" + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("Unity activity: " + UnityPlayer.currentActivity.toString());
                PrintLog("Unity activity basecontext: " + UnityPlayer.currentActivity.getBaseContext().toString());
                PrintLog("imagePath: " + imagePath);
            }



            // The selector limits resolution to apps handling mailto:, while the chosen app
            // receives the ACTION_SEND intent carrying subject, text and attachment.
            emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
            emailSelectorIntent.setData(Uri.parse("mailto:"));

            shareIntent = new Intent(Intent.ACTION_SEND);

            /* Set recipient if it's been set */
            if (!TextUtils.isEmpty(emailAddress)) {
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            }

            if (!TextUtils.isEmpty(subject)) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            /* Set text if it's been set */
            if (!TextUtils.isEmpty(message)) {
                /* Set the text */
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            }

            if (!TextUtils.isEmpty(imagePath)) {
                // The same FileProvider authority and path rules apply as in ShareImage.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File imageFile = new File(imagePath);

                /* Use FileProvider to get the image */
                Uri imageUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getApplication().getPackageName() + ".provider", imageFile);

                /* Add the intent with the image */
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            shareIntent.setSelector(emailSelectorIntent);

            // A null from resolveActivity means no email app was found, and the standard share
            // runs instead.
            if (shareIntent.resolveActivity(pm) != null) {
                startActivity(shareIntent);
                return;
            }

            // The fallback keeps message and image but drops recipient and subject. It shows a
            // chooser because the package is null, and does nothing when imagePath is empty.
            PrintLog("No email app available for this intent.");
        }
        /* Fallback to standard share */
        ShareImage(imagePath, message, chooserTitle, null);
    }
}
