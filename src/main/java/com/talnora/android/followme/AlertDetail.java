/*
 * Shows one conference alert: its status as the title, its send time and its linkified
 * description. handleAlertAction maps the server id in an action's "alert" parameter to an intent
 * carrying the local rowid as "id", which onCreate reads back to query conferenceAlerts.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AlertDetail extends TimedActivity {
	

	// Returns an intent showing the alert with the given server id, or null if it is unknown.
	public static Intent handleAlertAction(Context context, 
	  HashMap<String, String> parameters) {

		SQLiteDatabase database = FMDatabase.getDatabase(context);
		// The server id comes from the "alert" parameter; when no row matches, the intent stays
		// null.
		Cursor cursor = database.rawQuery(
		  "SELECT rowid FROM conferenceAlerts WHERE serverId = ?", 
		  new String[] {parameters.get("alert")});
		Intent intent = null;
		if (cursor.moveToFirst()) {
			intent = new Intent(context, AlertDetail.class);
			intent.putExtra("id", cursor.getLong(0));
		}
		cursor.close();
		return intent;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		SQLiteDatabase mDB = FMDatabase.getDatabase(this);
		
		// Columns come back in the order status, description, date, serverId, and the index reads
		// below depend on it.
		Cursor alertCursor = mDB.query("conferenceAlerts", new String[]{ "status", "description", "date", "serverId" }, "rowid=?", new String[]{Long.toString(extras.getLong("id"))}, null, null, null);
		alertCursor.moveToFirst();
		
		this.setTimedAction("Alert Detail");
		// The timed id is the server id, not the local rowid.
		this.setTimedId(alertCursor.getString(3));
		
		setContentView(R.layout.alert_detail);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(alertCursor.getString(0));
		
		TextView date = (TextView)findViewById(R.id.date);
		SimpleDateFormat format = new SimpleDateFormat("'Sent at' EEEE MMM d 'at' h:mm a");
		format.setTimeZone(FMDatabase.getTimeZone(this));
		// The stored date is in seconds, so it is multiplied by 1000 and shown in the show's time
		// zone, e.g. "Sent at Monday Mar 4 at 2:05 PM".
		date.setText(format.format(new Date(alertCursor.getLong(2)*1000)));
		
		TextView description = (TextView)findViewById(R.id.description);
		// CRLF line breaks become single newlines before links are detected.
		description.setText(alertCursor.getString(1).replaceAll("\r\n", "\n"));
		Linkify.addLinks(description, Linkify.ALL);
		
		alertCursor.close();
	}
}
