/*
 * Lets the user enter goal codes for the hunt named by the "hunt" extra, which is matched against
 * hunts.serverId. onCreate keeps that id in huntId and loads the hunt's name and description into
 * the action bar and the prompt. submitClicked looks the typed code up among that hunt's
 * huntGoals, records a new find in the user database's completedGoals and shows the outcome in an
 * alert. Because huntId scopes both the goal lookup and the completed check, a code that belongs
 * to another hunt is refused.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

/**
 * The treasure hunt in the "hunt" extra (hunts.serverId): a goal's code entered here is kept once
 * in the user database's completedGoals.
 */
public class TreasureHunt extends TimedActivity {

	private String huntId;
	private EditText pin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		huntId = getIntent().getExtras().getString("hunt");
		setTimedAction("Treasure Hunt");
		setTimedId(huntId);
		setContentView(R.layout.pin_entry);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Treasure Hunt"));
		pin = (EditText) findViewById(R.id.pin);

		Cursor hunt = FMDatabase.getDatabase(this).rawQuery("SELECT name, description FROM hunts WHERE serverId = ?", new String[] { huntId });
		// With no matching hunt row, the title stays the localized "Treasure Hunt" and the prompt
		// keeps the layout's text.
		if (hunt.moveToFirst()) {
			actionBar.setText(hunt.getString(0));
			((TextView) findViewById(R.id.pin_text)).setText(hunt.getString(1));
		}
		hunt.close();
	}

	/**
	 * Codes match the hunt's goals regardless of case. A wrong or an already found code is told so.
	 */
	public void submitClicked(View v) {
		String message;
		// The input is trimmed, and both sides are upper-cased in SQL, so " acme101 " matches a
		// stored code "ACME101".
		Cursor goal = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, code, name FROM huntGoals WHERE huntId = ? AND upper(code) = upper(?)",
				new String[] { huntId, pin.getText().toString().trim() });
		if (!goal.moveToFirst()) {
			message = SyncEngine.localizeString(this, "That code is not part of this hunt.");
		} else if (UserDatabase.queryHasResults(this, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[] { huntId, goal.getString(0) })) {
			message = SyncEngine.localizeString(this, "You have already found this goal:") + " " + goal.getString(2);
		} else {
			// The goal's stored code (column 1) is saved rather than the typed text, so "acme101"
			// is kept as "ACME101".
			UserDatabase.getDatabase(this).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId) VALUES (?, ?, ?)",
					new String[] { huntId, goal.getString(1), goal.getString(0) });
			message = SyncEngine.localizeString(this, "You found:") + " " + goal.getString(2);
		}
		// Closed only after the last getString call that builds the message.
		goal.close();
		// The field is emptied whatever the outcome, ready for the next code.
		pin.setText("");
		new AlertDialog.Builder(this).setMessage(message).setNeutralButton(SyncEngine.localizeString(this, "OK"), null).create().show();
	}
}
