// Stand-in for Unity's Android player (com.unity3d.player), which is not rebuilt here:
// only the members this project calls. UnitySendMessage logs what the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity, nothing reaches scripts.
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
