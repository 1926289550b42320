/*
 * Tests the conference map screens under Robolectric: the places list and its two kinds of map,
 * the OpenGL booth map's colours, booth links, zoom and taps, and the local places screens. Three
 * helpers supply what a device would. draw runs the map renderer through a GL10 proxy that records
 * each draw. zoom moves the shadow clock from a second thread so the zoom can finish. touch turns
 * a place point into a screen tap. Each test builds its screens through StubbedShow, starting from
 * a fresh dashboard backed by the stub server.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowZoomButtonsController;

import stubs.StubServer;

/**
 * Applies the Zoom shadow to every test in this class.
 */
@Config(shadows = MapsTest.Zoom.class)
public class MapsTest extends StubbedShow {

	/** Robolectric's ZoomButtonsController builds no controls; this one keeps the zoom-out state. */
	@Implements(ZoomButtonsController.class)
	public static class Zoom extends ShadowZoomButtonsController {
		/**
		 * Holds the last value any controller passed to setZoomOutEnabled, so tests can read it
		 * without a handle on the controller.
		 */
		static boolean zoomOut;

		/**
		 * Zoom-in state is not recorded; the tests check only zoom-out.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
			zoomOut = enabled;
		}
	}

	/** Draws one frame of the map through a GL10 that records the fill colour of each booth by its number, and the labels' draw. */
	static Map<String, String> draw(GLMap map) throws Exception {
		// Waits until the image cache returns the hall image before touching the renderer, so the
		// frame is drawn after the cache has it.
		idleUntil(() -> ImageCaching.imageForURL(map, FILES + "exhibit_hall_400x360.png", false) != null);
		Map<String, String> draws = new HashMap<>();
		// One-element array so the proxy's lambda can replace the current colour; each draw is
		// paired with the last colour set before it.
		String[] colour = { null };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			if (m.getName().equals("glColor4f")) {
				// Red, green and blue each become two hex digits of round(value * 255), and alpha
				// is dropped: 1.0 gives ff and 0.0 gives 00, so full red is "ff0000".
				colour[0] = String.format("%02x%02x%02x", Math.round((Float) a[0] * 255), Math.round((Float) a[1] * 255), Math.round((Float) a[2] * 255));
			} else if (m.getName().equals("glDrawArrays")) {
				// Keyed by draw mode and first vertex, valued by vertex count and colour; a later
				// draw with the same mode and first vertex replaces the earlier one.
				draws.put(a[0] + " " + a[1], a[2] + " " + colour[0]);
			}
			// Every other GL call does nothing.
			return null;
		});
		GLMapRenderer r = map.mGLRenderer;
		// Creation, then a 400x360 surface, then one frame, in the order a GLSurfaceView calls
		// them.
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 400, 360);
		r.onDrawFrame(gl);
		Map<String, String> booths = new HashMap<>();
		// A booth's fill is the triangle fan that starts at its own vertex offset; the count
		// before the space is cut off, leaving only the colour. A booth with no such draw maps to
		// null, as ENTRANCE does below.
		for (GLMapRenderer.Booth b : r.allBooths) {
			String fill = draws.get(GL10.GL_TRIANGLE_FAN + " " + b.offset);
			booths.put(b.number, fill == null ? null : fill.substring(fill.indexOf(' ') + 1));
		}
		// The labels keep their vertex count, so "120 ffffff" means 120 vertices drawn in ffffff.
		booths.put("labels", draws.get(GL10.GL_TRIANGLES + " " + r.helveticaVertexOffset));
		return booths;
	}

	/** The renderer's zoom animation waits for the clock, which only moves when a test moves it. */
	static void zoom(GLMap map, boolean in) {
		// Started before onZoom so that the clock moves while onZoom waits; the 100 ms sleep lets
		// onZoom begin waiting first, and one 1 s step is enough for the level to reach its target
		// before onZoom returns.
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}).start();
		map.onZoom(in);
	}

	/** A tap on the map at place point (x, y). */
	static void touch(GLMap map, float x, float y) {
		// The view's on-screen position is added to the scaled place point.
		int[] at = new int[2];
		map.mGLView.getLocationOnScreen(at);
		GLMapRenderer r = map.mGLRenderer;
		// Screen x is view x + (x + offsetX) * zoomLevel, and likewise for y. For example, with
		// the view at 0,0, no offset and zoom 2, place point (130, 150) becomes (260, 300). The
		// event is an ACTION_UP with zero down and event times.
		map.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + (x + r.offsetX) * r.zoomLevel, at[1] + (y + r.offsetY) * r.zoomLevel, 0));
	}

	@Test
	public void placesOpenTheStaticAndTheInteractiveMap() throws Exception {
		Places places = (Places) open(dashboard(), "test-show://places");
		// Two rows: row 0 opens the interactive map and row 1 the static one.
		assertEquals(2, places.getListView().getCount());
		// The first sync caches the maps' images, which the static map then shows.
		String[] image = { null };
		// Keeps the cached path for the comparison below.
		idleUntil(() -> (image[0] = ImageCaching.localPathForURL(places, FILES + "convention_center.png", false)) != null);
		GraphicMap map = (GraphicMap) row(places, 1);
		WebView web = webView(map);
		// The static map loads the cached file by its file URI, not the remote URL.
		assertEquals(Uri.fromFile(new File(image[0])).toString(), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getBuiltInZoomControls());
		assertEquals(GLMap.class, row(places, 0).getClass());
	}

	@Test
	public void interactiveMapColoursBoothsOpensExhibitorsAndZooms() throws Exception {
		// Server ids that differ from the rowids, as in show data added after the seed.
		StubServer.extraSql = "DELETE FROM places WHERE rowid = 2;\nUPDATE places SET serverId = serverId + 70;\nUPDATE booths SET serverId = serverId + 7100";
		Activity dash = dashboard();
		UserDatabase.toggleExhibitorBookmark(dash, 1);

		// One place: the places link opens its map, whose filter button picks a category.
		GLMap map = (GLMap) open(dash, "test-show://places");
		// Index 0 is the rightmost action bar button.
		press(map, 0);
		FilterSelection filter = (FilterSelection) next(map);
		((Spinner) filter.findViewById(R.id.spinner1)).setSelection(2);
		// Idles so the selection listener runs before the preference is read; spinner position 2
		// is stored as 4, so the saved value is not the position.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, filter.getSharedPreferences("FM_Filters", 0).getInt("FMPrimaryCategory", 0));

		// BioInstruments' booth link opens the map on its booth.
		ExhibitorDetail bio = (ExhibitorDetail) open(dash, "test-show://exhibitor?exhibitor=1002");
		assertTrue(html(bio).contains("<a href='booth://1:2'>"));
		tap(bio, "booth://1:2");
		GLMap located = (GLMap) next(bio);
		Map<String, String> fills = draw(located);
		assertEquals("00aa00", fills.get("101"));
		assertEquals("cc0000", fills.get("102"));
		assertEquals("ccffff", fills.get("103"));
		assertEquals("c14401", fills.get("104"));
		// No fan draw starts at this booth's offset.
		assertNull(fills.get("ENTRANCE"));
		assertEquals("120 ffffff", fills.get("labels"));
		assertEquals(1.0f, located.mGLRenderer.zoomLevel, 0.001f);

		// One zoom in takes the level from 1 to 2 and turns zoom-out on.
		zoom(located, true);
		assertEquals(2.0f, located.mGLRenderer.zoomLevel, 0.001f);
		assertTrue(Zoom.zoomOut);
		// Booth 104 holds two exhibitors but names its own: Zenith.
		touch(located, 130, 150);
		assertEquals(4, next(located).getIntent().getLongExtra("id", 0));
		// Zooming back out to 1 turns zoom-out off again.
		zoom(located, false);
		assertFalse(Zoom.zoomOut);
		touch(located, 60, 45);
		assertEquals(1, next(located).getIntent().getLongExtra("id", 0));
	}

	@Test
	public void mapLinkSelectsItsBoothAndOnlyBoothsWithExhibitorsOpenOne() throws Exception {
		Activity dash = dashboard();
		// A filter category saved before a sync removed it filters nothing.
		dash.getSharedPreferences("FM_Filters", 0).edit().putInt("FMPrimaryCategory", 99).commit();
		// The link names a place and a booth; the fills below show booth 103 in a colour other
		// than booth 101's.
		GLMap map = (GLMap) open(dash, "test-show://map?place=1&booth=3");
		Map<String, String> fills = draw(map);
		assertEquals("cc0000", fills.get("103"));
		assertEquals("cccccc", fills.get("101"));
		// No booth is numbered WC.
		assertFalse(fills.containsKey("WC"));
		// The map opens at a level where zoomOut() is false.
		assertFalse(map.mGLRenderer.zoomOut());
		// For each point, the tap gets 500 ms and a looper idle so any work off the main thread
		// can post, and then no screen may have started.
		for (int[] p : new int[][] { { 200, 320 }, { 320, 320 }, { 380, 250 } }) {
			touch(map, p[0], p[1]);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(map).getNextStartedActivity());
		}
	}

	@Test
	public void localPlacesByTypeAndSubtypeWithWebAndMapLinks() throws Exception {
		Activity dash = dashboard();
		// Links may name a subtype alone, or a type without places.
		assertEquals(2, ((LocalBusinesses) open(dash, "test-show://localPlaces?subtype=Seafood")).getListView().getCount());
		assertEquals(0, ((LocalBusinesses) open(dash, "test-show://localPlaces?type=Museums")).getListView().getCount());
		LocalPlaceCategories types = (LocalPlaceCategories) open(dash, "test-show://localPlaces");
		assertEquals(2, types.getListView().getCount());
		// Row 1 of the types opens the restaurant subtypes, with an All button above them.
		LocalPlaceCategories restaurants = (LocalPlaceCategories) row(types, 1);
		assertEquals("All Restaurants", ((Button) restaurants.findViewById(R.id.allPlacesButton)).getText());
		assertEquals(2, restaurants.getListView().getCount());
		restaurants.findViewById(R.id.allPlacesButton).performClick();
		// All Restaurants lists 3, more than the 2 in the seafood subtype.
		assertEquals(3, ((LocalBusinesses) next(restaurants)).getListView().getCount());
		LocalBusinesses seafood = (LocalBusinesses) row(restaurants, 0);
		assertEquals(2, seafood.getListView().getCount());
		LocalPlaceDetail grill = (LocalPlaceDetail) row(seafood, 0);
		assertEquals("Harbor Grill", ((TextView) grill.findViewById(R.id.title)).getText());
		grill.findViewById(R.id.website).performClick();
		// The website button views the stored web address.
		assertEquals("http://www.harborgrill.example", shadowOf(grill).getNextStartedActivity().getDataString());
		grill.findViewById(R.id.location).performClick();
		// The location button opens a maps search for the address, with spaces as plus signs and
		// commas kept.
		assertEquals("http://maps.google.com/maps?q=100+Harbor+Way,+Boston,+MA", shadowOf(grill).getNextStartedActivity().getDataString());
	}
}
