/*
 * Shows the user's schedule one day at a time. A spinner lists each day from the earliest schedule
 * date, and picking one moves the schedule view to that day. New events open EditEvent from action
 * bar item 0 or the options menu; when it returns with a "currentDate" extra, the spinner jumps to
 * that day. A long press on the schedule view offers to view or remove an event, whose rowid is
 * kept in contextMenuRowid between building the menu and handling the choice. Day indexes
 * throughout count whole days from the earliest schedule date.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MySchedule extends TimedActivity implements AdapterView.OnItemSelectedListener,
        ActionBar.ActionBarOnItemPressedListener {

    /**
     * Menu ids must differ from each other so the options and context handlers can tell the items
     * apart.
     */
    private final int MENU_NEW_EVENT = 1;
    private final int MENU_VIEW_EVENT = 2;
    private final int MENU_REMOVE_EVENT = 3;

    /**
     * Set in onCreateContextMenu from the pressed event and read in onContextItemSelected, so it
     * always holds the last long-pressed event.
     */
    long contextMenuRowid;

    public void createNewEvent() {
        Intent i = new Intent(this, EditEvent.class);
        i.putExtra("date", ((ScheduleView) findViewById(R.id.schedule)).getCurrentDate().getTime());
        // The request code is 0, and onActivityResult checks neither it nor the result code; it
        // acts only on the returned extras.
        startActivityForResult(i, 0);
    }

    final Runnable scrollDown = new Runnable() {
        public void run() {
            // Scale is densityDpi over 160, so a 320 dpi screen gives 2.0.
            float scale = (float) (getBaseContext().getResources().getDisplayMetrics().densityDpi / 160.0);
            // height of one hour row, in dp
            float hourScaledHeight = 44.0f * scale;
            Date date = new Date();
            // The cast applies to the row height before the multiply, so the fraction is dropped
            // first. At 213 dpi a row is 58.575 and becomes 58, and 9 o'clock then scrolls to 522.
            // getHours reads the hour in the device's default time zone.
            int intY = (int) hourScaledHeight * date.getHours();
            findViewById(R.id.scrollview).scrollTo(0, intY);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("currentDate")) {
                Date currentDate = new Date(extras.getLong("currentDate"));

                // Number of days between the current date and the start of the conference.
                long dt = (currentDate.getTime() - FMDatabase.getEarliestScheduleDate(this).getTime()) / DateUtils.DAY_IN_MILLIS;

                // Set the selection of the spinner to the appropriate date.
                Spinner spinner = (Spinner) findViewById(R.id.daypicker);
                spinner.setSelection((int) dt);
            }
        }
    }

    public void onItemPressed(ActionBar actionBar, int position) {
        // Only action bar item 0 has an action; other positions do nothing.
        if (position == 0) {
            createNewEvent();
        }
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);

        Date date = FMDatabase.getEarliestScheduleDate(this);

        // For an ArrayAdapter the id equals the position. Day n is the earliest date plus n fixed
        // 24-hour steps, so index 2 lands 48 hours after the start.
        Date newDate = new Date(date.getTime() + id * DateUtils.DAY_IN_MILLIS);

        System.out.println("Setting schedule begin date as: " + newDate.getTime() / 1000);

        scheduleView.setCurrentDate(newDate);
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("My Schedule");
        setContentView(R.layout.my_schedule);

        ActionBar actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        actionBar.setText("My Schedule");

        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);

        scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(this));

        // The effective date drives both the view's date above and the spinner's first selection
        // below.
        long dt = FMDatabase.getEffectiveDate(this).getTime();
        // Number of days between the current date and the start of the conference.
        dt = (dt - FMDatabase.getEarliestScheduleDate(this).getTime()) / DateUtils.DAY_IN_MILLIS;

        registerForContextMenu(scheduleView);

        Spinner spinner = (Spinner) findViewById(R.id.daypicker);
        JSONObject show = SyncEngine.getShowRecord(this);

        // The logo is set only when the show record has the key and the image lookup returns a
        // bitmap; otherwise the view keeps its layout default.
        if (show.has("sponsor_logo_url")) {
            Bitmap logo = ImageCaching.imageForURL(this, show.optString("sponsor_logo_url"), false);
            if (logo != null) {
                ImageView sponsorLogoView = (ImageView) findViewById(R.id.sponsor);
                sponsorLogoView.setImageBitmap(logo);
            }
        }

        int numberOfDays = FMDatabase.getNumberOfDays(this);

        String[] captions = new String[numberOfDays];

        // Captions use a calendar in the schedule time zone and step one calendar day at a time,
        // so caption i names day i counted from the earliest date.
        GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
        cal.setTime(FMDatabase.getEarliestScheduleDate(this));
        SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
        dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        for (int i = 0; i < numberOfDays; i++) {
            captions[i] = dayFormatter.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }

        actionBar.setOnItemPressedListener(this);
        ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, captions);
        dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(dates);
        // The index from dt must lie between 0 and numberOfDays minus 1 to match a caption.
        spinner.setSelection((int) dt);

        Handler timer = new Handler();

        // Runs scrollDown on the main thread 10 ms later, after onCreate has returned.
        timer.postDelayed(scrollDown, 10);
    }

    @Override
    protected void onStart() {
        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
        // The cache is cleared on both start and stop and a redraw is requested here, so the view
        // rebuilds what it shows each time the screen becomes visible.
        scheduleView.resetCache();
        scheduleView.postInvalidate();
        super.onStart();
    }

    @Override
    protected void onStop() {
        ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
        scheduleView.resetCache();
        super.onStop();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW_EVENT:
                createNewEvent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown.
        menu.add(Menu.NONE, MENU_NEW_EVENT, Menu.NONE, R.string.new_event).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.schedule) {
            menu.add(Menu.NONE, MENU_VIEW_EVENT, Menu.NONE, R.string.view_event);
            menu.add(Menu.NONE, MENU_REMOVE_EVENT, Menu.NONE, R.string.remove_from_schedule);

            // The cast holds because this branch runs only for the schedule view, which supplies
            // its own menu info.
            ScheduleView.ContextMenuInfo info = (ScheduleView.ContextMenuInfo) menuInfo;
            contextMenuRowid = info.rowid;
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_VIEW_EVENT:
                ScheduleView sv1 = (ScheduleView) findViewById(R.id.schedule);
                sv1.openEventWithRowid(contextMenuRowid);
                break;
            case MENU_REMOVE_EVENT:
                ScheduleView sv2 = (ScheduleView) findViewById(R.id.schedule);
                sv2.removeEventWithRowid(contextMenuRowid);
                break;
            default:
                break;
        }
        // The parent's result is returned even for the two items handled above.
        return super.onContextItemSelected(item);
    }

}
