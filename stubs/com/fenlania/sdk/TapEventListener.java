// Stand-in for the survey-and-rewards SDK's listener of the same name.
package com.fenlania.sdk;

public interface TapEventListener {
	void onTapEventOpened();
	void onTapEventDismissed();
}
