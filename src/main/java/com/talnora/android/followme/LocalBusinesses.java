/*
 * Lists local places, filtered by the optional type and subtype extras, and opens LocalPlaceDetail
 * for a tapped place. The static handleLocalPlacesAction decides which screen a set of parameters
 * leads to: this list, or LocalPlaceCategories when there are categories to choose from first.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class LocalBusinesses extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	private String type;
	private String subtype;

	/**
	 * Builds, but does not start, the intent for a local-places action. A subtype always leads to
	 * this list, carrying the type too when given; a type alone, or no parameters at all, is
	 * settled by querying the localPlaces table.
	 */
	public static Intent handleLocalPlacesAction(Context ctx, HashMap<String, String>parameters) {
		Intent i;
		if (parameters.containsKey("subtype")) {
			i = new Intent(ctx, LocalBusinesses.class);
			i.putExtra("subtype", parameters.get("subtype"));
			if (parameters.containsKey("type")) {
				i.putExtra("type", parameters.get("type"));
			}
		} else if (parameters.containsKey("type")) {
			// Each row counts the non-null subtypes in one case-insensitive subtype group, and
			// only the first returned row is read: a value above 1 picks the categories screen,
			// anything else, including no row, the list.
			Cursor count = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(subtype) FROM localPlaces WHERE type = ? GROUP BY upper(subtype)", 
					new String[] { parameters.get("type") });
			// A type without places has no subtype group, so no row.
			if (count.moveToNext() && count.getInt(0) > 1) {
				i = new Intent(ctx, LocalPlaceCategories.class);
			} else {
				i = new Intent(ctx, LocalBusinesses.class);
			}
			i.putExtra("type", parameters.get("type"));
			count.close();
		} else {
			// Counts distinct non-null types: with 2 or more the categories screen lets the user
			// choose, with 0 or 1 (an empty table, say) the full list opens directly.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			c.moveToNext();
			if (c.getInt(0) > 1) {
				i =  new Intent(ctx, LocalPlaceCategories.class);
			} else {
				i =  new Intent(ctx, LocalBusinesses.class);
			}
			c.close();
		}
		return i;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places");
		setContentView(R.layout.local_businesses_list);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText("Local Places");
		actionBar.setOnItemPressedListener(this);
		type = null;
		subtype = null;
		// The title falls back from the fixed text to the type, and a subtype overrides both when
		// present.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
			type = getIntent().getExtras().getString("type");
			actionBar.setText(type);
		}
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("subtype")) {
			subtype = getIntent().getExtras().getString("subtype");
			actionBar.setText(subtype);
		}
		
		
		setupLocalBusinessesList();
		getListView().setOnItemClickListener(this);
	}
	
	private void setupLocalBusinessesList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor localBs;
		// A subtype is matched together with its type, when one is given, because the same subtype
		// name can appear under several types.
		if (subtype != null) {
			localBs = db.query("localPlaces", 
					   new String[] { "rowid as _id", "name" }, 
					   type == null ? "subtype = ?" : "subtype = ? AND type = ?", type == null ? new String[] { subtype } : new String[] { subtype, type },
					   null, null, "upper(name)");
		} else if (type != null) {
			localBs = db.query("localPlaces", 
						   new String[] { "rowid as _id", "name" }, 
						   "type = ?", new String[] { type },
						   null, null, "upper(name)");
		} else {
			localBs = db.query("localPlaces",
					new String[] { "rowid as _id", "name" },
					null, null, null, null, "upper(name)");
			
		}
		
		// Every query orders by upper(name) so case does not affect the order; rowid, aliased to
		// _id, becomes the id passed to onItemClick, and column 1 is the adapter's alpha column.
		setListAdapter(new AlphaSimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, localBs, 1,
				new String[] { "name" }, new int[] { android.R.id.text1 }));
	}
	
	/**
	 * Same coloring as Library's adapter: cursor column 3 holds a color, -1 meaning none, applied
	 * fully opaque under a black caption.
	 */
	private static class LocalBusinessesListAdapter extends AlphaSimpleCursorAdapter {

		public LocalBusinessesListAdapter(Context ctx, int layout, Cursor c,
				int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			int color = getCursor().getInt(3);
			if (color != -1) {
				TextView text = (TextView)view.findViewById(R.id.caption);
				text.setTextColor(Color.BLACK);
				view.setBackgroundColor(color | 0xFF000000);
			}
			return view;
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, LocalPlaceDetail.class);
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}


}
