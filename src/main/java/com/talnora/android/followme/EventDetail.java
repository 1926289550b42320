/*
 * Shows one scheduled event as an HTML page in the inherited WebView and handles the custom links
 * on that page. onCreate reads the schedule row id from the intent, records its server id and sets
 * the bookmark icon. onStart fills a template from the schedule, session, track, attribute, booth,
 * speaker and handout tables, then loads the result. shouldOverrideUrlLoading opens a rating
 * survey or screen, or the map at a booth. The static helpers build an intent for an event link
 * and show the choices for a handout link.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

/**
 * Bookmarking can be done from the options menu or from the action bar button, and both paths go
 * through toggleBookmark.
 */
public class EventDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	long scheduleId;
	String scheduleServerId;

    /**
     * Static, so it is shared by every instance: onStart sets it from the current session, and the
     * booth link handler passes it to the map.
     */
    static String exhibitorServerId = "" ;

	final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
	final int[] qids = new int[] { 42, 43, 44, 45, 50, 51, 52 };
	final String LIMESURVEY_KEY = "LimeSurvey";
	
	final int MENU_BOOKMARK = Menu.NONE + 1;
	
	/**
	 * Turns an event link into an intent by finding the schedule whose serverId matches the
	 * "event" parameter. It returns null when no schedule matches, so the caller can ignore the
	 * link. The "id" extra holds the local rowid, which onCreate reads.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor evt = db.rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { 
			parameters.get("event") 
		});
		if (!evt.moveToFirst()) {
			evt.close();
			return null;
		}
		i = new Intent(ctx, EventDetail.class);
		i.putExtra("id", evt.getLong(0));
		evt.close();
		
		return i;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		Bundle extras = getIntent().getExtras();
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	
    	// The extras must exist and hold "id", as set by handleEventAction; a missing key reads as
    	// 0.
    	scheduleId = extras.getLong("id");
    	Cursor evt = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, " +
    			"schedules.locationDescription, sessions.locationDescription, " +
    			"coalesce(sessions.description,''), sessions.rowid, schedules.serverId " +
    			"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
    			"WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
		// Assumes the schedule row exists. Only the server id is read here, because onStart
		// queries the same row again to render the page.
		evt.moveToFirst();
		setTimedAction("Event Detail");
		scheduleServerId = evt.getString(7);
		setTimedId(scheduleServerId);
		evt.close();
		

	    // The icon shows the stored bookmark state, and toggleBookmark later replaces it at index
	    // 0.
	    if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
	    	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
	    } else {
	    	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
	    }
    }
    
    @Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the two custom schemes itself; any other
		// URL goes to the superclass.
		boolean overrideDefault = false;
		if (url.startsWith("rateschedule://")) {
	    	SQLiteDatabase db = FMDatabase.getDatabase(this);

			Cursor evt;
			Cursor limeQuery, name, speakersQuery;
			evt = db.rawQuery("SELECT schedules.date, schedules.sessionId " +
					"FROM schedules " +
					"WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
			evt.moveToFirst();
			
			// Schedule dates are stored in seconds and Date uses milliseconds, so the date is
			// multiplied by 1000. Rating is only offered once the start time has passed; before
			// that, a dialog explains it is too early.
			if ( (new Date()).getTime() > evt.getLong(0) * 1000 ) {
				limeQuery = db.rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[] {
						LIMESURVEY_KEY,
						Integer.toString(evt.getInt(1))
				});
				// A session with a LimeSurvey attribute opens the external survey in a browser
				// with fields prefilled. Any other session opens the in-app EventRating screen,
				// keyed by the schedule's server id.
				if ( limeQuery.moveToNext() ) {
					String limeurl = LIMESURVEY_BASEURL;
					name = db.rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[] { Integer.toString(evt.getInt(1)) });
					name.moveToNext();
					// The title and the speaker names appended below are URL-encoded.
					limeurl += "&24333X7X28=" + Uri.encode(name.getString(0));
					name.close();

					Date occuringDate = new Date(evt.getLong(0) * 1000);
					// The date is formatted in the show's time zone, as on the event page, e.g. 2024-05-01.
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					dateformatYYYYMMDD.setTimeZone(FMDatabase.getTimeZone(this));
					limeurl += "&24333X7X29=" + dateformatYYYYMMDD.format(occuringDate);
					
					int index = 0;
					speakersQuery = db.rawQuery(
							  "SELECT speakers.name FROM speakers " +
							  "INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId " +
							  "WHERE scheduleId = ? " +
							  "LIMIT 0,7",
							  new String[] { Long.toString(scheduleId) });
					
					// LIMIT 0,7 returns at most seven speakers, one for each entry of qids, so
					// index stays in range. Each speaker fills the next question id, so the second
					// speaker goes to 43.
					while ( speakersQuery.moveToNext() ) {
						limeurl += "&24333X14X" + Integer.toString(qids[index++]) +
								  "=" + Uri.encode(speakersQuery.getString(0));
					}
					speakersQuery.close();
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(limeurl);
					i.setData(uri);
					startActivity(i);
				} else {
						Intent i = new Intent(this, EventRating.class);
						i.putExtra("id", scheduleServerId);
						startActivity(i);
				}
				limeQuery.close();
				evt.close();
				// Both cursors are closed on both branches before the link is reported as handled.
				overrideDefault = true;
			} else {
			   new AlertDialog.Builder(this)
		               .setMessage(R.string.rate_session_not_yet)
		               .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    }).show();
			   
				evt.close();
				overrideDefault = true;
			}
		} else if (url.startsWith("booth://")) {
			System.out.println(url);
			String[] parts = url.substring("booth://".length()).split(":");
			long boothId = Long.parseLong(parts[1]);
			long placeId = Long.parseLong(parts[0]);
			
			Intent i = new Intent(this, GLMap.class);
			i.putExtra("id", placeId);
			i.putExtra("selectedExhibitorId", exhibitorServerId);
			i.putExtra("initialBoothId", boothId);
			this.startActivity(i);
			
			overrideDefault = true;
		} else {
			overrideDefault = super.shouldOverrideUrlLoading(view, url);
		}
		return overrideDefault;
	}

	@Override
    protected void onStart() {
    	super.onStart();
		

        // The page is rebuilt on every start, so a rating or other change made on another screen
        // shows when the user returns.
        actionBar.setText(SyncEngine.localizeString(this, "Event"));
		actionBar.setOnItemPressedListener(this);

    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	Cursor evt = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, " +
    			"schedules.locationDescription, sessions.locationDescription, " +
    			"coalesce(sessions.description,''), sessions.rowid, schedules.serverId, " +
    			"schedules.locationBoothId, sessions.exhibitorId " +
    			"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
    			"WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
    	evt.moveToFirst();
		
		long sessionId = evt.getLong(6);
		
		String boothID = evt.getString(8);
		// A null booth id becomes "0" so the booth query below gets a string argument. If no booth
		// matches it, the booth section is left out.
		if ( boothID == null ) boothID = "0";
		System.out.println("Found boothId for this event: " + boothID);
        exhibitorServerId = evt.getString(9);

		try {
			// The raw template is localized first, then filled. Each nested block is parsed before
			// its enclosing block, and "main" last, so inner output ends up inside the outer
			// block.
			String html = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.event_html));
			Template tpl = new Template(html);
			tpl.assign("NAME", evt.getString(0));
			tpl.assign("SCHEDULEID", evt.getString(7));
			SimpleDateFormat timeFormatter = new SimpleDateFormat("MMMM d 'at' h:mm a");
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			// The date is read as a double, so fractional seconds survive the conversion to
			// milliseconds. With a duration of 90, the text ends with " for 90 minutes".
			Date date = new Date((long)(evt.getDouble(1) * 1000));
			String dateDescription = timeFormatter.format(date);
			dateDescription += " for ";
			dateDescription += Integer.toString(evt.getInt(2));
			dateDescription += " minutes";
			tpl.assign("DATE", dateDescription);
			if ( SyncEngine.isFeatureEnabled(this, "sessionRating", true) ) {
                Cursor result = db.rawQuery("SELECT value FROM scheduleAttributes WHERE name = 'Ratable' AND scheduleId = ?", 
                                            new String[] { Long.toString(scheduleId) });
                // A schedule is ratable unless it has a Ratable attribute equal to "false"; a
                // missing row counts as ratable. A stored rating of 0 or less counts as not rated
                // and shows the norating block.
                if (!result.moveToFirst() || !result.getString(0).equals("false")) {
                    if ( UserDatabase.getSessionRating(this, scheduleId) <= 0 ) {
                    	tpl.parse("main.norating");
                    } else {
        				tpl.assign("RATING", Integer.toString(UserDatabase.getSessionRating(this, scheduleId)));
    					tpl.parse("main.rating");
                    }
                }
                result.close();
    	    }
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, evt.getString(5)));
			String location = evt.getString(3);
			// The schedule's own location wins, and the session's is used when the schedule's is
			// null or empty. If both are empty, the location block is left out.
			if ( location == null || location.length() == 0 ) {
				location = evt.getString(4);
			}
			if ( location != null && location.length() > 0 ) {
				tpl.assign("LOCATION", location);
				tpl.parse("main.location");
			}
			// Track titles are joined with ", " in case-insensitive order, for example
			// "Cardiology, Surgery". With no tracks, the tracks block is skipped.
			StringBuilder tracksList = new StringBuilder();
			Cursor p = db.rawQuery("SELECT tracks.title as name, tracks.rowid as _id " +
					"FROM tracks " +
					"INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid " +
					"WHERE trackSessions.sessionId = ? " +
					"ORDER BY upper(tracks.title)", new String[] { Long.toString(sessionId) });
			while (p.moveToNext()) {
				if (tracksList.length() > 0) {
					tracksList.append(", ");
				}
				tracksList.append(p.getString(0));
			}
			p.close();
			if (tracksList.length() > 0) {
				tpl.assign("TRACKS", tracksList.toString());
				tpl.parse("main.tracks");
			}

			// Schedule attributes, then session attributes, in one list
			p = db.rawQuery("SELECT name, value FROM scheduleAttributes WHERE visible = 1 AND scheduleId = ?", new String[]{Long.toString(scheduleId)});
			// The flag spans both attribute queries, so the single attributes wrapper is parsed if
			// either table has a visible row.
			boolean hasAttribs = false;
			while (p.moveToNext()) {
				hasAttribs = true;
				tpl.assign("ATTRIBUTE_NAME", p.getString(0));
				tpl.assign("ATTRIBUTE_VALUE", p.getString(1));
				tpl.parse("main.attributes.attribute");
			}
			p.close();		
			p = db.rawQuery("SELECT name, value FROM sessionAttributes WHERE visible = 1 AND sessionId = ?", new String[]{Long.toString(sessionId)});
			while (p.moveToNext()) {
				hasAttribs = true;
				tpl.assign("ATTRIBUTE_NAME", p.getString(0));
				tpl.assign("ATTRIBUTE_VALUE", p.getString(1));
				tpl.parse("main.attributes.attribute");
			}
			p.close();
			if (hasAttribs) {
				tpl.parse("main.attributes");
			}

			p = db.rawQuery("SELECT name, number, booths.rowid, places.rowid " +
					"FROM booths " +
					"INNER JOIN places on places.rowid = placeId " +
					"WHERE booths.serverId = ?", new String[] { boothID });
			if (p.moveToNext()) {
				tpl.assign("BOOTHID", p.getString(2));
				tpl.assign("PLACEID", p.getString(3));
				tpl.assign("PLACENAME", p.getString(0));
				tpl.assign("BOOTHNUMBER", p.getString(1));
				tpl.parse("main.booth");
			}
			p.close();
			boolean hasSpeakers = false;
			p = db.rawQuery("SELECT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id " +
					"FROM speakers " +
					"INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid " +
					"WHERE scheduleSpeakers.scheduleId = ? " +
					"ORDER BY upper(speakers.name)", new String[] { Long.toString(scheduleId) });
			while (p.moveToNext()) {
				// Only the first speaker gets the "first" CSS class, because hasSpeakers becomes
				// true after the first row.
				tpl.assign("CSSCLASS", hasSpeakers ? "" : "first");
				hasSpeakers = true;
				// The role sub-block is parsed before its speaker block, and only when the role is
				// non-null and non-empty.
				if (!p.isNull(1) && p.getString(1).length() > 0) {
					tpl.assign("SPEAKERROLE", p.getString(1));
					tpl.parse("main.speakers.speaker.role");
				}
				tpl.assign("SPEAKERNAME", p.getString(0));
				tpl.assign("SPEAKERID", p.getString(2));
				tpl.parse("main.speakers.speaker");
			}
			if (hasSpeakers) {
				tpl.parse("main.speakers");
			}
			p.close();

			boolean hasHandouts = false;
			// A handout is listed only inside its time window, where holdUntil < now <
			// removeAfter, with now in epoch seconds. Null bounds are open.
			p = db.rawQuery("SELECT sessionHandouts.permalink " +
					"as permalink,sessionHandouts.name " +
					"as name " +
					"FROM sessionHandouts " +
					"WHERE sessionHandouts.sessionId = ? " +
					"AND (holdUntil IS NULL OR holdUntil < ?) " +
					"AND (removeAfter IS NULL OR removeAfter > ?) " +
					"ORDER BY sessionHandouts.name", new String[] { 
					Long.toString(sessionId), 
					Long.toString((new Date()).getTime() / 1000),
					Long.toString((new Date()).getTime() / 1000),  
					});
			while (p.moveToNext()) {
				tpl.assign("CSSCLASS", hasHandouts ? "" : "first");
				hasHandouts = true;
				String name = p.getString(1);
				String link = p.getString(0);
				// The link uses the app's own shortcode scheme with the permalink URL-encoded, so
				// it comes back through the WebView's link handling.
				tpl.assign("HANDOUTURL", getString(R.string.fm_shortcode) + "://handout?type=event&url=" + Uri.encode(link) );
				tpl.assign("HANDOUTNAME", name);
				tpl.parse("main.handouts.handout");
			}
			if (hasHandouts) {
				tpl.parse("main.handouts");
			}
			p.close();

			
			evt.close();
			tpl.parse("main");
			// The asset base URL lets relative references in the generated HTML resolve against
			// the app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception exc) {
			// Any failure while the page is built is only printed, and the WebView keeps whatever
			// it showed before.
			System.out.println("Error: " + exc.getLocalizedMessage());
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only item added, which is why onPrepareOptionsMenu reaches it with
        // getItem(0).
        menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
        return true;
    }

    /**
     * The state is read again after the toggle, so the icon matches what UserDatabase stored
     * rather than an assumed flip.
     */
    private void toggleBookmark() {
		UserDatabase.toggleScheduleBookmark(this, scheduleId);
		if ( UserDatabase.isScheduleBookmarked(this, scheduleId) ) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_BOOKMARK:
			toggleBookmark();
        	return true;
        }
        return false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the superclass declines to show the menu, the title is not updated.
		if (!super.onPrepareOptionsMenu(menu)) {
			return false;
		}
		// The title follows the current bookmark state, so the same item both adds and removes.
		MenuItem bmark = menu.getItem(0);
		if ( UserDatabase.isScheduleBookmarked(this, scheduleId) ) {
			bmark.setTitle(R.string.remove_from_schedule);
		} else {
			bmark.setTitle(R.string.add_to_schedule);
		}
		return true;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		switch (index) {
		case 0 :
			toggleBookmark();
			break;
		}
	}

	/**
	 * Looks up the handout by its permalink and returns without a dialog if none matches. The
	 * positive button depends on the userDownloads row. A completed download gets Open, no row
	 * gets Download, and a row whose completed column is still null gets no positive button. Email
	 * is added only when the feature is enabled.
	 */
	public static void handleHandoutAction(final Context ctx, String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("What would you like to do with this handout?");
    	SQLiteDatabase db = FMDatabase.getDatabase(ctx);
    	Cursor p = db.rawQuery("SELECT sessionHandouts.serverId, " +
    					"sessions.serverId, " +
    					"sessionHandouts.name, " +
    					"sessions.title, " +
    					"sessionHandouts.permalink " +
    					"FROM sessionHandouts " +
    					"INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId " +
    					"WHERE permalink = ?", new String[] { url });
    	if (!p.moveToFirst()) {
        	p.close();
        	return;
    	}
		final String handoutId = p.getString(0);
		final String sessionServerId = p.getString(1);
		final String handoutName = p.getString(2);
		final String sessionTitle = p.getString(3);
		final String permalink = p.getString(4);
		p.close();
    	
    	
    	// These are column positions in the userDownloads query below: completed is 0 and rowid is
    	// 1.
    	final int dlCompleted = 0;
    	final int dlRowId = 1;
    	
    	SQLiteDatabase udb = UserDatabase.getDatabase(ctx);
    	Cursor u = udb.rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[] { url });
    	if (u.moveToFirst()) {
			if (!u.isNull(dlCompleted)) {
				final String rowid = u.getString(dlRowId);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Event Handout", sessionServerId, handoutId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The file is opened through the app's content authority, addressed by the
						// download's rowid.
						Uri u = Uri.parse("content://com.talnora.android.followme.tristar_aua11/" + rowid);
						i.setData(u);
						ctx.startActivity(i);
					}
				});
			}
		} else {
			builder.setPositiveButton("Download", new HandoutDownloadListener(ctx, sessionServerId, handoutId, sessionTitle, handoutName, url));
		}
    	u.close();

    	if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
    		builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Event Handout", sessionServerId, handoutId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The subject reads "<handout> from <session>" and the body is the permalink,
					// each part URL-encoded for the mailto URI.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(sessionTitle) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
    	}
    	builder.setNegativeButton("Cancel", null);
    	builder.create().show();
    	return;
	}
}
