// Stand-in for the Unity engine's player: the engine is not here, so each message that the
// plug-in sends to a game object's script is logged as one line, "gameObject.method: message".
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
