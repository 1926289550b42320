/*
 * Screen that creates or edits one row of userScheduleItems, holding its title, location, notes
 * and start and end times. onCreate localizes the labels, then loads the row named by the "id"
 * extra, or defaults to 12:00–1:00 PM on a passed or effective date. The startDate and endDate
 * fields are shared by every handler: pickers rewrite them, constrainTimes keeps the end at least
 * 15 minutes after the start, and updateButtonCaptions redraws the four date and time buttons.
 * Done writes the row and returns the start in milliseconds to the caller; Cancel returns
 * RESULT_CANCELED.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditEvent extends Activity implements View.OnClickListener {
	/**
	 * Rowid of the row being edited; it stays 0 for a new event, and onClick uses 0 to choose
	 * INSERT over UPDATE.
	 */
	private long editingId;
	/**
	 * Built in onCreate with the schedule time zone, so captions show times in that zone rather
	 * than the device zone; updateButtonCaptions needs both set first.
	 */
	private SimpleDateFormat dayFormatter, timeFormatter;
	/**
	 * The event's bounds in memory; they reach the database only when Done is pressed.
	 */
	private Date startDate, endDate;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_schedule_item);
		
		// Localize sets each label and hint from a fixed key; the lines below then run
		// localizeString again over whatever text the views hold at that point.
		Localize();
		
		Context ctx = getApplicationContext();
		Bundle extras = getIntent().getExtras();
		EditText text = (EditText)findViewById(R.id.name);
		text.setHint(SyncEngine.localizeString(ctx, text.getHint().toString()));
		
		EditText notes = (EditText)findViewById(R.id.notes);
		notes.setHint(SyncEngine.localizeString(ctx, notes.getHint().toString()));
		
		EditText location = (EditText)findViewById(R.id.location);
		location.setHint(SyncEngine.localizeString(ctx, location.getHint().toString()));
		
		TextView what = (TextView)findViewById(R.id.what);
		what.setText(SyncEngine.localizeString(ctx, what.getText().toString()));
		
		TextView where = (TextView)findViewById(R.id.where);
		where.setText(SyncEngine.localizeString(ctx, where.getText().toString()));
		
		TextView noteTitle = (TextView)findViewById(R.id.Notes);
		noteTitle.setText(SyncEngine.localizeString(ctx, noteTitle.getText().toString()));	
		
		TextView from = (TextView)findViewById(R.id.from);
		from.setText(SyncEngine.localizeString(ctx, from.getText().toString()));	
		
		TextView to = (TextView)findViewById(R.id.to);
		to.setText(SyncEngine.localizeString(ctx, to.getText().toString()));		
		
		Button doneBtn = (Button)findViewById(R.id.done_btn);
		doneBtn.setText(SyncEngine.localizeString(ctx, doneBtn.getText().toString()));
		
		Button revertBtn = (Button)findViewById(R.id.revert_btn);
		revertBtn.setText(SyncEngine.localizeString(ctx, revertBtn.getText().toString()));		
		
		// Only an "id" extra selects the editing path; a "date" extra alone still creates a new
		// event.
		if( ( extras != null ) && ( extras.containsKey("id") ) ) {
			// We're editing an existing event rather than adding a new one
			editingId = extras.getLong("id");
			SQLiteDatabase db = UserDatabase.getDatabase(this);
			String query = "SELECT name, duration, date, notes, location FROM userScheduleItems WHERE rowid = ?";
			Cursor c = db.rawQuery(query, new String[]{ Long.toString(editingId) });
			// Columns are read by index in SELECT order: 0 name, 1 duration, 2 date, 3 notes, 4
			// location.
			c.moveToFirst();
			// The date column holds seconds, so it is scaled to milliseconds: 1,000,000 s becomes
			// 1,000,000,000 ms.
			startDate = new Date(c.getLong(2) * 1000);
			// Duration is stored in minutes as a float, and the cast to long happens before the
			// multiply, so 90.5 becomes 90 minutes, or 5,400,000 ms.
			endDate = new Date(startDate.getTime() + (long)c.getFloat(1) * 60 * 1000);
			text.setText(c.getString(0));
			notes.setText(c.getString(3));
			location.setText(c.getString(4));
			c.close();
		}
		else {
			// Set up defaults:
			// * The start of the event is the effective date as of opening this screen, 12:00 PM
			// * The end of the event is an hour later, 1:00 PM
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			// The "date" extra is taken as milliseconds since the epoch and passed straight to
			// Date.
			if( ( extras != null ) && ( extras.containsKey("date") ) ) {
				startDate = new Date(extras.getLong("date"));
			}
			else {
				startDate = FMDatabase.getEffectiveDate(this);
			}
			// Minutes, seconds and milliseconds are cleared so the start lands exactly on
			// 12:00:00.000 in the schedule zone; a 9:47:13 AM input gives 12:00 PM that day and an
			// end of 1:00 PM.
			cal.setTime(startDate);
			cal.set(GregorianCalendar.MINUTE, 0);
			cal.set(GregorianCalendar.SECOND, 0);
			cal.set(GregorianCalendar.MILLISECOND, 0);
			cal.set(GregorianCalendar.HOUR_OF_DAY, 12);
			startDate = cal.getTime();
			cal.set(GregorianCalendar.HOUR_OF_DAY, 13);
			endDate = cal.getTime();
		}
		
		// "h:mm a" yields 12-hour captions such as 1:05 PM.
		dayFormatter = new SimpleDateFormat("EEE, MMM d, yyyy");
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormatter = new SimpleDateFormat("h:mm a");
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		
		Button btn;
		
		// Only here do Done and Cancel get this activity as their click listener; their text is
		// set again to the localized "Done" and "Cancel".
		btn = (Button)findViewById(R.id.done_btn);
		btn.setOnClickListener(this);
		btn.setText(SyncEngine.localizeString(this, "Done"));
		
		btn = (Button)findViewById(R.id.revert_btn);
		btn.setOnClickListener(this);
		btn.setText(SyncEngine.localizeString(this, "Cancel"));
				
		// Must follow the formatter setup and both date assignments above, since it formats
		// startDate and endDate.
		updateButtonCaptions();
	}
	
	private void Localize() {
		TextView What = (TextView)findViewById(R.id.what);
		What.setText(SyncEngine.localizeString(this, "Title"));
		
		EditText eventname = (EditText)findViewById(R.id.name);
		eventname.setHint(SyncEngine.localizeString(this, "Title"));
		
		TextView Where = (TextView)findViewById(R.id.where);
		Where.setText(SyncEngine.localizeString(this, "Location"));
		
		EditText eventlocation = (EditText)findViewById(R.id.location);
		eventlocation.setHint(SyncEngine.localizeString(this, "Location"));
		
		TextView Notes = (TextView)findViewById(R.id.Notes);
		Notes.setText(SyncEngine.localizeString(this, "Notes"));
		
		EditText notes = (EditText)findViewById(R.id.notes);
		notes.setHint(SyncEngine.localizeString(this, "Notes"));		
		
		TextView From = (TextView)findViewById(R.id.from);
		From.setText(SyncEngine.localizeString(this, "Starts at"));
		
		TextView To = (TextView)findViewById(R.id.to);
		To.setText(SyncEngine.localizeString(this, "Ends at"));
		
		Button btn;
		
		btn = (Button)findViewById(R.id.done_btn);		
		btn.setText(SyncEngine.localizeString(this, "Done"));
		
		btn = (Button)findViewById(R.id.revert_btn);
		btn.setText(SyncEngine.localizeString(this, "Cancel"));
		
	}
	
	/**
	 * Called after every picker change as well as from onCreate; it also attaches the listener to
	 * the four date and time buttons, replacing any earlier one.
	 */
	private void updateButtonCaptions() {
		Button btn;
		
		btn = (Button)findViewById(R.id.start_date_btn);
		btn.setOnClickListener(this);
		btn.setText(dayFormatter.format(startDate));
		
		btn = (Button)findViewById(R.id.start_time_btn);
		btn.setOnClickListener(this);
		btn.setText(timeFormatter.format(startDate));

		btn = (Button)findViewById(R.id.end_date_btn);
		btn.setOnClickListener(this);
		btn.setText(dayFormatter.format(endDate));
		
		btn = (Button)findViewById(R.id.end_time_btn);
		btn.setOnClickListener(this);
		btn.setText(timeFormatter.format(endDate));
	}

	/**
	 * Enforces a minimum length of 15 minutes (900,000 ms). With a 12:00 start and a 12:10 end the
	 * span is 600,000 ms, so a toast is shown, the end moves to 12:15 and false is returned; the
	 * callers shown ignore the result.
	 */
	private boolean constrainTimes() {
		boolean res = true;
		long oldDuration = endDate.getTime() - startDate.getTime();
		if( oldDuration < ( 1000 * 60 * 15 )) {
			Context context = getApplicationContext();
			CharSequence text = "Make sure your event doesn't end before it begins!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			endDate = new Date(startDate.getTime() + (1000 * 60 * 15));
			res = false;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		EditText text;
		final GregorianCalendar cal;
		switch( v.getId() ) {
		case R.id.done_btn:
			Intent intent;
			text = (EditText)findViewById(R.id.name);
			EditText location = (EditText)findViewById(R.id.location);
			EditText notes = (EditText)findViewById(R.id.notes);
			// UPDATE also resets synced to 0, while the INSERT stores a fixed color value instead.
			// Both write the start in seconds and the duration in minutes: 12:00 to 1:30 PM is
			// 5,400,000 ms, stored as "90.0".
			if( editingId != 0 ) {
				// We're updating an existing event.
				UserDatabase.getDatabase(this).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?", 
						new String[]{ 
						text.getText().toString(), 
						Long.toString(startDate.getTime() / 1000),
						Float.toString((float)(endDate.getTime() - startDate.getTime())/60/1000),
						notes.getText().toString(),
						location.getText().toString(),
						Long.toString(editingId)
						});			
			}
			else {
				// We're adding a new event.
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, notes, location) values (?, ?, ?, ?, ?, ?)",
						new String[]{
						text.getText().toString(),
						Long.toString(startDate.getTime() / 1000),
						Float.toString((float)(endDate.getTime() - startDate.getTime())/60/1000),
						Integer.toString(0x20c1),
						notes.getText().toString(),
						location.getText().toString()							
				});
			}
			// RESULT_FIRST_USER with the start in milliseconds lets the caller show the event's day.
			// Cancel returns RESULT_CANCELED with no data.
			intent = new Intent(this, MySchedule.class);
			intent.putExtra("currentDate", startDate.getTime());
			setResult(RESULT_FIRST_USER, intent);
			finish();
			break;
		case R.id.start_date_btn:
			// This outer calendar only supplies the picker's initial year, month and day in the
			// schedule zone; the listener builds its own from startDate when the user confirms.
			cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(startDate);
			DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(startDate);
					cal.set(GregorianCalendar.YEAR, year);
					cal.set(GregorianCalendar.MONTH, monthOfYear);
					cal.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
					// Moving the start keeps the event's length: the old span is taken before
					// startDate changes and reapplied to the new start, so a one-hour event stays
					// one hour on the new day.
					long oldDuration = endDate.getTime() - startDate.getTime();
					startDate = cal.getTime();
					endDate = new Date(startDate.getTime() + oldDuration);
					constrainTimes();
					updateButtonCaptions();
				}				
			}, cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DAY_OF_MONTH));
			dlg.show();
			break;
		case R.id.start_time_btn:
			cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(startDate);
			// The final false argument opens the picker in 12-hour mode, matching the "h:mm a"
			// captions.
			TimePickerDialog dlg2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(startDate);
					cal.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
					cal.set(GregorianCalendar.MINUTE, minute);
					// As with the start date, the end shifts with the start; a 12:00–1:00 PM event
					// moved to 3:30 PM ends at 4:30 PM.
					long oldDuration = endDate.getTime() - startDate.getTime();
					startDate = cal.getTime();
					endDate = new Date(startDate.getTime() + oldDuration);
					constrainTimes();
					updateButtonCaptions();
				}				
			}, cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), false);
			dlg2.show();
			break;
		case R.id.end_date_btn:
			cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(endDate);
			// Changing the end date alters only endDate, so the length changes; an end earlier
			// than start plus 15 minutes is pulled forward by constrainTimes.
			DatePickerDialog dlg3 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(endDate);
					cal.set(GregorianCalendar.YEAR, year);
					cal.set(GregorianCalendar.MONTH, monthOfYear);
					cal.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
					endDate = cal.getTime();
					constrainTimes();
					updateButtonCaptions();
				}				
			}, cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DAY_OF_MONTH));
			dlg3.show();
			break;
		case R.id.end_time_btn:
			cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(endDate);
			TimePickerDialog dlg4 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					// Only hour and minute change and the end's day is kept; picking 11:00 AM on
					// the start's day for a noon start makes constrainTimes reset the end to 12:15
					// PM.
					cal.setTime(endDate);
					cal.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
					cal.set(GregorianCalendar.MINUTE, minute);
					endDate = cal.getTime();
					constrainTimes();
					updateButtonCaptions();
				}				
			}, cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), false);
			dlg4.show();
			break;
		case R.id.revert_btn:
			setResult(RESULT_CANCELED, null);
			finish();
			break;
		}
	}

}
