/*
 * Runs a text search across exhibitors, sessions, speakers and local places and lists the hits. A
 * search intent, whether it starts the activity or arrives later through onNewIntent, leads to
 * handleIntent, which queries the show database and installs an adapter. The adapter works out
 * each row's kind from which id column is non-zero, sets an icon and tags the row view with that
 * kind. The click handler reads the tag to pick the detail screen.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FMSearchableActivity extends ListActivity implements AdapterView.OnItemClickListener{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_results);

        Intent intent = getIntent();
        handleIntent(intent);
        
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent returning the latest search rather than the one that started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //Getting the search query from the Intent
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is uppercased and wrapped in % so it matches as a substring against
            // uppercased columns; searching expo becomes %EXPO%.
            query = query.toUpperCase();
            String pattern = "%" + query + "%";
            // Four union branches each test two columns, hence eight copies of the same pattern.
            String[] queryParams = new String[] { pattern, pattern, pattern, pattern,
                                                  pattern, pattern, pattern, pattern };
            
            SQLiteDatabase db = FMDatabase.getDatabase(this);
            // Each branch fills only its own id column with rowid and leaves the rest 0, with _id
            // set to that table's rowid; ORDER BY name sorts the combined result.
            Cursor c = db
            	.rawQuery("SELECT DISTINCT rowid as _id, rowid as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM exhibitors " +
            			  "WHERE upper(name) LIKE ? OR upper(description) LIKE ? " +
            			  "UNION ALL " +
            			  "SELECT DISTINCT schedules.rowid as _id, 0 as exhibitorId, schedules.rowid as scheduleId, 0 as speakerId, 0 as localPlaceId, sessions.title as name, '' as description, schedules.date as date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
            			  "WHERE upper(sessions.title) LIKE ? OR upper(sessions.description) LIKE ? " + 
            			  "UNION ALL " + 
            			  "SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, rowid as speakerId, 0 as localPlaceId, name as name, bio as description, 0 as date FROM speakers " +
            			  "WHERE upper(name) LIKE ? OR upper(bio) LIKE ? " + 
            			  "UNION ALL " + 
            			  "SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, rowid as localPlaceId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM localPlaces " + 
            			  "WHERE upper(name) LIKE ? OR upper(description) LIKE ? " + 
            			  "ORDER BY name", queryParams);
            // Lets the activity manage the cursor's lifecycle instead of closing it here.
            startManagingCursor(c);
            
            SearchResultsAdapter resultsAdapter = 
            	new SearchResultsAdapter(this, R.layout.search_result_item, c, 
        			new String[] { "name", "description" }, 
        			new int[] { android.R.id.text1, android.R.id.text2 });
            setListAdapter(resultsAdapter);
        }
    }
    
    /**
     * The tag value read back in onItemClick; unknown marks a row whose id columns are all zero,
     * and such a row gets no icon.
     */
    private enum ResultType {
    	unknown, exhibitor, schedule, speaker, localPlace
    };
    
    public class SearchResultsAdapter extends SimpleCursorAdapter {
		public SearchResultsAdapter(Context ctx, int layout, Cursor c, String[] from, int[] values) {
			super(ctx, layout, c, from, values);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			ImageView iv = (ImageView)view.findViewById(R.id.image);
			ResultType type = ResultType.unknown;
			
			// Columns 1 to 4 are exhibitorId, scheduleId, speakerId and localPlaceId; the first
			// positive one decides the kind, which relies on row ids being above zero.
			if (getCursor().getInt(1) > 0) {
				type = ResultType.exhibitor;
				iv.setImageDrawable(getResources().getDrawable(R.drawable.exhibitor));
			} else if (getCursor().getInt(2) > 0) {
				type = ResultType.schedule;
				iv.setImageDrawable(getResources().getDrawable(R.drawable.events));
				
				// Schedules carry an empty description, so the second line is replaced with the
				// start time from column 7 in the show's time zone, for example March 5 at 2:30
				// PM.
				TextView tv = (TextView)view.findViewById(android.R.id.text2);
				SimpleDateFormat timeFormatter = new SimpleDateFormat("MMMM d 'at' h:mm a");
				timeFormatter.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));
				tv.setText(timeFormatter.format(new Date(getCursor().getLong(7) * 1000)));
				
			} else if (getCursor().getInt(3) > 0) {
				type = ResultType.speaker;
				iv.setImageDrawable(getResources().getDrawable(R.drawable.speakers));
			} else if (getCursor().getInt(4) > 0) {
				type = ResultType.localPlace;
				iv.setImageDrawable(getResources().getDrawable(R.drawable.highrise));
			}
			
			// The tag is set on every view, recycled ones included, so a reused view never keeps
			// the previous row's kind.
			view.setTag(R.id.description, type);
			return view;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the row's _id, the rowid in the table the kind points to, and goes to the detail
		// screen as the "id" extra; unknown matches no case and opens nothing.
		switch((ResultType)view.getTag(R.id.description)) {
			case exhibitor:
				Intent i = new Intent(this, ExhibitorDetail.class);
				i.putExtra("id", id);
				startActivity(i);
				break;
			case schedule:
				i = new Intent(this, EventDetail.class);
				i.putExtra("id", id);
				startActivity(i);
				break;
			case speaker:
				i = new Intent(this, SpeakerDetailHTML.class);
	            i.putExtra("id", id);
	            startActivity(i);
				break;
			case localPlace:
				i = new Intent(this, LocalPlaceDetail.class);
				i.putExtra("id", id);
				startActivity(i);
				break;
		}		
	}
	
}
