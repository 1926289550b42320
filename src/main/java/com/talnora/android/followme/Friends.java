/*
 * Lists the friends table from the user database, sorted by last name and then first name,
 * ignoring case. Each row shows the joined name and the company. A click passes the row's rowid,
 * which the adapter sees as _id, to FriendDetail.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.tristar_aua11.R;

/**
 * Lists the user's friends from the user database. A friend opens FriendDetail by rowid.
 */
public class Friends extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Friends");
		setContentView(R.layout.friends_list);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Friends"));

		// In SQLite, || with a NULL operand gives NULL, so coalesce keeps one missing name from
		// blanking the whole name. The _id alias is the column the cursor adapter requires.
		Cursor friends = UserDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, coalesce(firstName, '') || ' ' || coalesce(lastName, '') as name, company " +
				"FROM friends ORDER BY upper(lastName), upper(firstName)", null);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.friends_list_row, friends, new String[] { "name", "company" }, new int[] { R.id.caption, R.id.company }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, FriendDetail.class);
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}
}
