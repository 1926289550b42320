/*
 * Builds an HTML page for one named screen from its JSON description, shows it in the inherited
 * web view, and then keeps parts of that page current. reload finds the screen JSON, and
 * loadHTMLForScreen walks its "content" blocks, passing each block type to a nested helper that
 * appends markup to one shared StringBuilder. Fields set during that build (the visible counts,
 * lastAlertId, bannerAdBlock) are read later by onResume, updateContent and the onStart timer.
 * Those three push JavaScript that replaces single regions of the page instead of rebuilding it.
 * onItemPressed maps action bar indexes back to the screen's buttons, so its order must match the
 * order in which loadHTMLForScreen adds them.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRenderer extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
    private String screenName;
    private JSONObject screen;
    /**
     * Number of alerts shown by a recentAlerts block, or zero when the screen has none; a zero
     * turns off the alert refresh in onResume and updateContent.
     */
    private int visibleAlertsCount;
    private int visibleScheduleCount;
    /**
     * Number of alerts shown by a recentActivity block, or zero when there is none; it is used the
     * same way as visibleAlertsCount.
     */
    private int visibleActivityCount;
    /**
     * Row id of the newest alert when alerts were last rendered or refreshed; onResume compares it
     * with the current newest id to decide whether a refresh is needed.
     */
    private long lastAlertId;
    private long lastScheduleId;
    /**
     * Set only when the current screen has a bannerAd block; onStart starts the banner refresh
     * timer only when this is non-null.
     */
    private JSONObject bannerAdBlock;
    private JSONObject buttonGridBlock;
    /**
     * Created in onStart and cancelled and cleared in onStop, so at most one banner timer runs
     * while the activity is started.
     */
    private Timer bannerRefreshTimer;
    
    /**
     * Numbers the "%%" html chunks in order: chunk_1, chunk_2 and so on. It is reset on every
     * rebuild so the div ids match the keys of localizedHtmlChunks.
     */
    private int htmlChunkCtr;
    /**
     * Maps each chunk div id to that block's unlocalized content.
     */
    private HashMap<String,String> localizedHtmlChunks;
    
	/**
	 * Resolves an image reference to a URL string. A bare name (no "://") first tries the screen
	 * image store; if that fails, the name is prefixed with the static screens base URL, so
	 * "logo.png" becomes that base plus "logo.png". The resulting URL then goes through the local
	 * cache. If it is not cached, the remote URL is used and caching is requested for next time.
	 * An empty string is returned if no Uri is produced.
	 */
	private static String URLForImage(Context ctx, String url) {
		String location = null;
		Uri uri = null;
		
		if (!url.contains("://")) {
			uri = ImageCaching.screenImageUri(ctx, url);
            if (uri == null) {
            	url = "http://static.example/screens/" + url;
            }
        }
		
		if (uri == null) {
	    	uri = ImageCaching.localURLForURL(ctx, url, false);
	    	if (uri == null) {
	    		uri = Uri.parse(url);
	    		ImageCaching.cacheURL(ctx, url, null);
	    	}
		}

        if (uri != null) {
        	location = uri.toString();
        } else {
        	location = "";
        }
        
        return location;
	}
	
	/**
	 * Returns true when it either closed the activity or rebuilt the page, and false when an
	 * update found an unchanged version. updateContent uses that false to send a partial
	 * JavaScript refresh instead. The screen is looked up in this order: the screens table row,
	 * then the show record's "screens" array, then the bundled dashboard file.
	 */
	public boolean reload(boolean update) {
		boolean ranOkay = false;
		
		JSONObject showRecord = SyncEngine.getShowRecord(this);
		JSONArray screens = showRecord.optJSONArray("screens");
		
		JSONObject newScreen = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] {screenName});
		// A row whose JSON fails to parse is ignored, so the lookup falls through to the show
		// record.
		if (c.moveToFirst()) {
			try {
				newScreen = new JSONObject(c.getString(0));
			} catch (JSONException e) {
			}
		}
		c.close();
		
		if (screens != null && newScreen == null) {
			// The loop does not stop at the first match, so if several screens share a name, the
			// last one wins.
			for (int i = 0; i < screens.length(); i++) {
				JSONObject screen = screens.optJSONObject(i);
				if (screen.optString("name").equals(screenName)) {
					newScreen = screen;
				}
			}
		}
		
		// The bundled fallback exists only for the dashboard; any other unknown name ends the
		// activity below.
		if (newScreen == null && "dashboard".equals(screenName)) {
			try {
				newScreen = new JSONObject(Utils.readRawTextFile(this, R.raw.dashboard));
			} catch (JSONException e) {
			}
		}
		
		// With no definition found, the activity closes. It returns true so updateContent does not
		// also push update JavaScript.
		if (newScreen == null) {
			finish();
			ranOkay = true;
		} else {
			// A missing "version" counts as 0. For example, on update a stored version 3 against a
			// new version 3 skips the rebuild and returns false, while version 4 rebuilds.
			if (!update ||
				newScreen == null ||
				screen == null ||
				newScreen.optInt("version", 0) != screen.optInt("version", 0)) {
				screen = newScreen;
				loadHTMLForScreen();
				ranOkay = true;
			}
		}
		
		return ranOkay;
	}
		
	void loadHTMLForScreen() {
    	// Per-render state is cleared first so that blocks dropped from a newer screen version
    	// leave no stale counts or banner timer target.
    	htmlChunkCtr = 0;
    	localizedHtmlChunks = new HashMap<String,String>();
    	bannerAdBlock = null;
    	buttonGridBlock = null;
    	visibleActivityCount = 0;
    	visibleAlertsCount = 0;
    	visibleScheduleCount = 0;
    	
		actionBar.setText(screen.optString("title"));
		StringBuilder html = new StringBuilder();
		
		html.append("<html>");
		
		String css = screen.optString("css");
		// Each "[[name]]" placeholder in the CSS is replaced by that resource's cached local URI,
		// or by its remote URL while caching is requested. For example, with resources {"bg":
		// url}, "url([[bg]])" becomes url(<local or remote URL>).
		if (css != null && css.length() > 0) {
			if (screen.has("resources")) {
				JSONObject resources = screen.optJSONObject("resources");
				if (resources != null) {
					JSONArray names = resources.names();
					for (int i = 0; i < names.length(); i++) {
						String name = names.optString(i);
						String url = resources.optString(name);
						
				    	Uri uri = ImageCaching.localURLForURL(this, url, false);
				    	if (uri == null) {
				    		ImageCaching.cacheURL(this, url, null);
				    		uri = Uri.parse(url);
				    	}
		
				    	css = css.replaceAll("\\[\\[" + name + "\\]\\]", uri.toString());
					}
				}
			}
		}
		
		html.append("<head>");
		html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\" />");
		// The jQuery loaded here is what the $('.alerts') and $('#banner') update scripts call
		// later.
		html.append("<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script>");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/dashboard.css\"/>");
		html.append("<style type=\"text/css\">");
		html.append(css);
		html.append("</style>");
		html.append("</head>");
		
		html.append("<body>");
		
		// Buttons in action bar
		actionBar.clearButtons();
		if (screen.has("leftButton")) {
			JSONObject leftButton = screen.optJSONObject("leftButton");
			if (leftButton.has("image")) {
				String image = leftButton.optString("image");
				if ("sync.png".equals(image)) {
	    			actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				} else if ("settings_small.png".equals(image)) {
	    			actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
		if (screen.has("rightButton")) {
			JSONObject rightButton = screen.optJSONObject("rightButton");
			if (rightButton.has("image")) {
				String image = rightButton.optString("image");
				if ("sync.png".equals(image)) {
	    			actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				} else if ("settings_small.png".equals(image)) {
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
				}
			}
		}
		if (screenName.equals("dashboard")) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
		}
		
		// Block content
		JSONArray blocks = screen.optJSONArray("content");
		// Blocks render in array order, and types not matched below add nothing.
		for (int blockCtr = 0; blockCtr < blocks.length(); blockCtr++) {
			JSONObject block = blocks.optJSONObject(blockCtr);
			String type = block.optString("type");
			if ("bannerAd".equals(type)) {
				bannerAdBlock = block;
				BannerAdBlock.appendHtmlForBlock(this, block, html);
			} else if ("recentAlerts".equals(type)) {
	    		// The default count is 3. The newest alert id is recorded so onResume can tell
	    		// when new alerts have arrived.
	    		visibleAlertsCount = block.optInt("count", 3);
	    		lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
	    		RecentActivityBlock.appendAlertsHtmlForBlock(this, block, html);
			} else if ("upcomingSchedule".equals(type)) {
				UpcomingScheduleBlock.appendScheduleHtmlForBlock(this, block, html);
			} else if ("recentMessages".equals(type)) {
				RecentActivityBlock.appendMessagesHtmlForBlock(this, block, html);
			} else if ("recentActivity".equals(type)) {
				// Activity renders the same alert list as recentAlerts (see
				// appendActivityHtmlForBlock) and shares lastAlertId with it.
				visibleActivityCount = block.optInt("count", 3);
	    		lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				RecentActivityBlock.appendActivityHtmlForBlock(this, block, html);
			} else if ("buttonGrid".equals(type)) {
	        	buttonGridBlock = block;
	        	ButtonGridBlock.appendButtonGridHtmlForBlock(this, block, html);
	        } else if ("html".equals(type)) {
	        	String content = block.optString("content");
				
				if (content != null && content.length() > 0) {
					// Uses the same resource placeholder substitution as the CSS above.
					if (screen.has("resources")) {
						JSONObject resources = screen.optJSONObject("resources");
						if (resources != null) {
							JSONArray names = resources.names();
							for (int i = 0; i < names.length(); i++) {
								String name = names.optString(i);
								String url = resources.optString(name);
								
						    	Uri uri = ImageCaching.localURLForURL(this, url, false);
						    	if (uri == null) {
						    		ImageCaching.cacheURL(this, url, null);
						    		uri = Uri.parse(url);
						    	}
				
						    	content = content.replaceAll("\\[\\[" + name + "\\]\\]", uri.toString());
							}
						}
					}
				}
				
				// "%%" marks localizable text. The raw content is kept under the chunk id, and the
				// localized version is written inside a div with that id. For example, the second
				// such block becomes div "chunk_2".
				if (content.contains("%%")) {
					htmlChunkCtr++;
					String chunkId = "chunk_" + Integer.toString(htmlChunkCtr);
					localizedHtmlChunks.put(chunkId, content);
					html.append("<div id=\"" + chunkId + "\">");
					html.append(SyncEngine.localizeString(this, content));
					html.append("</div>");
				} else {
					html.append(content);
				}
	        }
		}
		
		html.append("</body>");
		html.append("</html>");
		
		// The asset base URL makes relative references in the page resolve against the app's
		// bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8", null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        actionBar.setOnItemPressedListener(this);
        
        screenName = getIntent().getExtras().getString("name");
        setTimedAction("Screen: " + screenName);
        
    	webView.setVerticalScrollBarEnabled(false);
    	webView.setHorizontalScrollBarEnabled(false);
		
        reload(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (visibleAlertsCount > 0 || visibleActivityCount > 0 || visibleScheduleCount > 0) {
			StringBuilder updateJS = new StringBuilder();

			updateJS.append("javascript:");
			
			if (visibleAlertsCount > 0 || visibleActivityCount > 0) {
				if (lastAlertId != RecentActivityBlock.mostRecentAlertId(this)) {
					if (visibleActivityCount > 0) RecentActivityBlock.appendActivityUpdateJsForBlock(this, visibleActivityCount, updateJS);
					if (visibleAlertsCount > 0) RecentActivityBlock.appendAlertsUpdateJsForBlock(this, visibleAlertsCount, updateJS);
					lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				}
			}
			
			// The script is loaded only if something was appended beyond the "javascript:" prefix.
			if (updateJS.length() > "javascript:".length()) {
				webView.loadUrl(updateJS.toString());
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		UserDatabase.timeAction(this, "Screen: " + screenName);
		
		if (bannerAdBlock != null) {
			bannerRefreshTimer = new Timer();
			final Handler handler = new Handler();
			bannerRefreshTimer.schedule(new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							StringBuilder js = new StringBuilder();
							js.append("javascript:");
							BannerAdBlock.appendUpdateJsForBlock(ScreenRenderer.this, bannerAdBlock, js);
							webView.loadUrl(js.toString());
						}
					});
				}
			}, SyncEngine.bannerRefreshPeriod(this) * 1000L, 
			   SyncEngine.bannerRefreshPeriod(this) * 1000L);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		UserDatabase.stopTimingAction(this, "Screen: " + screenName);
		if (bannerRefreshTimer != null) {
			bannerRefreshTimer.cancel();
			bannerRefreshTimer = null;
		}
	}

    /**
     * If reload rebuilt the page or closed the activity, nothing more is done. Otherwise the
     * visible alert and activity regions are refreshed even when the newest alert id has not
     * changed.
     */
    void updateContent() {
    	if (!reload(true)) {
			StringBuilder updateJS = new StringBuilder();
	
			updateJS.append("javascript:");
			if (visibleActivityCount > 0) {
				RecentActivityBlock.appendActivityUpdateJsForBlock(this, visibleActivityCount, updateJS);
		    	lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			if (visibleAlertsCount > 0) {
				RecentActivityBlock.appendAlertsUpdateJsForBlock(this, visibleAlertsCount, updateJS);
		    	lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			
			webView.loadUrl(updateJS.toString());
    	}
    }
    
    /**
     * A target without a scheme gets the app's shortcode scheme; for example, "speakers" becomes
     * "<shortcode>://speakers".
     */
    public void openTarget(String target) {
    	String url = target;
    	if (!url.contains("://")) {
    		url = getString(R.string.fm_shortcode) + "://" + target;
    	}
    	FMUriLauncher.launchUri(this, Uri.parse(url));
    }
    
	/**
	 * Each screen button that is present uses up one index before the next is checked. For
	 * example, on the dashboard with both buttons, 0 is left, 1 is right and 2 is search; with
	 * only rightButton, 0 is right and 1 is search.
	 */
	public void onItemPressed(ActionBar bar, int idx) {
		if (screen.has("leftButton")) {
			if (idx == 0) {
				JSONObject leftButton = screen.optJSONObject("leftButton");
				String target = leftButton.optString("target");
				openTarget(target);
			}
			idx--;
		}
		if (screen.has("rightButton")) {
			if (idx == 0) {
				JSONObject rightButton = screen.optJSONObject("rightButton");
				String target = rightButton.optString("target");
				openTarget(target);
			}
			idx--;
		}
		
		if (idx == 0 && screenName.equals("dashboard")) {
			onSearchRequested();
		}
	}
	

	private static class RecentActivityBlock {
	    /**
	     * Returns the row id of the newest alert dated before now and flagged for android, or 0
	     * when there is none. Dates are stored in Unix seconds, hence the division by 1000.
	     */
	    public static long mostRecentAlertId(Context ctx) {
	    	Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 1", new String[] {Long.toString(new Date().getTime() / 1000)});
	    	long id = 0;
	    	if (alerts.moveToFirst()) {
	    		id = alerts.getLong(0);
	    	}
	    	alerts.close();
	    	return id;
	    }
	    
		/**
		 * The click URL is JSON-quoted to make a JavaScript string and then HTML-encoded to sit
		 * inside the onclick attribute. The summary paragraph gets the id "alert_<rowid>".
		 */
		private static void appendAlertHtml(Context ctx, StringBuilder html, boolean isUnread, String alertId, long rowId, String subject, Date sentDate) {
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMM d, h:mm a");
			
			String alertUrl = ctx.getString(R.string.fm_shortcode) + "://alert?alert=" + alertId;
			html.append("<div class=\"alert\" onclick=\"document.location=");
			html.append(TextUtils.htmlEncode(JSONObject.quote(alertUrl)));
			html.append(";\">");
			html.append("<p class=\"summary");
			if (isUnread) html.append(" unread");
			html.append("\" id=\"alert_");
			html.append(Long.toString(rowId));
			html.append("\">");
			html.append(subject == null ? "" : TextUtils.htmlEncode(subject));
			html.append("</p>");
			html.append("<p class=\"info\">");
			html.append(SyncEngine.localizeString(ctx, "received on"));
			html.append(' ');
			html.append(formatter.format(sentDate));
			html.append("</p></div>");
		}
		
		public static void appendActivityHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			appendAlertsHtmlForBlock(ctx, block, html);
		}
		
		public static void appendMessagesHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
		}
		
		/**
		 * Row count comes from the block's "count", 3 by default. With no matching alerts, nothing
		 * is written: no heading and no .alerts div for later update scripts to fill.
		 */
		public static void appendAlertsHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			int count = block.optInt("count", 3);
			
			Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT " + Integer.toString(count), new String[] {Long.toString(new Date().getTime() / 1000)});
	        
	        if (alerts.moveToFirst()) {
	        	// moveToFirst only tests that the cursor is not empty. The cursor is then rewound
	        	// to -1 so the moveToNext loop starts at the first row.
	        	alerts.moveToPosition(-1);
	        	html.append("<h3>");
	    		html.append(SyncEngine.localizeString(ctx, "Recent %%Alerts%%"));
	    		html.append("</h3><div class=\"alerts\">");
		        while (alerts.moveToNext()) {
		        	appendAlertHtml(ctx,
		        					html, 
		        					false, 
		        					alerts.getString(1), 
		        					alerts.getLong(0), 
		        					alerts.getString(2), 
		        					new Date(alerts.getLong(3) * 1000));
		        }
		        html.append("</div>");
	        }
	        
	        alerts.close();
		}

		public static void appendActivityUpdateJsForBlock(Context ctx, int count, StringBuilder js) {
		}
		
		/**
		 * Builds the same alert items as appendAlertsHtmlForBlock, but with no heading or
		 * container. The markup is JSON-quoted into a JavaScript string literal and passed to
		 * jQuery's html() on .alerts.
		 */
		public static void appendAlertsUpdateJsForBlock(Context ctx, int count, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT " + Integer.toString(count), new String[] {Long.toString(new Date().getTime() / 1000)});
	        
	        if (alerts.moveToFirst()) {
	        	alerts.moveToPosition(-1);
		        while (alerts.moveToNext()) {
		        	appendAlertHtml(ctx,
		        					html, 
		        					false, 
		        					alerts.getString(1), 
		        					alerts.getLong(0), 
		        					alerts.getString(2), 
		        					new Date(alerts.getLong(3) * 1000));
		        }
	        }
	        
	        alerts.close();

	        js.append("$('.alerts').html(");
        	js.append(JSONObject.quote(html.toString()));
        	js.append(");");
		}
	}
	
	private static class UpcomingScheduleBlock {
		public static void appendScheduleHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
		}
	}
	
	private static class ButtonGridBlock {
		/**
		 * Orders buttons by the synced preferred target order first, then adds the rest in their
		 * original order. For example, content [a,b,c] with preferred [c,x,a] gives c, a, b. When
		 * buttons share a target, only the last one is reached through the map, and the others
		 * stay among the leftovers.
		 */
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			JSONArray contentButtons = block.optJSONArray("content");
			
			ArrayList<JSONObject> buttons = new ArrayList<JSONObject>(contentButtons.length());
			HashMap<String,JSONObject> buttonsByTarget = new HashMap<String,JSONObject>();
			
			for (int i = 0; i < contentButtons.length(); i++) {
				JSONObject button = contentButtons.optJSONObject(i);
				buttons.add(button);
				buttonsByTarget.put(button.optString("target"), button);
			}
			
			ArrayList<JSONObject> thisButtonOrder = new ArrayList<JSONObject>(buttons.size());
			
			String[] preferredButtonOrder = SyncEngine.buttonOrder(ctx);
			for (String target : preferredButtonOrder) {
				JSONObject button = buttonsByTarget.get(target);
				if (button != null) {
					buttons.remove(button);
					thisButtonOrder.add(button);
				}
			}
			
			thisButtonOrder.addAll(buttons);
			
			// Each button passes a target-specific check, mostly that a table has at least one row
			// or that a feature flag is on. "abstracts" and "barcodeScanner" are always left out,
			// and targets not listed are always shown.
			for (JSONObject button : thisButtonOrder) {
				String target = button.optString("target");
				boolean includeButton = true;
				
				if ("offers".equals(target)) {
					if (!AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null)) {
						includeButton = false;
					}
				} else if ("news".equals(target)) {
					if (!SyncEngine.isFeatureEnabled(ctx, "news", false)) includeButton = false;
				} else if ("exhibitors".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitors LIMIT 1", null)) includeButton = false;
				} else if ("speakers".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from speakers LIMIT 1", null)) includeButton = false;					
				} else if ("events".equals(target)) {
					// With EventFiltering on, only sessions with a null type count toward the
					// events button.
					if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
						if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions WHERE type is null LIMIT 1", null)) includeButton = false;
					} else {
						if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions LIMIT 1", null)) includeButton = false;
					}
				} else if ("entertainment".equals(target)) {
					if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
						if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessions WHERE type == 'Entertainment' LIMIT 1", null)) includeButton = false;
					} else {
						includeButton = false;
					}
				} else if ("localPlaces".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from localPlaces LIMIT 1", null)) includeButton = false;
				} else if ("places".equals(target)) {
					// Places needs at least one place, plus either a booth or a static place.
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from places LIMIT 1", null) ||
						(!FMDatabase.queryHasResults(ctx, "SELECT rowid FROM booths LIMIT 1", null) && 
						 !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE type = 'static' LIMIT 1", null))) includeButton = false;
				} else if ("twitter".equals(target)) {
					JSONObject showRecord = SyncEngine.getShowRecord(ctx);
				    if (!(showRecord.optString("twitter_hash_tag").length() > 0)) includeButton = false;
				} else if ("abstracts".equals(target)) {
					includeButton = false;
				} else if ("alerts".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from conferenceAlerts LIMIT 1", null)) includeButton = false;
				} else if ("messages".equals(target)) {
					if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages LIMIT 1", null)) includeButton = false;
				} else if ("downloads".equals(target)) {
					// Downloads is shown if any one of the three handout or video tables has rows.
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorHandouts LIMIT 1", null) &&
						!FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorVideos LIMIT 1", null) &&
						!FMDatabase.queryHasResults(ctx, "SELECT rowid from sessionHandouts LIMIT 1", null)) includeButton = false;
				} else if ("documents".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'document' LIMIT 1", null)) includeButton = false;
				} else if ("dailies".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'daily' LIMIT 1", null)) includeButton = false;
				} else if ("photos".equals(target)) {
					if (!SyncEngine.isFeatureEnabled(ctx, "photos", false)) includeButton = false;
				} else if ("videos".equals(target)) {
					if (!SyncEngine.isFeatureEnabled(ctx, "videos", false)) includeButton = false;
				} else if ("friends".equals(target)) {
					if (!SyncEngine.isFeatureEnabled(ctx, "friends", false)) includeButton = false;
				} else if ("library".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid from books LIMIT 1",  null)) includeButton = false;
				} else if ("barcodeScanner".equals(target)) {
					includeButton = false;
				} else if ("pressCenter".equals(target)) {
					if (!FMDatabase.queryHasResults(ctx, "SELECT rowid FROM pressItems LIMIT 1", null)) includeButton = false;
				} 
				
				if (includeButton) {
					
					String url = target;
					if (!url.contains("://")) {
						url = ctx.getString(R.string.fm_shortcode) + "://" + target;
					}
					
					html.append("<div class=\"button\" onclick=\"document.location=");
					html.append(TextUtils.htmlEncode(JSONObject.quote(url)));
					html.append("\"><img src=\"");
					html.append(TextUtils.htmlEncode(URLForImage(ctx, button.optString("image"))));
					html.append("\"/><p>");
					html.append(SyncEngine.localizeString(ctx, button.optString("caption")));
					// Each button ends with an empty badge div whose id is "<target>_badge".
					html.append("</p><div id=\"");
					html.append(TextUtils.htmlEncode(target));
					html.append("_badge\" class=\"badge\"></div></div>");
				}
			}
		}
		
		public static void appendButtonGridHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			html.append("<div class=\"buttonGrid\">");
			appendInnerHtmlForBlock(ctx, block, html);
			html.append("</div>");
		}
	}
	
	private static class BannerAdBlock {
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			AdEngine.Ad ad = AdEngine.getNextAd(ctx);
			if (ad != null) {
				// Check up to five times whether the ad's banner image is cached
				for (int i = 0; i < 5; i++) {
					Uri uri = ImageCaching.localURLForURL(ctx, ad.bannerImageURL, false);
					if (uri == null) {
						ImageCaching.cacheURL(ctx, ad.bannerImageURL, null);
					} else {
						String action = "#";
						
						// Link precedence is landing page (an offer link), then the ad's action
						// (with the scheme added if bare), then the exhibitor, else "#".
						if (ad.landingPageURL != null && ad.landingPageURL.length() > 0) {
							action = ctx.getString(R.string.fm_shortcode) + "://offer?offer=" + ad.serverId;
						} else if (ad.action != null && ad.action.length() > 0) {
							if (ad.action.contains("://")) {
								action = ad.action;
							} else {
								action = ctx.getString(R.string.fm_shortcode) + "://" + ad.action;
							}
						} else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
							action = ctx.getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + ad.exhibitorId;
						}
						html.append("<a href=\"");
						html.append(TextUtils.htmlEncode(action));
						html.append("\"><img src=\"");
						html.append(TextUtils.htmlEncode(uri.toString()));
						html.append("\" width=\"320\" height=\"55\"/></a>");
						break;
					}
				}
			}
		}
		
		/**
		 * Wraps the freshly chosen ad's markup in a jQuery call that replaces the contents of the
		 * "banner" div written by appendHtmlForBlock.
		 */
		public static void appendUpdateJsForBlock(Context ctx, JSONObject block, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			appendInnerHtmlForBlock(ctx, block, html);
			js.append("$('#banner').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}
		
		public static void appendHtmlForBlock(Context ctx, JSONObject block, StringBuilder html) {
			html.append("<div class=\"banner\" id=\"banner\">");
			appendInnerHtmlForBlock(ctx, block, html);
			html.append("</div>");
		}
	}
}
