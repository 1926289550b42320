/*
 * Shows an ad's landing-page image full screen and turns taps on it into actions.
 * `handleOfferAction` maps an offer's server id to the local ad row and builds the intent that
 * opens this activity. `onCreate` reads that row id from the "ad" extra, loads the ad and its
 * image, and makes the activity the image's touch listener. `onTouch` rescales each touch into a
 * 320-unit-wide space, finds the first ad rectangle that contains it, and dispatches on the prefix
 * of that rectangle's action string.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class FullScreenAdView extends Activity implements View.OnTouchListener {
	
	AdEngine.Ad ad;
	
	/**
	 * Returns null when no ad row has the offer's server id, so callers must check before starting
	 * the intent. The cursor is closed on both paths.
	 */
	public static Intent handleOfferAction(Context ctx, HashMap<String, String> parameters) {
		
		// find the ad for this offer
		Cursor c = AdEngine.getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?",
				new String[]{parameters.get("offer")});
		
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		
		Intent i = new Intent(ctx, FullScreenAdView.class);
		i.putExtra("ad", c.getLong(0));
		
		c.close();
		
		return i;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		// Ad rectangles are laid out against a width of 320. On a 640-pixel-wide view the factor
		// is 2, so a touch at (400, 100) is tested as (200, 50). Both axes are divided by this
		// width-based factor.
		float scaleFactor = v.getWidth() / 320f;
		
		float x = event.getX() / scaleFactor;
		float y = event.getY() / scaleFactor;
		
		AdEngine.AdRect[] rects = AdEngine.getAdRects(this, ad);
		
		for (AdEngine.AdRect r : rects) {
			
			// The comparisons are strict, so a touch exactly on an edge misses. The break below
			// means only the first matching rectangle acts.
			if (x > r.x && x < r.x + r.width &&
				y > r.y && y < r.y + r.height) {
				
				// The type is the text before the first colon, so "tel:5551234" gives "tel". An
				// action with no colon yields the whole string, which the last branch relies on.
				String actionType = r.action.split(":")[0];
				if (actionType.equals("booth")) {
					
					Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?",
							new String[]{ad.exhibitorId});
					// An exhibitor that the show no longer lists has no page to open.
					if (c.moveToFirst()) {
						Intent i = new Intent(this, ExhibitorDetail.class);
						i.putExtra("id", c.getLong(0));
						startActivity(i);
						UserDatabase.logAction(this, "Ad Booth Opened", ad.serverId);
					}
					c.close();
					
				} else if (actionType.equals("tel") ||
						actionType.equals("http") ||
						actionType.equals("https") ||
						actionType.equals("rtsp")) {
					
					UserDatabase.logAction(this, "Ad Link Clicked", ad.serverId);
					FMUriLauncher.launchUri(this, Uri.parse(r.action));
					
				} else if (!actionType.equals("coupon") && (actionType.equals(getString(R.string.fm_shortcode)) || actionType.equals(r.action))) {
				
					String uriStr;
					if (r.action.contains("://")) {
						uriStr = r.action;
					} else {
						uriStr = getString(R.string.fm_shortcode) + "://" + r.action;
					}
					
					FMUriLauncher.launchUri(this, Uri.parse(uriStr));
					
				}				
				break;
			}
			
		}
		
		return false;
		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		
		Bundle extras = getIntent().getExtras();
		long adId = extras.getLong("ad");
		
		// The ad must be loaded before the touch listener is registered, because `onTouch` reads
		// this field.
		ad = AdEngine.load(this, adId);
		
		Bitmap bmp = ImageCaching.imageForURL(this, ad.landingPageURL, true);
		
		setContentView(R.layout.landing_page);
		
		ImageView imgView = (ImageView) findViewById(R.id.image);
		imgView.setOnTouchListener(this);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		imgView.setImageBitmap(bmp);
		
		super.onCreate(savedInstanceState);
		
	}
	
}
