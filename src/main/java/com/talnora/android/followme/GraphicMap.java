/*
 * Shows the background image of one place row in a zoomable WebView. It uses the cached local copy
 * when one exists; otherwise it loads the remote URL and queues it for caching.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

public class GraphicMap extends TimedActivity {
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	    
    setContentView(R.layout.webview);
    
    ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
    actionBar.setText("Map");
    
    Bundle params = this.getIntent().getExtras();

    // The caller must pass the places rowid as the long extra named id.
    long rowid = params.getLong("id");
    
    SQLiteDatabase db = FMDatabase.getDatabase(this);
	// The serverId column feeds the timed tracking, and the name column may replace the title
	// below.
	Cursor c = db.rawQuery("SELECT backgroundImage, name, serverId FROM places WHERE rowid = ?", new String[]{Long.toString(rowid)});
	c.moveToFirst();
	
	setTimedAction("Graphic Map");
	setTimedId(c.getString(2));
	
	//cache the figure
	String url = c.getString(0);
	// With false this only asks for an existing copy. A null result means no local file yet, so
	// the page shows the original URL and the download is queued for a later visit.
	Uri uri = ImageCaching.localURLForURL(this, url, false);
	if (uri == null) {
		uri = Uri.parse(url);
		ImageCaching.cacheURL(this, url, null);
	}
	
	WebView wv = (WebView)findViewById(R.id.webview);
	WebSettings set = wv.getSettings();
	set.setBuiltInZoomControls(true);
	set.setAllowFileAccess(true);
	set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	set.setSupportZoom(true);
	wv.loadUrl(uri.toString());
	
	// The place name, when present, replaces the default Map title.
	if (!c.isNull(1)) {
		actionBar.setText(c.getString(1));
	}
	
	c.close();
}
}
