package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.tristar_aua11.R;

import net.sf.jtpl.Template;

/**
 * Shows one friend, by friends rowid in the "id" extra, from the friend_html template.
 */
public class FriendDetail extends HTMLView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText(SyncEngine.localizeString(this, "Friend"));

		Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] { "firstName", "lastName", "title", "company",
				"email", "phone", "twitterProfile", "status", "profileImageUrl", "serverId" },
				"rowid = ?", new String[] { Long.toString(getIntent().getExtras().getLong("id")) }, null, null, null);
		friend.moveToFirst();
		setTimedAction("Friend Detail");
		setTimedId(friend.getString(9));

		try {
			Template tpl = new Template(SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.friend_html)));
			// A missing first or last name becomes "", so a friend with only a last name shows it
			// after a leading space.
			tpl.assign("NAME", TextUtils.htmlEncode((friend.isNull(0) ? "" : friend.getString(0)) + " " + (friend.isNull(1) ? "" : friend.getString(1))));
			// Each optional column fills its own block, named like the variable in lower case.
			String[] blocks = { "TITLE", "COMPANY", "EMAIL", "PHONE", "TWITTER", "STATUS", "IMAGE" };
			// Columns 2 to 8 map to blocks[0] to blocks[6] through col - 2; for example, column 4
			// (email) fills EMAIL and parses main.email. A null or empty column leaves its block
			// unparsed, so that block is left out.
			for (int col = 2; col < 9; col++) {
				if (!friend.isNull(col) && friend.getString(col).length() > 0) {
					tpl.assign(blocks[col - 2], TextUtils.htmlEncode(friend.getString(col)));
					tpl.parse("main." + blocks[col - 2].toLowerCase());
				}
			}
			// The inner blocks are parsed before main so that they appear in its output.
			tpl.parse("main");
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		friend.close();
	}
}
