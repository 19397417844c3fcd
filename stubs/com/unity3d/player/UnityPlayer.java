// Stand-in for the Unity engine's UnityPlayer, which a game's Unity brings: only the members that the
// plug-in calls. UnitySendMessage logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UnityPlayer {

    /** The game's running activity; UnityPlayerActivity sets it when it is created. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
