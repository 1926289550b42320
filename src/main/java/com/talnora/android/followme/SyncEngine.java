package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the show's data current. sync asks the show server for the show record and the data
 * version, downloads the show database when it changed, exchanges the user data (exchangeUserData)
 * and refreshes the ads. The show record is kept in the "SyncEngine" preferences for later starts;
 * the readers below answer the screens' questions from it (features, localized strings, colours,
 * values), with the caller's default when it says nothing.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface UnlockDelegate {
		void unlockFinished(Boolean unlocked, String[] features);
	}

	static ProgressDialog progressDialog;
	static Context syncContext;
	static volatile boolean cancelled;

	private static final String PREFS = "SyncEngine";
	private static final String SERVER = "http://m.mobile-guide.example/";
	/** autosync skips the sync when the last one is younger than this (ms). */
	private static final long AUTOSYNC_PERIOD = 60 * 60 * 1000L;
	private static final Pattern TERM = Pattern.compile("%%([^%]+)%%");

	private static volatile boolean syncing;
	private static boolean downloadedUpdates;
	private static StringBuilder syncLog = new StringBuilder();
	private static String showJSON;
	private static JSONObject showRecord;

	/**
	 * Syncs on its own thread, then calls delegate.syncDone() on the main thread. A failure or a
	 * cancel leaves the old data in place; the log says why.
	 */
	public static void sync(final Context ctx, final Delegate delegate, boolean showProgress) {
		syncContext = ctx;
		cancelled = false;
		syncing = true;
		downloadedUpdates = false;
		syncLog = new StringBuilder();
		if (showProgress) {
			displayProgressDialog();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					runSync(ctx);
				} catch (Exception e) {
					log("Sync stopped: " + e);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						syncing = false;
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						delegate.syncDone();
					}
				});
			}
		}).start();
	}

	/**
	 * Syncs when there is no valid data or the last sync is over an hour old; otherwise syncDone
	 * follows straight away.
	 */
	public static void autosync(Context ctx, final Delegate delegate, boolean showProgress) {
		long age = System.currentTimeMillis() - ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_sync", 0);
		if (!FMDatabase.isValidDatabase(ctx) || getShowRecord(ctx) == null || age > AUTOSYNC_PERIOD) {
			sync(ctx, delegate, showProgress);
		} else {
			syncContext = ctx;
			downloadedUpdates = false;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					delegate.syncDone();
				}
			});
		}
	}

	private static void runSync(Context ctx) throws Exception {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String deviceId = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String url = SERVER + ctx.getString(R.string.fm_abbreviation) + "/android/sync?app_version=" + appVersion(ctx)
			+ "&data_version=" + Uri.encode(prefs.getString("data_version", "")) + "&device_id=" + Uri.encode(deviceId);
		step("Requesting " + url);
		JSONObject answer = new JSONObject(readURL(url));
		String dataVersion = answer.optString("data_version");
		step("Data version " + dataVersion + ", app versions " + answer.optInt("current_app_version") + "/" + answer.optInt("required_app_version"));
		if (!dataVersion.equals(prefs.getString("data_version", null)) || !FMDatabase.isValidDatabase(ctx)) {
			downloadDatabase(ctx, answer.getString("database_url"), answer.getString("database_md5"));
		}
		prefs.edit()
			.putString("show", answer.getJSONObject("show").toString())
			.putString("data_version", dataVersion)
			.putInt("current_app_version", answer.optInt("current_app_version"))
			.putInt("required_app_version", answer.optInt("required_app_version"))
			.putLong("last_sync", System.currentTimeMillis())
			.commit();
		step("Exchanging user data");
		try {
			exchangeUserData(ctx, deviceId);
		} catch (Exception e) {
			log("User data not exchanged: " + e);
		}
		step("Synchronizing ads");
		AdEngine.synchronize(ctx);
		log("Sync finished");
	}

	/**
	 * What exchangeUserData sends (first column the rowid; REAL columns cast to text, which Cursor
	 * would shorten), the keys it goes under, and how a sent row is marked.
	 */
	private static final String[][] USER_DATA = {
		{ "statistics", "SELECT rowid, CAST(date AS TEXT) AS date, action, serverId, subId, CAST(duration AS TEXT) AS duration FROM userStatistics",
			"DELETE FROM userStatistics WHERE rowid = ?" },
		{ "ratings", "SELECT rowid, CAST(date AS TEXT) AS date, scheduleId, rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE uploaded = 0",
			"UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid = ?" },
		{ "scheduleItems", "SELECT rowid, serverId, scheduleServerId, exhibitorServerId, name, location, notes, color, CAST(date AS TEXT) AS date, CAST(duration AS TEXT) AS duration, isExternal, isDeleted FROM userScheduleItems WHERE IFNULL(synced, 0) = 0",
			"UPDATE userScheduleItems SET synced = 1 WHERE rowid = ?" },
		{ "exhibitorTags", "SELECT rowid, exhibitorServerId, hasVisited, isExternal, isDeleted FROM userExhibitorTags WHERE IFNULL(synced, 0) = 0",
			"UPDATE userExhibitorTags SET synced = 1 WHERE rowid = ?" } };
	/** FM_Profile keys (as MyProfile stores them) and the names they are sent under. */
	private static final String[] PROFILE = { "FM_First_Name", "first_name", "FM_Last_Name", "last_name", "FM_Email", "email",
		"FM_Job_Title", "title", "FM_Company", "company", "FM_Phone", "phone", "FM_Twitter", "twitter_profile" };

	/**
	 * One user-data exchange: sends the device id, the linked account, the profile, the SI/EI
	 * counters and every row not sent yet (USER_DATA); the answer brings the linked account's
	 * online schedule items and exhibitor tags past those counters, the friends, the messages and
	 * the device's FMID (which crash reports carry).
	 * Local data changes only once the answer has been read whole.
	 */
	private static void exchangeUserData(Context ctx, String deviceId) throws Exception {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		SharedPreferences profile = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		SharedPreferences counters = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		JSONObject me = new JSONObject();
		for (int i = 0; i < PROFILE.length; i += 2) {
			me.put(PROFILE[i + 1], profile.getString(PROFILE[i], null));
		}
		JSONObject request = new JSONObject().put("device_id", deviceId).put("profile", me)
			.put("username", profile.getString("OnlineUsername", null)).put("password", profile.getString("OnlinePassword", null))
			.put("SI", counters.getInt("SI", 0)).put("EI", counters.getInt("EI", 0));
		List<List<String>> sent = new ArrayList<List<String>>();
		for (String[] part : USER_DATA) {
			List<String> rowids = new ArrayList<String>();
			JSONArray rows = new JSONArray();
			Cursor c = db.rawQuery(part[1], null);
			while (c.moveToNext()) {
				rowids.add(c.getString(0));
				JSONObject row = new JSONObject();
				for (int col = 1; col < c.getColumnCount(); col++) {
					row.put(c.getColumnName(col), c.getString(col));
				}
				rows.put(row);
			}
			c.close();
			request.put(part[0], rows);
			sent.add(rowids);
		}
		// The request carries the account's password, so it goes over https.
		HttpURLConnection connection = (HttpURLConnection)new URL(SERVER.replace("http:", "https:") + ctx.getString(R.string.fm_abbreviation) + "/android/userData").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		JSONObject answer = new JSONObject(read(open(connection, request.toString().getBytes("UTF-8"))));
		if (answer.optBoolean("error", false)) {
			throw new IOException("the server refused the user data");
		}
		JSONArray items = answer.optJSONArray("scheduleItems"), tags = answer.optJSONArray("exhibitorTags");
		JSONArray friends = answer.optJSONArray("friends"), messages = answer.optJSONArray("messages");
		db.beginTransaction();
		try {
			for (int t = 0; t < USER_DATA.length; t++) {
				for (String rowid : sent.get(t)) {
					db.execSQL(USER_DATA[t][2], new String[] { rowid });
				}
			}
			// A deletion the server now knows of needs no row any more.
			db.execSQL("DELETE FROM userScheduleItems WHERE isDeleted = 1 AND synced = 1");
			db.execSQL("DELETE FROM userExhibitorTags WHERE isDeleted = 1 AND synced = 1");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				db.execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0 AND serverId = ?", new String[] { item.getString("serverId") });
				if (!item.optBoolean("isDeleted")) {
					ContentValues values = serverRow();
					values.put("color", 0x00C06021);
					insert(db, "userScheduleItems", item, "serverId,scheduleServerId,exhibitorServerId,name,location,notes,color,date,duration", values);
				}
			}
			for (int i = 0; tags != null && i < tags.length(); i++) {
				JSONObject tag = tags.getJSONObject(i);
				db.execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0 AND exhibitorServerId = ?", new String[] { tag.getString("exhibitorServerId") });
				if (!tag.optBoolean("isDeleted")) {
					insert(db, "userExhibitorTags", tag, "exhibitorServerId,hasVisited", serverRow());
				}
			}
			if (friends != null) {
				db.execSQL("DELETE FROM friends");
				for (int i = 0; i < friends.length(); i++) {
					insert(db, "friends", friends.getJSONObject(i), "serverId,firstName,lastName,title,company,email,phone,twitterProfile,status,statusDate,"
						+ "statusExhibitorId,profileImageUrl,profileThumbUrl,shareSchedule,scheduleSharedByFriend,timeStamp", new ContentValues());
				}
			}
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { message.getString("serverId") })) {
					ContentValues values = new ContentValues();
					values.put("read", 0);
					insert(db, "userMessages", message, "serverId,fromAttendeeId,fromExhibitorId,date,subject,message", values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		counters.edit().putInt("SI", answer.optInt("SI", counters.getInt("SI", 0))).putInt("EI", answer.optInt("EI", counters.getInt("EI", 0)))
			.putString("FMID", answer.optString("FMID", counters.getString("FMID", ""))).commit();
		UserDatabase.updateBookmarks(ctx);
	}

	/** Values that mark a row as the server's own. */
	private static ContentValues serverRow() {
		ContentValues values = new ContentValues();
		values.put("isFromServer", 1);
		values.put("synced", 1);
		return values;
	}

	/** Inserts into table the given columns that row has, beside values. */
	private static void insert(SQLiteDatabase db, String table, JSONObject row, String columns, ContentValues values) {
		for (String column : columns.split(",")) {
			if (row.has(column) && !row.isNull(column)) {
				values.put(column, row.optString(column));
			}
		}
		db.insert(table, null, values);
	}

	/**
	 * Downloads into a side file, checks its md5 and that it opens with the alerts table that
	 * FMDatabase.isValidDatabase reads, then moves it into place.
	 */
	private static void downloadDatabase(Context ctx, String url, String md5) throws Exception {
		step("Downloading " + url);
		File path = FMDatabase.getDatabasePath(ctx);
		path.getParentFile().mkdirs();
		File download = new File(path.getPath() + ".download");
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = open(url);
			OutputStream out = new FileOutputStream(download);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			String sum = String.format("%032x", new BigInteger(1, digest.digest()));
			if (!sum.equalsIgnoreCase(md5)) {
				throw new IOException("md5 " + sum + " does not match " + md5);
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(download.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				db.rawQuery("SELECT * FROM ConferenceAlerts LIMIT 1", null).close();
			} finally {
				db.close();
			}
			step("Installing the show database");
			FMDatabase.resetDatabase();
			if (!download.renameTo(path)) {
				throw new IOException("Cannot move the database into " + path);
			}
			UserDatabase.updateBookmarks(ctx);
			downloadedUpdates = true;
		} finally {
			download.delete();
		}
	}

	/**
	 * Shows the sync's progress dialog on the main thread, unless the sync has ended; Back cancels
	 * the sync.
	 */
	public static void displayProgressDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!syncing) {
					return;
				}
				SyncEngine.progressDialog = ProgressDialog.show(SyncEngine.syncContext, "Please wait...", "Downloading Updates...\n\nPress the Back button to cancel.", true);
				SyncEngine.progressDialog.setCancelable(true);
				SyncEngine.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						SyncEngine.cancelled = true;
						SyncEngine.progressDialog = ProgressDialog.show(SyncEngine.syncContext, "Please wait...", "Cancelling...", true);
					}
				});
			}
		});
	}

	public static boolean isUpdateAvailable() {
		return newerThanApp("current_app_version");
	}

	public static boolean isUpdateRequired() {
		return newerThanApp("required_app_version");
	}

	/** True when the last sync replaced the show database. */
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	public static String getSyncLog() {
		return syncLog.toString();
	}

	/** The stored show record, or null before the first successful sync. */
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, false);
	}

	/**
	 * reload parses the stored record again instead of returning the copy kept in memory;
	 * orEmpty gives an empty record instead of null when none is stored.
	 */
	public static synchronized JSONObject getShowRecord(Context ctx, boolean reload, boolean orEmpty) {
		String json = ctx.getSharedPreferences(PREFS, 0).getString("show", null);
		if (json != null && (reload || json != showJSON)) {
			try {
				showRecord = new JSONObject(json);
				showJSON = json;
			} catch (JSONException e) {
				json = null;
			}
		}
		if (json == null) {
			return orEmpty ? new JSONObject() : null;
		}
		return showRecord;
	}

	/** The show's text for key, or key itself; %%Term%% markers inside a text are localized too. */
	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		JSONObject strings = section(ctx, "strings");
		Matcher m = TERM.matcher(strings.optString(key, defaultValue));
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(text, Matcher.quoteReplacement(strings.optString(m.group(1), m.group(1))));
		}
		m.appendTail(text);
		return text.toString();
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		return section(ctx, "features").optBoolean(name, defaultValue);
	}

	/**
	 * Locked when the show lists the feature in locked_features and no unlock code opened it here;
	 * defaultValue when the show has no such list.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONArray locked = getShowRecord(ctx, false, true).optJSONArray("locked_features");
		if (locked == null) {
			return defaultValue;
		}
		if (ctx.getSharedPreferences(PREFS, 0).getBoolean("unlocked_" + feature, false)) {
			return false;
		}
		for (int i = 0; i < locked.length(); i++) {
			if (feature.equals(locked.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for an unlock code and sends it to the licence server. A refusal is reported and the
	 * code asked again; Cancel reports a refusal.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		final View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
		new AlertDialog.Builder(ctx)
			.setTitle(localizeString(ctx, "Unlock"))
			.setView(textEntryView)
			.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = ((TextView)textEntryView.findViewById(R.id.unlock_code)).getText().toString();
					try {
						JSONObject result = new JSONObject(readURL("https://m.apps.example/" + ctx.getString(R.string.fm_abbreviation)
							+ "/unlock/" + Uri.encode(feature) + "/" + Uri.encode(code)));
						if (result.optString("result").equals("OK")) {
							ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("unlocked_" + feature, true).commit();
							delegate.unlockFinished(true, new String[] { feature });
							return;
						}
					} catch (Exception e) {
						System.out.println("Unlock failed: " + e);
					}
					delegate.unlockFinished(false, null);
					handleUnlock(ctx, feature, delegate);
				}
			})
			.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					delegate.unlockFinished(false, null);
				}
			})
			.create().show();
	}

	/** A colour "#RRGGBB" from the show's colors, or defaultValue. */
	public static int colorNamed(Context ctx, String name, int defaultValue) {
		String color = section(ctx, "colors").optString(name, null);
		return color == null ? defaultValue : Color.parseColor(color);
	}

	/** The show's value for name when it is above zero, else defaultValue. */
	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		float value = (float)section(ctx, "values").optDouble(name, 0);
		return value > 0 ? value : defaultValue;
	}

	/** Seconds between banner changes: values.banner_refresh_period, 30 by default. */
	public static int bannerRefreshPeriod(Context ctx) {
		return Math.max(1, (int)positiveFloatNamed(ctx, "banner_refresh_period", 30));
	}

	/** Button targets the dashboard shows first, from button_order. */
	public static String[] buttonOrder(Context ctx) {
		JSONArray order = getShowRecord(ctx, false, true).optJSONArray("button_order");
		String[] targets = new String[order == null ? 0 : order.length()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = order.optString(i);
		}
		return targets;
	}

	/**
	 * The server's newest sent alert (title, description) when it is not the one the app knows as
	 * LatestAlertId; it becomes the known one. Null otherwise or on failure.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			JSONObject alert = new JSONObject(readURL(SERVER + ctx.getString(R.string.fm_abbreviation) + "/android/newestAlert"));
			String id = alert.optString("id");
			SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			if (id.length() > 0 && !id.equals(prefs.getString("LatestAlertId", null))) {
				prefs.edit().putString("LatestAlertId", id).commit();
				return alert;
			}
		} catch (Exception e) {
			System.out.println("Alert check failed: " + e);
		}
		return null;
	}

	private static JSONObject section(Context ctx, String name) {
		JSONObject section = getShowRecord(ctx, false, true).optJSONObject(name);
		return section == null ? new JSONObject() : section;
	}

	private static boolean newerThanApp(String key) {
		return syncContext != null && syncContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, 0) > appVersion(syncContext);
	}

	private static int appVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Logs a step of the sync, or stops it when it was cancelled. */
	private static void step(String message) throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException("cancelled");
		}
		log(message);
	}

	private static void log(String message) {
		System.out.println("SyncEngine: " + message);
		syncLog.append(message).append('\n');
	}

	private static InputStream open(String url) throws IOException {
		return open((HttpURLConnection)new URL(url).openConnection(), null);
	}

	/** Sends body (a POST) when there is one; the answer must be 200. */
	private static InputStream open(HttpURLConnection connection, byte[] body) throws IOException {
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (body != null) {
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
		}
		return connection.getInputStream();
	}

	private static String readURL(String url) throws IOException {
		return read(open(url));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
