package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here). It holds the activity that the game
 * owns and logs each message that the game would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs the call; Unity would invoke the named method on that GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("UnityPlayer", line);
        System.out.println("UnitySendMessage " + line);
    }
}
