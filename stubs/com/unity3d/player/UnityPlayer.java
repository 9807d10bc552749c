// Stand-in for Unity's player, the host that loads this plug-in; Unity itself is not rebuilt here.
// It holds only what the plug-in uses: the activity Unity runs in, and messages to a GameObject.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObjectName + ", " + methodName + ", " + message + ")");
    }
}
