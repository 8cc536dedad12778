package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer: Unity can't run here, so each message that the game would
 * receive is written to Android's log under the tag "Unity", as "gameObject method message".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
