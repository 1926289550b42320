/*
 * Holds one shared, lazily opened handle to the show's SQLite file and answers date and count
 * questions from it. Every helper goes through getDatabase, so resetDatabase must be called before
 * the file is replaced for the next call to reopen it. Show and schedule times are stored as
 * seconds since the epoch and turned into Dates by multiplying by 1000. They are then cut to day
 * boundaries in the show's own time zone, read from the shows table.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FMDatabase {
	/**
	 * Cached across all callers; null until the file exists and has been opened, and null again
	 * after resetDatabase.
	 */
	private static SQLiteDatabase mDB;
	
	public static File getDatabasePath(Context ctx) {
		return ctx.getDatabasePath(ctx.getString(R.string.fm_abbreviation) + "_db.sqlite3");
	}
	
	public static SQLiteDatabase getDatabase(Context ctx) {
		// Opens only when the file is present, so before the show data exists this returns null
		// and leaves the handle unset, letting a later call pick up the file.
		if (mDB == null) {
			File db = getDatabasePath(ctx);
			if (db.exists()) {
			    mDB = SQLiteDatabase.openOrCreateDatabase(db, null);
			}
		}
		return mDB;
	}
	
	public static int scalarQuery(Context ctx, String query, String[] queryParams) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery(query, queryParams);
		c.moveToFirst();
		// Reads the first column of the first row as an int.
		int res = c.getInt(0);
		c.close();
		return res;
	}
	
	public static boolean queryHasResults(Context ctx, String query, String[] queryParams) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.rawQuery(query, queryParams);
		// moveToFirst is true only when at least one row came back.
		boolean hasResults = c.moveToFirst();
		c.close();
		return hasResults;
	}
	
	public static void resetDatabase() {
	    if (mDB != null) {
	        mDB.close();
	        mDB = null;
	    }
	}

	public static Date getShowStartDate(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor c = db.rawQuery("SELECT startDate FROM shows", null);
		c.moveToFirst();
		Date d = new Date(((long)c.getDouble(0)) * 1000);
		c.close();
		return d;
	}
	
	public static Date getEarliestScheduleDate(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor c = db.rawQuery("SELECT date FROM schedules ORDER BY date ASC LIMIT 0,1", null);
		Date d;
		if(!c.moveToFirst()) {
			c.close();
			d = getShowStartDate(context);
		} else {
			Date earliest = new Date(((long)c.getDouble(0)) * 1000);
			c.close();
			// Starts one day before whichever is earlier, the show start or the first schedule, at
			// midnight in show time; with no schedules the unfloored show start is returned
			// instead.
			long val = Math.min(getShowStartDate(context).getTime(), earliest.getTime());
			d = floorDateToDay(context, new Date(val - DateUtils.DAY_IN_MILLIS));
		}
		return d;
	}
	
	public static Date floorDateToDay(Context ctx, Date dt) {
		GregorianCalendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTime(dt);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);	
		return cal.getTime();
	}
	
	public static Date getEffectiveDate(Context context) {
	    Date now = new Date();
	    Date start = FMDatabase.getShowStartDate(context);
	    
	    // Before the show this returns its start, during it today's midnight in show time, and
	    // after the show ends the start again.
	    if (now.getTime() < start.getTime()) {
	        return start;
	    } else {
	        Date end = FMDatabase.getShowEndDate(context);
	        if (end.getTime() > now.getTime()) {
	            return FMDatabase.floorDateToDay(context, now);
	        } else {
	            return start;
	        }
	    }
	}
	
	public static int getNumberOfDays(Context context) 
	{
	    // Determine last schedule date
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor c = db
				.rawQuery(
						"SELECT date FROM schedules ORDER BY date DESC LIMIT 0,1",
						null);
		long lastScheduleDate;
		if (c.moveToFirst()) {
			Date latest = new Date(((long) c.getDouble(0)) * 1000);

			GregorianCalendar cal = new GregorianCalendar(getTimeZone(context));
			cal.setTime(latest);
			// Pushes the last schedule to the end of its day so the count includes that whole day.
			cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
			cal.set(GregorianCalendar.MINUTE, 59);
			cal.set(GregorianCalendar.SECOND, 59);
			cal.set(GregorianCalendar.MILLISECOND, 999);

			c.close();
			lastScheduleDate = cal.getTime().getTime();
		} else {
			c.close();
			lastScheduleDate = getShowStartDate(context).getTime();
		}
		
		// Determine last event date (after schedule)
		long lastAtDate = Math.max(getShowEndDate(context).getTime(), lastScheduleDate) 
			+ DateUtils.DAY_IN_MILLIS;
		
		// Subtract first day
		long diff = lastAtDate - getEarliestScheduleDate(context).getTime();
		
		// Now ceiling to get the day count
		diff = (DateUtils.DAY_IN_MILLIS - 1) + diff;
		// Example with a show and schedules running from day 1 to day 3: the last moment is day 3
		// 23:59:59.999, plus a day gives day 4 at that time, and minus day 0 midnight leaves five
		// days less 1 ms. The ceiling then yields 5, which includes the padding day before and the
		// one after.
		return (int)(diff / DateUtils.DAY_IN_MILLIS);
	}
	
	public static Date getShowEndDate(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor c = db.rawQuery("SELECT endDate FROM shows", null);
		c.moveToFirst();
		Date d = new Date(((long)c.getDouble(0)) * 1000);
		
		GregorianCalendar cal = new GregorianCalendar(getTimeZone(context));
		cal.setTime(d);
		// The end date is pushed to the last millisecond of its day in show time, so a show ending
		// that day still counts as running until midnight.
		cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
		cal.set(GregorianCalendar.MINUTE, 59);
		cal.set(GregorianCalendar.SECOND, 59);
		cal.set(GregorianCalendar.MILLISECOND, 999);
		
		c.close();
		
		return cal.getTime();
	}
	
	public static TimeZone getTimeZone(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor c = db.rawQuery("SELECT localTimezone FROM shows", null);
		c.moveToFirst();
		// TimeZone.getTimeZone falls back to GMT when the stored id is not recognized.
		TimeZone tz = TimeZone.getTimeZone(c.getString(0));
		c.close();
		return tz;
	}

	public static boolean isValidDatabase(Context context) {
	    boolean valid = true;
	    try {
	        SQLiteDatabase db = FMDatabase.getDatabase(context);
	        // Probes for the ConferenceAlerts table; any exception, including the one raised on a
	        // null handle when the file is absent, marks the database invalid.
	        Cursor c = db.rawQuery("SELECT * FROM ConferenceAlerts", null);
	        c.close();
	    } catch (Exception ex) {
	        valid = false;
	    }
	    return valid;
	}
}
