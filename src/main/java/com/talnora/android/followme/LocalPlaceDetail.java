/*
 * Shows one row of the localPlaces table, picked by rowid from the "id" extra, filling the title,
 * website, address and description views. onCreate keeps the website and address in static fields,
 * which the loadWeb and loadMap click handlers read later to build view intents.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

public class LocalPlaceDetail extends Activity {
	
	/**
	 * Set in onCreate and read by the click handlers; because they are static, they hold the
	 * values of the detail screen created last.
	 */
	static String website;
	static String address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_place);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Local Place"));
		
		long _id = getIntent().getExtras().getLong("id");
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Cursor place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId"}, "rowid = ?", new String[] {Long.toString(_id)}, null, null, null);
		place.moveToNext();
		
		website = place.getString(2);
		address = place.getString(3);
		
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(place.getString(0));

		tv = (TextView)findViewById(R.id.website);
		tv.setText(website);
		
		tv = (TextView)findViewById(R.id.location);
		tv.setText(address);
		
		tv = (TextView)findViewById(R.id.description);
		// A null or empty description hides its header instead of showing a blank section.
		if (place.getString(1) != null && place.getString(1).length() > 0) {
			tv.setText(place.getString(1));
		} else {
			findViewById(R.id.description_header).setVisibility(View.GONE);
		}
		place.close();
	}
	
	public void loadWeb(View v) {
		Uri uri = Uri.parse("http://" + website);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
	}
	
	public void loadMap(View v) {
    	// Uri.encode leaves spaces and commas as they are, then each space becomes a plus, so "1
    	// Main St, Town" becomes q=1+Main+St,+Town.
    	Uri uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address, " ,").replace(" ", "+"));
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
	}
}
