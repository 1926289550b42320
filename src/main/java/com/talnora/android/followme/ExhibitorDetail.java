/*
 * Shows one exhibitor's detail page by reading its row and related sessions, attributes, videos,
 * booths and handouts from the local database and filling a jtpl HTML template that is loaded into
 * the inherited WebView. Links tapped in the page come back through shouldOverrideUrlLoading and
 * open the map or an event screen. A bookmark toggle is offered both as the action bar's right
 * button and as a menu item. Static helpers let other screens turn an exhibitor server id into an
 * Intent for this screen and show a dialog to open, download or email a handout. While the
 * activity is started, download-change callbacks show or hide each handout's spinner in the page.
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
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class ExhibitorDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	/**
	 * Item id of the only options-menu entry; onPrepareOptionsMenu reaches that entry by position
	 * 0, not by this id.
	 */
	final int MENU_BOOKMARK = 1;
	
	/**
	 * Local rowid of the exhibitor, read from the "id" extra in onCreate and used for the bookmark
	 * calls and the rowid-keyed queries.
	 */
	long exhibitorId;
	/**
	 * Server id taken from column 6 in onCreate; the map intent, action logging and the download
	 * lookup in downloadsChanged key on it.
	 */
	String exhibitorServerId;

	/**
	 * Escapes text for the HTML template and passes null through unchanged.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

    /**
     * Maps the "exhibitor" parameter, a server id, to the local rowid and returns an Intent for
     * this screen with that rowid as "id", or null when no exhibitor row matches.
     */
    public static Intent handleExhibitorAction (Context ctx, HashMap<String,String>parameters)
    {
    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] {
    			parameters.get("exhibitor")
    		}
    	);

    	if (!c.moveToFirst()) {
    		c.close();
    		return null;
    	}

    	Intent i = new Intent(ctx, ExhibitorDetail.class);
    	i.putExtra("id", c.getLong(0));
		c.close();

		return i;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call must come first because actionBar and webView are used right after
		// it.
		super.onCreate(savedInstanceState);

		actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
		actionBar.setOnItemPressedListener(this);
		
		// Requires the starting Intent to carry extras with an "id" long.
		Bundle extras = getIntent().getExtras();
		exhibitorId = extras.getLong("id");

		final String exhibitorIdString = Long.toString(exhibitorId);

		// The right button added here sits at index 0, which toggleBookmark and onItemPressed rely
		// on.
		if (UserDatabase.isExhibitorBookmarked(this, exhibitorId)) {
		    actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
		} else {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Cursor exhibitor = db.query(
			"exhibitors",
			new String[] { "name", "description", "website", "phone", "logoURL", "email", "serverId", "contactName", "contactTitle" },
			"rowid=?",
			new String[] { exhibitorIdString },
			null,
			null,
			null
		);

		// Assumes the rowid exists; all later reads of this cursor use the column order of the
		// projection above.
		exhibitor.moveToFirst();
		
		System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));
		
		// Sessions are linked by the exhibitor's server id (column 6), while handouts, booths,
		// videos and attributes below are linked by rowid.
		Cursor events = db.rawQuery("SELECT schedules.serverId, sessions.title FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId WHERE sessions.exhibitorId = ?", new String[] { exhibitor.getString(6) });

		System.out.println("Found " + events.getCount() + " events");
		
		// Both time bounds are the current Unix time in seconds, so a handout appears only after
		// holdUntil has passed and before removeAfter, with a null bound meaning no limit.
		Cursor exhibitorHandouts = db.rawQuery("SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, exhibitors.serverId as exId, exhibitorHandouts.serverId as id FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY exhibitorHandouts.name", new String[] {
			exhibitorIdString,
			Long.toString((new Date().getTime()/1000)),
			Long.toString((new Date().getTime()/1000))
		});
		
        Cursor exhibitorBooths = db.rawQuery("SELECT booths.number, places.name, places.rowid, booths.rowid FROM boothExhibitors INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON places.rowid = booths.placeId WHERE boothExhibitors.exhibitorId=? ORDER BY places.name, booths.number", new String[] { exhibitorIdString });
        
        Cursor exhibitorVideos = db.rawQuery("SELECT permalink, name, duration, thumbnail FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name", new String[] { exhibitorIdString });

        Cursor attribs = db.rawQuery("SELECT name, value FROM exhibitorAttributes WHERE exhibitorId = ? AND visible = 1", new String[] {exhibitorIdString});
        
        setTimedAction("Exhibitor Detail");

		exhibitorServerId = exhibitor.getString(6);
		
		setTimedId(exhibitorServerId);
        
		try {
			
			// The localized template points its stylesheet at a bundled asset, and the injected
			// script hides any element of class buttons once the page loads.
			String src = SyncEngine.localizeString(this, "Localized Exhibitor HTML").replaceAll("style.css", "file:///android_asset/exhibitor.css");

			// Hide the template's action buttons
			src = src.replace("</body>", "<script type=\"text/javascript\">$('.buttons').hide();</script></body>");

			// Each optional block is emitted only when tpl.parse is called for it after its
			// variables are assigned, and inner blocks must be parsed before the enclosing ones,
			// ending with "main".
			Template tpl = new Template(src);
			tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
			tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
			tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
			
			if (!exhibitor.isNull(4)) { // Logo
				
				// Uses the cached local copy of the logo when there is one; otherwise it points at
				// the remote URL and starts caching it, with no callback, so a later visit can use
				// the local file.
				Uri localPath = ImageCaching.localURLForURL(this, exhibitor.getString(4), false);
				
				if (localPath != null) {
					tpl.assign("LOGOSRC", htmlText(localPath.toString()));
				} else {
					tpl.assign("LOGOSRC", htmlText(exhibitor.getString(4)));
					ImageCaching.cacheURL(this, exhibitor.getString(4), null);
				}
				tpl.parse("main.logo");
			}
			tpl.assign("NAME", htmlText(exhibitor.getString(0)));
			if (exhibitor.getString(1) != null && exhibitor.getString(1).length() > 0) {
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, exhibitor.getString(1)));
				tpl.parse("main.about");
			}
	
			if (exhibitor.getString(2) != null && exhibitor.getString(2).length() > 0) { // Website
	                String website = exhibitor.getString(2);
	               if (!website.startsWith("http")) {
	                   website = "http://" + website;
	               }
	               tpl.assign("WEBSITEURL", htmlText(website));
				tpl.assign("WEBSITE", htmlText(website.replaceAll("http://","")));
				tpl.parse("main.website");
			}
			
			if (exhibitor.getString(3) != null && exhibitor.getString(3).length() > 0) { // Phone
				// Spaces are removed from the phone number before it is placed in the page.
				tpl.assign("PHONE", htmlText(exhibitor.getString(3).replaceAll(" ","")));
				tpl.parse("main.phone");
			}
			if (exhibitor.getString(5) != null && exhibitor.getString(5).length() > 0) { // Email
				tpl.assign("EMAIL", htmlText(exhibitor.getString(5)));
				tpl.parse("main.email");
			}
			
			if (!exhibitor.isNull(7) && exhibitor.getString(7).length() > 0) { // contact name
				tpl.assign("CONTACTNAME", htmlText(exhibitor.getString(7)));
				tpl.parse("main.contact");
			}

			if (!exhibitor.isNull(8) && exhibitor.getString(8).length() > 0) { // contact title
				tpl.assign("CONTACTTITLE", htmlText(exhibitor.getString(8)));
				tpl.parse("main.title");
			}

			// Each row is emitted as one attribute entry; the wrapping block is parsed only if at
			// least one row existed, so an empty list leaves no section.
			boolean hasAttribs = false;
			while (attribs.moveToNext()) {
				hasAttribs = true;
				tpl.assign("ATTRIBUTE_NAME", htmlText(attribs.getString(0)));
				tpl.assign("ATTRIBUTE_VALUE", htmlText(attribs.getString(1)));
				tpl.parse("main.attributes.attribute");
            }

			if (hasAttribs) {
                tpl.parse("main.attributes");
            }

			boolean hasEvents = false;
			while (events.moveToNext()) {
				hasEvents = true;
				tpl.assign("EVENTID", htmlText(events.getString(0)));
				tpl.assign("EVENTNAME", htmlText(events.getString(1)));
				tpl.parse("main.events.event");
			}

			if (hasEvents) { 
				tpl.parse("main.events");
			}
			
			// Videos are limited to mp4 rows in the query and follow the same row-then-wrapper
			// pattern.
			boolean hasVideos = false;
			while (exhibitorVideos.moveToNext()) {
				hasVideos = true;
				tpl.assign("VIDEOURL", htmlText(exhibitorVideos.getString(0)));
				tpl.assign("VIDEOTHUMB", htmlText(exhibitorVideos.getString(3)));
				tpl.assign("VIDEOOVERLAY", "file:///android_asset/play_overlay.png");
				tpl.assign("VIDEONAME", htmlText(exhibitorVideos.getString(1)));
				String durationString = "";
				// Seconds are split into minutes and remainder only above 60: 125 becomes "2m 5s",
				// while 60 stays "60s" and 45 gives "45s".
				int duration = exhibitorVideos.getInt(2);
				if (duration > 60) {
					int minutes = duration / 60;
					duration = duration % 60;
					durationString += Integer.toString(minutes) + "m ";
				}
				durationString += Integer.toString(duration) + "s";
				tpl.assign("VIDEODURATION", durationString);
				tpl.parse("main.videos.video");
			}
			if (hasVideos) { 
				tpl.parse("main.videos");
			}

			boolean hasBooths = false;
            while (exhibitorBooths.moveToNext()) {
                hasBooths = true;
                // The place name, when not null, prefixes the booth number, so place "Hall A" with
                // booth "12" reads "Hall A: 12" and a null place gives just "12".
                String boothName = "";
                if (!exhibitorBooths.isNull(1)) {
                    boothName += exhibitorBooths.getString(1);
                    boothName += ": ";
                }
                boothName += exhibitorBooths.getString(0);
                tpl.assign("BOOTH", htmlText(boothName));
                // Place and booth rowids are passed to the template for the booth link that
                // shouldOverrideUrlLoading later parses.
                tpl.assign("PLACEID", htmlText(exhibitorBooths.getString(2)));
                tpl.assign("BOOTHID", htmlText(exhibitorBooths.getString(3)));
                tpl.parse("main.booths.booth");
            }
            if (hasBooths) {
                tpl.parse("main.booths");
            }

			boolean hasHandouts = false;
			while (exhibitorHandouts.moveToNext()) {
				hasHandouts = true;
				String name = exhibitorHandouts.getString(1);
				String link = exhibitorHandouts.getString(0);
				String id = exhibitorHandouts.getString(3);
				tpl.assign("HANDOUTURL", htmlText(link));
				tpl.assign("HANDOUTNAME", htmlText(name));
				tpl.assign("HANDOUTID", htmlText(id));
				tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
				tpl.parse("main.handouts.handout");
			}
			if (hasHandouts) {
				tpl.parse("main.handouts");
			}
			
			tpl.parse("main");
			
			String html = tpl.out();
			
			// JavaScript is needed for the injected jQuery script and for the spinner calls made
			// in downloadsChanged; the asset base URL lets relative asset paths in the page
			// resolve.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
						
		} catch (Exception exc) {exc.fillInStackTrace();}
		
		// The cursors are closed after the try block, so they are released whether or not building
		// the page threw.
		exhibitor.close();
		exhibitorHandouts.close();
		exhibitorBooths.close();
		exhibitorVideos.close();
		events.close();
		attribs.close();

	}

	@Override
	protected boolean  shouldOverrideUrlLoading (WebView view, String url) {

		System.out.println(url);
		final String boothPrefix = "booth://";
		final String eventPrefix = "event://";

		if (url.startsWith(boothPrefix)) {
			String[] parts = url.substring(boothPrefix.length()).split(":");

			long boothId = Long.parseLong(parts[1]);
			long placeId = Long.parseLong(parts[0]);

            Intent i = new Intent(this, GLMap.class);
            i.putExtra("id", placeId);
            i.putExtra("selectedExhibitorId", exhibitorServerId);
            i.putExtra("initialBoothId", boothId);
            startActivity(i);

			UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);


			// Returning true keeps the WebView from loading the custom-scheme URL itself.
			return true;
		}

		if (url.startsWith(eventPrefix)) {
		    String[] parts = url.substring(eventPrefix.length()).split(":");
		    System.out.println("Passing eventId of " + parts[0]);
		    long eventId = Long.parseLong(parts[0]);
		    
            Intent i = new Intent(this, EventDetail.class);
            i.putExtra("id", eventId);
            startActivity(i);
            return true;
		}

	    // Any other URL is left to HTMLView's handling.
	    return super.shouldOverrideUrlLoading(view, url);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title set here is replaced in onPrepareOptionsMenu each time the menu is shown.
		menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
		return true;
	}
	
	private void toggleBookmark()
	{
		// The bookmark state is read back after toggling so the icon follows what the user
		// database actually holds.
		UserDatabase.toggleExhibitorBookmark(this, exhibitorId);

		if (UserDatabase.isExhibitorBookmarked(this, exhibitorId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		}
		else
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId())
		{
			case MENU_BOOKMARK:
				toggleBookmark();
				return true;
		}
		
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!super.onPrepareOptionsMenu(menu)) {
			return false;
		}
		
		// Takes the first menu item, which is the bookmark entry added in onCreateOptionsMenu.
		MenuItem bmark = menu.getItem(0);
		
		if (UserDatabase.isExhibitorBookmarked(this, exhibitorId)) {
			bmark.setTitle(R.string.remove_exhibitor_bookmark);
		}
		else
			bmark.setTitle(R.string.add_exhibitor_bookmark);
			
		return true;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int which) {
		// Index 0 is the bookmark button added in onCreate, the only right button this screen
		// adds.
		if (which == 0) {
			toggleBookmark();
        }
	}

	/**
	 * Looks up the handout by its permalink and builds a dialog whose buttons depend on the user's
	 * download record; if no handout has that permalink, nothing is shown.
	 */
	public static void handleHandoutAction (final Context ctx, final String url)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("What would you like to do with this handout?");

		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name, exhibitorHandouts.permalink FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE permalink = ?", new String[] { url });

		if (!handout.moveToFirst()) { handout.close(); return; }

		final String handoutId = handout.getString(0);
		final String exhibitorId = handout.getString(1);
		final String handoutName = handout.getString(2);
		final String exhibitorName = handout.getString(3);
		final String permalink = handout.getString(4);

		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[] { url });
		// A download row with a non-null completed value offers Open; a row still in progress gets
		// no positive button, and no row at all offers Download.
		if(dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				final String rowid = dl.getString(1);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The content URI ends in the userDownloads rowid, which identifies the
						// stored file to open.
						i.setData(Uri.parse("content://com.talnora.android.followme.tristar_aua11/" + rowid));
						ctx.startActivity(i);
					}
				});
			}
		}
		else {
			builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					final Runnable downloader = new Runnable()
					{
						@Override
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
							DownloadsManager.addDownload(ctx, "exhibitorHandout",exhibitorId, exhibitorName, handoutId, handoutName, url);
						}
					};

					// When the feature is locked, the download runs only if the unlock reports
					// "exhibitorHandouts" among the newly unlocked features; a failed or unrelated
					// unlock downloads nothing.
					if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
						SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
							@Override
							public void unlockFinished(Boolean success, String[] newFeatures) {
								if (newFeatures != null) {
									for (String s : newFeatures) {
										if ("exhibitorHandouts".equals(s)) {
											downloader.run();
										}
									}
								}
							}
						});
					}
					else {
						downloader.run();
					}
				}
			});
		}
		dl.close();

		if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
			
			builder.setNeutralButton("Email", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The subject reads "<handout name> from <exhibitor name>", with the names
					// encoded and the spaces around "from" written as %20, and the body is the
					// handout permalink.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
		}
		
		builder.setNegativeButton("Cancel", null);

		builder.create().show();
		
	}
	
	@Override
	protected void onStart() {
		// Registering in onStart and removing in onStop limits download callbacks to the time the
		// screen is visible.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted work runs on that
	 * thread, where the WebView can be touched.
	 */
	Handler handler = new Handler();
	
	@Override
	public void downloadsChanged() {
		
		// Download callbacks may arrive off the main thread, so the WebView update is posted to
		// the handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// All handouts of the exhibitor are checked here, without the time-window filter
				// used when the page was built.
				Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT exhibitorHandouts.serverId as id FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ?  ORDER BY exhibitorHandouts.name", new String[] {
					Long.toString(exhibitorId)
				});
				
				while (exhibitorHandouts.moveToNext()) {
					
					// A download row with no completed value, matching this exhibitor's server id
					// and the handout id, counts as in progress.
					Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT * FROM userDownloads WHERE completed is null AND owningServerId = ? AND id = ?", new String[] {exhibitorServerId, exhibitorHandouts.getString(0)});
					if (c.moveToNext()) {
						// The spinner element id is "spinner_" followed by the handout server id;
						// it is shown while that download is in progress and hidden otherwise.
						webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').show()");
					}
					else {
						webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').hide()");					
					}
					c.close();
				}

				exhibitorHandouts.close();
	
			}
		});
	}
}
