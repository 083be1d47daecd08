// Stand-in for the survey-and-rewards SDK's entry point (a rewards service, not rebuilt here): it
// keeps the placement event listener and each setting that it is given (logged under TAG), hands
// out ready placements, and holds earned rewards until a reward collection listener takes them.
package com.fenlania.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TapResearch {
	public static final String TAG = "SurveySDK";
	private static final TapResearch INSTANCE = new TapResearch();
	private final Map<String, Object> settings = new HashMap<>();
	private final List<TRReward> heldRewards = new ArrayList<>();
	private PlacementEventListener eventListener;
	private RewardCollectionListener rewardCollectionListener;

	private TapResearch() {
	}

	public static TapResearch getInstance() {
		return INSTANCE;
	}

	public static void configure(String apiToken, Activity activity, String platform, String version, PlacementEventListener eventListener) {
		INSTANCE.eventListener = eventListener;
		INSTANCE.keep("configure", platform + " " + version);
	}

	public void initPlacement(String placementIdentifier, PlacementCustomParameters customParameters, PlacementListener listener) {
		listener.onPlacementReady(new TRPlacement(placementIdentifier));
	}

	public void setRewardCollectionListener(RewardCollectionListener listener) {
		rewardCollectionListener = listener;
		if (listener != null && !heldRewards.isEmpty()) {
			List<TRReward> rewards = new ArrayList<>(heldRewards);
			heldRewards.clear();
			listener.onDidReceiveReward(rewards);
		}
	}

	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
		keep("uniqueUserIdentifier", uniqueUserIdentifier);
	}

	public void setDebugMode(boolean debugMode) {
		keep("debugMode", debugMode);
	}

	public void setActionBarText(String text) {
		keep("actionBarText", text);
	}

	public void setActionBarColor(int argb) {
		keep("actionBarColor", argb);
	}

	public void setActionBarTextColor(int argb) {
		keep("actionBarTextColor", argb);
	}

	PlacementEventListener getEventListener() {
		return eventListener;
	}

	void earn(TRReward reward) {
		if (rewardCollectionListener != null) {
			rewardCollectionListener.onDidReceiveReward(Collections.singletonList(reward));
		} else {
			heldRewards.add(reward);
		}
	}

	private void keep(String name, Object value) {
		settings.put(name, value);
		Log.i(TAG, name + ": " + value);
	}
}
