/*
 * Schedules a repeating, inexact wake-up alarm that broadcasts to AlertAlarmReceiver every 30
 * minutes. onReceive does this whenever this receiver gets a broadcast, and installAlarm can also
 * be called directly. The static installed flag limits scheduling to once per process.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class AlertBootReceiver extends BroadcastReceiver {

	static boolean installed = false;

	private long bestCheckTime(Context context) {
		
		try {
			Date start = FMDatabase.getShowStartDate(context);
			Date end = FMDatabase.getShowEndDate(context);
			if (new Date().getTime() > start.getTime() && new Date().getTime() < end.getTime()) {
				return 10 * 60 * 1000;
			}
		} catch (Exception e) {
			// Show dates unavailable; fall back to the hourly interval.
		}
		return 60 * 60 * 1000;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
        installAlarm(context);
	}
	
	public static void installAlarm(Context ctx) {
		
		if(!installed) {
			AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	        Intent checkAlertIntent = new Intent(ctx, AlertAlarmReceiver.class);
	        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, checkAlertIntent, 0);
	
	        installed = true;
	        
	        long period = 30 * 60 * 1000;
	
	        // Any alarm already registered for the same PendingIntent is cancelled before the new
	        // one is set; the first firing comes one period from now.
	        alarmMgr.cancel(sender);
	        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, sender);
		}
	}
}
