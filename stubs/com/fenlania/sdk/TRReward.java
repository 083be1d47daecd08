// Stand-in for the survey-and-rewards SDK's reward: the placement that earned it.
package com.fenlania.sdk;

public class TRReward {
	private final String placementIdentifier;

	TRReward(String placementIdentifier) {
		this.placementIdentifier = placementIdentifier;
	}
}
