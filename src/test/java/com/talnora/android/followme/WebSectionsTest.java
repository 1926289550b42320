/*
 * Opens Main's web sections (News, Videos, Twitter) and checks the URL each web view loads. News
 * and Twitter use the show host over http, while Videos uses another host over https. The Videos
 * tests then drive the video dialog, whose buttons depend on the userDownloads table: Download
 * records a row, and Open appears only once that row is completed.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talnora.android.followme.tristar_aua11.R;

import org.junit.Test;

/** Main's web sections: News, Videos (and the video dialog), Twitter. */
public class WebSectionsTest extends StubbedShow {

	/** Opens Main's section; checks the screen and the URL its web view loads. */
	static Activity open(int section, Class<? extends Activity> screen, String url) throws Exception {
		// Starts from Main and picks the section by its title string resource. The screen it
		// starts is built with next.
		Main main = AppScreensTest.main();
		AppScreensTest.section(main, section);
		Activity web = next(main);
		assertEquals(screen, web.getClass());
		assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
		return web;
	}

	@Test
	public void newsLoadsItsPage() throws Exception {
		open(R.string.news, News.class, "http://m.mobile-guide.example/aua11/news/android");
	}

	@Test
	public void videosPageLinkOpensTheVideoDialog() throws Exception {
		Activity videos = open(R.string.videos, Videos.class, "https://m.eventapp.example/aua11/videos/android");
		// The video URL is percent-encoded so its own slashes and dots survive inside the query,
		// and the name's %20 becomes a space in the dialog title.
		tap(videos, "test-show://video?url=" + Uri.encode(FILES + "acme_demo.mp4") + "&name=Acme%20Scope%20Demo");
		AlertDialog dialog = dialog();
		assertEquals("What would you like to do with Acme Scope Demo?", shadowOf(dialog).getTitle());
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Email", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Download only records the row, matched on type, name and the exact URL.
		assertTrue(UserDatabase.queryHasResults(videos, "SELECT rowid FROM userDownloads WHERE type = 'Video' AND name = 'Acme Scope Demo'"
			+ " AND url = ?", new String[] { FILES + "acme_demo.mp4" }));
	}

	@Test
	public void videoDialogOffersOpenOnlyOnceTheDownloadIsComplete() throws Exception {
		String url = FILES + "acme_demo.3gp";
		Activity videos = open(R.string.videos, Videos.class, "https://m.eventapp.example/aua11/videos/android");
		// A row with completed unset stands for a download still running, so the positive button
		// is hidden.
		UserDatabase.getDatabase(videos).execSQL("INSERT INTO userDownloads (type, name, url) VALUES ('Video', 'Demo', ?)", new String[] { url });
		Videos.handleVideoAction(videos, url, "Demo");
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// Once completed = 1, the same call offers Open. Open starts an ACTION_VIEW intent on the
		// app's content URI rather than on the file URL.
		UserDatabase.getDatabase(videos).execSQL("UPDATE userDownloads SET completed = 1");
		Videos.handleVideoAction(videos, url, "Demo");
		AlertDialog dialog = dialog();
		assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.talnora.android.followme.tristar_aua11/1", view.getDataString());
	}

	@Test
	public void twitterLoadsTheHashtagFeed() throws Exception {
		// %23 is the encoded #. The stub decodes q and puts the tag into the page.
		open(R.string.twitter, Twitter.class, "http://m.mobile-guide.example/aua11/twitter/android?q=%23tristar11");
	}
}
