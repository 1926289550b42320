/*
 * Loads a page from the show's mobile site for this app's fm_abbreviation into the HTMLView's web
 * view, passing the show record's twitter_hash_tag as the q parameter. The action bar gets one
 * right button, and pressing it reloads the page.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.tristar_aua11.R;

/**
 * Shows the feed of the show's twitter_hash_tag, as served by the show's mobile site.
 */
public class Twitter extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Twitter"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);
		setTimedAction("Twitter");

		// optString gives "" for a missing key, so q is then empty; Uri.encode escapes characters
		// such as '#'.
		webView.loadUrl("http://m.mobile-guide.example/" + getString(R.string.fm_abbreviation) + "/twitter/android?q="
				+ Uri.encode(SyncEngine.getShowRecord(this).optString("twitter_hash_tag")));
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// The index is ignored because only one right button is added.
		webView.reload();
	}
}
