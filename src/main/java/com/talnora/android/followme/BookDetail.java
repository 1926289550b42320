/*
 * Renders one book's detail page in the inherited web view by filling the raw "book" template with
 * the row from books and its purchase links from bookLinks. The action bar shows the book's type,
 * or "Book" when the type is null, passed through SyncEngine.localizeString. Its listener
 * callbacks do nothing.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.InputStreamReader;

import net.sf.jtpl.Template;

public class BookDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, ImageCaching.Delegate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        long id = getIntent().getExtras().getLong("id");
		SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Columns come back as name, imageUrl, description, type; the reads below assume the row
        // exists.
        Cursor bookCursor = db.rawQuery("SELECT name, imageUrl, description, type FROM books WHERE rowId = ?", new String[]{ Long.toString(id) });
        bookCursor.moveToNext();
        if (bookCursor.getString(3) != null) {
            actionBar.setText(SyncEngine.localizeString(this, bookCursor.getString(3)));
        } else {
            actionBar.setText(SyncEngine.localizeString(this, "Book"));
        }
		actionBar.setOnItemPressedListener(this);
        
        try {
			// Every value is HTML-encoded except DESCRIPTION, which goes in as stored, so markup
			// in it renders.
			Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.book), "UTF-8"));
        	tpl.assign("URLSCHEME", this.getString(R.string.fm_shortcode));
        	tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
        	tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
        	if(bookCursor.getString(0) != null)
        		tpl.assign("TITLE", TextUtils.htmlEncode(bookCursor.getString(0)));
        	if(bookCursor.getString(1) != null) {
				// A cached local copy is used when one exists; otherwise the page points at the
				// remote URL, and caching starts so later views can use the local file.
				Uri localURI = ImageCaching.localURLForURL(this, bookCursor.getString(1), false);					
				if(localURI != null)
					tpl.assign("IMAGEURL", localURI.toString());
				else {
					tpl.assign("IMAGEURL", TextUtils.htmlEncode(bookCursor.getString(1)));
					ImageCaching.cacheURL(this, bookCursor.getString(1), null);
				}				
        	}
        	if(bookCursor.getString(2) != null)
        		tpl.assign("DESCRIPTION", bookCursor.getString(2));
        	
        	Cursor linkCursor = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[]{ Long.toString(id) });
        	
        	if(linkCursor.getCount() > 0) {
	        	while(linkCursor.moveToNext()) {
	        		if(linkCursor.getString(0) != null)
	        			tpl.assign("NAME", TextUtils.htmlEncode(linkCursor.getString(0)));
	        		if(linkCursor.getString(1) != null) {
	            		tpl.assign("URL", TextUtils.htmlEncode(linkCursor.getString(1)));
	        		}
	        		// Each parse of the link block appends one link entry built from the values
	        		// just assigned.
	        		tpl.parse("main.links.link");
	        	}
        	}
        	linkCursor.close();
        	// The links block is parsed even when the book has no links.
        	tpl.parse("main.links");
        	tpl.parse("main");
			// The base URL under android_asset lets relative references in the page resolve to
			// bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception exc) {
			// Any failure is swallowed, so the web view keeps no page content, but the book cursor
			// is still closed below.
			exc.fillInStackTrace();
		}		
        bookCursor.close();
    }

	@Override
	public void onItemPressed(ActionBar bar, int buttonNumber) {
		
	}
	
	@Override
	public void imageCached(String filename) {}

	@Override
	public void downloadsChanged() {
		
	}	
}
