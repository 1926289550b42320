package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class EventsTest extends StubbedShow {

	/** The dashboard's Sessions button (Tracks, as tracks exist), then All Events. */
	static Events allEvents() throws Exception {
		// The Sessions entry opens the tracks screen first; its All Events button leads to the
		// Events list.
		Activity tracks = open(dashboard(), "test-show://events");
		tracks.findViewById(R.id.allEventsButton).performClick();
		return (Events)next(tracks);
	}

	/**
	 * Each title is followed by a semicolon, so one session gives "Title;" and an empty group
	 * gives "".
	 */
	static String day(Events events, int group) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < events.getChildrenCount(group); i++) {
			titles.append(events.getChild(group, i)).append(';');
		}
		return titles.toString();
	}

	static TextView text(Activity a, int id) {
		return (TextView)a.findViewById(id);
	}

	static RatingBar stars(Activity a, int id) {
		return (RatingBar)a.findViewById(id);
	}

	static String format(String pattern, String scheduleServerId) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Schedule dates are stored in seconds and multiplied by 1000L into milliseconds; the
		// formatter is fixed to UTC so the expected text does not depend on the test machine's
		// zone. For example, a date of 86400 formats as "Friday, January 2" with EEEE, MMMM d.
		return f.format(new Date(1000L * FMDatabase.scalarQuery(RuntimeEnvironment.getApplication(), "SELECT date FROM schedules WHERE serverId = ?", new String[] { scheduleServerId })));
	}

	@Test
	public void eventsListSessionsByDayAndOpenOne() throws Exception {
		Events events = allEvents();
		assertEquals(3, events.getGroupCount());
		assertEquals(format("EEEE, MMMM d", "E1"), events.getGroup(0));
		assertEquals("Opening Keynote: The Future of Urology;Robotic Surgery Update;", day(events, 0));
		assertEquals("Practice Billing Workshop;", day(events, 1));
		assertEquals("Stone Disease Panel;Laparoscopy Hands-on Lab;", day(events, 2));
		// Child 1 of day 0 is the Robotic Surgery Update row, built without a recycled view.
		View row = events.getChildView(0, 1, false, null, null);
		assertEquals(format("MMMM d 'at' h:mm a", "E2"), ((TextView)row.findViewById(R.id.date)).getText().toString());

		ExpandableListView list = events.getExpandableListView();
		list.expandGroup(0);
		// With group 0 expanded the flat positions are header 0, then its children at 1 and 2, so
		// position 2 is Robotic Surgery Update, whose schedule rowid is 2.
		list.performItemClick(null, 2, 0);
		Activity detail = next(events);
		assertEquals(EventDetail.class, detail.getClass());
		assertEquals(2, detail.getIntent().getLongExtra("id", 0));
	}

	@Test
	public void entertainmentHasItsOwnListOnlyWhileEventFilteringIsOn() throws Exception {
		// The latest session starts at midnight: its day still gets a group.
		StubServer.extraSql = "INSERT INTO sessions (rowid, serverId, title, type) VALUES (8, 'S8', 'Midnight Jazz', 'Entertainment');\n"
			+ "INSERT INTO schedules (rowid, serverId, sessionId, date, duration) VALUES (8, 'E8', 8, strftime('%s','now','start of day','+1 day'), 60)";
		Events entertainment = (Events)open(dashboard(), "test-show://entertainment");
		// Reception on one day and the midnight session on the next give two groups.
		assertEquals(2, entertainment.getGroupCount());
		assertEquals("Welcome Reception;", day(entertainment, 0));
		assertEquals("Midnight Jazz;", day(entertainment, 1));

		// With an empty features object, entertainment no longer gets a list of its own after the
		// sync: Welcome Reception then appears in All Events on day 1.
		changeShow("features", new JSONObject());
		sync();
		Events all = allEvents();
		assertEquals("Practice Billing Workshop;Welcome Reception;", day(all, 1));
	}

	static EventDetail detail(Activity from, String scheduleServerId) throws Exception {
		return (EventDetail)open(from, "test-show://event?event=" + scheduleServerId);
	}

	static boolean bookmarked(long scheduleId) {
		return UserDatabase.isScheduleBookmarked(RuntimeEnvironment.getApplication(), scheduleId);
	}

	@Test
	public void eventPageShowsTheSessionAndItsLinksOpen() throws Exception {
		Activity dash = dashboard();
		EventDetail keynote = detail(dash, "E1");
		String html = html(keynote);
		// The handout link carries the file url encoded as a query parameter.
		String handout = "test-show://handout?type=event&url=" + Uri.encode(FILES + "keynote_slides.pdf");
		for (String part : new String[] { "<h1>Opening Keynote: The Future of Urology</h1>", format("MMMM d 'at' h:mm a", "E1") + " for 60 minutes",
				"Location: Hall A", "Tracks: Clinical Research", "<b>CME Credits</b>: 1.0", "<b>Level</b>: All attendees",
				"<a href=\"speaker://SP1\">Dr. Alice Morgan</a> <i>Moderator</i>", "<a href=\"speaker://SP2\">Dr. Ben Okafor</a></li>",
				"<a href=\"" + handout + "\">Keynote Slides</a>", "<a href=\"rateschedule://E1\">Rate this session</a>" }) {
			// The fragment is the failure message, so a failing check names the missing part.
			assertTrue(part, html.contains(part));
		}
		tap(keynote, "speaker://SP1");
		Activity speaker = next(keynote);
		assertEquals(SpeakerDetailHTML.class, speaker.getClass());
		assertEquals(1, speaker.getIntent().getLongExtra("id", 0));
		tap(keynote, handout);
		assertEquals("What would you like to do with this handout?", shadowOf(dialog()).getTitle());

		EventDetail robotics = detail(dash, "E2");
		html = html(robotics);
		assertTrue(html.contains("<a href=\"booth://1:2\">Exhibit Hall Booth 102</a>"));
		// The withdrawn handout of this session is not listed.
		assertFalse(html.contains("Robotics Outline"));
		tap(robotics, "booth://1:2");
		Intent map = shadowOf(robotics).getNextStartedActivity();
		assertEquals(GLMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));
		assertEquals(2, map.getLongExtra("initialBoothId", 0));
		// E4 has no rating link, and E5 does not list its reading list.
		assertFalse(html(detail(dash, "E4")).contains("rateschedule"));
		assertFalse(html(detail(dash, "E5")).contains("Panel Reading List"));
		// An unknown event id starts no activity.
		FMUriLauncher.launchUri(dash, Uri.parse("test-show://event?event=E99"));
		assertNull(shadowOf(dash).getNextStartedActivity());
	}

	@Test
	public void bookmarkTogglesAsAllowAddToScheduleSays() throws Exception {
		Activity dash = dashboard();
		EventDetail keynote = detail(dash, "E1");
		// The first action button bookmarks the keynote (schedule 1).
		press(keynote, 0);
		assertTrue(bookmarked(1));
		RoboMenu menu = new RoboMenu(keynote);
		keynote.onCreateOptionsMenu(menu);
		// Prepare runs after create so the menu title reflects the current bookmark state.
		keynote.onPrepareOptionsMenu(menu);
		assertEquals("Remove from My Schedule", menu.getItem(0).getTitle().toString());
		shadowOf(keynote).clickMenuItem(menu.getItem(0).getItemId());
		assertFalse(bookmarked(1));

		// A session that requires registration is still bookmarked but shows a toast.
		press(detail(dash, "E3"), 0);
		assertTrue(bookmarked(3));
		assertEquals("We have added this event to your schedule, but it requires registration.", ShadowToast.getTextOfLatestToast());

		// E6 may not be added: nothing is bookmarked and a dialog explains.
		press(detail(dash, "E6"), 0);
		assertFalse(bookmarked(6));
		assertEquals("Unable to add to your schedule", shadowOf(dialog()).getTitle());
	}

	@Test
	public void rateLinkWaitsForTheStartThenOpensTheSurveyOrTheRatingScreen() throws Exception {
		Activity dash = dashboard();
		EventDetail panel = detail(dash, "E5");
		// E5 has not started yet, so the rate link shows a message and opens nothing.
		tap(panel, "rateschedule://E5");
		assertEquals(panel.getString(R.string.rate_session_not_yet), shadowOf(dialog()).getMessage());
		assertNull(shadowOf(panel).getNextStartedActivity());

		EventDetail robotics = detail(dash, "E2");
		tap(robotics, "rateschedule://E2");
		// E2 rates through an external survey whose url carries the session title and the
		// speaker's name, percent-encoded.
		String survey = shadowOf(robotics).getNextStartedActivity().getDataString();
		assertTrue(survey, survey.startsWith("http://survey.example/index.php?sid=24333&newtest=Y&lang=en&24333X7X28=Robotic%20Surgery%20Update&24333X7X29="));
		assertTrue(survey, survey.endsWith("&24333X14X42=Dr.%20Ben%20Okafor"));
	}

	@Test
	public void ratingShowsTheShowsQuestionsSavesAndPrefills() throws Exception {
		Activity dash = dashboard();
		EventDetail keynote = detail(dash, "E1");
		tap(keynote, "rateschedule://E1");
		EventRating rating = (EventRating)next(keynote);
		assertEquals("E1", rating.getIntent().getStringExtra("id"));
		assertEquals("Speaker Quality", text(rating, R.id.q1_text).getText().toString());
		assertEquals("Would you recommend this session?", text(rating, R.id.q3_text).getText().toString());
		// This show defines fewer questions, so the fourth question's stars are hidden.
		assertEquals(View.GONE, rating.findViewById(R.id.q4_rating).getVisibility());
		stars(rating, R.id.overall_rating).setRating(4);
		stars(rating, R.id.q1_rating).setRating(5);
		text(rating, R.id.comments).setText("Clear and useful");
		// Saving the rating finishes the screen.
		press(rating, 0);
		assertTrue(rating.isFinishing());

		keynote = detail(dash, "E1");
		// The saved overall rating is shown on the event page with a Change link, and reopening
		// the rating screen prefills every answer.
		assertTrue(html(keynote).contains("Your rating: 4 <a href=\"rateschedule://E1\">Change</a>"));
		tap(keynote, "rateschedule://E1");
		rating = (EventRating)next(keynote);
		assertEquals(4f, stars(rating, R.id.overall_rating).getRating(), 0);
		assertEquals(5f, stars(rating, R.id.q1_rating).getRating(), 0);
		assertEquals("Clear and useful", text(rating, R.id.comments).getText().toString());
		stars(rating, R.id.overall_rating).setRating(1);
		((ActionBar)rating.findViewById(R.id.action_bar)).getChildAt(0).performClick();
		assertTrue(rating.isFinishing());
		assertEquals(4, UserDatabase.getSessionRating(rating, 1));
	}

	/** An event at the given hour of the schedule view's day (one hour is 44 px at mdpi). */
	static MotionEvent at(double hour) {
		// x is fixed at 200 px; for example hour 9.5 gives y = 418 px and hour 12.1 gives about
		// 532 px.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, (float)(hour * 44), 0);
	}

	@Test
	public void myScheduleShowsTheDaysItemsAndEditEventKeepsFifteenMinutes() throws Exception {
		Activity dash = dashboard();
		// Bookmarks schedules 1 and 3 before the screen opens, so both appear in the day view.
		UserDatabase.toggleScheduleBookmark(dash, 1);
		UserDatabase.toggleScheduleBookmark(dash, 3);
		MySchedule schedule = (MySchedule)open(dash, "test-show://schedule");
		Spinner days = (Spinner)schedule.findViewById(R.id.daypicker);
		assertEquals(5, days.getCount());
		// Five days are offered, and the third is selected on opening.
		assertEquals(2, days.getSelectedItemPosition());

		press(schedule, 0);
		EditEvent edit = (EditEvent)next(schedule);
		text(edit, R.id.name).setText("Lunch with Acme");
		Button end = (Button)edit.findViewById(R.id.end_time_btn);
		assertEquals("1:00 PM", end.getText().toString());
		end.performClick();
		TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
		// 12:05 ends before the new event starts: the button shows 12:15 PM instead, a toast
		// explains, and the saved item lasts 15 minutes.
		picker.updateTime(12, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("12:15 PM", end.getText().toString());
		assertEquals("Make sure your event doesn't end before it begins!", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.done_btn).performClick();
		assertTrue(UserDatabase.queryHasResults(edit, "SELECT rowid FROM userScheduleItems WHERE name = 'Lunch with Acme' AND duration = 15", null));

		ScheduleView view = (ScheduleView)schedule.findViewById(R.id.schedule);
		// Drawing lays out the day's items so taps can be matched against them.
		view.draw(new Canvas());
		// 9.5 is empty on this day, 11.5 hits schedule 3, and 12.1 hits the lunch item, which
		// opens in EditEvent.
		view.onSingleTapUp(at(9.5));
		assertNull(shadowOf(schedule).getNextStartedActivity());
		view.onSingleTapUp(at(11.5));
		assertEquals(3, shadowOf(schedule).getNextStartedActivity().getLongExtra("id", 0));
		view.onSingleTapUp(at(12.1));
		edit = (EditEvent)next(schedule);
		assertEquals("Lunch with Acme", text(edit, R.id.name).getText().toString());
		text(edit, R.id.name).setText("Lunch with Zenith");
		edit.findViewById(R.id.done_btn).performClick();
		assertTrue(UserDatabase.queryHasResults(edit, "SELECT rowid FROM userScheduleItems WHERE name = 'Lunch with Zenith'", null));

		view.onLongPress(at(11.5));
		// In the long-press menu, item 0 opens the entry and item 1 deletes the user item.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(3, shadowOf(schedule).getNextStartedActivity().getLongExtra("id", 0));
		view.onLongPress(at(12.1));
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertFalse(UserDatabase.queryHasResults(schedule, "SELECT rowid FROM userScheduleItems WHERE name = 'Lunch with Zenith'", null));

		days.setSelection(1);
		// The spinner's selection callback is posted, so the main looper is idled before
		// redrawing.
		shadowOf(Looper.getMainLooper()).idle();
		view.draw(new Canvas());
		view.onSingleTapUp(at(9.5));
		// On day 1 the keynote (schedule 1) sits at 9.5.
		assertEquals(1, shadowOf(schedule).getNextStartedActivity().getLongExtra("id", 0));
		// A bookmarked session that a later sync removed opens nothing.
		UserDatabase.getDatabase(schedule).execSQL("UPDATE userScheduleItems SET scheduleServerId = 'E99'");
		view.onSingleTapUp(at(9.5));
		assertNull(shadowOf(schedule).getNextStartedActivity());
	}
}
