/*
 * Shows scheduled sessions grouped by calendar day in an expandable list, with the activity acting
 * as its own adapter. onCreate works out the first and last schedule date using the same filter
 * the day queries use (a track, a session type under the EventFiltering feature, or everything).
 * It also truncates the start to midnight in the database time zone and sizes one cursor slot per
 * day. The group and child methods then get each day's rows through getGroupCursor, moving the
 * cursor to the requested child before reading it. Tapping a child opens EventDetail with that
 * schedule's rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Events extends TimedExpandableListActivity implements ExpandableListView.OnChildClickListener, ExpandableListAdapter {

	/**
	 * Formats the day headers, for example "Monday, March 7", in the database time zone.
	 */
	private SimpleDateFormat dateFormatter;
	/**
	 * Formats each session's start time, as month, day, the localized word for "at", and a 12-hour
	 * clock time, in the database time zone.
	 */
	private SimpleDateFormat timeFormatter;
	/**
	 * Number of day groups, counted from midnight of the first day through the day of the last
	 * entry.
	 */
	private int numberOfDays;
	/**
	 * Midnight, in the database time zone, of the day holding the earliest matching schedule.
	 * Every group's day is an offset from this.
	 */
	private Date startDate;
	private Cursor[] eventsByGroup;

	/**
	 * Only the presence of the "entertainment" key matters: it opens this list filtered to type
	 * "Entertainment". Otherwise the Tracks screen opens if at least one track row exists, and
	 * this list opens without a type when there are none.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if (parameters.containsKey("entertainment")) {
			i = new Intent(ctx, Events.class);
			i.putExtra("type", "Entertainment");
		} else {
			// See if we have any tracks at all
			if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM tracks LIMIT 1", null)) {
				i = new Intent(ctx, Tracks.class);
			} else i = new Intent(ctx, Events.class);
		}
		return i;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Events");

        // Get the date range
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor c;
        // These three branches must match the filters in getGroupCursor; otherwise the day count
        // and start date would not fit the rows the groups actually list.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("trackId")) {
        	c = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE trackSessions.trackId = ?", new String[] { Long.toString(this.getIntent().getExtras().getLong("trackId")) });
        } else if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
	        // With EventFiltering enabled but no type given, only sessions whose type is NULL
	        // count, so typed sessions such as entertainment are kept out of the general list.
	        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("type")) {
	        	c = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type = ?",
	        					new String[] { this.getIntent().getExtras().getString("type") });
	        } else {
	        	c = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type IS NULL", null);
	        }
        } else {
	        c = db.rawQuery("SELECT min(date), max(date) FROM schedules", null);
        }
        c.moveToFirst();
    	// Schedule dates are stored as seconds, possibly fractional, so they are scaled to
    	// milliseconds for Date.
    	this.startDate = new Date((long)(c.getDouble(0) * 1000));
    	Date endDate = new Date((long)(c.getDouble(1) * 1000));
    	c.close();
    	
    	// Make the start date midnight of the correct day, so we split the groups consistently.
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(this.startDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		this.startDate = cal.getTime();
		
		// Find the number of groups to display
		long milliseconds = endDate.getTime() - this.startDate.getTime();
		// Example: first entry at 09:00 on day 1, last at 17:00 on day 3. After truncating the
		// start to midnight the span is 65 hours, 2 whole days past the first day, so 3 groups.
		// A last entry at 00:00 on day 3 (48 hours) gets its group the same way.
		this.numberOfDays = (int)(milliseconds / DateUtils.DAY_IN_MILLIS) + 1;
		
		// Day cursors are filled lazily by getGroupCursor and kept for the life of the screen;
		// onDestroy closes them.
		this.eventsByGroup = new Cursor[this.numberOfDays];
		
        dateFormatter = new SimpleDateFormat("EEEE, MMMM d");
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        // The localized word is wrapped in single quotes so SimpleDateFormat prints it as text
        // instead of reading its letters as pattern fields.
        timeFormatter = new SimpleDateFormat("MMMM d '" + SyncEngine.localizeString(this, "at") + "' h:mm a");
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        setContentView(R.layout.events_list);
        
        // The activity implements ExpandableListAdapter itself, so all group and child data comes
        // from the methods below.
        this.setListAdapter(this);
        getExpandableListView().setOnChildClickListener(this);
    }

	@Override
	protected void onDestroy() {
		for (Cursor c : this.eventsByGroup) {
			if (c != null) c.close();
		}
		super.onDestroy();
	}
    
    /**
     * The id argument is the value getChildId returned, the schedules rowid, passed on as a long
     * "id" extra.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
    		long id) {
    	Intent i = new Intent(this, EventDetail.class);
    	i.putExtra("id", id);
    	startActivity(i);
    	return true;
    }
    
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Always reports non-empty, even when no schedule matched.
	 */
	public boolean isEmpty() {
		return false;
	}

	public void onGroupCollapsed(int groupPosition) {
	}

	public void onGroupExpanded(int groupPosition) {
	}

	/**
	 * Observers are not stored, because the day data is fixed once onCreate has run.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * Builds a day's cursor on first use. Calendar days are added in the database time zone, so a
	 * day that crosses a daylight-saving change still runs midnight to midnight. For example,
	 * group 2 covers [startDate + 2 days, startDate + 3 days). The bounds are divided by 1000 to
	 * match the seconds stored in schedules.date, and the start is inclusive while the end is
	 * exclusive, so an entry at exactly midnight falls in the later day. Sessions tied to an
	 * exhibitor are left out in every branch.
	 */
	private Cursor getGroupCursor(int groupPosition) {
		if (this.eventsByGroup[groupPosition] == null) {
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(this.startDate);
			cal.add(Calendar.DAY_OF_MONTH, groupPosition);
			long thisDayStart = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			long thisDayEnd = cal.getTimeInMillis();

			// Get a cursor for that day.
			SQLiteDatabase db = FMDatabase.getDatabase(this);
			if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("trackId")) {
				this.eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE schedules.date >= ? AND schedules.date < ? AND trackSessions.trackId = ? AND sessions.exhibitorId IS NULL ORDER BY schedules.date",
																			   new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), Long.toString(this.getIntent().getExtras().getLong("trackId")) });
			} else if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
				if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("type")) {
					this.eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.date >= ? AND schedules.date < ? AND sessions.exhibitorId IS NULL AND sessions.type = ? ORDER BY schedules.date",
																			   new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), this.getIntent().getExtras().getString("type") });
				} else {
					this.eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.date >= ? AND schedules.date < ? AND sessions.exhibitorId IS NULL AND sessions.type IS NULL ORDER BY schedules.date",
																			   new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000) });
				}
			} else {
				this.eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.date >= ? AND schedules.date < ? AND sessions.exhibitorId IS NULL ORDER BY schedules.date",
																			   new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000) });
			}
		}
		return this.eventsByGroup[groupPosition];
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		Cursor c = getGroupCursor(groupPosition);
		// Column 1 is the session title. moveToPosition must come first, because the cursor is
		// shared by every call for this group.
		c.moveToPosition(childPosition);
		
		return c.getString(1);
	}

	public long getChildId(int groupPosition, int childPosition) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		
		return c.getLong(0);
	}

	public int getChildrenCount(int groupPosition) {
		Cursor c = getGroupCursor(groupPosition);
		return c.getCount();
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Cursor c = getGroupCursor(groupPosition);
		c.moveToPosition(childPosition);
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row view is inflated on every call, and convertView is not reused.
		View v = li.inflate(R.layout.events_list_event, null);
		
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setText(c.getString(1));
		
		TextView date = (TextView)v.findViewById(R.id.date);
		Date dateObj = new Date((long)(c.getDouble(2) * 1000));
		date.setText(this.timeFormatter.format(dateObj));
		
		// A rowColor of -1 keeps the layout's background. Any other value has its alpha forced to
		// opaque, so 0x336699 becomes 0xff336699.
		int rowColor = c.getInt(6);
		if (rowColor != -1) {
			v.setBackgroundColor(0xff000000 | rowColor);
		}
		return v;
	}

	/**
	 * The group position goes in the upper 32 bits and the child's schedule rowid is ORed into the
	 * lower bits. For example, group 2 with rowid 7 gives 0x0000000200000007.
	 */
	public long getCombinedChildId(long groupId, long childId) {
		return (groupId << 32) | childId;
	}

	public long getCombinedGroupId(long groupId) {
		return groupId << 32;
	}

	public Object getGroup(int groupPosition) {
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(this.startDate);
		cal.add(Calendar.DAY_OF_MONTH, groupPosition);
		
		return this.dateFormatter.format(cal.getTime());
	}

	public int getGroupCount() {
		return this.numberOfDays;
	}

	/**
	 * Group ids are just positions, which stay stable because the number of days does not change
	 * after onCreate.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.events_list_date, null);
		TextView tv = (TextView)view.findViewById(R.id.caption);
		tv.setText((String)getGroup(groupPosition));
		return view;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
