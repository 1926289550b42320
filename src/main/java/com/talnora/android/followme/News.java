/*
 * Shows the remote news page, built from the fm_abbreviation resource, in the inherited web view,
 * and adds a sync button that reloads it.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.os.Bundle;

import com.talnora.android.followme.tristar_aua11.R;

public class News extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText("News");
		 actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);
		setTimedAction("News");

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("http://m.mobile-guide.example/"+getString(R.string.fm_abbreviation)+"/news/android");
	}
	@Override
	public void onItemPressed(ActionBar actionBar, int index){
		// The index is ignored, so any action-bar button reloads the page.
		webView.reload();
	}
	
}
