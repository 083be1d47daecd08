/*
 * Checks TRUnityBridge in Robolectric by reading two log streams. Lines under TapResearch.TAG
 * record the settings the SDK received, and lines under UnityPlayer.TAG record the messages sent
 * to the engine. Tests call idle to drain the main looper wherever the bridge is expected to have
 * posted work rather than run it at once. They assert on the logs both before and after idling,
 * which shows which calls are deferred and which are immediate.
 */
package com.fenlania.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.TapResearch;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TRUnityBridgeTest {
	private Activity activity;

	/** The engine loads the plug-in anew for each test: the bridge's static state starts empty. */
	@Before
	public void freshBridge() throws Exception {
		for (Field field : TRUnityBridge.class.getDeclaredFields()) {
			field.setAccessible(true);
			// Every Map field is emptied in place, final or not. Other non-final statics get
			// false, 0L or null by their type, so each one reads as if it had never been set.
			if (field.getType() == Map.class) {
				((Map<?, ?>) field.get(null)).clear();
			} else if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? 0L : null);
			}
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void configure() {
		TRUnityBridge.configure("token", activity, "2.0");
		idle();
	}

	private void configureWithPlacement(String placementIdentifier) {
		configure();
		TRUnityBridge.initPlacement(placementIdentifier);
		idle();
	}

	/**
	 * Returns the messages logged under tag so far in this test, in logging order.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static List<String> engineMessages() {
		return logs(UnityPlayer.TAG);
	}

	/**
	 * Expected engine payload for a placement. For example, placement("p", true) gives
	 * {"placementIdentifier":"p","eventAvailable":true}. Key order matters because the tests
	 * compare whole strings.
	 */
	private static String placement(String id, boolean available) {
		return "{\"placementIdentifier\":\"" + id + "\",\"eventAvailable\":" + available + "}";
	}

	@Test
	public void configureRunsOnceOnTheMainLooper() throws Exception {
		TRUnityBridge.configure("token", activity, "2.0");
		// configure posts its work, so nothing reaches the SDK before the looper is idled. The
		// second call then adds no second configure line.
		assertTrue(logs(TapResearch.TAG).isEmpty());
		TRUnityBridge.configure("token", activity, "2.0");
		idle();
		assertEquals(Arrays.asList("configure: unity 2.0"), logs(TapResearch.TAG));

		// Zeroing lastConfigureCallTS takes the time since the last call out of play, yet the
		// expected log still holds a single configure line.
		Field lastCall = TRUnityBridge.class.getDeclaredField("lastConfigureCallTS");
		lastCall.setAccessible(true);
		lastCall.set(null, 0L);
		configure();
		assertEquals(Arrays.asList("configure: unity 2.0"), logs(TapResearch.TAG));
	}

	@Test
	public void settingsWaitForConfigureThenGoStraightToTheSdk() {
		TRUnityBridge.setUniqueUserIdentifier("player-7");
		TRUnityBridge.setDebugMode(true);
		TRUnityBridge.setNavigationBarText("Surveys");
		TRUnityBridge.setNavigationBarColor("#0000FF");
		TRUnityBridge.setNavigationBarTextColor("white");
		assertTrue(logs(TapResearch.TAG).isEmpty());

		configure();
		// Settings queued before configure are applied after it, in the order they were set.
		// Colour strings are parsed to ARGB ints: #0000FF becomes Color.BLUE and the name white
		// becomes Color.WHITE.
		assertEquals(Arrays.asList("configure: unity 2.0", "uniqueUserIdentifier: player-7", "debugMode: true",
				"actionBarText: Surveys", "actionBarColor: " + Color.BLUE, "actionBarTextColor: " + Color.WHITE),
				logs(TapResearch.TAG));

		TRUnityBridge.setNavigationBarText("Rewards");
		// Index 6 is the line right after the six above. Once configured, a setting reaches the
		// SDK without any idle.
		assertEquals("actionBarText: Rewards", logs(TapResearch.TAG).get(6));
	}

	@Test
	public void unparsableColoursAreSkippedAndTheOtherSettingsStillApply() {
		// Neither "not a colour" nor "#12345", which has only five hex digits, parses as a colour.
		// So the expected log has no actionBarColor and no second actionBarTextColor.
		TRUnityBridge.setNavigationBarColor("not a colour");
		TRUnityBridge.setNavigationBarTextColor("white");
		configure();
		TRUnityBridge.setNavigationBarTextColor("#12345");
		assertEquals(Arrays.asList("configure: unity 2.0", "actionBarTextColor: " + Color.WHITE), logs(TapResearch.TAG));
	}

	@Test
	public void initPlacementReportsReadyWhateverItsCustomParameters() {
		TRUnityBridge.initPlacement("plain");
		TRUnityBridge.initPlacement("custom", "{\"ParameterList\":[{\"key\":\"level\",\"value\":\"5\"}]}");
		TRUnityBridge.initPlacement("malformed", "{\"ParameterList\":");
		// Malformed JSON and a parameter without a key are still expected to yield a ready report,
		// even though addParameter rejects a parameter that lacks a key.
		TRUnityBridge.initPlacement("keyless", "{\"ParameterList\":[{\"key\":\"a\",\"value\":\"1\"},{\"value\":\"2\"}]}");
		// Readiness reaches the engine only after idling, with one message per placement in call
		// order.
		assertTrue(engineMessages().isEmpty());
		idle();
		List<String> expected = new ArrayList<>();
		for (String id : new String[] {"plain", "custom", "malformed", "keyless"}) {
			expected.add("TapResearch.OnTapResearchPlacementReady: " + placement(id, true));
		}
		assertEquals(expected, engineMessages());
	}

	@Test
	public void eventAvailabilityFollowsThePlacementReportedReady() {
		// A placement is unknown before configure, available once reported ready, and unavailable
		// after its event is shown. None of these checks needs an idle.
		assertFalse(TRUnityBridge.isEventAvailable("p"));
		configureWithPlacement("p");
		assertTrue(TRUnityBridge.isEventAvailable("p"));
		TRUnityBridge.displayEvent("p");
		assertFalse(TRUnityBridge.isEventAvailable("p"));
	}

	@Test
	public void displayEventOpensAndDismissesKnownPlacementsOnly() {
		TRUnityBridge.displayEvent("unknown");
		TRUnityBridge.displayEvent("unknown", "{}");
		assertTrue(engineMessages().isEmpty());
		configureWithPlacement("p");
		// Drops the ready message, so only the display results are compared.
		ShadowLog.clear();
		TRUnityBridge.displayEvent("p", "{\"ParameterList\":[]}");
		TRUnityBridge.displayEvent("p");
		// The first display opens and dismisses with eventAvailable still true in the payload. The
		// second finds the event used up and yields only the bare identifier in an unavailable
		// message.
		assertEquals(Arrays.asList("TapResearch.TapResearchOnTapEventOpened: " + placement("p", true),
				"TapResearch.TapResearchOnTapEventDismissed: " + placement("p", true),
				"TapResearch.OnTapResearchPlacementUnavailable: p"), engineMessages());
	}

	@Test
	public void surveyWallSwallowsOnlyTheUnavailableNoticeWhileOpen() {
		TRUnityBridge.showSurveyWall("unknown");
		TRUnityBridge.showSurveyWall("unknown", "{}");
		assertTrue(engineMessages().isEmpty());
		configureWithPlacement("p");
		ShadowLog.clear();
		TRUnityBridge.showSurveyWall("p", "{\"ParameterList\":[{\"key\":\"k\",\"value\":\"v\"}]}");
		// Expected order: opened, the earned reward, dismissed with eventAvailable false, then
		// ready again for the new placement. The unavailable notice raised while the wall is open
		// never reaches the engine.
		assertEquals(Arrays.asList("TapResearch.TapResearchOnSurveyWallOpened: " + placement("p", true),
				"TapResearch.OnTapResearchDidReceiveRewardCollection: [{\"placementIdentifier\":\"p\"}]",
				"TapResearch.TapResearchOnSurveyWallDismissed: " + placement("p", false),
				"TapResearch.OnTapResearchPlacementReady: " + placement("p", true)), engineMessages());

		ShadowLog.clear();
		TRUnityBridge.displayEvent("p");
		TRUnityBridge.displayEvent("p");
		// The first display sends opened and dismissed, so the second display's unavailable notice
		// is at index 2. This shows the notice passes through again once the wall has closed.
		assertEquals("TapResearch.OnTapResearchPlacementUnavailable: p", engineMessages().get(2));
	}

	@Test
	public void rewardsWaitWhileASurveyActivityExists() {
		configureWithPlacement("p");
		ActivityController<SurveyActivity> survey = Robolectric.buildActivity(SurveyActivity.class).create();
		ShadowLog.clear();
		TRUnityBridge.showSurveyWall("p");
		// While a SurveyActivity exists, the reward must not reach the engine. Destroying that
		// activity is expected to deliver the reward collection as the latest message.
		assertFalse(String.join("\n", engineMessages()).contains("RewardCollection"));

		survey.destroy();
		assertEquals("TapResearch.OnTapResearchDidReceiveRewardCollection: [{\"placementIdentifier\":\"p\"}]",
				engineMessages().get(engineMessages().size() - 1));
	}

	@Test
	public void placementsReportedReadyBySdkAreCached() {
		configureWithPlacement("p");
		TRUnityBridge.displayEvent("p");
		assertFalse(TRUnityBridge.isEventAvailable("p"));
		TRUnityBridge.showSurveyWall("p");
		// The placement reported ready after the wall replaces the used one, so availability
		// returns without another initPlacement.
		assertTrue(TRUnityBridge.isEventAvailable("p"));
		assertEquals("TapResearch.OnTapResearchPlacementReady: " + placement("p", true),
				engineMessages().get(engineMessages().size() - 1));
	}
}
