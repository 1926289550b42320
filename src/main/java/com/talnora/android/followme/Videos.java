/*
 * Shows the event's videos page in the inherited web view, with an action bar button that reloads
 * it. It also builds a dialog for acting on one video. handleVideoAction looks up the video's url
 * in the userDownloads table to choose between Open, Download or neither. It always adds Email and
 * Cancel.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.tristar_aua11.R;

public class Videos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar.setText("Videos");
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(this);
		setTimedAction("Videos");

		// Transparent, so the background behind the web view shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The page address is built from the event abbreviation string resource.
		webView.loadUrl("https://m.eventapp.example/"+getString(R.string.fm_abbreviation)+"/videos/android");
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// The index is ignored; the sync button is the only one added, so a press reloads the
		// page.
		webView.reload();		
	}
	
	public static void handleVideoAction(final Context ctx, final String url, final String name) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("What would you like to do with "+name+"?");
		Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[]{url});
		if (cursor.moveToFirst()){
			// A download row whose completed value is NULL gets no positive button, leaving only
			// Email and Cancel.
			if (cursor.isNull(0)){
				//This video is still transferring
			} else {
				final String rowid = cursor.getString(1);
				alert.setPositiveButton("Open", 
						new DialogInterface.OnClickListener() {
				       		public void onClick(DialogInterface dialog, int id) {
				       			UserDatabase.logAction(ctx, "Opening Video", url);
				       			Intent i = new Intent(Intent.ACTION_VIEW);
								// The userDownloads rowid is appended to the app's content Uri,
								// and that Uri is handed to whatever activity handles ACTION_VIEW.
								i.setData(Uri.parse("content://com.talnora.android.followme.tristar_aua11/"+rowid));
								ctx.startActivity(i);
				       		}
				       	}
				);
			}
		} else {
			alert.setPositiveButton("Download", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserDatabase.logAction(ctx, "Downloading Video", url);
						// The owner and id fields are passed as null, so only the type, name and
						// url identify this download.
						DownloadsManager.addDownload(ctx, "Video", null, null, null, name, url);
					}
				}
			);
		}
		cursor.close();
		alert.setNeutralButton("Email", new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int id) {
       			UserDatabase.logAction(ctx, "Emailing Video", url);
       			Intent i = new Intent(Intent.ACTION_VIEW);
				// name and url are Uri-encoded so that spaces or ampersands in them cannot break
				// the mailto query.
				i.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(url)));
       			ctx.startActivity(i);
       		}
       	});
		alert.setNegativeButton("Cancel", null);
		alert.create().show();
	}

}
