// Stand-in for the survey-and-rewards SDK's placement: its event stays available until shown once,
// and its survey wall earns one reward, then the placement is reported ready again.
package com.fenlania.sdk;

public class TRPlacement {
	private final String placementIdentifier;
	private boolean eventAvailable = true;

	TRPlacement(String placementIdentifier) {
		this.placementIdentifier = placementIdentifier;
	}

	public String getPlacementIdentifier() {
		return placementIdentifier;
	}

	public boolean isEventAvailable() {
		return eventAvailable;
	}

	public void displayEvent(TapEventListener listener) {
		displayEvent(listener, null);
	}

	public void displayEvent(TapEventListener listener, PlacementCustomParameters customParameters) {
		if (!eventAvailable) {
			TapResearch.getInstance().getEventListener().placementUnavailable(placementIdentifier);
			return;
		}
		listener.onTapEventOpened();
		listener.onTapEventDismissed();
		eventAvailable = false;
	}

	public void showSurveyWall(SurveyListener listener) {
		showSurveyWall(listener, null);
	}

	/**
	 * In this stub the wall opens, pays out and closes within this one call. In the SDK the wall
	 * is a screen the user closes later, so these callbacks arrive afterwards.
	 */
	public void showSurveyWall(SurveyListener listener, PlacementCustomParameters customParameters) {
		TapResearch sdk = TapResearch.getInstance();
		listener.onSurveyWallOpened();
		eventAvailable = false;
		sdk.getEventListener().placementUnavailable(placementIdentifier);
		sdk.earn(new TRReward(placementIdentifier));
		listener.onSurveyWallDismissed();
		sdk.getEventListener().placementReady(new TRPlacement(placementIdentifier));
	}
}
