/*
 * Tests the launch screen: first-launch sync and the dashboard, the cached sponsor splash, the
 * race between the splash delay and a slow sync result, a show without screens, an unreachable
 * server, optional and required updates, forced and cancelled refreshes, locked handouts, alert
 * notifications, localization and the navigation sections. Each test sets StubServer's static
 * fields before launching, and launch takes option strings such as "no_delay" and "force_sync".
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class LaunchScreenTest extends StubbedShow {
	/**
	 * Sponsor image the stub server provides; once cached, later launches show it.
	 */
	static final String SPONSOR = "http://m.mobile-guide.example/aua11/files/sponsor_launch.png";

	@Test
	public void firstLaunchSyncsAndOpensTheDashboardWithAds() throws Exception {
		LaunchScreen screen = launch();
		assertEquals(ScreenRenderer.class, next(screen).getClass());
		assertTrue(FMDatabase.isValidDatabase(screen));
		// The first sync sends an empty data_version.
		assertTrue(StubServer.requests.toString().contains("GET m.mobile-guide.example/aua11/android/sync?app_version=1&data_version=&"));
		assertTrue(AdEngine.queryHasResults(screen, "SELECT rowid FROM ads WHERE serverId = 'AD1' AND live <> 0", null));
		// Ad 1 yields two clickable rectangles.
		assertEquals(2, AdEngine.getAdRects(screen, AdEngine.load(screen, 1)).length);

		// The next start skips the fresh sync and shows the cached sponsor image.
		idleUntil(() -> ImageCaching.imageForURL(screen, SPONSOR, false) != null);
		// Cleared so the assertion below can show that the second launch made no sync request.
		StubServer.requests.clear();
		LaunchScreen again = launch();
		ImageView image = (ImageView)again.findViewById(R.id.image);
		Object splash = image.getDrawable();
		assertEquals(ScreenRenderer.class, next(again).getClass());
		// The sponsor image replaced the splash drawable.
		assertNotSame(splash, image.getDrawable());
		assertFalse(StubServer.requests.toString().contains("/android/sync"));
	}

	@Test
	public void splashDelayEndingWhileTheSyncResultIsHandledLaunchesOnce() throws Exception {
		// A first launch builds the show database, so the next start only needs a background sync.
		next(launch("no_delay"));
		// The next start's sync result waits 2 s for the busy show database; the splash delay (0.5 s,
		// or 1 s with the sponsor image) ends meanwhile.
		LaunchScreen screen = Robolectric.buildActivity(LaunchScreen.class, new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class))
			.create().start().postCreate(null).resume().get();
		// The latch lets the main thread wait until the transaction is open, so the sync result
		// meets a locked database.
		CountDownLatch busy = new CountDownLatch(1);
		new Thread(() -> {
			SQLiteDatabase db = FMDatabase.getDatabase(screen);
			db.beginTransaction();
			busy.countDown();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			db.endTransaction();
		}).start();
		busy.await();
		// Waits for the first launched activity, then lets another 500 ms and the looper run so a
		// second launch would have time to appear.
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScreenRenderer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Exactly one activity was started.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void showWithoutScreensOpensMain() throws Exception {
		// With screens turned off in the features, launch opens Main.
		changeShow("features", new JSONObject().put("screens", false));
		assertEquals(Main.class, next(launch("no_delay")).getClass());
	}

	@Test
	public void unreachableServerOnFirstLaunchAsksForInternetAndMailsTheLog() throws Exception {
		StubServer.down = true;
		LaunchScreen screen = launch();
		AlertDialog dialog = dialog();
		assertEquals("Internet is required to initialize this app", shadowOf(dialog).getTitle());
		// The negative button mails the sync log, which records the HTTP 503 from the down server,
		// and the screen finishes.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Uri mail = shadowOf(screen).getNextStartedActivity().getData();
		assertEquals("mailto", mail.getScheme());
		assertTrue(Uri.decode(mail.toString()).contains("HTTP 503"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void optionalUpdateContinuesOnNotNow() throws Exception {
		// Version 2 is newer than the app_version=1 the sync reports.
		StubServer.currentAppVersion = 2;
		LaunchScreen screen = launch();
		AlertDialog dialog = dialog();
		assertEquals("An update is available", shadowOf(dialog).getTitle());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ScreenRenderer.class, next(screen).getClass());
	}

	@Test
	public void requiredUpdateOffersOnlyDownload() throws Exception {
		StubServer.currentAppVersion = 2;
		StubServer.requiredAppVersion = 2;
		LaunchScreen screen = launch("no_delay");
		AlertDialog dialog = dialog();
		assertEquals("An update is required", shadowOf(dialog).getTitle());
		// A required update hides the negative button, so only Download is left.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		// Download opens a view intent but the screen stays open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void forcedRefreshDownloadsChangedData() throws Exception {
		next(launch("no_delay"));
		StubServer.dataVersion = 2;
		StubServer.extraSql = "UPDATE shows SET name = 'Renamed Show'";
		LaunchScreen screen = launch("force_sync", "no_delay");
		assertEquals(ScreenRenderer.class, next(screen).getClass());
		assertTrue(SyncEngine.downloadedUpdates());
		assertTrue(FMDatabase.queryHasResults(screen, "SELECT rowid FROM shows WHERE name = 'Renamed Show'", null));
	}

	@Test
	public void backDuringARefreshKeepsTheOldData() throws Exception {
		next(launch("no_delay"));
		StubServer.dataVersion = 2;
		StubServer.extraSql = "UPDATE shows SET name = 'Renamed Show'";
		// A 1000 ms delay keeps the refresh running while the progress dialog is shown and
		// dismissed with back.
		StubServer.delay = 1000;
		LaunchScreen screen = launch("force_sync", "no_delay");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertEquals(ScreenRenderer.class, next(screen).getClass());
		// Cancelling keeps the old data and writes "cancelled" to the sync log.
		assertFalse(SyncEngine.downloadedUpdates());
		assertFalse(FMDatabase.queryHasResults(screen, "SELECT rowid FROM shows WHERE name = 'Renamed Show'", null));
		assertTrue(SyncEngine.getSyncLog().contains("cancelled"));
	}

	@Test
	public void lockedHandoutAsksForACodeAndAsksAgainWhenRefused() throws Exception {
		// Locks exhibitor handouts, so the download dialog asks for an unlock code first.
		changeShow("locked_features", new JSONArray().put("exhibitorHandouts"));
		LaunchScreen screen = launch("no_delay");
		next(screen);
		ExhibitorDetail.handleHandoutAction(screen, "http://m.mobile-guide.example/aua11/files/acme_catalog.pdf");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog unlock = dialog();
		((EditText)unlock.findViewById(R.id.unlock_code)).setText("1234");
		click(unlock, AlertDialog.BUTTON_POSITIVE);
		// The code is checked with a request naming the feature and the code.
		assertTrue(StubServer.requests.contains("GET m.apps.example/aua11/unlock/exhibitorHandouts/1234"));
		// A refused code brings up a new dialog and adds no download.
		assertNotSame(unlock, dialog());
		assertTrue(dialog().isShowing());
		assertFalse(UserDatabase.queryHasResults(screen, "SELECT rowid FROM userDownloads", null));
	}

	@Test
	public void alertAlarmStartsTheAlertServiceWhichNotifiesOnlyAnAlertTheAppDoesNotKnow() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A1 is stored as the latest known alert.
		ctx.getSharedPreferences("Prefs", 0).edit().putString("LatestAlertId", "A1").commit();
		// Cleared before the boot broadcast, after which an alarm is expected to be scheduled.
		AlertBootReceiver.installed = false;
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE));
		// Firing the scheduled alarm starts AlertService with the intent used below.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent check = shadowOf((Application)ctx).getNextStartedService();
		assertEquals(AlertService.class.getName(), check.getComponent().getClassName());
		NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		AlertService service = Robolectric.buildService(AlertService.class, check).create().get();
		// The first check posts one notification; after cancelAll, a second check with the same
		// alert posts none.
		service.onHandleIntent(check);
		assertEquals(1, shadowOf(manager).size());
		manager.cancelAll();
		service.onHandleIntent(check);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void showRecordLocalizesPagesAndSwitchesSections() throws Exception {
		Activity dash = dashboard();
		assertEquals("Speakers", SyncEngine.localizeString(dash, "Speakers"));
		// %%Events%% in the default text is replaced by the show's name for events, Sessions.
		assertEquals("No Sessions yet", SyncEngine.localizeString(dash, "noEvents", "No %%Events%% yet"));
		// The show's own exhibitor template, with its %%Events%% heading localized.
		assertTrue(html(open(dash, "test-show://exhibitor?exhibitor=1001")).contains("<h2>Sessions</h2>"));
		assertTrue(sections().getPosition(R.string.treasure_hunt) >= 0);
		changeShow("features", new JSONObject().put("treasureHunt", false));
		sync();
		// Once a sync applies features without treasureHunt, that section is gone from the grid.
		assertEquals(-1, sections().getPosition(R.string.treasure_hunt));
	}

	static NavigationAdapter sections() {
		// Starts Main and reads its navigation grid's adapter, so each call reflects the current
		// features.
		return (NavigationAdapter)((GridView)start(Main.class, new Intent()).findViewById(R.id.navigation)).getAdapter();
	}
}
