// Stand-in for the survey-and-rewards SDK's survey screen: a plain Activity.
package com.fenlania.internal.activities.survey;

import android.app.Activity;

public class SurveyActivity extends Activity {
}
