/*
 * Keeps the app's per-user SQLite database in a static field and offers static helpers for
 * schedule bookmarks, exhibitor tags, usage statistics and session ratings. getDatabase opens the
 * file on first use, creates each table if it is absent and runs in-place migrations. Most helpers
 * reach the database through it, so any of them may trigger that setup. Several helpers first turn
 * a local rowid from FMDatabase's event data into a server id, then read or write rows here keyed
 * by that id. Timed statistics depend on a static map that timeAction fills and stopTimingAction
 * reads.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.Date;
import java.util.HashMap;

public class UserDatabase {

	/**
	 * Shared connection, opened lazily once per process; nothing in this class closes it.
	 */
	static SQLiteDatabase database;
	/**
	 * Maps an action name to the millisecond time its timing started; null until the first
	 * timeAction call.
	 */
	static HashMap<String, Long> sTimedActions;
	
	public static SQLiteDatabase getDatabase(Context ctx){
		// Table creation and migrations run only on the first call in a process, while database is
		// still null.
		if (database == null){
			database = ctx.openOrCreateDatabase("user.sqlite3", Context.MODE_PRIVATE, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"name TEXT COLLATE NOCASE, "
							+"location TEXT COLLATE NOCASE, "
							+"color INTEGER, "
							+"duration REAL, "
							+"isFromServer INTEGER, "
							+"date REAL, "
							+"isExternal INTEGER, "
							+"scheduleServerId TEXT COLLATE NOCASE, " 
							+"notes TEXT COLLATE NOCASE, "
							+"isDeleted INTEGER, "
							+"exhibitorServerId TEXT COLLATE NOCASE, "
							+"serverId INTEGER, "
							+"synced INT"
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"synced INTEGER, "
							+"isExternal INTEGER, "
							+"hasVisited INTEGER, "
							+"isFromServer INTEGER, "
							+"isDeleted INTEGER, "
							+"exhibitorServerId TEXT COLLATE NOCASE "
							+")");
			
			database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"date REAL, "
							+"action TEXT, "
							+"serverId TEXT, "
							+"subId TEXT, "
							+"duration REAL"
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"synced INTEGER, "
							+"isExternal INTEGER, "
							+"isFromServer INTEGER, "
							+"isDeleted INTEGER, "
							+"exhibitorServerId TEXT COLLATE NOCASE "
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"type TEXT, "
							+"owningServerId TEXT, " //id of the owning item
							+"owningName TEXT, "
							+"id TEXT, " //id of the media we're downloading
							+"name TEXT, " //name of the media we're downloading
							+"url TEXT, "
							+"localPath TEXT, "
							+"completed INT, "
							+"totalSize INT, "
							+"amountCompleted INT, "
							+"lastAttempt REAL"
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"status TEXT, "
							+"profileThumbUrl TEXT, "
							+"twitterProfile TEXT, "
							+"firstName TEXT, "
							+"title TEXT, "
							+"lastName TEXT, "
							+"company TEXT, "
							+"scheduleSharedByFriend INT, "
							+"profileImageUrl TEXT,"
							+"statusExhibitorId TEXT,"
							+"phone TEXT,"
							+"timeStamp INT,"
							+"statusDate REAL,"
							+"serverId TEXT COLLATE NOCASE," 
							+"shareSchedule INT,"
							+"email TEXT"
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"read INTEGER, "
							+"fromAttendeeId TEXT, "
							+"date REAL, "
							+"serverId TEXT, "
							+"fromExhibitorId TEXT, "
							+"message TEXT, "
							+"subject TEXT"
							+")");
			database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"huntId TEXT, "
							+"goalCode TEXT, "
							+"goalId TEXT"
							+")");
			
			//remap old color values on existing schedule items
			Cursor updateCursor = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '12607520'", null);
			while (updateCursor.moveToNext()){
				database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[]{Integer.toString(0x000020C1), updateCursor.getString(0)});
			}
			updateCursor.close();
			updateCursor = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '8384'", null);
			while (updateCursor.moveToNext()){
				// Rows with color 8384 get 0x00FF9100 when the event abbreviation is sec2011,
				// otherwise 0x00C06021. This is the same choice bookmark makes for new items.
				if(ctx.getString(R.string.fm_abbreviation).equals("sec2011")){
					database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[]{Integer.toString(0x00FF9100), updateCursor.getString(0)});
				}
				else{
					database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[]{Integer.toString(0x00C06021), updateCursor.getString(0)});
				}
			}
			updateCursor.close();
			
			database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
							+"date REAL, "
							+"scheduleId TEXT, "
							+"rating INTEGER, "
							+"q1 INTEGER, "
							+"q2 INTEGER, "
							+"q3 INTEGER, "
							+"q4 INTEGER, "
							+"q5 INTEGER, "
							+"comments TEXT, "
							+"uploaded INTEGER"
							+")");
			
			// check if we need to add the subId column
			try {
				// Selecting a missing column throws, and the catch adds it. Fresh databases
				// already get these columns from the CREATE TABLE statements above, so the ALTERs
				// run only on files made with an older schema.
				Cursor testCursor = database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
				testCursor.close();
			} catch(Exception ex) {
				database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
			}
			
			// check if we need to add the location column
			try {
				Cursor testCursor = database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
				testCursor.close();
			} catch(Exception ex) {
				database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
			}

			// check if we need to add the rating question and comments columns
			try {
				Cursor testCursor = database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
				testCursor.close();
			} catch(Exception ex) {
				// All six columns are added together, based only on whether q1 is present.
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
				database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
			}
			
			// check if we need to add the serverId and synced columns
			try {
				Cursor testCursor = database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
				testCursor.close();
			} catch(Exception ex) {
				database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
				database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");
				// userExhibitorTags.synced is added in the same step. Whether it runs therefore
				// depends on userScheduleItems lacking serverId, not on the tags table itself.
				database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
			}
		}
		return database;
	}
	
	/**
	 * Copies the current name, date and duration from the event database's schedules and sessions
	 * onto each bookmarked item, matching on scheduleServerId. Bookmarks whose schedule is no
	 * longer found are left as they are.
	 */
	public static void updateBookmarks(Context ctx) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		Cursor bookmarksCursor = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL", null);
		while (bookmarksCursor.moveToNext()) {
			Cursor sessionCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{bookmarksCursor.getString(1)});
			if (sessionCursor.moveToFirst()) {
				// Date is read with getLong, so any fractional part is dropped before it is
				// stored.
				db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?", new String[]{sessionCursor.getString(0), Long.toString(sessionCursor.getLong(1)), sessionCursor.getString(2), bookmarksCursor.getString(0)});
			}
			sessionCursor.close();
		}
		bookmarksCursor.close();
	}
	
	// =============================
	// = Schedule Bookmark Methods =
	// =============================
	static void bookmark(final Context ctx, String scheduleId, String name, double date, double duration) {
		// allowAddToSchedule decides the outcome. Above zero, the bookmark is inserted, and a
		// value of 2 also shows a registration warning. Zero or below shows a dialog instead.
		// Precondition: scheduleId must match a schedule row, since getInt is read right after
		// moveToFirst.
		Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE schedules.serverId = ?", new String[]{scheduleId});
		cursor.moveToFirst();
		if (cursor.getInt(0) > 0) {
			if (cursor.getInt(0) == 2) {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "addWarningMessage", "We have added this %%event%% to your schedule, but it requires registration."), Toast.LENGTH_LONG).show();
			}
			cursor.close();
			// Default bookmark color; the sec2011 event uses 0x00FF9100 instead.
			int color = 0x00C06021;
			if(ctx.getString(R.string.fm_abbreviation).equals("sec2011")){
				color = 0x00FF9100;
			}
			// No check for an existing bookmark happens here; toggleScheduleBookmark calls
			// isScheduleBookmarked before reaching this.
			getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color) VALUES (?, ?, ?, ?, ?)",
				new String[] {
					scheduleId,
					name,
					Double.toString(date),
					Double.toString(duration),
					Integer.toString(color),
				}
			);
			
			logAction(ctx, "Added Event to Schedule", scheduleId);
		} else {
			cursor.close();
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert
			.setMessage(SyncEngine.localizeString(ctx, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen."))
			.setTitle(SyncEngine.localizeString(ctx, "Unable to add to your schedule"))
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	static void removeScheduleBookmark(Context ctx, String scheduleId) {
		// Deletes the row outright, unlike exhibitor tags, which are only flagged with isDeleted =
		// 1 and synced = 0.
		getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {scheduleId});
		logAction(ctx, "Removed Event from Schedule", scheduleId);
	}
	
	/**
	 * scheduleId is the local rowid in the event database. It is turned into the schedule's
	 * serverId, which is the key stored in userScheduleItems.
	 */
	public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
		Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[]{Long.toString(scheduleId)});
		cursor.moveToFirst();
		if (isScheduleBookmarked(ctx, scheduleId)){
			removeScheduleBookmark(ctx, cursor.getString(0));
		} else {
			bookmark(ctx, cursor.getString(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3));
		}
		cursor.close();
	}
	
	/**
	 * Two-step lookup: the rowid becomes a serverId in the event database, then userScheduleItems
	 * rows with that scheduleServerId are counted. Any match, including duplicates, counts as
	 * bookmarked.
	 */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
		Cursor scheduleCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules WHERE schedules.rowid = ?", new String[]{Long.toString(scheduleId)});
		scheduleCursor.moveToFirst();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[]{scheduleCursor.getString(0)});
		boolean isBookmarked = c.getCount() > 0;
		scheduleCursor.close();
		c.close();
		return isBookmarked;
	}
	
	// ===============================
	// = Exhibitor Tag Bookmark Methods =
	// ===============================

	static void removeExhibitorBookmark(Context ctx, String exhibitorId) {
		// Soft delete: every tag row for this exhibitor is flagged deleted and marked unsynced,
		// and the rows stay in the table.
		getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorId});
		logAction(ctx, "Untagged Exhibitor", exhibitorId);
	}
	
	/**
	 * exhibitorId is the local exhibitors rowid; both branches look up its serverId, which is what
	 * userExhibitorTags stores.
	 */
	public static void toggleExhibitorBookmark(Context ctx, long exhibitorId) {
		
		if (isExhibitorBookmarked(ctx, exhibitorId))
		{
			Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[]{Long.toString(exhibitorId)});
			cursor.moveToFirst();
	 		removeExhibitorBookmark(ctx,  cursor.getString(0));
	 		cursor.close();
		}
		else {
	 		Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[]{Long.toString(exhibitorId)});
	 		cursor.moveToFirst();
			bookmarkExhibitor(ctx, cursor.getString(0));
			cursor.close();
		}
	}
	
	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
		Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[]{Long.toString(exhibitorId)});
		cursor.moveToFirst();
		// A NULL isDeleted counts as active. This covers rows inserted by bookmarkExhibitor, which
		// never set the flag.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] {cursor.getString(0)});
		boolean isBookmarked = c.getCount() > 0;
		cursor.close();
		c.close();
		return isBookmarked;
	}
	
	static void bookmarkExhibitor(Context ctx, String exhibitorId) {
		// Only active rows match here. An exhibitor whose tag rows are all flagged deleted gets a
		// new row inserted rather than an old one reused.
		Cursor existing = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",new String[] {exhibitorId});
		if (existing.moveToFirst()) {
			getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[]{existing.getString(0)});
		} else {
			// A new tag leaves isDeleted and synced NULL, and hasVisited starts at 0.
			getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited) VALUES (?, ?)",
				new String[]{
					exhibitorId,
					"0"
				}
			);
		}
		existing.close();
		UserDatabase.logAction(ctx, "Tagged Exhibitor", exhibitorId);
	}
	
	// ===================
	// = Logging Methods =
	// ===================
	
	static void logAction(Context ctx, String action) {
		logAction(ctx, action, null);
	}
	
	static void logAction(Context ctx, String action, String id) {
		logAction(ctx, action, id, null);
	}
	
	static void logAction(Context ctx, String action, String id, String subId) {
		// date is stored in whole seconds since the epoch; a duration of -1 marks an entry that
		// was not timed.
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", 
			new String[] {
				Long.toString(new Date().getTime()/1000),
				action,
				id,
				subId
			}
		);		
	}
	
	static void timeAction(Context ctx, String action) {
		timeAction(ctx, action, null);
	}
	
	static void timeAction(Context ctx, String action, String id) {
		timeAction(ctx, action, id, null);
	}
	
	static void timeAction(Context ctx, String action, String id, String subId) {
		// The map is keyed on action alone and ignores id and subId. A second call with the same
		// action overwrites the earlier start time.
		if (sTimedActions == null) {
			sTimedActions = new HashMap<String, Long>();
		}
		sTimedActions.put(action, new Date().getTime());
	}
	
	/*
		For this to work timeAction must be called first with the same action
	*/
	static void stopTimingAction(Context ctx, String action) {
		stopTimingAction(ctx, action, null);
	}
	
	static void stopTimingAction(Context ctx, String action, String id) {
		stopTimingAction(ctx, action, id, null);
	}
	
	static void stopTimingAction(Context ctx, String action, String id, String subId) {
		// Reads the start that timeAction stored for this action. The entry stays in the map, so
		// stopping again without a new timeAction measures from that same start.
		long startTime = sTimedActions.get(action);
		long endTime = new Date().getTime();
		// Converts milliseconds to fractional seconds: a start at 10000 and an end at 12500 give
		// 2.5.
		double duration = (endTime - startTime)/1000.0;
		
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)",
			new String[] {
				Long.toString(new Date().getTime()/1000),
				action,
				id,
				subId,
				Double.toString(duration)
			}
		);
	}
	
	/**
	 * Precondition: id must be an existing schedules rowid in the event database, because the
	 * first row is read without checking moveToFirst.
	 */
	private static String getScheduleServerId(Context ctx, long id) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] { Long.toString(id) });
		c.moveToFirst();
		String sid = c.getString(0);
		c.close();
		return sid;
	}
	
	static int getSessionRating(Context ctx, long id) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ?", new String[] { getScheduleServerId(ctx, id) });
		// -1 is returned when the session has no rating row.
		int rating = -1;
		if (c.moveToFirst()) {
			rating = c.getInt(0);
		}
		c.close();
		return rating;
	}
	
	static void rateSession(Context ctx, String sid, int rating, int q1, int q2, int q3, int q4, int q5, String comments) {
		// Deleting before inserting leaves one row per scheduleId for ratings saved here. Each new
		// row starts with uploaded = 0.
		getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] { sid });
		getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", new String[] {
			Long.toString(new Date().getTime()/1000),
			sid,
			Integer.toString(rating),
			Integer.toString(q1),
			Integer.toString(q2),
			Integer.toString(q3),
			Integer.toString(q4),
			Integer.toString(q5),
			comments
		});
	}
	
	public static boolean queryHasResults(Context ctx, String sql, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(sql, params);
		// True when the query yields at least one row; the row's values are not read.
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}
	
}
