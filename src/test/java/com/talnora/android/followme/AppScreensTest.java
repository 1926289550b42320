/*
 * Robolectric tests that drive Main's navigation grid against the stubbed show and follow each
 * screen it opens. main syncs and then starts Main, section clicks a grid item by its R.string id,
 * clickRow taps a visible list row and returns its label, and enter types a hunt code and reads
 * the resulting alert. The tests cover tracks leading to filtered events, the fall back to Events
 * when the show has no tracks, the profile prompt before Friends, message sender links, and the
 * hunt's one-time record. StubServer.extraSql is set before main() so that its sync sees the
 * change.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Main's sections that open app screens: tracks, friends and messages, the treasure hunt. */
public class AppScreensTest extends StubbedShow {

	/** Main after the first sync, as the user reaches it. */
	static Main main() throws Exception {
		// The sync runs first so that Main starts with the show's data already in place.
		sync();
		return start(Main.class, new Intent());
	}

	/** Clicks Main's section of that name (R.string id). */
	static void section(Main main, int name) {
		GridView grid = (GridView)main.findViewById(R.id.navigation);
		// The position is looked up by string id, so the click does not rely on where the section
		// sits in the grid.
		grid.performItemClick(null, ((NavigationAdapter)grid.getAdapter()).getPosition(name), 0);
	}

	/** Clicks the list's row as the user would; returns the row's text (caption or text1). */
	static String clickRow(Activity list, int position) {
		ListView view = (ListView)list.findViewById(android.R.id.list);
		// getChildAt counts visible children only, so this works for rows on screen; the tests use
		// row 0.
		View row = view.getChildAt(position);
		// The adapter's item id is passed as the click id; for the cursor-backed Tracks list that
		// is the rowid that becomes "trackId".
		view.performItemClick(row, position, view.getAdapter().getItemId(position));
		TextView text = (TextView)row.findViewById(R.id.caption);
		// Rows with a caption view use it; simple_list_item_1 rows such as Tracks' only have
		// text1.
		return (text != null ? text : (TextView)row.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void eventsOpenTracksAndATrackListsItsEvents() throws Exception {
		Main main = main();
		section(main, R.string.events);
		Tracks tracks = (Tracks)next(main);
		// Row 0 is the first title in upper(title) order.
		assertEquals("Clinical Research", clickRow(tracks, 0));
		Events events = (Events)next(tracks);
		List<Object> titles = new ArrayList<Object>();
		// Flattens every child of every group in order, so the assertion checks both which events
		// the track holds and their order.
		for (int g = 0; g < events.getGroupCount(); g++) {
			for (int c = 0; c < events.getChildrenCount(g); c++) {
				titles.add(events.getChild(g, c));
			}
		}
		assertEquals(Arrays.asList("Opening Keynote: The Future of Urology", "Robotic Surgery Update", "Stone Disease Panel"), titles);
	}

	@Test
	public void eventsOpenTheEventListWhenTheShowHasNoTracks() throws Exception {
		// With the tracks table empty, the Events section skips Tracks.
		StubServer.extraSql = "DELETE FROM tracks";
		Main main = main();
		section(main, R.string.events);
		assertEquals(Events.class, next(main).getClass());
	}

	@Test
	public void friendsWaitForTheProfileThenListFriendsAndAMessageLinksItsSender() throws Exception {
		Main main = main();
		ContentValues friend = new ContentValues();
		friend.put("serverId", "F7");
		friend.put("firstName", "Dana");
		friend.put("lastName", "Fields");
		friend.put("company", "Acme Medical");
		long rowid = UserDatabase.getDatabase(main).insert("friends", null, friend);
		section(main, R.string.friends);
		// An empty profile gives a dialog first, and no activity is started yet.
		AlertDialog empty = dialog();
		assertEquals("Profile Empty", shadowOf(empty).getTitle());
		assertNull(shadowOf(main).peekNextStartedActivity());

		// The dialog's neutral button leads to MyProfile.
		click(empty, AlertDialog.BUTTON_NEUTRAL);
		MyProfile profile = (MyProfile)next(main);
		((EditText)profile.findViewById(R.id.firstname)).setText("Pat");
		((EditText)profile.findViewById(R.id.lastname)).setText("Lee");
		((EditText)profile.findViewById(R.id.email)).setText("pat@example.com");
		profile.findViewById(R.id.done_btn).performClick();
		// Once the profile has a name and email, the same section opens Friends.
		section(main, R.string.friends);
		Friends friends = (Friends)next(main);
		assertEquals("Dana Fields", clickRow(friends, 0));
		Activity detail = next(friends);
		// The friend's rowid from the insert reaches the detail screen as the "id" extra.
		assertEquals(rowid, detail.getIntent().getLongExtra("id", 0));
		assertTrue(html(detail).contains("<h1>Dana Fields</h1>"));

		ContentValues message = new ContentValues();
		message.put("fromAttendeeId", "F7");
		message.put("subject", "Lunch?");
		message.put("message", "Meet at booth 101.");
		message.put("date", 1300000000);
		UserDatabase.getDatabase(main).insert("userMessages", null, message);
		Messages messages = (Messages)open(main, "test-show://messages");
		assertEquals("Lunch?", clickRow(messages, 0));
		MessageDetail read = (MessageDetail)next(messages);
		Matcher sender = Pattern.compile("href=\"(friend://[^\"]+)\"").matcher(html(read));
		assertTrue(sender.find());
		tap(read, sender.group(1));
		// Following the link opens the same friend row that was inserted above.
		assertEquals(rowid, next(read).getIntent().getLongExtra("id", 0));

		// An exhibitor's message names no attendee; it shows all the same.
		message.remove("fromAttendeeId");
		// Removing fromAttendeeId and setting fromExhibitorId leaves the message with no attendee.
		message.put("fromExhibitorId", "1002");
		message.put("subject", "Demo today");
		message.put("date", 1300000100);
		UserDatabase.getDatabase(main).insert("userMessages", null, message);
		messages = (Messages)open(main, "test-show://messages");
		// Row 0 is expected to be this message, whose date is 100 higher.
		assertEquals("Demo today", clickRow(messages, 0));
		read = (MessageDetail)next(messages);
		assertTrue(html(read).contains("<h1>Demo today</h1>"));
		tap(read, "friend://");
		assertNull(shadowOf(read).getNextStartedActivity());
	}

	/** Enters a code on the hunt screen; returns the message shown. */
	static String enter(TreasureHunt hunt, String code) {
		((EditText)hunt.findViewById(R.id.pin)).setText(code);
		// Passing null is enough because submitClicked never reads its view.
		hunt.submitClicked(null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void treasureHuntRecordsARightCodeOnceAndRefusesOthers() throws Exception {
		// A second hunt with its own goal, so "OTHER9" is a real code that belongs to a different
		// hunt.
		StubServer.extraSql = "INSERT INTO hunts (serverId, name) VALUES ('H2', 'Other Hunt');\n"
			+ "INSERT INTO huntGoals (serverId, huntId, code, name) VALUES ('G9', 'H2', 'OTHER9', 'Elsewhere')";
		Main main = main();
		section(main, R.string.treasure_hunt);
		TreasureHunt hunt = (TreasureHunt)next(main);
		// Spaces and lower case are accepted because the code is trimmed and both sides are
		// upper-cased.
		assertEquals("You found: Acme Medical", enter(hunt, " acme101 "));
		// The same code in another case is the same goal, so it is reported as already found.
		assertEquals("You have already found this goal: Acme Medical", enter(hunt, "ACME101"));
		assertEquals("That code is not part of this hunt.", enter(hunt, "OTHER9"));
		assertEquals("That code is not part of this hunt.", enter(hunt, "WRONG"));
		// Exactly one row exists, for goal G1, holding the stored upper-case code.
		assertTrue(UserDatabase.queryHasResults(hunt, "SELECT rowid FROM completedGoals WHERE huntId = '7972b11da60c5d175a54392b02fa65da'"
			+ " AND goalId = 'G1' AND goalCode = 'ACME101' AND (SELECT count(*) FROM completedGoals) = 1", null));
	}
}
