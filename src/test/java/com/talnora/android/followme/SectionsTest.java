/*
 * Tests the library, alerts, settings and profile, and search screens, each opened from a fresh
 * dashboard through app links or list rows. The two text helpers read a TextView's text by id, one
 * from a whole screen and one from a row view. The other helpers come from StubbedShow. Search is
 * started as the system search dialog would start it, after checking that the manifest routes
 * ACTION_SEARCH to the results screen.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SectionsTest extends StubbedShow {

	static String text(Activity a, int id) {
		// The decor view holds the whole window, so any id in the screen's layout is found.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void libraryListsBooksAndABookShowsItsLinks() throws Exception {
		Library library = (Library) open(dashboard(), "test-show://library");
		// Row 0's caption, read from the laid-out row.
		assertEquals("Journal of Clinical Urology", text(view(library, 0), R.id.caption));
		BookDetail book = (BookDetail) row(library, 1);
		String page = html(book);
		assertTrue(page, page.contains("<h1>Urology Pocket Handbook</h1>") && page.contains("<a href=\"http://ebooks.example/handbook\">E-book Edition</a>"));
		// A web link followed on the book page starts an activity viewing that URL.
		book.shouldOverrideUrlLoading(book.webView, "http://publisher.example/handbook");
		assertEquals("http://publisher.example/handbook", shadowOf(book).getNextStartedActivity().getDataString());
	}

	@Test
	public void alertsListSentAlertsOnlyAndOpenTheirDetail() throws Exception {
		Alerts alerts = (Alerts) open(dashboard(), "test-show://alerts");
		// Two rows, the sent alerts only.
		assertEquals(2, alerts.getListView().getCount());
		assertEquals("Keynote recording available", text(view(alerts, 0), R.id.caption));
		AlertDetail welcome = (AlertDetail) row(alerts, 1);
		assertEquals("Welcome to Tristar Show 2011", text(welcome, R.id.title));
		// Only the "Sent at " prefix of the date is checked.
		assertTrue(text(welcome, R.id.date).startsWith("Sent at "));
		assertEquals("Registration opens at 7:00 AM in the main lobby.\nUpdates: http://m.mobile-guide.example/aua11", text(welcome, R.id.description));
		// The web address in the description becomes a link, so there is exactly one URL span.
		assertEquals(1, ((TextView) welcome.findViewById(R.id.description)).getUrls().length);
	}

	@Test
	public void settingsOpenTheProfileWhichSavesAndReloads() throws Exception {
		Settings settings = (Settings) open(dashboard(), "test-show://settings");
		assertEquals(3, settings.getListView().getCount());
		MyProfile profile = (MyProfile) row(settings, 1);
		((EditText) profile.findViewById(R.id.firstname)).setText("Pat");
		((EditText) profile.findViewById(R.id.lastname)).setText("Lee");
		((EditText) profile.findViewById(R.id.email)).setText("pat@example.com");
		((EditText) profile.findViewById(R.id.company)).setText("Lee Urology");
		// Done saves the fields and closes the profile.
		profile.findViewById(R.id.done_btn).performClick();
		assertTrue(profile.isFinishing());
		assertTrue(MyProfile.profileFilledOut(profile));
		// Reopening shows the saved company, and the phone, never set, is empty.
		MyProfile again = (MyProfile) row(settings, 1);
		assertEquals("Lee Urology", text(again, R.id.company));
		assertEquals("", text(again, R.id.phone));

		// Clicks row 2 with position and id both 2, which starts a mailto intent.
		settings.getListView().performItemClick(view(settings, 2), 2, 2);
		Uri mail = shadowOf(settings).getNextStartedActivity().getData();
		assertEquals("mailto", mail.getScheme());
		// The mail URI is encoded, and decoding shows its subject.
		assertTrue(Uri.decode(mail.toString()).contains("subject=Check out the app for Tristar Show 2011"));
	}

	@Test
	public void searchFindsEveryKindAndOpensEach() throws Exception {
		// Opens the dashboard first, so the first sync has loaded the show data that the search
		// reads.
		dashboard();
		// What the search dialog sends, to the screen the manifest names for it.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ce");
		assertEquals(FMSearchableActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(search, 0).activityInfo.name);
		FMSearchableActivity results = start(FMSearchableActivity.class, search);
		// "ce" matches six rows, spread over exhibitors, speakers, events and local places.
		assertEquals(6, results.getListView().getCount());
		assertEquals(ExhibitorDetail.class, row(results, 0).getClass());
		assertEquals("Dr. Alice Morgan", text(view(results, 1), android.R.id.text1));
		assertEquals(SpeakerDetailHTML.class, row(results, 1).getClass());
		EventDetail event = (EventDetail) row(results, 2);
		// Row 2 opens the event with id 3.
		assertEquals(3, event.getIntent().getLongExtra("id", 0));
		LocalPlaceDetail hotel = (LocalPlaceDetail) row(results, 4);
		assertEquals("Seaport Hotel", text(hotel, R.id.title));
	}
}
