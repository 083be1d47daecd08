/*
 * Runs one sample session in Robolectric. It queues user and navigation-bar settings, configures
 * with a token, a built activity and version 1.0.0, and initialises two placements, one with a
 * custom ParameterList. It then shows an event and opens a survey wall. After each stage,
 * idleAndPrint runs whatever the bridge posted to the main looper and echoes only the engine log
 * lines added since the last print.
 */
package com.fenlania.unitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game engine's part: calls the bridge as the engine's scripts do and prints every
 * message that the engine gets. Run with: mvn -q test -Dtest=TRUnityBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class TRUnityBridgeExample {
	/**
	 * Count of engine log lines already echoed. ShadowLog keeps every line for the whole test, so
	 * this index skips the ones printed before.
	 */
	private int printed;

	private void idleAndPrint() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; printed < messages.size(); printed++) {
			System.out.println("engine <- " + messages.get(printed).msg);
		}
	}

	@Test
	public void run() {
		Activity player = Robolectric.buildActivity(Activity.class).setup().get();
		TRUnityBridge.setUniqueUserIdentifier("player-42");
		TRUnityBridge.setNavigationBarText("Earn coins");
		TRUnityBridge.setNavigationBarColor("#1E88E5");
		TRUnityBridge.setNavigationBarTextColor("#FFFFFF");
		TRUnityBridge.configure("example-api-token", player, "1.0.0");
		idleAndPrint();

		TRUnityBridge.initPlacement("home-screen");
		TRUnityBridge.initPlacement("level-end", "{\"ParameterList\":[{\"key\":\"level\",\"value\":\"12\"}]}");
		idleAndPrint();

		// Printed both before and after displayEvent, so the output shows whether showing the
		// event changes availability.
		System.out.println("isEventAvailable(home-screen): " + TRUnityBridge.isEventAvailable("home-screen"));
		TRUnityBridge.displayEvent("home-screen");
		idleAndPrint();
		System.out.println("isEventAvailable(home-screen): " + TRUnityBridge.isEventAvailable("home-screen"));

		TRUnityBridge.showSurveyWall("level-end");
		idleAndPrint();
	}
}
