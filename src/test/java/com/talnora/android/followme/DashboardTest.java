/*
 * Robolectric tests of what the user reaches after the first sync: the HTML dashboard drawn by
 * ScreenRenderer, the grid-based Main used when the "screens" feature is off, full-screen ad
 * landing pages, and the special offers list. home launches LaunchScreen, then waits both for its
 * next screen and for the three ads' banners to be cached, so the banner markup is settled. links
 * pulls app links out of the page, started reports and consumes what an activity launched, and
 * searched tells whether search was requested. changeShow and StubServer.extraSql alter the served
 * show before the sync.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

public class DashboardTest extends StubbedShow {

	/** The screen LaunchScreen opens after the first sync, once the ads' banners are cached. */
	static Activity home(String... extras) throws Exception {
		LaunchScreen screen = launch(extras);
		// idleUntil keeps idling until LaunchScreen has started its next screen.
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		for (String ad : new String[] { "ad_acme_banner_320x55", "ad_bio_banner_320x55", "ad_zenith_coupon_320x55" }) {
			// Each banner must be in the local image cache, or the dashboard could render it
			// without its image.
			idleUntil(() -> ImageCaching.localURLForURL(screen, FILES + ad + ".png", false) != null);
		}
		return next(screen);
	}

	/** The app links of one kind of block ("button", "alert") in page order. */
	static List<String> links(String html, String block) {
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("class=\"" + block + "\" onclick=\"document.location=&quot;(.*?)&quot;").matcher(html);
		while (m.find()) {
			links.add(m.group(1).replace("\\/", "/").replace("&amp;", "&"));
		}
		return links;
	}

	/** True once the activity asked for the search dialog (Activity.startSearch made its SearchManager). */
	static boolean searched(Activity a) {
		// Reads Activity's private field through reflection, since the started search shows no
		// other sign here.
		return ReflectionHelpers.getField(a, "mSearchManager") != null;
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started, the data URI for an intent without a component,
		// and otherwise the class name stripped up to its last dot, so ".AlertDetail" gives
		// "AlertDetail"; getNextStartedActivity consumes the intent, so each call sees the next
		// launch.
		return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void dashboardShowsItsBlocksAndItsActionBarActs() throws Exception {
		ScreenRenderer dash = (ScreenRenderer)home("no_delay");
		String html = html(dash);
		// The banner can be any of the rotating ads, so either offer AD1 or AD3 or exhibitor 1002
		// is accepted.
		assertTrue(html.matches(".*<div class=\"banner\" id=\"banner\"><a href=\"test-show://(offer\\?offer=AD[13]|exhibitor\\?exhibitor=1002)\"><img .*"));
		assertTrue(html.contains("<p>Welcome to the show. Browse the Exhibitors and Sessions below.</p>"));
		assertEquals("[test-show://alert?alert=A2, test-show://alert?alert=A1]", links(html, "alert").toString());
		List<String> buttons = links(html, "button");
		assertEquals("[test-show://events, test-show://exhibitors, test-show://schedule, test-show://entertainment]", buttons.subList(0, 4).toString());
		// The first four buttons are checked by name, and the rest only by count.
		assertEquals(21, buttons.size());
		// Links for sections the show has switched off must not appear.
		assertFalse(html.contains("://messages") || html.contains("://abstracts") || html.contains("://barcodeScanner"));
		FMUriLauncher.launchUri(dash, Uri.parse(links(html, "alert").get(0)));
		assertEquals("AlertDetail", started(dash));
		FMUriLauncher.launchUri(dash, Uri.parse(html.replaceAll(".*id=\"banner\"><a href=\"(.*?)\".*", "$1")));
		assertTrue(started(dash).matches("FullScreenAdView|ExhibitorDetail"));

		// Action bar items by index: 0 opens Settings, 1 re-syncs with force_sync, 2 asks for
		// search.
		press(dash, 0);
		assertEquals("Settings", started(dash));
		press(dash, 1);
		assertTrue(shadowOf(dash).getNextStartedActivity().getBooleanExtra("force_sync", false));
		// Checked before the third press, so the search is known to come from that press.
		assertFalse(searched(dash));
		press(dash, 2);
		assertTrue(searched(dash));
	}

	@Test
	public void dashboardPatchesNewAlertsOnResumeAndRotatesItsBanner() throws Exception {
		LaunchScreen screen = launch("no_delay");
		// Built from LaunchScreen's own intent through a controller, so the test can drive pause
		// and resume.
		ActivityController<ScreenRenderer> dash = Robolectric.buildActivity(ScreenRenderer.class, next(screen).getIntent()).setup();
		ShadowWebView page = shadowOf(dash.get().webView);
		dash.pause().resume();
		// A resume with no new alerts loads nothing into the page.
		assertNull(page.getLastLoadedUrl());
		// The date is in epoch seconds, one minute back, so the alert counts as current.
		FMDatabase.getDatabase(screen).execSQL("INSERT INTO conferenceAlerts (serverId, status, date, android) VALUES ('A9', 'Shuttle buses delayed', ?, 1)",
			new Object[] { System.currentTimeMillis() / 1000 - 60 });
		dash.pause().resume();
		// New alerts are patched into the loaded page through JavaScript instead of reloading it.
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:$('.alerts').html("));
		assertTrue(page.getLastLoadedUrl().contains("Shuttle buses delayed"));

		// A one-second banner period takes effect after the sync and a restart of the screen.
		changeShow("values", new JSONObject().put("banner_refresh_period", 1));
		sync();
		dash.pause().stop().start().resume();
		// The banner is swapped in place through JavaScript, like the alerts.
		idleUntil(() -> page.getLastLoadedUrl().startsWith("javascript:$('#banner').html("));
		assertTrue(page.getLastLoadedUrl().contains("<img src="));
		// The jQuery these updates call is packaged with the app, where the page loads it.
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("src=\"file:///android_asset/jquery.js\""));
		assertTrue(new String(dash.get().getAssets().open("jquery.js").readAllBytes()).startsWith("/*! jQuery v3.7.1 "));
	}

	@Test
	public void withoutAScreensRowTheBundledDashboardShowsAndSwitchedOffFeaturesHide() throws Exception {
		// With no screens row, the dashboard bundled with the app is used.
		StubServer.extraSql = "DELETE FROM screens";
		changeShow("features", new JSONObject());
		changeShow("twitter_hash_tag", "");
		ScreenRenderer dash = (ScreenRenderer)home("no_delay");
		// Twitter and the switched-off features are missing; the hunt link carries the hunt's
		// serverId.
		assertEquals("[events, exhibitors, schedule, speakers, places, localPlaces, alerts, library, downloads, documents, dailies, pressCenter, offers,"
			+ " hunt?hunt=7972b11da60c5d175a54392b02fa65da, profile]", links(html(dash), "button").toString().replace("test-show://", ""));
		press(dash, 0);
		// On this dashboard the first action bar item restarts LaunchScreen.
		assertEquals("LaunchScreen", started(dash));
		press(dash, 1); // search follows the sync button when the screen has no right button
		assertTrue(searched(dash));
		// An unknown screen name makes ScreenRenderer finish.
		assertTrue(start(ScreenRenderer.class, new Intent().putExtra("name", "nosuch")).isFinishing());
	}

	@Test
	public void everyDashboardButtonOpensItsTarget() throws Exception {
		ScreenRenderer dash = (ScreenRenderer)home("no_delay");
		StringBuilder opened = new StringBuilder();
		for (String link : links(html(dash), "button")) {
			FMUriLauncher.launchUri(dash, Uri.parse(link));
			Intent i = shadowOf(dash).peekNextStartedActivity();
			// Every link must resolve to an activity declared by the app or the platform.
			assertNotNull(link, dash.getPackageManager().resolveActivity(i, 0));
			opened.append(' ').append(started(dash));
		}
		// Events opens Tracks because the show has tracks; two buttons both open ShowDocuments.
		assertEquals(" Tracks ExhibitorCategories MySchedule Events Speakers Places LocalPlaceCategories Alerts ShowDocuments ShowDocuments Downloads Library"
			+ " PressCenterList SpecialOffers Twitter News Videos Photos Friends TreasureHunt LaunchScreen", opened.toString());
	}

	static Main main(int period) throws Exception {
		// Turning "screens" off makes home return Main; the period in seconds sets how often the
		// banner rotates.
		changeShow("features", new JSONObject().put("screens", false).put("EventFiltering", true));
		changeShow("values", new JSONObject().put("banner_refresh_period", period));
		return (Main)home("no_delay");
	}

	static int adViews(Context ctx) {
		// Each banner shown adds an 'Ad View' row, so the count tracks rotations.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userStatistics WHERE action = 'Ad View'", null);
		int views = c.getCount();
		c.close();
		return views;
	}

	static void touch(View v, float x, float y) {
		// Only a down event is sent; the landing page reacts to it alone.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void mainShowsSectionsWithDataAlertsAndSearch() throws Exception {
		// Deleting all books is expected to keep Library out of the section list.
		StubServer.extraSql = "DELETE FROM books";
		Main main = main(30);
		GridView grid = (GridView)main.findViewById(R.id.navigation);
		StringBuilder sections = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++) {
			sections.append(main.getString((Integer)grid.getItemAtPosition(i))).append(',');
		}
		assertEquals("My Schedule,Events,Entertainment,Speakers,Exhibitors,Maps,Local Places,Show Documents,Show Dailies,Alerts,Twitter,Videos,Photos,"
			+ "Downloads,Press Center,Treasure Hunt,", sections.toString());
		grid.performItemClick(null, 0, 0);
		assertEquals("MySchedule", started(main));

		ListView alerts = (ListView)main.findViewById(R.id.alerts);
		assertEquals(2, alerts.getAdapter().getCount());
		alerts.performItemClick(null, 0, alerts.getItemIdAtPosition(0));
		Activity alert = next(main);
		assertEquals(AlertDetail.class, alert.getClass());
		// Row 0 is the alert with rowid 2, so the newer alert comes first.
		assertEquals(2, alert.getIntent().getLongExtra("id", 0));

		// The hardware search key asks for search just as the action bar does.
		main.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertTrue(searched(main));
	}

	@Test
	public void mainBannerRotatesAndOpensItsLandingPage() throws Exception {
		Main main = main(1);
		View banner = main.findViewById(R.id.banner_view);
		assertEquals(View.VISIBLE, banner.getVisibility());
		int views = adViews(main);
		// With a one-second period, two more views show the banner rotating without user action.
		idleUntil(() -> adViews(main) > views + 1);
		assertEquals(views + 2, adViews(main));
		// Rotates until the current ad has a landing page, so the click below has something to
		// open.
		while (main.currentAd.landingPageURL.length() == 0) {
			main.refreshAd();
		}
		banner.performClick();
		FullScreenAdView ad = (FullScreenAdView)next(main);
		assertEquals(main.currentAd.serverId, ad.ad.serverId);
	}

	@Test
	public void mainOptionsMenuItemsAct() throws Exception {
		Main main = main(30);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Menu item 3's title carries the show's name.
		assertEquals("About Tristar Show 2011", menu.findItem(3).getTitle().toString());
		shadowOf(main).clickMenuItem(2);
		// Item 2 opens the about page as a web address rather than an app screen.
		assertEquals("http://m.vendor.example/aua11/about/android", started(main));
		shadowOf(main).clickMenuItem(3);
		assertEquals("http://www.vendor.example/aua11/iphone/show.html", started(main));
		shadowOf(main).clickMenuItem(5);
		assertEquals("MyProfile", started(main));
		shadowOf(main).clickMenuItem(1);
		assertEquals("LaunchScreen", started(main));
		// Item 1 goes back to LaunchScreen and finishes Main.
		assertTrue(main.isFinishing());
	}

	@Test
	public void landingPageRegionsOpenTheBoothLinksAndAppTargets() throws Exception {
		Activity home = home("no_delay");
		FullScreenAdView acme = (FullScreenAdView)open(home, "test-show://offer?offer=AD1");
		View page = acme.findViewById(R.id.image);
		// The touch coordinates below assume this 320-pixel-wide page.
		assertEquals(320, page.getWidth());
		touch(page, 100, 100);
		// The upper part of the page is not a region, so nothing opens.
		assertNull(started(acme));
		touch(page, 80, 350);
		Activity booth = next(acme);
		assertEquals(ExhibitorDetail.class, booth.getClass());
		// The lower left region opens the ad's exhibitor, rowid 1.
		assertEquals(1, booth.getIntent().getLongExtra("id", 0));
		touch(page, 240, 350);
		// The lower right region opens the offer's web page.
		assertEquals("http://www.acme-medical.example/offer", started(acme));
		// A later sync dropped the ad's exhibitor: its booth region opens nothing.
		FMDatabase.getDatabase(acme).execSQL("DELETE FROM exhibitors WHERE rowid = 1");
		// With exhibitor 1 gone the same touch starts nothing, and nothing fails.
		touch(page, 80, 350);
		assertNull(started(acme));

		FullScreenAdView zenith = (FullScreenAdView)open(home, "test-show://offer?offer=AD3");
		page = zenith.findViewById(R.id.image);
		touch(page, 160, 100);
		assertNull(started(zenith));
		touch(page, 160, 350);
		// AD3's lower region opens an app target, the exhibitor categories, rather than a booth.
		assertEquals("ExhibitorCategories", started(zenith));
	}

	@Test
	public void specialOffersListLiveAdsAndOpenTheirLandingPages() throws Exception {
		Activity home = home("no_delay");
		SpecialOffers offers = (SpecialOffers)open(home, "test-show://offers");
		ListView list = offers.getListView();
		// All three live ads are listed.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The offer in row 1 opens nothing.
		assertNull(started(offers));
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		// Row 0 opens its cached landing image as a data URI.
		assertEquals(FILES + "ad_acme_landing_320x417.png", started(offers));
	}
}
