/*
 * Bridges Unity C# calls to the TapResearch Android SDK and reports SDK callbacks back to Unity
 * through UnityPlayer.UnitySendMessage on the "TapResearch" game object, with payloads serialized
 * to JSON by JsonHelper. configure() registers activity lifecycle hooks and posts a
 * ConfigureAction to the main looper. When that action runs, it marks the bridge configured,
 * attaches the reward collection listener and replays any user id, debug mode or navigation bar
 * settings stored earlier. Placements come from initPlacement() or the placement event listener
 * and are cached in a static map keyed by identifier. displayEvent(), showSurveyWall() and
 * isEventAvailable() read that map, and calls for an identifier not yet cached do nothing or
 * return false.
 */
package com.fenlania.unitybridge;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlania.helpers.JsonHelper;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.PlacementCustomParameters;
import com.fenlania.sdk.PlacementEventListener;
import com.fenlania.sdk.PlacementListener;
import com.fenlania.sdk.RewardCollectionListener;
import com.fenlania.sdk.RewardListener;
import com.fenlania.sdk.SurveyListener;
import com.fenlania.sdk.TRPlacement;
import com.fenlania.sdk.TRReward;
import com.fenlania.sdk.TapEventListener;
import com.fenlania.sdk.TapResearch;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the bridge acts as one process-wide instance; the private constructor
 * prevents creating objects of it.
 */
public final class TRUnityBridge {
	private static final String TAG = "TRUnityBridge";
	/**
	 * Set by configure() before the ConfigureAction is posted, because ConfigureAction.run()
	 * passes this activity to TapResearch.configure.
	 */
	private static Activity sCurrentActivity;
	/**
	 * Becomes true only inside ConfigureAction.run() on the main thread; each setter checks it to
	 * choose between calling the SDK now and only storing the value for replay.
	 */
	private static boolean sConfigured;
	private static boolean sIsDebugMode;
	/**
	 * Navigation bar values are kept as raw strings; the colors are parsed only when they are sent
	 * to the SDK.
	 */
	private static String sNavigationBarText;
	private static String sNavigationBarColorHex;
	private static String sNavigationBarTextColorHex;
	/**
	 * Holds a user id given before configuration; once configured, setUniqueUserIdentifier()
	 * forwards directly and no longer updates this field.
	 */
	private static String sUniqueUserIdentifier;
	private static PlacementEventListener sPlacementEventListener;
	/**
	 * Filled by both the init callback and the placement event listener; a later ready callback
	 * for the same identifier replaces the earlier entry.
	 */
	private static final Map<String, TRPlacement> sPlacementMap = new HashMap<>();
	/**
	 * Identifier whose survey wall is open, or empty; it starts empty, so equals() cannot match
	 * any identifier before a wall is shown.
	 */
	private static String sPlacementShowing = "";

	private static RewardCollectionListener sRewardCollectionListener;

	/**
	 * If serializing the list fails, the stack trace is printed and Unity gets no message for that
	 * batch.
	 */
	private static class UnityRewardCollectionListener implements RewardCollectionListener {

		@Override
		public void onDidReceiveReward(List<TRReward> list) {
			try {
				UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchDidReceiveRewardCollection", JsonHelper.toJSON(list).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static class UnityRewardsListener implements RewardListener {

		@Override
		public void onDidReceiveReward(TRReward reward) {
			UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchDidReceiveReward", new JsonHelper().toJson(reward).toString());
		}
	}

	private static class UnityPlacementEventListener implements PlacementEventListener {
		@Override
		public void placementReady(TRPlacement placement) {
			// Cached before Unity is notified, so a Unity handler that reacts by calling
			// displayEvent() or showSurveyWall() finds the placement.
			sPlacementMap.put(placement.getPlacementIdentifier(), placement);
			UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchPlacementReady", new JsonHelper().toJson(placement).toString());
		}

		@Override
		public void placementUnavailable(String placementIdentifier) {
			// For example, after showSurveyWall("A") an unavailable report for "A" is only logged,
			// and the field is reset; the next unavailable report for "A" reaches Unity.
			if (sPlacementShowing != null && sPlacementShowing.equals(placementIdentifier)) {
				Log.i(TAG, "placementUnavailable ignored since showing " + placementIdentifier);
				sPlacementShowing = "";
				return;
			}
			UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchPlacementUnavailable", placementIdentifier);
		}
	}

	private static class InitPlacementRunnable implements Runnable {
		private PlacementCustomParameters customParameters;
		private final String mPlacementIdentifier;

		public InitPlacementRunnable(String placementIdentifier) {
			this.mPlacementIdentifier = placementIdentifier;
		}

		public InitPlacementRunnable(String placementIdentifier, PlacementCustomParameters customParams) {
			this.mPlacementIdentifier = placementIdentifier;
			this.customParameters = customParams;
		}

		/**
		 * Posting to the main looper makes the SDK call run on the Android main thread, whatever
		 * thread Unity called initPlacement() from.
		 */
		public void execute() {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(this);
		}

		@Override
		public void run() {

			// customParameters stays null when the one-argument constructor was used.
			TapResearch.getInstance().initPlacement(mPlacementIdentifier, this.customParameters, new PlacementListener() {

				@Override
				public void onPlacementReady(TRPlacement placement) {
					Log.d(TAG, "Placement is ready");
					sPlacementMap.put(placement.getPlacementIdentifier(), placement);
					final String placementJson = new JsonHelper().toJson(placement).toString();
					Log.i(TAG, placementJson);
					UnityPlayer.UnitySendMessage("TapResearch", "OnTapResearchPlacementReady", placementJson);
				}
			});
		}
	}

	private static class ConfigureAction implements Runnable {
		private final String mApiToken;
		private final String mVersion;
		/**
		 * Static, so each new ConfigureAction replaces the callback, and run() invokes whichever
		 * one was stored last.
		 */
		private static Runnable onConfiguredCallback;
		ConfigureAction(String apiToken, String version, Runnable callback) {
			this.mApiToken = apiToken;
			this.mVersion = version;
			onConfiguredCallback = callback;
			// The constructor posts itself, so creating the object is enough to schedule
			// configuration.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(this);
		}

		@Override
		public void run() {
			Log.i(TAG, "ConfigureAction "+ mApiToken);
			if (sCurrentActivity.getApplication() == null) {
				Log.d(TAG, "application is null");
			}

			TapResearch.configure(mApiToken, sCurrentActivity, "unity", mVersion, sPlacementEventListener);
			// Set before the callback and the replay below, because setRewardCollectionListener()
			// and the setters reach the SDK only when this flag is true; otherwise they would just
			// store the values again.
			sConfigured = true;
			onConfiguredCallback.run();

			// Apply settings stored before configuration finished
			if (sUniqueUserIdentifier != null && !sUniqueUserIdentifier.isEmpty()) {
				setUniqueUserIdentifier(sUniqueUserIdentifier);
			}
			// Only a true value is replayed; a stored false is not sent.
			if (sIsDebugMode) {
				TRUnityBridge.setDebugMode(sIsDebugMode);
			}
			if (sNavigationBarText != null) {
				setNavigationBarText(sNavigationBarText);
			}
			if (sNavigationBarColorHex != null) {
				setNavigationBarColor(sNavigationBarColorHex);
			}
			if (sNavigationBarTextColorHex != null) {
				setNavigationBarTextColor(sNavigationBarTextColorHex);
			}
		}
	}

	private TRUnityBridge() {
	}

	/**
	 * Returns early inside the duplicate-call window or once configuration has finished;
	 * sConfigured flips only when the posted action runs, so the timestamp guard covers the gap
	 * before that.
	 */
	public static void configure(String apiToken, Activity activity, String version) {
		// Guard against duplicate calls in quick succession.
		synchronized (TRUnityBridge.class) {
			if (isInitializing()) {
				return;
			}
		}
		if (sConfigured) {
			return;
		}
		sCurrentActivity = activity;

		Application application = activity.getApplication();
		// While a SurveyActivity exists the reward collection listener is detached, and a new one
		// is registered when that activity is destroyed, so the bridge forwards no reward
		// collections while a survey activity is alive.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof SurveyActivity) {
					TapResearch.getInstance().setRewardCollectionListener(null);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (activity instanceof SurveyActivity) {
					// If configuration has not finished, re-registration is skipped and only an
					// error is logged.
					setRewardCollectionListener();
				}
			}
		});
		sPlacementEventListener = new UnityPlacementEventListener();
		// The object is not kept; its constructor schedules it on the main thread.
		new ConfigureAction(apiToken, version, TRUnityBridge::postConfigurationActions);
	}

	private static void postConfigurationActions() {
		TRUnityBridge.setRewardCollectionListener();
	}

	/**
	 * Each successful call installs a fresh listener instance and replaces the stored one.
	 */
	private static void setRewardCollectionListener() {
		if (!sConfigured) {
			Log.e(TAG, "setRewardCollectionListener: TapResearch SDK not configured.");
			return;
		}
		sRewardCollectionListener = new UnityRewardCollectionListener();
		TapResearch.getInstance().setRewardCollectionListener(sRewardCollectionListener);
	}

	@Deprecated
	public static void setReceiveRewardCollection(boolean receiveRewards) {
	}

	public static void initPlacement(String placementIdentifier) {
		Log.d(TAG, String.format("Init placement %s", placementIdentifier));
		InitPlacementRunnable initAction = new InitPlacementRunnable(placementIdentifier);
		initAction.execute();
	}

	public static void initPlacement(String placementIdentifier, String customParameter) {
		Log.d(TAG, String.format("Init placement customParams %s", placementIdentifier));
		// A null or empty string gives null, and a malformed one can give partial parameters; see
		// convertCustomParameterFromJson().
		PlacementCustomParameters parameters = convertCustomParameterFromJson(customParameter);
		InitPlacementRunnable initAction = new InitPlacementRunnable(placementIdentifier, parameters);
		initAction.execute();
	}

	/**
	 * Returns false for an identifier that has not reported ready yet.
	 */
	public static boolean isEventAvailable(String placementIdentifier) {
		TRPlacement placement = sPlacementMap.get(placementIdentifier);
		if (placement != null) {
			return placement.isEventAvailable();
		}
		return false;
	}

	public static void displayEvent(String placementIdentifier) {
		final TRPlacement placement = sPlacementMap.get(placementIdentifier);
		// Silently ignored until the placement has been cached by a ready callback.
		if (placement == null) {
			return;
		}
		placement.displayEvent(new TapEventListener() {
			@Override
			public void onTapEventOpened() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnTapEventOpened", new JsonHelper().toJson(placement).toString());
			}

			@Override
			public void onTapEventDismissed() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnTapEventDismissed", new JsonHelper().toJson(placement).toString());
			}
		});
	}

	public static void displayEvent(String placementIdentifier, String customParameter) {
		final TRPlacement placement = sPlacementMap.get(placementIdentifier);
		if (placement == null) {
			return;
		}

		// May be null; it is passed to the SDK as it is.
		PlacementCustomParameters customParams = convertCustomParameterFromJson(customParameter);
		placement.displayEvent(new TapEventListener() {
			@Override
			public void onTapEventOpened() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnTapEventOpened", new JsonHelper().toJson(placement).toString());
			}

			@Override
			public void onTapEventDismissed() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnTapEventDismissed", new JsonHelper().toJson(placement).toString());
			}
		}, customParams);
	}

	public static void showSurveyWall(final String placementIdentifier) {
		final TRPlacement placement = sPlacementMap.get(placementIdentifier);
		if (placement == null) {
			return;
		}
		// Recorded before showing, so placementUnavailable() suppresses one unavailable report for
		// this placement while its wall is up.
		sPlacementShowing = placementIdentifier;
		placement.showSurveyWall(new SurveyListener() {

			@Override
			public void onSurveyWallOpened() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnSurveyWallOpened", new JsonHelper().toJson(placement).toString());
			}

			@Override
			public void onSurveyWallDismissed() {
				// Cleared on dismiss, so a later unavailable report for this placement is
				// forwarded again.
				sPlacementShowing = "";
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnSurveyWallDismissed", new JsonHelper().toJson(placement).toString());
			}
		});
	}

	public static void showSurveyWall(final String placementIdentifier, final String customParameter) {
		final TRPlacement placement = sPlacementMap.get(placementIdentifier);
		if (placement == null) {
			return;
		}

		PlacementCustomParameters customParams = convertCustomParameterFromJson(customParameter);

		sPlacementShowing = placementIdentifier;

		placement.showSurveyWall(new SurveyListener() {
			@Override
			public void onSurveyWallOpened() {
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnSurveyWallOpened", new JsonHelper().toJson(placement).toString());
			}

			@Override
			public void onSurveyWallDismissed() {
				sPlacementShowing = "";
				UnityPlayer.UnitySendMessage("TapResearch", "TapResearchOnSurveyWallDismissed", new JsonHelper().toJson(placement).toString());
			}
		}, customParams);
	}

	/**
	 * Expects an object such as {"ParameterList":[{...},{...}]}, where each element maps to one
	 * PlacementParameter; a null or empty string returns null.
	 */
	private static PlacementCustomParameters convertCustomParameterFromJson(String json) {
		PlacementCustomParameters custom = null;
		if (json != null && !json.isEmpty()) {
			try {
				Log.d(TAG, String.format("Custom parameter - %s", json));

				// Created before parsing, so a JSONException after this point returns an object
				// holding the parameters added so far rather than null; for example, "{}" has no
				// ParameterList and yields an empty object.
				custom = new PlacementCustomParameters();
				JSONObject jsonObject = new JSONObject(json);
				JSONArray array = jsonObject.getJSONArray("ParameterList");

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					// If addParameter throws, the loop stops there; parameters added earlier are
					// kept and later elements are dropped.
					PlacementCustomParameters.PlacementParameter parameter = new JsonHelper().fromJson(obj, PlacementCustomParameters.PlacementParameter.class);
					custom.addParameter(parameter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PlacementCustomParameters.PlacementCustomParametersException e) {
				e.printStackTrace();
			}
		}
		return custom;
	}

	public static void setUniqueUserIdentifier(String uniqueUserID) {
		if (sConfigured) {
			TapResearch.getInstance().setUniqueUserIdentifier(uniqueUserID);
		} else {
			// Kept only until ConfigureAction.run() replays it.
			sUniqueUserIdentifier = uniqueUserID;
		}
	}

	public static void setDebugMode(boolean isDebugMode) {
		Log.i(TAG, "Setting debug mode " + isDebugMode);
		// Stored even after configuration, unlike the user id.
		TRUnityBridge.sIsDebugMode = isDebugMode;
		if (sConfigured) {
			TapResearch.getInstance().setDebugMode(isDebugMode);
		}
	}

	public static void setNavigationBarText(String navigationBarText) {
		TRUnityBridge.sNavigationBarText = navigationBarText;
		if (sConfigured) {
			TapResearch.getInstance().setActionBarText(navigationBarText);
		}
	}

	public static void setNavigationBarColor(String color) {
		TRUnityBridge.sNavigationBarColorHex = color;
		if (sConfigured) {
			// Color.parseColor throws IllegalArgumentException on an unknown string; the raw
			// string is stored first, so a bad value is also skipped when replayed after configuration.
			try {
				int argb = Color.parseColor(color);
				TapResearch.getInstance().setActionBarColor(argb);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setNavigationBarTextColor(String color) {
		// Stored before the configured check so ConfigureAction.run() can replay it; the parsing
		// guard below works as in setNavigationBarColor().
		TRUnityBridge.sNavigationBarTextColorHex = color;
		if (sConfigured) {
			try {
				int argb = Color.parseColor(color);
				TapResearch.getInstance().setActionBarTextColor(argb);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The window is measured from the last accepted call, because a skipped call does not update
	 * the timestamp; for example, calls at 0 ms and 3000 ms after an accepted call are skipped,
	 * and one at 7000 ms is accepted.
	 */
	private static boolean isInitializing() {
		if ((System.currentTimeMillis() - lastConfigureCallTS) < 7000) {
			Log.w(TAG, "Skipping duplicate configure(). Previous was only "+ (System.currentTimeMillis() - lastConfigureCallTS) +" millis ago. Check Unity Scene for duplicate script references. ");
			return true;
		}
		lastConfigureCallTS = System.currentTimeMillis();
		return false;
	}

	/**
	 * Starts at 0, so the first configure() call always passes the window check.
	 */
	private static long lastConfigureCallTS;
}
