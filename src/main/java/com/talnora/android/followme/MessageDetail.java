package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.jtpl.Template;

public class MessageDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener{
	

    public void onItemPressed(ActionBar actionBar, int position) {
    	
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Message"));
		actionBar.setOnItemPressedListener(this);
		
		// The "id" extra is the message's rowid; the messages list passes the row id its adapter
		// reports.
		long rowId = getIntent().getExtras().getLong("id");

		try {
			Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.message_html), "UTF-8"));
			
		    // The projection order fixes the indexes read below: 0 sender attendee id, 1 date, 2
		    // exhibitor id, 3 message body, 4 subject.
		    Cursor message = UserDatabase.getDatabase(this).query("userMessages", new String[] { "fromAttendeeId", "date", "fromExhibitorId", "message", "subject" }, "rowId = ?", new String[] { Long.toString(rowId) }, null, null, null);
		    message.moveToFirst();
		    // An exhibitor's message has no attendee id, and a sender may not be a friend: no name then.
		    Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] { "firstName", "lastName" }, "serverId = ?", new String[] { message.isNull(0) ? "" : message.getString(0) }, null, null, null);
		    if (friend.moveToFirst()) {
		    	tpl.assign("SENDER", htmlText(friend.getString(0) + " " + friend.getString(1)));
		    }
		    friend.close();
			// When the message has no attendee id this assigns null, since htmlText passes null
			// through.
			tpl.assign("FRIENDSERVERID", htmlText(message.getString(0)));
			SimpleDateFormat dateFormatter = new SimpleDateFormat("'Date:' EEEE MMM d 'at' h:mm a");
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			// The date column is read as seconds and scaled to milliseconds for Date, so 60
			// becomes 60000.
			tpl.assign("DATE", dateFormatter.format(new Date(message.getLong(1) * 1000)));
			tpl.assign("SUBJECT", htmlText(message.getString(4)));
			tpl.assign("MESSAGE", htmlText(message.getString(3)));
			message.close();

			tpl.parse("main");
			// The base URL gives relative references in the rendered page a root under the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception e) {
			// An exception here, such as reading a cursor with no matching row, is only logged and
			// no page is loaded.
			e.printStackTrace();
		}
    	
	}
	
	/**
	 * Escapes markup characters so stored text shows as text, not HTML; null stays null rather
	 * than failing.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url){

		System.out.println(url);
		if(url.startsWith("friend://")){
			String friendServerId = url.substring("friend://".length()).split(":")[0];
			Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] { "rowid" }, "serverId = ?", new String[] { friendServerId }, null, null, null);
			if (friend.moveToFirst()) {
				Intent i = new Intent(this, FriendDetail.class);
				i.putExtra("id", friend.getLong(0));
				startActivity(i);
			}
			friend.close();
			view.clearFocus();
			// Returning true marks the URL as handled so the page does not navigate; this holds
			// even when no friend matched and nothing opened.
			return true;
		}
		else return super.shouldOverrideUrlLoading(view, url);
	}
	

}
