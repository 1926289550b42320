/*
 * Times each visible period of a subclass screen, starting timing of the action and id set by the
 * subclass on resume and stopping it on pause.
 */
package com.talnora.android.followme;

import android.app.Activity;

public class TimedActivity extends Activity {

	private String timedAction;
	private String timedId;
	
	protected void setTimedAction(String action){
		timedAction = action;
	}
	
	protected void setTimedId(String id){
		timedId = id;
	}
	
	@Override
	protected void onResume(){
    	UserDatabase.timeAction(this, timedAction, timedId);
		
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		UserDatabase.stopTimingAction(this, timedAction, timedId);

		super.onPause();
	}
}
