/*
 * Runs the dashboard screen. On each resume it counts rows in many content tables and adds a
 * navigation tile for each section that has data or an enabled feature. It also lists the two
 * newest alerts that are already due and rotates a banner ad on a timer. Tile taps map the tile's
 * string resource id back to the screen to open, and alert taps open the alert detail. The options
 * menu and action bar can force a resync through the launch screen, and the link-account dialog
 * posts credentials on a worker thread before resetting sync state.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the listener for the navigation grid, the alert list, the banner and the action bar;
 * onItemClick tells the grid from the list by comparing the parent view.
 */
public class Main extends TimedActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate, View.OnClickListener, ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * Menu item ids passed to menu.add and matched in onOptionsItemSelected; they only need to
	 * differ from each other.
	 */
	private final int MENU_REFRESH = 1;
	private final int MENU_ABOUT_APP = 2;
	private final int MENU_ABOUT_SHOW = 3;
	private final int MENU_LINK_ACCOUNT = 4;
	private final int MENU_PROFILE = 5;
	
	/**
	 * Runs the banner rotation. It is null while stopped, so refreshView knows it must build a new
	 * one.
	 */
	Timer adTimer;
	Handler handler;
	/**
	 * The ad now shown in the banner, or null when none loaded; onClick reads it to decide what a
	 * tap does.
	 */
	AdEngine.Ad currentAd;

	@Override
	public void onClick(View bannerView) {
		switch (bannerView.getId()) {
			case R.id.banner_view:
				// A landing page URL takes precedence over an action URI; an ad with neither does
				// nothing when tapped.
				if (currentAd != null) {
					if (currentAd.landingPageURL != null && currentAd.landingPageURL.length() > 0) {
						Intent i = new Intent(this, FullScreenAdView.class);
						UserDatabase.logAction(Main.this, "Ad Clicked", currentAd.serverId);
						i.putExtra("ad", currentAd.rowid);
						startActivity(i);
					} else if (currentAd.action != null && currentAd.action.length() > 0) {
						FMUriLauncher.launchUri(this, Uri.parse(currentAd.action));
					}
				}
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTimedAction("Dashboard");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
	}
	
	@Override
	protected void onResume() {
		// refreshView runs on every resume, so tiles and alerts reflect data synced while the
		// screen was away, and the ad timer is rebuilt after onStop cleared it.
		refreshView();
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// A cancelled Timer cannot be scheduled again, so it is dropped here and refreshView
		// creates a fresh one on the next resume.
		adTimer.cancel();
		adTimer = null;
		super.onStop();
	}
	
	/**
	 * Tries up to five ads from AdEngine and shows the first whose banner bitmap loads from the
	 * image cache, logging an ad view for it. If none loads, the banner is hidden and currentAd
	 * stays null.
	 */
	void refreshAd() {
		ImageView bannerView = (ImageView)findViewById(R.id.banner_view);
		bannerView.setOnClickListener(this);
    	bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	currentAd = null;
    	
    	boolean hasAd = false;
    	
    	// Try up to 5 ads, hopefully one of them will load
    	for (int i = 0; i < 5; i++) {
			AdEngine.Ad ad = AdEngine.getNextAd(Main.this);
			
			if (ad != null) {
				Bitmap bmp = ImageCaching.imageForURL(Main.this, ad.bannerImageURL, false);
				if (bmp != null) {
					bannerView.setImageBitmap(bmp);
					UserDatabase.logAction(Main.this, "Ad View", ad.serverId);
					currentAd = ad;
					hasAd = true;
					break;
				}
			}
		}
		
		bannerView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
	}
	
	private void refreshView() {
		if (adTimer == null) {
			if (handler == null) {
				handler = new Handler();
			}

			// The first tick comes after one full period: with a period of 30 seconds the task
			// fires at 30 s, 60 s and so on.
			adTimer = new Timer();
			adTimer.schedule(new TimerTask() {
		        public void run() {
		            // The timer thread hands refreshAd to the main thread through handler, because
		            // refreshAd changes views.
		            handler.post(new Runnable() {
		                public void run() {
		                	refreshAd();
		                }
		            });
		        }
		    }, SyncEngine.bannerRefreshPeriod(this) * 1000L, SyncEngine.bannerRefreshPeriod(this) * 1000L);
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
	
		// Dates are compared with the current time in Unix seconds, so only alerts already due and
		// flagged for android appear, newest two first. rowid is aliased to _id as
		// SimpleCursorAdapter requires.
		Cursor c = db.rawQuery("SELECT rowid as _id, status FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 2", new String[] {
			Long.toString(new Date().getTime() / 1000)
		});
		
		ListView listView = (ListView)findViewById(R.id.alerts);
		// The alerts of the previous refresh are let go.
		if (listView.getAdapter() != null) {
			((SimpleCursorAdapter)listView.getAdapter()).getCursor().close();
		}
		listView.setAdapter(new SimpleCursorAdapter(this, R.layout.main_alert_row, c, new String[] { "status" }, new int[] { R.id.alerttitle }));
		listView.setOnItemClickListener(this);
	
		// Tiles are collected as string resource ids in display order, with the schedule tile
		// always first; onItemClick switches on these same ids.
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(R.string.schedule);
		
		Cursor eventsc;
		
		// With EventFiltering on, only schedules whose session has no type count as events, and
		// sessions typed 'Entertainment' get their own tile below.
		if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
			eventsc = db.rawQuery("SELECT count(*) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type IS NULL", null);
		} else {
			eventsc = db.rawQuery("SELECT count(*) FROM schedules", null);
		}
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.events);
		}
		eventsc.close();
		
		if (SyncEngine.isFeatureEnabled(this, "EventFiltering", false)) {
			eventsc = db.rawQuery("SELECT count(*) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE sessions.type = 'Entertainment'", null);
			eventsc.moveToFirst();
			if (eventsc.getInt(0) > 0) {
				list.add(R.string.entertainment);
			}
			eventsc.close();
		}
		
		Cursor speakersc = db.rawQuery("SELECT count(*) FROM speakers", null);
		speakersc.moveToFirst();
		if (speakersc.getInt(0) > 0) {
			list.add(R.string.speakers);
		}
		speakersc.close();	
		
		eventsc = db.rawQuery("SELECT count(*) FROM exhibitors", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.exhibitors);
		}
		eventsc.close();
		
		eventsc = db.rawQuery("SELECT count(*) FROM places", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.maps);
		}
		eventsc.close();
		
		eventsc = db.rawQuery("SELECT count(*) FROM localPlaces", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.localbusinesses);
		}
		eventsc.close();
		
		eventsc = db.rawQuery("SELECT count(*) FROM documents WHERE type='document'", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.show_documents);
		}
		eventsc.close();
		
		eventsc = db.rawQuery("SELECT count(*) FROM documents WHERE type='daily'", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.show_dailies);
		}
		eventsc.close();
		
		// Same condition as the alert list query but without its limit; when no alert is due, the
		// activity heading is hidden as well.
		eventsc = db.rawQuery("SELECT count(*) FROM conferenceAlerts WHERE date < ? and android <> 0", new String[] {
				Long.toString(new Date().getTime() / 1000)
		});
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.alerts);
		} else {
			((TextView)findViewById(R.id.activity_title)).setVisibility(View.GONE);
		}
		eventsc.close();
		
		JSONObject show = SyncEngine.getShowRecord(this);
		
		// optString returns an empty string for a missing key, so a show without a hash tag gets
		// no twitter tile.
		if (show.optString("twitter_hash_tag").length() > 0) {
			list.add(R.string.twitter);
		}
		
		if (SyncEngine.isFeatureEnabled(this, "news", false)) {
			list.add(R.string.news);
		}
		
		if (show.optBoolean("enable_videos", false)) {
			list.add(R.string.videos);
		}
		
		if (show.optBoolean("enable_photos", false)) {
			list.add(R.string.photos);
		}
		
		// One downloads tile covers both exhibitor and session handouts and appears if either
		// table has rows.
		Cursor docsCount = db.rawQuery("SELECT count(*) FROM exhibitorHandouts", null);
		Cursor partsCount = db.rawQuery("SELECT count(*) FROM sessionHandouts", null);
		docsCount.moveToFirst();
		partsCount.moveToFirst();
		if (docsCount.getInt(0) > 0 || partsCount.getInt(0) > 0) {
			list.add(R.string.downloads);
		}
		
		docsCount.close();
		partsCount.close();
		
		eventsc = db.rawQuery("SELECT count(*) FROM books", null);
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.library);
		}
		eventsc.close();
	
		// Press items count only once their date has passed, in the same seconds unit as the
		// alerts.
		eventsc = db.rawQuery("SELECT count(*) FROM pressItems WHERE date < ?", new String[] { Long.toString(new Date().getTime() / 1000) });
		eventsc.moveToFirst();
		if (eventsc.getInt(0) > 0) {
			list.add(R.string.press_center);
		}
		eventsc.close();
		
		
		if (SyncEngine.isFeatureEnabled(this, "friends", false)) {
			list.add(R.string.friends);
		}

		// Unlike the other feature flags, treasureHunt defaults to enabled when the flag is
		// absent.
		if (SyncEngine.isFeatureEnabled(this, "treasureHunt", true)) {
			list.add(R.string.treasure_hunt);
		}
		
		Integer[] options = new Integer[list.size()];
		list.toArray(options);

		GridView gv = (GridView)findViewById(R.id.navigation);
        NavigationAdapter ia = new NavigationAdapter(this, options);
        
        gv.setOnItemClickListener(this);
        
		gv.setAdapter(ia);
		
		// An ad is shown at once instead of waiting for the first timer tick.
		refreshAd();
	}

	@Override
	public void syncDone() {
		// Need to refresh the main page's content
		refreshView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int option, long id) {
		// The grid and the alert list share this listener, so the parent is compared with the
		// navigation grid to tell which one was tapped.
		if (parent == findViewById(R.id.navigation)) {
			NavigationAdapter n = (NavigationAdapter)parent.getAdapter();
			// The adapter item is the string resource id stored for the tile, matched against the
			// cases below.
			int item = n.getItem(option);
			Intent i;
			
			switch (item) {
			case R.string.schedule:
				i = new Intent(Main.this, MySchedule.class);
				startActivity(i);
				break;
			case R.string.alerts:
				i = new Intent(this, Alerts.class);
				startActivity(i);
				break;
			case R.string.exhibitors:
        		i = new Intent(Main.this, Exhibitors.class);
        		startActivity(i);
				break;
			case R.string.speakers:
				i = new Intent(Main.this, Speakers.class);
				startActivity(i);
				break;
			case R.string.events:
				// Events open the track list when any tracks exist, and the flat event list
				// otherwise.
				SQLiteDatabase db = FMDatabase.getDatabase(this);
				Cursor cc = db.rawQuery("SELECT count(*) FROM tracks", null);
				if (cc.moveToFirst() && cc.getInt(0) > 0) {
					i = new Intent(this, Tracks.class);
					startActivity(i);
				} else {
					i = new Intent(this, Events.class);
					startActivity(i);
				}
				cc.close();
				break;
			case R.string.localbusinesses:
        		i = new Intent(this, LocalBusinesses.class);
        		startActivity(i);
				break;
			case R.string.maps:
				SQLiteDatabase db2 = FMDatabase.getDatabase(this);
				// With exactly one place the map opens directly, as a graphic map for type static
				// or the GL map for any other type, and gets its rowid as id. Zero or several
				// places go to the place list.
				Cursor cc2 = db2.rawQuery("SELECT rowid, type FROM places", null);
				if (cc2.getCount() == 1) {
					cc2.moveToFirst();
					if ("static".equals(cc2.getString(1))) {
        				i = new Intent(this, GraphicMap.class);
        			} else {
        				i = new Intent(this, GLMap.class);
        			}
        			
        			i.putExtra("id", cc2.getLong(0));
        			startActivity(i);
				} else {
					i = new Intent(this, Places.class);
					startActivity(i);
				}
				cc2.close();
				break;
			case R.string.library:
        		i = new Intent(this, Library.class);
        		startActivity(i);
				break;
			case R.string.entertainment:
				i = new Intent(this, Events.class);
				i.putExtra("type", "Entertainment");
				startActivity(i);
				break;
			case R.string.friends:
				// Friends needs a filled-out profile. Otherwise a dialog offers to open the
				// profile, and the early return skips clearing focus.
				if (MyProfile.profileFilledOut(this)) {
	        		i = new Intent(this, Friends.class);
	        		startActivity(i);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SyncEngine.localizeString(this, "mustFillOutProfileTitle", "Profile Empty"));
					builder.setMessage(SyncEngine.localizeString(this, "mustFillOutProfile", "You must fill our your profile before you can use the friends feature within this application."));
					final Main main = this;
					builder.setNeutralButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(main, MyProfile.class);
							main.startActivity(i);
						}
					});
					builder.setNegativeButton(SyncEngine.localizeString(this, "OK"), null);
					builder.create().show();
					return;
				}
				break;
			case R.string.videos:
				i = new Intent(this, Videos.class);
				startActivity(i);
				break;
			case R.string.news:
				i = new Intent(this, News.class);
				startActivity(i);
				break;
			case R.string.twitter:
				i = new Intent(this, Twitter.class);
				startActivity(i);
				break;
			case R.string.photos:
				i = new Intent(this, Photos.class);
				startActivity(i);
				break;
			case R.string.downloads:
				i = new Intent(this, Downloads.class);
				startActivity(i);
				break;
			case R.string.treasure_hunt:
				// The treasure hunt opens through the app's URI launcher with a fixed hunt
				// parameter instead of an activity.
				FMUriLauncher.launchUri(this, Uri.parse("test-show://hunt?hunt=7972b11da60c5d175a54392b02fa65da"));
				break;
			case R.string.press_center:
				i = new Intent(this, PressCenterList.class);
				startActivity(i);
				break;
			case R.string.show_documents:
				i = new Intent(this, ShowDocuments.class);
				i.putExtra("type", "document");
				startActivity(i);
				break;
			case R.string.show_dailies:
				i = new Intent(this, ShowDocuments.class);
				i.putExtra("type", "daily");
				startActivity(i);
				break;
			}
			parent.clearFocus();
    	} else {
    		// Alert rows pass their _id, which is the conferenceAlerts rowid from the list query.
    		Intent i = new Intent(this, AlertDetail.class);
    		i.putExtra("id", id);
    		startActivity(i);
    		parent.clearFocus();
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
		String name = SyncEngine.getShowRecord(this).optString("name");
		// Any %% in the about-show label is replaced by the show name from the show record.
		menu.add(0, MENU_ABOUT_SHOW, 0, getString(R.string.about_show).replaceAll("%%", name)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ABOUT_APP, 0, getString(R.string.about_app)).setIcon(android.R.drawable.ic_menu_help);
		// The link-account item exists only when onlineProfile is enabled, so MENU_LINK_ACCOUNT
		// can be selected only then.
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
			menu.add(0, MENU_LINK_ACCOUNT, 0, "Link Account").setIcon(android.R.drawable.ic_menu_agenda);
		}
		menu.add(0, MENU_PROFILE, 0, getString(R.string.profile)).setIcon(android.R.drawable.ic_menu_crop);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Forces a sync by restarting through the launch screen with the force_sync and no_delay
	 * extras. Finishing this screen lets the launch screen replace it instead of stacking on top
	 * of it.
	 */
	private void refreshData() {
		Intent i = new Intent(this, LaunchScreen.class);
		i.putExtra("force_sync", true);
		i.putExtra("no_delay", true);
		startActivity(i);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		
		switch (item.getItemId()) {

		case MENU_REFRESH:
			refreshData();
			return true;
		case MENU_ABOUT_APP:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example/" + getString(R.string.fm_abbreviation) + "/about/android"));
			startActivity(i);
			return true;
		case MENU_ABOUT_SHOW:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/" + getString(R.string.fm_abbreviation) + "/iphone/show.html"));
			startActivity(i);
			return true;
		case MENU_LINK_ACCOUNT:
			final LayoutInflater factory = LayoutInflater.from(Main.this);
            final View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
            // The dialog fields are prefilled from the FM_Profile preferences, which are written
            // only after a successful link.
            final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
            final TextView emailAddressField = (TextView)textEntryView.findViewById(R.id.email_address);
            emailAddressField.setText(myPrefs.getString("OnlineUsername", ""));
            final TextView passwordField = (TextView)textEntryView.findViewById(R.id.password);
            passwordField.setText(myPrefs.getString("OnlinePassword", ""));
            
            new AlertDialog.Builder(Main.this).setTitle("Link Account")
					.setView(textEntryView)
					.setPositiveButton("Link", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final String emailAddress = emailAddressField.getText().toString();
							final String password = passwordField.getText().toString();
							// The request URL carries a device id read from the settings provider,
							// while the credentials go in the form-encoded POST body.
							final String url = "https://m.vendor.example/" + getString(R.string.fm_abbreviation) + "/android/linkAccount?device_id=" + android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
							// The account is checked off the main thread; the result is handled back on it.
							new Thread(new Runnable() {
								public void run() {
									// error starts as true, so an exception, a non-JSON body or a
									// body without an error field all count as failure; only an
									// explicit false succeeds.
									boolean error = true;
							
									try {
										URL u = new URL(url);
								
										HttpURLConnection c = (HttpURLConnection) u.openConnection();
										// Connect timeout is 30 seconds and read timeout 60
										// seconds.
										c.setConnectTimeout(30000);
										c.setReadTimeout(30000 * 2);
										c.setRequestMethod("POST");
										c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
										c.setDoInput(true);
										c.setDoOutput(true);
										c.connect();
										OutputStream out = c.getOutputStream();
										out.write(("username=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
										out.close();
										StringBuilder b = new StringBuilder();
										BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					
										// Reads the whole body line by line, adding a newline
										// after each line, before parsing it as one JSON object.
										while (true) {
											String s = r.readLine();
									
											if (s == null) {
												break;
											}
									
											b.append(s);
											b.append('\n');
										}
										r.close();
										c.disconnect();
				
										JSONObject response = new JSONObject(b.toString());
										error = response.optBoolean("error", true);
									}
									catch (Exception e) {
										// We will treat exceptions as an error
									}
							
									// Copied into a final local so the UI runnable can capture the
									// result.
									final boolean failed = error;
									// Preference writes, database deletes and dialogs all run back
									// on the main thread.
									runOnUiThread(new Runnable() {
										public void run() {
											if (! failed) {
												Intent i = new Intent(Main.this, LaunchScreen.class);
												i.putExtra("force_sync", true);
												i.putExtra("no_delay", true);

												// Credentials are stored only after the server
												// accepts them.
												SharedPreferences.Editor prefsEditor = myPrefs.edit();
												prefsEditor.putString("OnlineUsername", emailAddress);
												prefsEditor.putString("OnlinePassword", password);
												prefsEditor.commit();
								
												// Reset the sync counters
												SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
												prefsEditor = prefs.edit();
												prefsEditor.putInt("SI", 0);
												prefsEditor.putInt("EI", 0);
												prefsEditor.commit();
								
												// Rows of the user tables that came from the server
												// are dropped, while locally made rows with
												// isFromServer 0 are kept; the launch screen then
												// syncs with force_sync set.
												UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
												UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
												UserDatabase.getDatabase(Main.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
								
												startActivity(i);
												finish();
											} else {
												new AlertDialog.Builder(Main.this).setTitle("Error")
													.setMessage("Your account could not be linked. Please re-check your settings and try again.")
													.setNegativeButton("OK", null)
													.create().show();
											}
										}
									});
								}
							}).start();
						}
					})
					.setNegativeButton("Cancel", null)
					.create().show();
			return true;
		case MENU_PROFILE:
			i = new Intent(Main.this, MyProfile.class);
			startActivity(i);
			return true;
	    }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int option) {
		// Action bar button 0 forces a resync and button 1 opens search; other indexes are
		// ignored.
		if (option == 0) {
			refreshData();
		} else if (option == 1) {
			onSearchRequested();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware search key opens the same search as the action bar and is consumed here.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
