/*
 * Tests the photo gallery, picture upload and crash reporter against the stub server. The gallery
 * test opens a photo, checks its zoom buttons, flags it and then reopens the gallery without the
 * server. share builds the intent a gallery app sends, checks that the manifest routes it to
 * UploadPicture, and returns the toast the upload ends with. picture writes the image that share
 * sends.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ZoomControls;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class PhotosTest extends StubbedShow {
	static final String HARBOR = FILES + "photo_harbor_640x480.jpg";

	static Photos gallery() throws Exception {
		return (Photos) open(dashboard(), "test-show://photos");
	}

	@Test
	public void galleryOpensAPictureWithZoomAndFlagHidesIt() throws Exception {
		Photos gallery = gallery();
		String page = html(gallery);
		// Each gallery entry is a link to the full picture wrapping its thumbnail.
		assertTrue(page, page.contains("<a href=\"" + HARBOR + "\"><img src=\"" + FILES + "photo_harbor_75x75.png\"/></a>")
			&& page.contains("photo_keynote_640x480.jpg"));
		tap(gallery, HARBOR);
		Photo photo = (Photo) next(gallery);
		assertTrue(html(photo), html(photo).contains("<img src=\"" + HARBOR + "\"") && html(photo).contains("\"flag://photo_harbor_640x480\""));
		// The zoom buttons are the web view's last child, built by ShadowZoomWebView's
		// getZoomControls.
		View zoom = photo.webView.getChildAt(photo.webView.getChildCount() - 1);
		assertTrue(zoom instanceof ZoomControls && zoom.getVisibility() == View.VISIBLE);

		tap(photo, "flag://photo_harbor_640x480");
		// Flagging asks for confirmation, and the positive button sends it.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(StubServer.requests.contains("POST api.mobile-guide.example/aua11/iphone/flagPhoto?id=photo_harbor_640x480"));
		// A gallery opened after the flag leaves the flagged photo out and keeps the other.
		page = html((Photos) open(photo, "test-show://photos"));
		assertFalse(page.contains(HARBOR));
		assertTrue(page.contains("photo_keynote_640x480.jpg"));

		// Without the show server, the gallery opens with nothing to show.
		StubServer.down = true;
		// With the server down no page data is loaded into the web view at all, so the last loaded
		// data is null.
		assertNull(shadowOf(webView(open(photo, "test-show://photos"))).getLastLoadDataWithBaseURL());
	}

	/** Shares the file to the screen the manifest picks for an image, as a gallery app does; the toast it ends with. */
	static String share(File file) throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// Checks that the manifest, not the test, picks UploadPicture for an image/jpeg send.
		assertEquals(UploadPicture.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		UploadPicture upload = start(UploadPicture.class, send);
		// The upload finishes off the main thread; waits, at most 20 s, until the screen is
		// finishing.
		idleUntil(upload::isFinishing);
		// Null if no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static File picture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
		// A blank 1600x1200 RGB picture, larger than the uploaded size checked below.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void sharedPictureIsUploadedScaledAndListed() throws Exception {
		assertEquals("Your picture has been uploaded.", share(picture()));
		assertTrue(StubServer.requests.contains("POST m.eventapp.example/aua11/pictures/upload"));
		String url = "http://m.mobile-guide.example/aua11/pictures/upload_1.jpg";
		assertTrue(html(gallery()).contains("<a href=\"" + url + "\">"));
		// Reads the uploaded picture back from the URL the gallery lists.
		BufferedImage uploaded = ImageIO.read(new URL(url));
		// 1600x1200 scaled by 0.64 gives 1024x768, keeping the 4:3 shape.
		assertEquals(1024, uploaded.getWidth());
		assertEquals(768, uploaded.getHeight());
	}

	@Test
	public void unreadablePictureEndsQuietlyAndAServerFailureSaysSo() throws Exception {
		// A file that can't be read ends without a toast.
		assertNull(share(new File("/nonexistent/shared.jpg")));
		StubServer.down = true;
		assertEquals("There was an error uploading this picture. Please try again later.", share(picture()));
		// One request in all reaches the stub server across both shares.
		assertEquals(1, StubServer.requests.size());
	}

	@Test
	public void crashReporterHasTheShowAndTheStoredFmidAndSendsACrash() throws Exception {
		FMApplication app = (FMApplication) RuntimeEnvironment.getApplication();
		sync(); // the show server gives the device its FMID
		// Empty if the sync stored none, and the check below then fails, showing the value.
		String fmid = app.getSharedPreferences("Prefs", 0).getString("FMID", "");
		// Runs app start-up again, now with the FMID saved.
		app.onCreate(); // the next start
		assertEquals("aua11", ErrorReporter.getInstance().getCustomData("show_abbreviation"));
		assertTrue(fmid, fmid.startsWith("FM-") && fmid.equals(ErrorReporter.getInstance().getCustomData("fmid")));
		// join waits for the reporter's thread, but the server may get the report later, so the
		// test idles until it has one.
		ErrorReporter.getInstance().handleSilentException(new IllegalStateException("test crash")).join();
		idleUntil(() -> !StubServer.crashReports.isEmpty());
		// Reports arrive URL-encoded; decoding restores the exception text.
		String report = URLDecoder.decode(StubServer.crashReports.get(0), "UTF-8");
		assertTrue(report, report.contains("java.lang.IllegalStateException: test crash"));
	}
}
