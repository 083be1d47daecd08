// Stand-in for the survey-and-rewards SDK's listener of the same name.
package com.fenlania.sdk;

public interface RewardListener {
	void onDidReceiveReward(TRReward reward);
}
