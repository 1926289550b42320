/*
 * Lists banner images of live ads and opens an ad's landing page when its row is tapped.
 * handleSpecialOffersAction returns an Intent only when at least one live ad exists. The custom
 * adapter draws each row's banner from the image cache, and the cursor opened in onCreate is
 * closed in onDestroy.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashMap;

public class SpecialOffers extends TimedListActivity implements AdapterView.OnItemClickListener{

	public static Intent handleSpecialOffersAction(Context ctx, HashMap<String, String> parameters){
		Intent i = null;
		
		// Returns null when no ad is live, so callers get no screen to open.
		if (AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE live <> 0 LIMIT 1", null)){
			i = new Intent(ctx, SpecialOffers.class);
		}
		return i;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTimedAction("Special Offers");
		// Reuses the exhibitors list layout; its empty view shows the localized "no offers" text
		// when the query returns no rows.
		setContentView(R.layout.exhibitors_list);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offers"));
		
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));
		
		
		// rowid is aliased to _id for the cursor adapter, and bannerImageURL is column 1, which
		// the adapter reads.
		Cursor ads = AdEngine.getDatabase(this).rawQuery("SELECT rowid as _id, bannerImageURL " + "FROM ads " + "WHERE live <> 0", null);
		
		setListAdapter(new SpecialOfferListAdapter(this, R.layout.special_offer_list_row, ads, new String[]{ "bannerImageURL" }, new int[]{ R.id.textView1 }));
		getListView().setOnItemClickListener(this);		
	}
	
	@Override
	protected void onDestroy() {
		((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		// The row id is the ad's rowid; a null or empty landingPageURL makes the tap do nothing.
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL FROM ads WHERE rowid = ?", new String[]{ Long.toString(rowid) });
		ad.moveToFirst();
		
		if (ad.getString(0) != null && ad.getString(0).length() > 0){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(ad.getString(0)));
			startActivity(i);
		}
		ad.close();
	}
	
	
	private static class SpecialOfferListAdapter extends SimpleCursorAdapter{
		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
		}
		
		/**
		 * super.getView moves the shared cursor to this position, so getCursor() here reads the
		 * row being drawn.
		 */
		public View getView (int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Cursor c = getCursor();
			
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			image.setAdjustViewBounds(true);
			// Column 1 is bannerImageURL; the bitmap comes from the image cache rather than from
			// the text binding.
			image.setImageBitmap(ImageCaching.imageForURL(view.getContext(), c.getString(1), true));
			
			return view;
		}
		
	}
}
