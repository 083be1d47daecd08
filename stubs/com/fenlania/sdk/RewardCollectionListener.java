// Stand-in for the survey-and-rewards SDK's listener of the same name.
package com.fenlania.sdk;

import java.util.List;

public interface RewardCollectionListener {
	void onDidReceiveReward(List<TRReward> rewards);
}
