/*
 * Lists the places table and opens a map for a tapped row. Rows of type "static" go to GraphicMap
 * and all others to GLMap, with the local rowid passed as "id". handlePlacesAction bypasses the
 * list when the table holds exactly one place. When the mapFilters feature is on and at least one
 * category exists, an action-bar funnel button opens FilterSelection. The funnel's icon shows
 * whether FMPrimaryCategory is set: onCreate adds the button, and onResume swaps its icon after
 * the user returns.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class Places extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

    /**
     * A single place with a non-empty serverId yields that place's map intent through
     * handleMapAction. A single place with an empty or null serverId, or a null ctx, returns null.
     * Zero places or several places return the list activity. The parameters map is not read.
     */
    public static Intent handlePlacesAction(Context ctx,HashMap<String,String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
		Intent i;
		if (c.getCount() == 1) {
			c.moveToFirst();
			if(c.getString(1)!=null && c.getString(1).length()>0){
				if(ctx!=null){
					i = handleMapAction(ctx,c.getString(1),null);
				}else{
					return null;
				}
			}else{
				return null;
			}
		}
		else{
	    	i=new Intent(ctx, Places.class);
		}
    	c.close();
    	return i;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Places");
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor places = db.query("places",
				new String[] { "rowid as _id", "name" }, null, null, null,
				null, "UPPER(coalesce(sortText, name))");
		setContentView(R.layout.places_list);
		// Column 1 of this cursor is "name", which is passed as the alpha column.
		setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.exhibitor_list_row,places, 1, new String[] { "name" }, new int[] { R.id.caption }));
		getListView().setOnItemClickListener(this);
		if (SyncEngine.isFeatureEnabled(this, "mapFilters", true)
				&& FMDatabase.queryHasResults(this,"SELECT rowid FROM categories LIMIT 0,1", null)) {
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			
			actionBar.setOnItemPressedListener(this);

			SharedPreferences filters = getSharedPreferences("FM_Filters", MODE_PRIVATE);
			int filterId = filters.getInt("FMPrimaryCategory", 0);
			// Any stored value above 0 counts as an active filter; the default of 0 means no
			// filter is set.
			if(filterId > 0) {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small_active));
			} else {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small));
			}
		}

	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The id is the rowid exposed as _id by the list query, so this query finds the tapped
    	// row.
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[] {Long.toString(id)});
    	c.moveToFirst();
    	Intent i;
    	if("static".equals(c.getString(0))) {
    		i = new Intent(this, GraphicMap.class);
    	}
    	else {
    		i = new Intent(this, GLMap.class);
    	}
    	c.close();
    	
    	i.putExtra("id", id);
    	startActivity(i);
    	parent.clearFocus();
    }
    
    /**
     * placeId must match a serverId in Places. The booth id reaches GLMap only, as
     * initialBoothServerId; GraphicMap never receives it.
     */
    public static Intent handleMapAction(Context ctx,String placeId, String boothId) {
    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] {placeId});
    	c.moveToFirst();
    	Intent i;
    	if("static".equals(c.getString(0))) {
    		i =new Intent(ctx, GraphicMap.class);
    	}
    	else {
    		i =new Intent(ctx, GLMap.class);
    		i.putExtra("initialBoothServerId", boothId);
    	}
    	// The local rowid, not the server id, goes in "id", matching what onItemClick passes.
    	i.putExtra("id", c.getLong(1));
    	c.close();
    	return i;
    }
    
    public void onItemPressed(ActionBar actionBar, int index) {
    	// Only index 0, the funnel button added in onCreate, is handled.
    	switch(index) {
    	case 0: {			
			Intent i=new Intent(this, FilterSelection.class);
			startActivity(i);
    		break;
    	}
    	}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This repeats onCreate's condition, so the funnel is button 0 here. Replacing its icon
		// makes a filter chosen in FilterSelection visible on return.
		if (SyncEngine.isFeatureEnabled(this, "mapFilters", true)
				&& FMDatabase.queryHasResults(this,"SELECT rowid FROM categories LIMIT 0,1", null)) {
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			SharedPreferences filters = getSharedPreferences("FM_Filters", MODE_PRIVATE);
			int filterId = filters.getInt("FMPrimaryCategory", 0);
			if(filterId > 0) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small_active),0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small),0);
			}
		}
	}

}
