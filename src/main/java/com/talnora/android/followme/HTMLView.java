/*
 * Base activity for screens that show HTML in a WebView and turn link taps into app navigation.
 * The inner client sends navigations through shouldOverrideUrlLoading and shows a cancelable
 * loading dialog for each page. It also restores the scroll offset saved in onPause once a page
 * finishes. Subclasses supply the content after onCreate has set up webView and actionBar, and can
 * later swap image sources through createUniqueImageName and updateImageWithSrcURL.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.tristar_aua11.R;

public abstract class HTMLView extends TimedActivity
{
	protected ProgressDialog progressDialog;
	protected ActionBar actionBar;
	
	protected WebView webView;
	
	private int scrollPosition;
	private int imgCounter;
	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean rval = true;
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("schedule"))
		{
			String serverId = url.substring("schedule://".length());
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { serverId });
			if (c.moveToFirst())
			{
				Intent i = new Intent(this, EventDetail.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			
			c.close();
		}
		else if (uri.getScheme().equals("speaker"))
		{
			String serverId = url.substring("speaker://".length());
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { serverId });
			if (c.moveToFirst())
			{
				Intent i = new Intent(this, SpeakerDetailHTML.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			
			c.close();
		}
		else if (url.startsWith(getString(R.string.fm_shortcode)))
		{
			FMUriLauncher.launchUri(this, uri);
		}
		else if (url.startsWith("file:"))
		{
			rval = false;
		}
		else
		{
			FMUriLauncher.launchUri(this, uri);
		}
		
		return rval;
	}
	
	private class HTMLViewWebViewClient extends WebViewClient
	{
		/**
		 * Stays false until the first page finishes or fails, and until then every resource loads
		 * untouched.
		 */
		boolean fullyLoaded = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return (HTMLView.this.shouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url));
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			// After the first load, each resource URL goes through the handler, which may open
			// screens as a side effect. A resource the handler claims stops the whole load, while
			// file: resources pass through.
			if (!fullyLoaded || !shouldOverrideUrlLoading(view, url))
			{
				super.onLoadResource(view, url);
			}
			else
			{
				view.stopLoading();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// A redirect starts a new page before the previous one finished
			dismissProgressDialog();
			// Each page start replaces any open dialog, and the dialog can be cancelled with back.
			HTMLView.this.progressDialog = ProgressDialog.show(HTMLView.this, SyncEngine.localizeString(HTMLView.this, "Loading..."), null, true);
			HTMLView.this.progressDialog.setCancelable(true);
			super.onPageStarted(view, url, favicon);
		}
		
		public void dismissProgressDialog()
		{
			if (HTMLView.this.progressDialog != null)
			{
				HTMLView.this.progressDialog.dismiss();
				HTMLView.this.progressDialog = null;
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			dismissProgressDialog();
			super.onPageFinished(view, url);
			fullyLoaded = true;
			
			// Restores the offset saved in onPause, so a reload keeps the reader's place.
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			dismissProgressDialog();
			// Marking the page loaded here too means later resource loads are checked by the
			// handler even after a failed page.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		this.webView = (WebView)findViewById(R.id.webview);
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		this.webView.setWebViewClient(new HTMLViewWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setAllowFileAccess(true);
		
		actionBar = (ActionBar)findViewById(R.id.action_bar);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		scrollPosition = this.webView.getScrollY();
	}
	
	/**
	 * Ignores imageUrl and returns img1, img2 and so on from a counter kept per activity instance.
	 */
	protected String createUniqueImageName(String imageUrl)
	{
		imgCounter++;
		return "img" + Integer.toString(imgCounter);
	}
	
	protected void updateImageWithSrcURL(String name, String imageUrl)
	{
		// Escape the URL so it cannot leave the JavaScript string literal
		String safeUrl = (imageUrl == null) ? null : imageUrl.replace("\\", "\\\\").replace("'", "\\'");
		// Finds the element through the document's named-property lookup. A null imageUrl sets the
		// source to the text null.
		webView.loadUrl("javascript:document['" + name + "'].src='" + safeUrl + "';");
	}
}
