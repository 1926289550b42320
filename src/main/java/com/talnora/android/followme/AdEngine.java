/*
 * Keeps a local SQLite cache of banner ads and their tappable landing-page regions, refreshed from
 * a JSON feed, and picks one live ad at random, weighted by its bias. synchronize downloads the
 * feed inside one transaction. It updates or inserts each ad row by server id and replaces that
 * ad's region rows, then calls reload. reload rebuilds the static in-memory list of live ads and
 * the running total of their biases. getNextAd draws from that shared state and loads it on first
 * use, while load and getAdRects read rows straight from the database through the one static
 * handle that getDatabase opens.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine  {

	/**
	 * Opened on the first getDatabase call and then kept; every method reaches the database
	 * through getDatabase rather than this field.
	 */
	private static SQLiteDatabase mDB;
	/**
	 * Sum of bias over activeAds; reload rebuilds both together, and getNextAd relies on them
	 * matching.
	 */
	private static int totalBias;
	/**
	 * Null until the first reload, which getNextAd uses as its signal to load.
	 */
	private static ArrayList<Ad> activeAds;
	private static Random adGenerator;
	
	/**
	 * One landing-page region of an ad, matching one adRects row; coordinates are kept exactly as
	 * the feed gave them.
	 */
	public static class AdRect {
		public double x;
		public double y;
		public double width;
		public double height;
		public String action;
		
		public AdRect() {
		}
	}
	
	/**
	 * In-memory copy of one ads row; reload and load never fill metro, show, platform or status.
	 */
	public static class Ad {
		public long rowid;
		public String bannerImageURL;
		public String vendor;
		public String type;
		public String exhibitorId;
		public String serverId;
		public boolean isFavorite;
		public boolean isLive;
		public String platform;
		public String landingPageURL;
		public int bias;
		public String metro;
		public String show;
		public String status;
		public String action;
		
		public Ad() {
		}
	}
	
	public static File getDatabasePath(Context context) {
		return context.getDatabasePath("advertising.sqlite3");
	}
			
	public static SQLiteDatabase getDatabase(Context context) {

		// Only the first call opens the file and sets up the schema; later calls return the cached
		// handle whatever context they pass.
		if(mDB == null) {

			File databaseFile = getDatabasePath(context);
			
			mDB = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
			
			// Create necessary tables.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");			
		
			// Add the action column if the ads table lacks it.
			try {
				// If the column is missing, rawQuery throws, and the catch branch adds it.
				Cursor results = mDB.rawQuery("SELECT action FROM ads LIMIT 1", null);
				results.close();
			}
			catch(Exception e) {	
				mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
			}
		}
		
		return mDB;
	}
	
	public static void synchronize(Context context) {
		
		// The commit happens only if setTransactionSuccessful is reached, so a network, JSON or
		// SQL exception rolls back all deletes, updates and inserts together and leaves the
		// previous ads in place.
		getDatabase(context).beginTransaction();
		
		try {
			
			URL url = new URL("https://api.adserver.example/" + context.getString(R.string.fm_abbreviation) + "/ads/android.json");

			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
	
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream is = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int len = is.read(buffer);
				if (len <= 0) { break; }
				bytes.write(buffer, 0, len);
			}
			is.close();
			urlConnection.disconnect();
			String json = bytes.toString("UTF-8");
			
			JSONObject adsJSON = new JSONObject(json);
			
			// Remove all ads without a server ID.
			getDatabase(context).execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ''");			
			
			// Each feed element carries the server id in "id" and its fields under "value";
			// getString and getInt throw on missing required keys and abort the whole sync, while
			// optString gives "" and optInt gives 0.
			JSONArray adsArray = adsJSON.getJSONArray("rows");
			
			for(int i = 0; i < adsArray.length(); i++) {
				
				JSONObject adInfo = adsArray.getJSONObject(i);
				String serverId = adInfo.getString("id");
				
				adInfo = adInfo.getJSONObject("value");
				
				long adId = -1;
				// A matching serverId means update instead of insert; its old regions are deleted
				// first, so the region list is replaced rather than appended to.
				Cursor adIdCursor = getDatabase(context).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[]{serverId});
				if(adIdCursor.moveToFirst()) {
					adId = adIdCursor.getLong(0);
					getDatabase(context).execSQL("DELETE FROM adRects WHERE adId = ?", new String[]{Long.toString(adId)});
				}
				adIdCursor.close();
				
				String metro = adInfo.getString("metro_id");
				String show = adInfo.getString("show_id");
				String exhibitorId = adInfo.optString("exhibitor_id");
				String type = adInfo.optString("ad_type");
				String status = adInfo.getString("status");
				boolean isLive = (adInfo.getInt("live") != 0);
				String vendor = adInfo.optString("vendor");
				int bias = adInfo.optInt("bias");
				String bannerImageURL = adInfo.getString("banner_320x55_url");
				String landingPageURL = adInfo.optString("landing_page_320x417_url");
				String action = adInfo.optString("banner_action");
				
				// Cause the resources to download to the cache.
				ImageCaching.cacheURL(context, bannerImageURL, null);
				// optString yields "" when the landing page is absent, so only a non-empty URL is
				// cached.
				if(landingPageURL.length() > 0)
					ImageCaching.cacheURL(context, landingPageURL, null);
				
				// Updating in place keeps the rowid stable and leaves isFavorite untouched.
				if(adId != -1) {
					getDatabase(context).execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?", new String[]{metro, show, exhibitorId, type, status, isLive ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, Long.toString(adId)});
				}
				else {
					getDatabase(context).execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{metro, show, exhibitorId, type, status, isLive ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, serverId});

					// The new rowid is needed as adId for this ad's region rows below.
					Cursor rowidCursor = getDatabase(context).rawQuery("SELECT last_insert_rowid()", null);
					rowidCursor.moveToFirst();
					adId = rowidCursor.getLong(0);
					rowidCursor.close();
				}
				
				// When the key is absent this is null and the ad ends up with no regions, since
				// any old ones were already deleted.
				JSONArray rectArray = adInfo.optJSONArray("landing_page_regions");
				
				if(rectArray != null)
					for(int j = 0; j < rectArray.length(); j++) {
						JSONObject rectJSON = rectArray.getJSONObject(j);
						getDatabase(context).execSQL("INSERT INTO adRects (adId, x, y, width, height, action) values (?, ?, ?, ?, ?, ?)", new String[]{Long.toString(adId), Double.toString(rectJSON.getDouble("x")), Double.toString(rectJSON.getDouble("y")), Double.toString(rectJSON.getDouble("width")), Double.toString(rectJSON.getDouble("height")), rectJSON.getString("action")});
					}				
			}
			
			getDatabase(context).setTransactionSuccessful();
		}
		catch(Exception e) {
			// The exception is swallowed, so endTransaction below rolls back.
			System.out.println("Exception occurred while downloading ads.");
		}
		
		getDatabase(context).endTransaction();		
		
		// Runs after a failed sync too, so the in-memory list matches whatever the database now
		// holds.
		reload(context);
	}
	
	public static void reload(Context context) {
	
		// Rebuilt from scratch on every call, keeping only rows whose live value is nonzero.
		activeAds = new ArrayList<AdEngine.Ad>();
		totalBias = 0;
		
		Cursor adsCursor = getDatabase(context).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE live <> 0", null);
	
		while(adsCursor.moveToNext()) {
			Ad adObject = new Ad();
			adObject.rowid = adsCursor.getLong(0);
			adObject.bannerImageURL = adsCursor.getString(1);
			adObject.vendor = adsCursor.getString(2);
			adObject.landingPageURL = adsCursor.getString(3);
			adObject.exhibitorId = adsCursor.getString(4);
			adObject.serverId = adsCursor.getString(5);
			adObject.type = adsCursor.getString(6);
			adObject.isFavorite = (adsCursor.getInt(7) != 0);
			adObject.isLive = (adsCursor.getInt(8) != 0);
			adObject.bias = adsCursor.getInt(9);
			adObject.action = adsCursor.getString(10);
			
			activeAds.add(adObject);
			totalBias += adObject.bias;
		}
		
		adsCursor.close();
	}

	/**
	 * Reads by rowid regardless of the live flag.
	 */
	public static Ad load(Context context, long rowid) {
		
		Cursor adsCursor = getDatabase(context).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE rowid = ?", new String[]{Long.toString(rowid)});
	
		adsCursor.moveToFirst();
		Ad adObject = new Ad();
		adObject.rowid = adsCursor.getLong(0);
		adObject.bannerImageURL = adsCursor.getString(1);
		adObject.vendor = adsCursor.getString(2);
		adObject.landingPageURL = adsCursor.getString(3);
		adObject.exhibitorId = adsCursor.getString(4);
		adObject.serverId = adsCursor.getString(5);
		adObject.type = adsCursor.getString(6);
		adObject.isFavorite = (adsCursor.getInt(7) != 0);
		adObject.isLive = (adsCursor.getInt(8) != 0);
		adObject.bias = adsCursor.getInt(9);
		adObject.action = adsCursor.getString(10);
		
		adsCursor.close();

		return adObject;
	}
	
	/**
	 * Returns an empty array when the ad has no regions.
	 */
	public static AdRect[] getAdRects(Context context, Ad ad) {
		
		Cursor adsCursor = getDatabase(context).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[]{Long.toString(ad.rowid)});

		ArrayList<AdRect> adsArray = new ArrayList<AdEngine.AdRect>();
		
		while(adsCursor.moveToNext()) {
			AdRect adRect = new AdRect();
			adRect.x = adsCursor.getDouble(0);
			adRect.y = adsCursor.getDouble(1);
			adRect.width = adsCursor.getDouble(2);
			adRect.height = adsCursor.getDouble(3);
			adRect.action = adsCursor.getString(4);
			
			adsArray.add(adRect);
		}
		
		adsCursor.close();
		
		AdRect[] adsStaticArray = new AdEngine.AdRect[adsArray.size()];
		adsStaticArray = adsArray.toArray(adsStaticArray);
		
		return adsStaticArray;
	}
	
	/**
	 * True when the query yields at least one row.
	 */
	public static boolean queryHasResults(Context context, String query, String[] params) {
		
		Cursor cursor = getDatabase(context).rawQuery(query, params);
		
		boolean hasResults = cursor.moveToFirst();
		
		cursor.close();
		
		return hasResults;
	}
	
	// Picks a live ad at random, weighted by each ad's bias.
	public static Ad getNextAd(Context context) {
		
		// The first call loads the live ads.
		if(activeAds == null)
			reload(context);
		
		// nextInt needs a positive bound, so with no live ads or all biases zero, null is
		// returned.
		if(totalBias == 0 || (activeAds.size() == 0)) {
			return null;
		}
		else {
			if(adGenerator == null)
				adGenerator = new Random();
			
			// Example: biases 3, 1, 0 give totalBias 4. A draw of 0, 1 or 2 goes below zero at the
			// first ad, and a draw of 3 goes below zero at the second. A zero-bias ad never
			// changes the count, so it is never picked.
			int winner = adGenerator.nextInt(totalBias);
						
			for(int i = 0; i < activeAds.size(); i++) {
				Ad ad = activeAds.get(i);
				
				winner -= ad.bias;
				
				if(winner < 0)
					return ad;
			}
			
			return activeAds.get(activeAds.size() - 1);
		}
	}
}
