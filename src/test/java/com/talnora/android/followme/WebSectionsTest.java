package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Main's web sections: News, Videos (and the video dialog), Twitter. */
public class WebSectionsTest extends StubbedShow {

	/** Opens Main's section; checks the screen and the URL its web view loads. */
	static Activity open(int section, Class<? extends Activity> screen, String url) throws Exception {
		Main main = AppScreensTest.main();
		AppScreensTest.section(main, section);
		Activity web = next(main);
		assertEquals(screen, web.getClass());
		assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
		return web;
	}

	static WebView webView(Activity web) {
		return (WebView)web.findViewById(R.id.webview);
	}

	/** The page the screen's web view loads, as the stub serves it. */
	static String page(Activity web) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(shadowOf(webView(web)).getLastLoadedUrl()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void newsLoadsItsPage() throws Exception {
		assertTrue(page(open(R.string.news, News.class, "http://m.mobile-guide.example/aua11/news/android")).contains("<h1>Show News</h1>"));
	}

	@Test
	public void videosPageLinkOpensTheVideoDialog() throws Exception {
		Activity videos = open(R.string.videos, Videos.class, "https://m.eventapp.example/aua11/videos/android");
		Matcher link = Pattern.compile("href=\"(test-show://video\\?[^\"]+)\"").matcher(page(videos));
		assertTrue(link.find());
		shadowOf(webView(videos)).getWebViewClient().shouldOverrideUrlLoading(webView(videos), link.group(1).replace("&amp;", "&"));
		AlertDialog dialog = dialog();
		assertEquals("What would you like to do with Acme Scope Demo?", shadowOf(dialog).getTitle());
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Email", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(UserDatabase.queryHasResults(videos, "SELECT rowid FROM userDownloads WHERE type = 'Video' AND name = 'Acme Scope Demo'"
			+ " AND url = 'http://m.mobile-guide.example/aua11/files/acme_demo.mp4'", null));
	}

	@Test
	public void videoDialogOffersOpenOnlyOnceTheDownloadIsComplete() throws Exception {
		String url = "http://m.mobile-guide.example/aua11/files/acme_demo.3gp";
		Activity videos = open(R.string.videos, Videos.class, "https://m.eventapp.example/aua11/videos/android");
		UserDatabase.getDatabase(videos).execSQL("INSERT INTO userDownloads (type, name, url) VALUES ('Video', 'Demo', ?)", new String[] { url });
		Videos.handleVideoAction(videos, url, "Demo");
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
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
		Activity twitter = open(R.string.twitter, Twitter.class, "http://m.mobile-guide.example/aua11/twitter/android?q=%23tristar11");
		assertTrue(page(twitter).contains("Opening keynote in Hall A at 9 #tristar11"));
	}
}
