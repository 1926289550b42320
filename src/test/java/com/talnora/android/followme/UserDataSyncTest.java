/*
 * Drives the app's account linking and user-data exchange against StubServer, which records each
 * request and each accepted userData body. The helpers fill the link dialog, check what reached
 * the stub, and read back the app's SQLite tables and shared preferences. Each test first puts
 * state in place (planted rows, stored credentials, bookmarks or ratings). It then runs one or
 * more syncs and compares what the stub received with what the device kept. The order of
 * received() entries follows the order of the sync() calls, so the indexes a test reads depend on
 * how many syncs came before.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.RatingBar;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

public class UserDataSyncTest extends StubbedShow {
	/**
	 * PASSWORD must equal the password in stubs/attendee.json, since the stub's signedIn compares
	 * against it; any other value gets {"error": true}.
	 */
	static final String EMAIL = "pat.rivera@example.com", PASSWORD = "tristar11";
	Context ctx;

	@Before
	public void app() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/** Types into the link dialog the screen shows and presses Link, which doesn't wait for the server. */
	static void link(String email, String password) throws Exception {
		AlertDialog d = dialog();
		((EditText)d.findViewById(R.id.email_address)).setText(email);
		((EditText)d.findViewById(R.id.password)).setText(password);
		// dispatch sleeps this many milliseconds before every answer, so the timing check below
		// tells a blocking click from one that returns at once.
		StubServer.delay = 2000;
		long start = System.currentTimeMillis();
		click(d, AlertDialog.BUTTON_POSITIVE);
		// A click that waited for the server would take the whole delay; a busy machine may take most of a second without it.
		assertTrue(System.currentTimeMillis() - start < StubServer.delay);
		// Restored so the test's later requests are answered without the wait.
		StubServer.delay = 0;
	}

	/** The account was posted over https (the sign-in stand-in refuses plain http), never in a URL. */
	static void linkedBy(String host) {
		// The expected entry is exactly the string dispatch records, which is method, host without
		// port, path and query. The second check covers every recorded URI, so the password must
		// have travelled only in the body.
		assertTrue(StubServer.requests.contains("POST " + host + "/aua11/android/linkAccount?device_id=null"));
		assertFalse(StubServer.requests.toString().contains(PASSWORD));
	}

	/**
	 * Row count of any query on the app's user database; the cursor is closed before returning.
	 */
	int count(String sql) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	SharedPreferences prefs(String name) {
		return ctx.getSharedPreferences(name, 0);
	}

	/**
	 * Stores credentials the way a linked account keeps them, without going through the dialog, so
	 * the next sync sends them.
	 */
	void account(String password) {
		prefs("FM_Profile").edit().putString("OnlineUsername", EMAIL).putString("OnlinePassword", password).commit();
	}

	/** What the stub received from this device, oldest first. */
	static List<JSONObject> received() {
		// Takes the first key's list, which assumes a single device has exchanged data. Index 0 is
		// the first accepted exchange.
		return StubServer.userDataByDevice.values().iterator().next();
	}

	@Test
	public void linkAccountFromMainImportsTheOnlineScheduleAfterRefusingWrongCredentials() throws Exception {
		changeShow("features", new JSONObject(StubServer.show).getJSONObject("features").put("screens", false));
		Main main = (Main)dashboard();
		// Counters planted so the test can show a refused link leaves them at 5 and a successful
		// one replaces them.
		prefs("Prefs").edit().putInt("SI", 5).putInt("EI", 5).commit();
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (name, isFromServer, synced) VALUES ('Old online item', 1, 1)");

		shadowOf(main).clickMenuItem(4);
		link(EMAIL, "wrong");
		// The stub answers {"error": true} to a wrong password, and the app shows an Error dialog
		// without storing anything, as the next three assertions check.
		assertEquals("Error", shadowOf(dialog()).getTitle());
		assertNull(prefs("FM_Profile").getString("OnlineUsername", null));
		assertEquals(5, prefs("Prefs").getInt("SI", 0));
		assertEquals(1, count("SELECT rowid FROM userScheduleItems"));

		shadowOf(main).clickMenuItem(4);
		link(EMAIL, PASSWORD);
		main = (Main)next(next(main));
		linkedBy("m.vendor.example");
		assertEquals(PASSWORD, prefs("FM_Profile").getString("OnlinePassword", null));
		assertEquals(0, count("SELECT rowid FROM userScheduleItems WHERE name = 'Old online item'"));
		// The stub sets SI to the length of the attendee's whole schedule list, so 2 here
		// regardless of the 5 the device held.
		assertEquals(2, prefs("Prefs").getInt("SI", 0));

		// My Schedule shows today's imported session (E3, 11:00-13:00); a tap opens it.
		ScheduleView day = (ScheduleView)open(main, "test-show://schedule").findViewById(R.id.schedule);
		// The width is fixed at 480 and the height left unspecified so the view chooses its own
		// height. Measure, layout and draw must all happen before the tap.
		day.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		day.layout(0, 0, 480, day.getMeasuredHeight());
		day.draw(new Canvas(Bitmap.createBitmap(480, day.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		// 44 dp per hour converted to pixels; at 160 dpi that is 44 px, at 240 dpi 66 px.
		float hour = 44 * ctx.getResources().getDisplayMetrics().densityDpi / 160f;
		// The tap is at x 200, twelve hour-heights down.
		day.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 12 * hour, 0));
		assertEquals(3, shadowOf((Activity)day.getContext()).getNextStartedActivity().getLongExtra("id", 0));
	}

	@Test
	public void onlineProfileLoginInSettingsLinksTheAccount() throws Exception {
		sync();
		Settings settings = start(Settings.class, new android.content.Intent());
		settings.onItemClick(settings.getListView(), null, 0, 0);
		link(EMAIL, PASSWORD);
		next(next(settings));
		// Settings links through a different host than Main does in the first test.
		linkedBy("m.showguide.example");
		assertEquals(EMAIL, prefs("FM_Profile").getString("OnlineUsername", null));
		// Imported rows carry isFromServer = 1 and synced = 1 and keep the server's ids.
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE isFromServer = 1 AND synced = 1 AND scheduleServerId = 'E6' AND name = 'Laparoscopy Hands-on Lab'"));
		assertEquals(1, count("SELECT rowid FROM userExhibitorTags WHERE isFromServer = 1 AND exhibitorServerId = '1002'"));
	}

	@Test
	public void friendsAndMessagesComeFromTheServerOnceEach() throws Exception {
		account(PASSWORD);
		Activity dash = dashboard();
		sync();
		ListActivity friends = (ListActivity)open(dash, "test-show://friends");
		assertEquals(2, friends.getListAdapter().getCount());
		assertEquals("Lee Brandt", ((Cursor)friends.getListAdapter().getItem(0)).getString(1));
		ListActivity messages = (ListActivity)open(dash, "test-show://messages");
		assertEquals(2, messages.getListAdapter().getCount());
		assertEquals("Billing workshop notes", ((Cursor)messages.getListAdapter().getItem(0)).getString(1));
		// The second sync neither repeats the messages nor imports the online schedule again.
		assertEquals(2, count("SELECT rowid FROM userScheduleItems WHERE isFromServer = 1"));
		// The second request carries SI 2. The stub's loop starts copying at index SI, so 2 of 2
		// items yields an empty scheduleItems answer.
		assertEquals(2, received().get(1).getInt("SI"));
	}

	@Test
	public void ratingBookmarkAndVisitReachTheServerOnce() throws Exception {
		sync();
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("event", "E1");
		ActivityController<EventDetail> controller = Robolectric.buildActivity(EventDetail.class, EventDetail.handleEventAction(ctx, event)).setup();
		EventDetail detail = controller.get();
		detail.onItemPressed(null, 0);
		detail.shouldOverrideUrlLoading(null, "rateschedule://");
		EventRating rating = (EventRating)next(detail);
		((RatingBar)rating.findViewById(R.id.overall_rating)).setRating(4);
		rating.onItemPressed(null, 0);
		// The activity is paused before the syncs that follow.
		controller.pause();
		sync();
		sync();
		// Index 0 is the sync at the start of the test, 1 carries the new data, and 2 must be
		// empty.
		JSONObject sent = received().get(1), again = received().get(2);
		assertEquals("4", sent.getJSONArray("ratings").getJSONObject(0).getString("rating"));
		// The rating date is in seconds since the epoch and must be within 60 of now.
		assertEquals(System.currentTimeMillis() / 1000.0, sent.getJSONArray("ratings").getJSONObject(0).getDouble("date"), 60);
		assertEquals("E1", sent.getJSONArray("scheduleItems").getJSONObject(0).getString("scheduleServerId"));
		assertTrue(sent.getJSONArray("statistics").toString().contains("\"action\":\"Event Detail\""));
		// A zero sum means none of the three lists was sent twice.
		assertEquals(0, again.getJSONArray("ratings").length() + again.getJSONArray("scheduleItems").length() + again.getJSONArray("statistics").length());
		assertEquals(1, count("SELECT rowid FROM userScheduleRatings WHERE uploaded = 1"));
	}

	@Test
	public void refusedExchangeChangesNothing() throws Exception {
		sync();
		// A wrong stored password makes the stub answer {"error": true} before it records the
		// request under the account.
		account("changed online");
		UserDatabase.rateSession(ctx, "E1", 3, 0, 0, 0, 0, 0, "");
		UserDatabase.logAction(ctx, "Opened Alerts");
		sync();
		assertTrue(StubServer.userDataByAccount.isEmpty());
		// After the refusal nothing is marked uploaded or cleared, and no friends or counters
		// arrive.
		assertEquals(1, count("SELECT rowid FROM userScheduleRatings WHERE uploaded = 0"));
		assertEquals(1, count("SELECT rowid FROM userStatistics"));
		assertEquals(0, count("SELECT rowid FROM friends"));
		assertEquals(0, prefs("Prefs").getInt("SI", 0));
	}

	@Test
	public void untaggedExhibitorIsSentAsADeletionThenDropped() throws Exception {
		sync();
		// The first toggle tags exhibitor 1, and the sync that follows sends it. The second toggle
		// untags it, and the third sync sends it as a deletion.
		UserDatabase.toggleExhibitorBookmark(ctx, 1);
		sync();
		UserDatabase.toggleExhibitorBookmark(ctx, 1);
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, 1));
		sync();
		// The third exchange sends local id 1 under its server id, 1001, flagged isDeleted "1".
		// Afterwards the row is gone locally.
		JSONObject tag = received().get(2).getJSONArray("exhibitorTags").getJSONObject(0);
		assertEquals("1001", tag.getString("exhibitorServerId"));
		assertEquals("1", tag.getString("isDeleted"));
		assertEquals(0, count("SELECT rowid FROM userExhibitorTags"));
	}
}
