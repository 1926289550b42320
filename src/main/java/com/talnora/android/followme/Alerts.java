/*
 * Lists conference alerts whose send time has passed and whose android flag is nonzero, newest
 * first. Tapping a row opens AlertDetail with that row's id. The query reruns on every resume, so
 * alerts whose time has since come up appear when the screen returns.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.Date;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
			
		this.setTimedAction("Alerts");
		
		setContentView(R.layout.alerts_list);
		
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
				
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		// Cursor to load the requested entries.
		Cursor entriesCursor = db.query("conferenceAlerts", new String[]{ "rowid as _id", "status" }, "date < ? and android <> 0", new String[]{ Long.toString(new Date().getTime()/1000) }, null, null, "DATE desc");
		
		AlphaSimpleCursorAdapter adapter = new AlphaSimpleCursorAdapter(this, R.layout.exhibitor_list_row, entriesCursor, 1, new String[]{ "status" }, new int[]{ R.id.caption });
		
		setListAdapter(adapter);
		
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent = new Intent(this, AlertDetail.class);
		// This id is the conferenceAlerts rowid that AlertDetail looks up.
		intent.putExtra("id", id);
		startActivity(intent);
		
		// Drop the list's focus after opening the alert.
		parent.clearFocus();
	}
}
