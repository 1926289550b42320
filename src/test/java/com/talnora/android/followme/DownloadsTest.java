/*
 * Robolectric tests of the document download flow. List rows and HTML handout links open an action
 * dialog whose positive button changes from Download, to hidden while queued, to Open once
 * DownloadsManager marks the userDownloads row completed; DownloadsProvider then serves the file
 * at a content uri built from that rowid. serve restarts the service and polls the table until the
 * named files are complete, and emailDownloadOpen drives one dialog through Email, Download and
 * Open. setUp clears the static listener list before each test, and stop tears down whatever
 * service or screen the test left running.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class DownloadsTest extends StubbedShow {
	/**
	 * Authority prefix of the provider's uris; content(name) appends the file's rowid, giving the
	 * exact string the Open intent and the provider are expected to use.
	 */
	static final String CONTENT = "content://com.talnora.android.followme.tristar_aua11/";
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Held so stop and serve can destroy the running service; null when the test has not started
	 * one.
	 */
	ServiceController<DownloadsManager> service;
	/**
	 * Only set by the test that opens the Downloads screen, so stop checks it for null.
	 */
	ActivityController<Downloads> screen;

	@Before
	public void setUp() {
		// Registers pdf in the shadow MIME map, which the getType assertion in the resume test
		// expects to answer application/pdf.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// The listener list is static, so listeners added during an earlier test would otherwise
		// carry over into this one.
		DownloadsManager.downloadListeners.clear();
	}

	@After
	public void stop() {
		if (service != null) {
			service.destroy();
		}
		if (screen != null) {
			// The controller was brought to resumed by setup(), so it is paused before being
			// stopped.
			screen.pause().stop();
		}
	}

	/** (Re)starts the DownloadsManager, with the intent the app started it with if any, and waits until the files are downloaded. */
	void serve(String... names) throws Exception {
		if (service != null) {
			service.destroy();
		}
		// Takes the intent the app passed to startService, or null if it started none; each call
		// consumes one queued intent, so a later serve sees the next one.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(DownloadsManager.class, i).create().startCommand(0, 0);
		for (String name : names) {
			// Waits for each named file's row to reach completed = 1; with no names, serve only
			// starts the service and returns, leaving the caller to wait on something else.
			idleUntil(() -> UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ?", new String[] { FILES + name }));
		}
	}

	/**
	 * A Runnable that may throw, so taps can call methods declaring checked exceptions.
	 */
	interface Tap {
		void run() throws Exception;
	}

	/** The dialog that action shows. */
	static AlertDialog tap(Tap action) throws Exception {
		// Clears Robolectric's record of shown dialogs so the dialog read afterwards comes from
		// this action and not an earlier one.
		ShadowAlertDialog.reset();
		action.run();
		return dialog();
	}

	/** A tap on row pos of a list screen. */
	static Tap tapRow(ListActivity list, int pos) {
		return () -> {
			ListView lv = list.getListView();
			// Passes the row's view and adapter id, as a real tap on that row would.
			lv.performItemClick(view(list, pos), pos, lv.getItemIdAtPosition(pos));
		};
	}

	static String button(AlertDialog d, int which) {
		View b = d.getButton(which);
		// Returns null for a hidden button, which is how a queued download shows up: its dialog
		// has no visible positive button.
		return b.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) b).getText()) : null;
	}

	/** Email then Download on a fresh dialog, the service, then Open: returns the mail and the opened uri. */
	Uri[] emailDownloadOpen(Activity screen, String name, Tap tap) throws Exception {
		// Destroys any service from an earlier step and forgets it, so the download below only
		// happens when serve is called.
		stop();
		service = null;
		AlertDialog d = tap(tap);
		assertEquals("Download", button(d, AlertDialog.BUTTON_POSITIVE));
		// The neutral button is Email; the activity it starts carries the mailto uri returned
		// first.
		click(d, AlertDialog.BUTTON_NEUTRAL);
		Uri mail = shadowOf(screen).getNextStartedActivity().getData();
		// A fresh dialog is needed for each step; its positive button queues the download.
		click(tap(tap), AlertDialog.BUTTON_POSITIVE);
		// Queued but not yet fetched, so the new dialog hides its positive button.
		assertNull(button(tap(tap), AlertDialog.BUTTON_POSITIVE));
		serve(name);
		d = tap(tap);
		assertEquals("Open", button(d, AlertDialog.BUTTON_POSITIVE));
		click(d, AlertDialog.BUTTON_POSITIVE);
		// Open starts an ACTION_VIEW intent whose data is the second uri returned.
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return new Uri[] { mail, view.getData() };
	}

	/** The userDownloads row of that file. */
	long rowid(String name) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userDownloads WHERE url = ?", new String[] { FILES + name });
		// 0 when no row matches; tests use 0 to mean the download was never added or was removed.
		long rowid = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return rowid;
	}

	String content(String name) {
		return CONTENT + rowid(name);
	}

	/** The link on a page (its HTML) that contains the text. */
	static String link(HTMLView page, String text) {
		// Captures the whole href value that contains text, inside single or double quotes; text
		// goes into the regex unescaped, so regex characters in it would act as syntax.
		Matcher m = Pattern.compile("href=['\"]([^'\"]*" + text + "[^'\"]*)").matcher(html(page));
		assertTrue(m.find());
		// The page escapes ampersands as &amp;, and undoing that gives the url the page's WebView
		// handler would receive.
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	public void documentsAndDailiesDownloadThenOpenAndEmail() throws Exception {
		Activity dash = dashboard();
		ShowDocuments dailies = (ShowDocuments) open(dash, "test-show://dailies");
		assertEquals(2, dailies.getListView().getCount());
		ShowDocuments docs = (ShowDocuments) open(dash, "test-show://documents");
		assertEquals("What would you like to do with Exhibit Hall Guide?", shadowOf(tap(tapRow(docs, 0))).getTitle());
		Uri[] uris = emailDownloadOpen(docs, "exhibit_guide.pdf", tapRow(docs, 0));
		// The mailto uri is percent-encoded, so it is decoded before comparing its subject and
		// body.
		assertEquals("mailto:?subject=Exhibit Hall Guide&body=" + FILES + "exhibit_guide.pdf", Uri.decode(uris[0].toString()));
		assertEquals(content("exhibit_guide.pdf"), uris[1].toString());
	}

	@Test
	public void pressCenterListsPastItemsWithTheSameDialog() throws Exception {
		PressCenterList press = (PressCenterList) open(dashboard(), "test-show://pressCenter");
		assertEquals(2, press.getListView().getCount());
		assertEquals("New Stone Disease Guidelines Announced", ((TextView) view(press, 0)).getText());
		assertEquals("Tristar Show Opens With Record Attendance", ((TextView) view(press, 1)).getText());
		Uri[] uris = emailDownloadOpen(press, "press_opening.pdf", tapRow(press, 1));
		assertEquals("mailto:?subject=Tristar Show Opens With Record Attendance&body=" + FILES + "press_opening.pdf", Uri.decode(uris[0].toString()));
		assertEquals(content("press_opening.pdf"), uris[1].toString());
	}

	@Test
	public void handoutsOfAnExhibitorAndAnEventDownloadThenOpenAndEmail() throws Exception {
		Activity dash = dashboard();
		ExhibitorDetail acme = (ExhibitorDetail) open(dash, "test-show://exhibitor?exhibitor=1001");
		String link = link(acme, "acme_catalog");
		// A handout link is followed through shouldOverrideUrlLoading, the same path a tap in the
		// page's WebView takes.
		Uri[] uris = emailDownloadOpen(acme, "acme_catalog.pdf", () -> acme.shouldOverrideUrlLoading(acme.webView, link));
		assertEquals("mailto:?subject=Acme Product Catalog from Acme Medical&body=" + FILES + "acme_catalog.pdf", Uri.decode(uris[0].toString()));
		assertEquals(content("acme_catalog.pdf"), uris[1].toString());

		EventDetail keynote = (EventDetail) open(dash, "test-show://event?event=E1");
		String link2 = link(keynote, "handout");
		uris = emailDownloadOpen(keynote, "keynote_slides.pdf", () -> keynote.shouldOverrideUrlLoading(keynote.webView, link2));
		assertEquals("mailto:?subject=Keynote Slides from Opening Keynote: The Future of Urology&body=" + FILES + "keynote_slides.pdf", Uri.decode(uris[0].toString()));
		assertEquals(content("keynote_slides.pdf"), uris[1].toString());
		// Both handouts must be stored with their type, owner and id: the exhibitor's under owner
		// 1001 and the session's under owner S1.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE type = 'exhibitorHandout' AND owningServerId = '1001' AND id = 'XH1'"
			+ " AND EXISTS (SELECT rowid FROM userDownloads WHERE type = 'sessionHandout' AND owningServerId = 'S1' AND id = 'H1')", null));
	}

	/** The file the stub serves. */
	static byte[] served(String name) throws Exception {
		// Fetches the file from the stub server itself, so the expected bytes come from the same
		// source the service downloads.
		try (InputStream in = new URL(FILES + name).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void serviceResumesAPartialFileShowsProgressAndTheProviderOpensIt() throws Exception {
		Activity dash = dashboard();
		DownloadsManager.addDownload(dash, "document", "D1", null, "D1", "Final Program", FILES + "final_program.pdf");
		DownloadsManager.addDownload(dash, "Press Center", "PR1", "Press Center", "PR1", "Opening", FILES + "press_opening.pdf");
		long program = rowid("final_program.pdf");
		// The test relies on the downloaded file being named by its rowid with a .pdf suffix.
		File file = new File(WeakExternalStorage.getExternalStorage(ctx), program + ".pdf");
		// Recorded progress of 250 of 1000 bytes is what the bar shows as 25 further down.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET amountCompleted = 250, totalSize = 1000 WHERE rowid = ?", new Object[] { program });
		// 100 'X' bytes differ from the served content, so where resumption began can be read from
		// the final file.
		byte[] partial = new byte[100];
		Arrays.fill(partial, (byte) 'X');
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(partial);
		}

		FMUriLauncher.launchUri(dash, Uri.parse("test-show://downloads"));
		screen = Robolectric.buildActivity(Downloads.class, shadowOf(dash).getNextStartedActivity()).setup();
		Downloads downloads = screen.get();
		ListView lv = downloads.getListView();
		assertEquals(2, lv.getCount());
		// Rows are found by rowid rather than position, since the list's order is not assumed.
		ProgressBar bar = (ProgressBar) item(lv, program).findViewById(R.id.progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(25, bar.getProgress());
		// An unfinished download's title is drawn in gray, and clicking it starts nothing.
		assertEquals(Color.GRAY, ((TextView) item(lv, program).findViewById(android.R.id.text1)).getCurrentTextColor());
		lv.performItemClick(null, 0, program);
		assertNull(shadowOf(downloads).getNextStartedActivity());
		// Registered under the same authority as CONTENT so the resolver reaches this provider.
		Robolectric.setupContentProvider(DownloadsProvider.class, "com.talnora.android.followme.tristar_aua11");
		Uri uri = Uri.parse(content("final_program.pdf"));
		// While the download is incomplete the provider refuses to open it.
		assertThrows(FileNotFoundException.class, () -> ctx.getContentResolver().openInputStream(uri));

		serve("final_program.pdf", "press_opening.pdf");
		byte[] full = served("final_program.pdf");
		// Expected result: the 100 'X' bytes, then the served bytes from offset 100 on; for a
		// 1000-byte file, bytes 0 to 99 stay 'X' and 100 to 999 come from the server, so
		// resumption follows the file's length on disk, not the recorded 250.
		byte[] resumed = Arrays.copyOf(partial, full.length);
		System.arraycopy(full, 100, resumed, 100, full.length - 100);
		assertArrayEquals(resumed, Files.readAllBytes(file.toPath()));
		// The second queued file is fetched in the same service run.
		assertTrue(StubServer.requests.contains("GET m.mobile-guide.example/aua11/files/press_opening.pdf"));

		// The list redraws asynchronously, so the test waits for the title to turn black before
		// checking that the bar is gone.
		idleUntil(() -> ((TextView) item(lv, program).findViewById(android.R.id.text1)).getCurrentTextColor() == Color.BLACK);
		assertEquals(View.GONE, item(lv, program).findViewById(R.id.progress).getVisibility());
		lv.performItemClick(null, 0, program);
		assertEquals(uri, shadowOf(downloads).getNextStartedActivity().getData());
		assertEquals("application/pdf", ctx.getContentResolver().getType(uri));
		try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(resumed, in.readAllBytes());
		}
	}

	/** The Downloads list's row for that download, as the list draws it now. */
	static View item(ListView lv, long rowid) {
		int pos = 0;
		// Unbounded scan: the caller must pass a rowid that is in the list.
		while (lv.getItemIdAtPosition(pos) != rowid) {
			pos++;
		}
		// A null convertView makes the adapter build a new row from its current data instead of
		// reusing a stale view.
		return lv.getAdapter().getView(pos, null, lv);
	}

	@Test
	public void failedRowWaitsThirtyMinutesAndAHandoutTheShowDropsIsRemoved() throws Exception {
		// Syncs first so the show data, including the handout tables, is present.
		sync();
		String program = "GET m.mobile-guide.example/aua11/files/final_program.pdf";
		// The stub server fails requests, so the first attempt leaves the row failed.
		StubServer.down = true;
		DownloadsManager.addDownload(ctx, "document", "D1", null, "D1", "Final Program", FILES + "final_program.pdf");
		serve();
		idleUntil(() -> StubServer.requests.contains(program));
		StubServer.down = false;
		DownloadsManager.addDownload(ctx, "exhibitorHandout", "1001", "Acme Medical", "XH1", "Acme Product Catalog", FILES + "acme_catalog.pdf");
		serve("acme_catalog.pdf");
		// A second service run right after the failure does not retry it: the file was still
		// requested only once.
		assertEquals(1, StubServer.requests.stream().filter(program::equals).count());
		// Moves the last attempt back 1800001 ms, one millisecond past 30 minutes (30 × 60 × 1000
		// = 1800000), which makes the next run retry.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET lastAttempt = lastAttempt - 1800001 WHERE url LIKE '%program.pdf'");
		serve("final_program.pdf");
		assertEquals(2, StubServer.requests.stream().filter(program::equals).count());

		File handout = new File(WeakExternalStorage.getExternalStorage(ctx), rowid("acme_catalog.pdf") + ".pdf");
		assertTrue(handout.exists());
		// H3 is not a handout in the show data, so no row is created and rowid reports 0.
		DownloadsManager.addDownload(ctx, "sessionHandout", "S2", "Robotic Surgery Update", "H3", "Robotics Outline (withdrawn)", FILES + "robotics_outline.pdf");
		assertEquals(0, rowid("robotics_outline.pdf"));
		// A newer data version carrying this SQL makes the next sync drop handout XH1 from the
		// show.
		StubServer.dataVersion = 2;
		StubServer.extraSql = "DELETE FROM exhibitorHandouts WHERE serverId = 'XH1'";
		sync();
		// The next service run deletes both the file and the row of the dropped handout, while the
		// document's row stays.
		serve();
		idleUntil(() -> !handout.exists());
		assertFalse(handout.exists());
		assertEquals(0, rowid("acme_catalog.pdf"));
		assertTrue(rowid("final_program.pdf") > 0);
	}
}
