/*
 * Shows local-place categories: the distinct types when no type extra is given, or that type's
 * subtypes when one is. A tap opens the filtered place list or, for a type with several subtypes,
 * goes through LocalBusinesses.handleLocalPlacesAction; the All button opens every place, or every
 * place of the current type.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class LocalPlaceCategories extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	private String type = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places Cateogires");

		setContentView(R.layout.local_place_categories);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);

		Button all = (Button) findViewById(R.id.allPlacesButton);
		all.setText(SyncEngine.localizeString(this, "All Places"));

		TextView browse = (TextView) findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		getListView().setOnItemClickListener(this);

		// Grouping by upper(type) gives one row per type whatever its case; the rowid is one row
		// from the group, there only to supply _id, so clicks use the shown text rather than the
		// id.
		Cursor categories = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, type FROM localPlaces GROUP BY upper(type) ORDER BY upper(type)",
						null);

		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("type")) {
			type = getIntent().getExtras().getString("type");
			actionBar.setText(type);
			categories.close();
			// Aliasing subtype as type lets the same adapter column mapping serve both modes.
			categories = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT rowid as _id, subtype as type FROM localPlaces WHERE type = ? GROUP BY upper(subtype) ORDER BY upper(subtype)",
							new String[] { type });
			all.setText(SyncEngine.localizeString(
					this, "All "+type));
		} else {
			type = null;
		}

		setListAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, categories,
				new String[] { "type" }, new int[] { android.R.id.text1 }));

	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {

	}

	/**
	 * In subtype mode the type is passed on so All shows only that type's places; otherwise every
	 * place is listed.
	 */
	public void allPlacesClicked(View view) {
		Intent i = new Intent(this, LocalBusinesses.class);
		if (type != null) {
			i.putExtra("type", type);
		}
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i;
		// In subtype mode the tapped text is a subtype, sent with the current type so the list
		// matches both.
		if (type != null) {
			i = new Intent(this, LocalBusinesses.class);
			i.putExtra("subtype", ((TextView)view.findViewById(android.R.id.text1)).getText().toString());
			i.putExtra("type", type);
		} else {
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			String clickedType = text.getText().toString();
			// DISTINCT counts NULL as one value, so a type with one named subtype plus places with
			// no subtype gives 2.
			Cursor c = FMDatabase.getDatabase(this).rawQuery(
					"SELECT DISTINCT subtype FROM localPlaces WHERE type = ?",
					new String[] { clickedType });
			// The empty map makes handleLocalPlacesAction take its no-parameter branch: categories when
			// the table has more than one type, else the list. The clicked type is added either
			// way.
			if (c.getCount() > 1) {
				HashMap<String, String>parameters = new HashMap<String, String>();
				i = LocalBusinesses.handleLocalPlacesAction(view.getContext(), parameters);
				i.putExtra("type", clickedType);
			} else {
				i = new Intent(this, LocalBusinesses.class);
				i.putExtra("type", clickedType);
			}
			c.close();
		}
		startActivity(i);
		parent.clearFocus();
	}

}
