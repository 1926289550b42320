package com.talnora.android.followme;

import android.app.ExpandableListActivity;

/**
 * TimedActivity's timing for an ExpandableListActivity: the action set by setTimedAction is timed
 * while the screen is in front.
 */
public class TimedExpandableListActivity extends ExpandableListActivity {

	private String timedAction;

	protected void setTimedAction(String action) {
		timedAction = action;
	}

	@Override
	protected void onResume() {
		UserDatabase.timeAction(this, timedAction);
		super.onResume();
	}

	@Override
	protected void onPause() {
		UserDatabase.stopTimingAction(this, timedAction);
		super.onPause();
	}
}
