/*
 * Lists all speakers alphabetically and opens a speaker's detail page on tap, while recording the
 * time spent on the list as the "Speakers" action.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class Speakers extends TimedListActivity implements AdapterView.OnItemClickListener{
	
	public static Intent handleSpeakersAction(Context ctx, HashMap<String, String> parameters){
		return new Intent(ctx, Speakers.class);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTimedAction("Speakers");
		// Orders by sort_text where it is set, and otherwise by the uppercased name, so names sort
		// without regard to letter case.
		Cursor speakers = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id,  name as name FROM speakers ORDER by coalesce(sort_text, upper(name))", null);
		setContentView(R.layout.speakers_list);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.speaker_list_row, speakers, new String[]{ "name" }, new int[]{ R.id.caption2 }));
		getListView().setOnItemClickListener(this);		
	}
	
	/**
	 * The adapter's cursor stays open for the activity's whole life and is closed here.
	 */
	@Override
	protected void onDestroy() {
		((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		Intent i = new Intent(this, SpeakerDetailHTML.class);
		// The row id is the speakers rowid from the _id alias; SpeakerDetailHTML reads it as "id".
		i.putExtra("id", rowid);
		
		startActivity(i);
		parent.clearFocus();
	}
	
}
