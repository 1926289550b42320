package com.talnora.android.followme;

import android.app.ListActivity;

/**
 * TimedActivity's timing for a ListActivity: the action set by setTimedAction is timed while the
 * screen is in front.
 */
public class TimedListActivity extends ListActivity {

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
