/*
 * Shows a list of exhibitors read from the show database, in one of three modes chosen in
 * setupExhibitorsList: all exhibitors, those under a category passed in the launching intent, or
 * only those the user tagged as favorites in the user database. onCreate reads the categoryId
 * extra before the first list build. The action bar's favorites button toggles filterFavorites and
 * rebuilds the list. Each rebuild closes the previous adapter's cursor and installs a fresh
 * adapter whose rows are tinted from the rowColor column. Tapping a row opens the exhibitor detail
 * screen for that row id.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Exhibitors extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener 
{
	boolean filterFavorites = false;
	
	/**
	 * Picks the screen to open: when exhibitorCategories holds at least one row the category
	 * browser is launched, otherwise this flat list.
	 */
	public static Intent handleExhibitorsAction(Context ctx, 
		HashMap<String, String> parameters) {
	    
	    // decide which is the actual activity to launch
	    if (FMDatabase.queryHasResults(ctx, 
	        "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) 
	    {
            return new Intent(ctx, ExhibitorCategories.class);
	    } else {
	        return new Intent(ctx, Exhibitors.class);
	    }
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	    // Only index 0 reacts; the icon is swapped to match the new filter state before the list
	    // is rebuilt with it.
	    if (index == 0) {
	        filterFavorites = !filterFavorites;
	        
	        if (filterFavorites) {
	            actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
	        } else {
	            actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
	        }
	        
	        setupExhibitorsList();
	    }
	}
	
	private void setupExhibitorsList() {
	    SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor exhibitors;
        
        if (filterFavorites) {
            SQLiteDatabase uDb = UserDatabase.getDatabase(this);
            
            Cursor c = uDb.query("userExhibitorTags", 
                new String[] { "exhibitorServerId" }, 
                "isDeleted IS NULL or isDeleted = 0", 
                null, null, null, null);	
            
            StringBuilder bookmarks = new StringBuilder();
            List<String> bookmarkIds = new ArrayList<String>();
            // Builds one ? placeholder per tagged id so the ids go in as bound arguments; with
            // three tags the clause is serverId IN(?,?,?), and with none it is serverId IN(),
            // which SQLite treats as false, giving an empty list.
            bookmarks.append("serverId IN(");
            boolean first = true;
            while (c.moveToNext()) {
                String serverId = c.getString(0);
                // Null ids are skipped before the separator logic, so no empty slot or stray comma
                // is produced.
                if (serverId == null) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    bookmarks.append(','); 
                }
                bookmarks.append('?');
                bookmarkIds.add(serverId);
                
            }
            bookmarks.append(")");
            c.close();
            
            exhibitors = db.query("exhibitors",
                new String[] { "rowid as _id", "name", "alpha", "rowColor" },
                bookmarks.toString(),
                bookmarkIds.toArray(new String[bookmarkIds.size()]), null, null,
                "coalesce(sort_text,upper(name))");
            
        } else {
        
            // A positive category id comes only from the intent extra; the -1 default shows every
            // exhibitor.
            if (categoryFilter > 0) {
                Cursor cat = db.query("categories",
                    new String[] { "lowerHierarchyTest", "upperHierarchyTest" },
                    "rowId = ?",
                    new String[] { Long.toString(categoryFilter) },
                    null, null, null);
                cat.moveToFirst();
                
                // Construct the query comparing against the parents
                 String lower = Long.toString(cat.getLong(0));
                 String higher = Long.toString(cat.getLong(1));
                 cat.close();
                 
                 // Matches categories whose range lies inside the selected one's: with the
                 // selected row at lower 10 and upper 20, a category stored as 12 and 15 matches
                 // while one stored as 8 and 25 does not. GROUP BY name collapses an exhibitor
                 // that sits in several matching categories to one row.
                 exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, " +
                     "exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
                     "FROM exhibitors " +
                     "INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
                     "INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
                     "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
                     "GROUP BY exhibitors.name " +
                     "ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
                     new String[] { lower, higher });   
            } else {   
	            // Rows sort by sort_text where present and by the uppercased name otherwise, the
	            // same order the other two queries use.
	            exhibitors = db.query("exhibitors", 
	                new String[] { "rowid as _id", "name", "alpha", "rowColor" },
	                null, null, null, null, "coalesce(sort_text,upper(name))");
            }
        }
        
        // The adapter is replaced rather than re-pointed on every rebuild, so its old cursor has
        // to be closed here or each favorites toggle would leave one open.
        if (getListAdapter() != null) {
            ((ExhibitorListAdapter) getListAdapter()).getCursor().close();
        }
        // Column index 2 is alpha in each query's column list, and only name is bound to the
        // caption view.
        setListAdapter(new ExhibitorListAdapter(this, 
            R.layout.exhibitor_list_row,
            exhibitors, 2,
            new String[] { "name" }, 
            new int[] { R.id.caption }));
	}
	
	/**
	 * Row id of the category to filter by; stays -1 unless the launching intent carries
	 * categoryId.
	 */
	private long categoryFilter = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Exhibitors");
        setContentView(R.layout.exhibitors_list);
        
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Exhibitors"));
        actionBar.setOnItemPressedListener(this);
        
        TextView nothing = (TextView)findViewById(android.R.id.empty);
        // The layout's current empty-list text is passed along with the emptyExhibitors key.
        nothing.setText(SyncEngine.localizeString(this, "emptyExhibitors",
                nothing.getText().toString()));
        
        // The filter must be read before setupExhibitorsList, which picks its query from it.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("categoryId")) {
            categoryFilter = extras.getLong("categoryId");
        }
        
        setupExhibitorsList();
        
        getListView().setOnItemClickListener(this);
    }
	
	private static class ExhibitorListAdapter extends AlphaSimpleCursorAdapter {
		public ExhibitorListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Column 3 is rowColor; -1 leaves the row transparent, and any other value has its
			// alpha byte forced to opaque, so 0x336699 is drawn as 0xFF336699.
			int color = getCursor().getInt(3);
			if (color != -1) { 
		        view.setBackgroundColor(0xFF000000|color);
			} else {
		        view.setBackgroundColor(Color.TRANSPARENT);
			}			
			return view;
		};
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		Intent i = new Intent(this, ExhibitorDetail.class);
		// The clicked id is the row's _id, the exhibitor's rowid, sent as the "id" extra.
		i.putExtra("id", id);
		startActivity(i);
        parent.clearFocus();
	}
}
