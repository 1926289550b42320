/*
 * Turns a uri into at most one Intent and starts it. For the app's own scheme, the query is
 * decoded into a map and the host picks the target. The target either returns an intent (a
 * handle...Action method or a direct screen intent) or does its work itself and leaves the intent
 * null. Every branch meets the one start point at the end, which skips a null intent and adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

/**
 * Opens app links, fm_shortcode://TARGET?param=value, through the target's handle...Action method
 * or by starting the screen it names. Links of any other scheme open with ACTION_VIEW.
 */
public class FMUriLauncher {

	/**
	 * i stays null for an unknown host, for targets that act on their own, and for handlers that
	 * return null, so in those cases nothing is started.
	 */
	public static void launchUri(Context ctx, Uri uri) {
		Intent i = null;
		// The comparison is exact and case-sensitive; a uri with no scheme gives null, which never
		// equals the string, so it is handed to ACTION_VIEW.
		if (!ctx.getString(R.string.fm_shortcode).equals(uri.getScheme())) {
			i = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			// The query is split by hand: getQueryParameterNames needs API 11.
			HashMap<String, String> p = new HashMap<String, String>();
			if (uri.getEncodedQuery() != null) {
				// Each pair is split at its first '=' only, so "q=a=b" gives key q and value
				// "a=b", and a pair without '=' maps its key to "". Decoding comes after the
				// split, so an encoded & or = inside a key or value survives. A repeated key keeps
				// its last value.
				for (String pair : uri.getEncodedQuery().split("&")) {
					int eq = pair.indexOf('=');
					p.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
				}
			}
			// The host is matched exactly and case-sensitively; a missing or unknown host matches
			// no branch. For "handout", type=event goes to EventDetail and any other type, or
			// none, to ExhibitorDetail. For "search", a context that is not an Activity matches no
			// branch.
			String t = uri.getHost();
			// A handle...Action that returns null opens nothing; the void ones show their own dialog.
			if ("alert".equals(t)) i = AlertDetail.handleAlertAction(ctx, p);
			else if ("event".equals(t)) i = EventDetail.handleEventAction(ctx, p);
			else if ("events".equals(t)) i = Events.handleEventsAction(ctx, p);
			else if ("exhibitor".equals(t)) i = ExhibitorDetail.handleExhibitorAction(ctx, p);
			else if ("exhibitors".equals(t)) i = Exhibitors.handleExhibitorsAction(ctx, p);
			else if ("offer".equals(t)) i = FullScreenAdView.handleOfferAction(ctx, p);
			else if ("offers".equals(t)) i = SpecialOffers.handleSpecialOffersAction(ctx, p);
			else if ("places".equals(t)) i = Places.handlePlacesAction(ctx, p);
			else if ("map".equals(t)) i = Places.handleMapAction(ctx, p.get("place"), p.get("booth"));
			else if ("speaker".equals(t)) i = SpeakerDetailHTML.handleSpeakerAction(ctx, p);
			else if ("speakers".equals(t)) i = Speakers.handleSpeakersAction(ctx, p);
			else if ("localPlaces".equals(t)) i = LocalBusinesses.handleLocalPlacesAction(ctx, p);
			else if ("handout".equals(t) && "event".equals(p.get("type"))) EventDetail.handleHandoutAction(ctx, p.get("url"));
			else if ("handout".equals(t)) ExhibitorDetail.handleHandoutAction(ctx, p.get("url"));
			else if ("video".equals(t)) Videos.handleVideoAction(ctx, p.get("url"), p.get("name"));
			else if ("document".equals(t)) ShowDocuments.handleDocumentAction(ctx, p.get("url"));
			else if ("pressItem".equals(t)) PressCenterList.handlePressItemAction(ctx, p.get("url"), p.get("pressItem"), p.get("name"));
			else if ("schedule".equals(t)) i = new Intent(ctx, MySchedule.class);
			else if ("alerts".equals(t)) i = new Intent(ctx, Alerts.class);
			else if ("news".equals(t)) i = new Intent(ctx, News.class);
			else if ("twitter".equals(t)) i = new Intent(ctx, Twitter.class);
			else if ("messages".equals(t)) i = new Intent(ctx, Messages.class);
			else if ("downloads".equals(t)) i = new Intent(ctx, Downloads.class);
			else if ("documents".equals(t)) i = new Intent(ctx, ShowDocuments.class).putExtra("type", "document");
			else if ("dailies".equals(t)) i = new Intent(ctx, ShowDocuments.class).putExtra("type", "daily");
			else if ("photos".equals(t)) i = new Intent(ctx, Photos.class);
			else if ("videos".equals(t)) i = new Intent(ctx, Videos.class);
			else if ("friends".equals(t)) i = new Intent(ctx, Friends.class);
			else if ("library".equals(t)) i = new Intent(ctx, Library.class);
			else if ("pressCenter".equals(t)) i = new Intent(ctx, PressCenterList.class);
			else if ("entertainment".equals(t)) i = new Intent(ctx, Events.class).putExtra("type", "Entertainment");
			else if ("settings".equals(t)) i = new Intent(ctx, Settings.class);
			else if ("profile".equals(t)) i = new Intent(ctx, MyProfile.class);
			else if ("search".equals(t) && ctx instanceof Activity) ((Activity) ctx).onSearchRequested();
			else if ("sync".equals(t)) i = new Intent(ctx, LaunchScreen.class).putExtra("force_sync", true).putExtra("no_delay", true);
			else if ("hunt".equals(t)) i = new Intent(ctx, TreasureHunt.class).putExtra("hunt", p.get("hunt"));
		}
		if (i != null) {
			// An activity started from a context that is not an Activity, such as a service or
			// receiver, needs a new task.
			if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}
}
