package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import org.junit.Test;

public class ExhibitorsTest extends StubbedShow {

	static int color(View v) {
		// Assumes the row's background is a ColorDrawable; any other background would throw
		// ClassCastException.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void categoriesListFavouritesAndDetail() throws Exception {
		ExhibitorCategories top = (ExhibitorCategories) open(dashboard(), "test-show://exhibitors");
		assertEquals(2, top.getListView().getCount());
		ExhibitorCategories devices = (ExhibitorCategories) row(top, 0);
		assertEquals("All Exhibitors in Category Devices", ((Button) devices.findViewById(R.id.allExhibitorsButton)).getText());
		// A subcategory lists 2 exhibitors, while All Exhibitors in Category Devices lists 3.
		assertEquals(2, ((Exhibitors) row(devices, 0)).getListView().getCount());
		devices.findViewById(R.id.allExhibitorsButton).performClick();
		assertEquals(3, ((Exhibitors) next(devices)).getListView().getCount());

		top.findViewById(R.id.allExhibitorsButton).performClick();
		Exhibitors all = (Exhibitors) next(top);
		assertEquals(4, all.getListView().getCount());
		assertEquals("BioInstruments Inc.", ((TextView) view(all, 1)).getText());
		// The second row has a highlight background, while the first is transparent.
		assertEquals(0xFFFFFFCC, color(view(all, 1)));
		assertEquals(Color.TRANSPARENT, color(view(all, 0)));

		ExhibitorDetail acme = (ExhibitorDetail) row(all, 0);
		String page = html(acme);
		assertTrue(page, page.contains("<h1>Acme Medical</h1>") && page.contains("<a href='booth://1:1'>Exhibit Hall: 101</a>")
			&& page.contains("<a href='schedule://E7'>Acme Scope Live Demo</a>") && page.contains("<h2>Sessions</h2>"));
		// The first press shows bookmarked exhibitors only (none yet); after bookmarking Acme,
		// pressing off and on again lists 1, and a further press restores all 4.
		press(all, 0);
		assertEquals(0, all.getListView().getCount());
		press(acme, 0);
		assertTrue(UserDatabase.isExhibitorBookmarked(acme, 1));
		press(all, 0);
		press(all, 0);
		assertEquals(1, all.getListView().getCount());
		press(all, 0);
		assertEquals(4, all.getListView().getCount());

		tap(acme, "schedule://E7");
		assertEquals(7, ((EventDetail) next(acme)).getIntent().getLongExtra("id", 0));
		tap(acme, "booth://1:1");
		Intent map = shadowOf(acme).getNextStartedActivity();
		assertEquals(GLMap.class.getName(), map.getComponent().getClassName());
		// The booth link passes the exhibitor's server id as a string and the booth rowid.
		assertEquals("1001", map.getStringExtra("selectedExhibitorId"));
		assertEquals(1, map.getLongExtra("initialBoothId", 0));
	}

	@Test
	public void speakersListAndDetail() throws Exception {
		Speakers list = (Speakers) open(dashboard(), "test-show://speakers");
		assertEquals("Carla Reyes", ((TextView) view(list, 0)).getText());
		// Row 1 of the speakers list is Dr. Alice Morgan.
		SpeakerDetailHTML morgan = (SpeakerDetailHTML) row(list, 1);
		String page = html(morgan);
		assertTrue(page, page.contains("<h1>Dr. Alice Morgan</h1>") && page.contains("<p class=\"info\">Chair of Urology</p>")
			&& page.contains("<a href=\"schedule://E1\">Opening Keynote: The Future of Urology on ") && page.contains("schedule://E5"));
		tap(morgan, "schedule://E5");
		assertEquals(5, ((EventDetail) next(morgan)).getIntent().getLongExtra("id", 0));
	}

	@Test
	public void detailShowsOnlyPublishedHandoutsVisibleAttributesAndMp4Videos() throws Exception {
		Activity dash = dashboard();
		String acme = html(open(dash, "test-show://exhibitor?exhibitor=1001"));
		assertTrue(acme, acme.contains("Acme Price List") && acme.contains("<th>Founded</th><td>1987</td>") && acme.contains("acme_demo.mp4")
			&& acme.contains("Acme Scope Demo (2m 5s)") && acme.contains("tel:5550100") && acme.contains("<a href='http://www.acme-medical.example'>www.acme-medical.example</a>"));
		// The page ends with a script hiding the buttons.
		assertTrue(acme.contains("$('.buttons').hide();</script></body>"));
		// Attributes that are not visible and 3gp videos are left out of the page.
		assertFalse(acme.contains("Internal Code") || acme.contains("acme_demo.3gp"));
		String bio = html(open(dash, "test-show://exhibitor?exhibitor=1002"));
		// Only published handouts appear, so Launch Preview is absent.
		assertTrue(bio.contains("BioInstruments Brochure") && !bio.contains("Launch Preview"));
	}
}
