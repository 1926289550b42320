/*
 * Lists the show's tracks from the show database, sorted by title without regard to case, and
 * opens Events for the one tapped. The query aliases rowid as _id, the column SimpleCursorAdapter
 * needs, so the id handed to onItemClick is the track's rowid and is passed on as the "trackId"
 * extra. allEventsClicked starts Events with no extra. The "Tracks" action is timed through
 * TimedListActivity's onResume and onPause.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.tristar_aua11.R;

/**
 * Lists the show's tracks. A track opens Events filtered by its trackId; the All Events button
 * opens them unfiltered.
 */
public class Tracks extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, which runs before the first onResume, so the timing call there already
		// has the action name.
		setTimedAction("Tracks");
		setContentView(R.layout.tracks);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Tracks"));

		Button all = (Button) findViewById(R.id.allEventsButton);
		all.setText(SyncEngine.localizeString(this, "All Events"));

		Cursor tracks = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title FROM tracks ORDER BY upper(title)", null);
		// Each row shows the title in android.R.id.text1, the single text view of
		// simple_list_item_1.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, tracks, new String[] { "title" }, new int[] { android.R.id.text1 }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, Events.class);
		i.putExtra("trackId", id);
		startActivity(i);
		parent.clearFocus();
	}

	public void allEventsClicked(View v) {
		startActivity(new Intent(this, Events.class));
	}
}
