/*
 * Lists press items dated before now, newest first, and shows the dialog from
 * handlePressItemAction when one is tapped. The dialog's first button depends on userDownloads. A
 * row with a non-null completed value gives "Open", via a content URI ending in that row's rowid.
 * No row gives "Download", via DownloadsManager. A row whose completed is still null gives no
 * first button. "Email" is added when the emailPressItems feature is on, and "Cancel" is always
 * added. Each action logs to UserDatabase with the item's serverId.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.Date;

public class PressCenterList extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * A custom ListAdapter for the press item list.
	 * 
	 */
	private static class PressItemListAdapter extends AlphaSimpleCursorAdapter {

		public PressItemListAdapter(Context ctx, int layout, Cursor c,
				int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}

	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}

	boolean filterFavorites = false;

	private void setupPressItemsList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Dates are compared in seconds. getTime() returns milliseconds, so dividing by 1000 turns
		// 5000 ms into 5. Items dated in the future are hidden until that time passes.
		Cursor pressItems = db.query("pressItems", new String[] {
				"rowid as _id", "name" }, "date < ?",
				new String[] { Long.toString(new Date().getTime() / 1000) },
				null, null, "date DESC");
		// The alpha column 1 is "name" in this cursor.
		setListAdapter(new PressItemListAdapter(this,
				R.layout.exhibitor_list_row, pressItems, 1,
				new String[] { "name" }, new int[] { R.id.caption }));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Press Center");
		setContentView(R.layout.press_list);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this,"Press Center"));
		actionBar.setOnItemPressedListener(this);

		setupPressItemsList();
		this.getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor items = db.query("pressItems", new String[] { "url", "serverId",
			"name" }, "rowid = ?", new String[]{Long.toString(id)}, null, null, null);
		// The id is the rowid aliased as _id, so one row is expected. Its columns 0, 1 and 2 are
		// url, serverId and name, in the order the handler takes them.
		items.moveToNext();
		handlePressItemAction(this, items.getString(0), items.getString(1), items.getString(2));
		items.close();
	}

	public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("What would you like to do with this press item?");

		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT completed, rowid FROM userDownloads WHERE url = ?",
				new String[] { url });
		if (dl.moveToFirst()) {
			// A non-null completed value marks a finished download. A row that is still in
			// progress gets neither Open nor Download.
			if (!dl.isNull(0)) {
				final String rowid = dl.getString(1);
				builder.setPositiveButton("Open",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserDatabase.logAction(ctx,
										"Opening Press Item", serverId);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri
										.parse("content://com.talnora.android.followme.tristar_aua11/"
												+ rowid));
								ctx.startActivity(i);
							}
						});
			}
		} else {
			builder.setPositiveButton("Download",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Runnable downloader = new Runnable() {
								public void run() {
									UserDatabase.logAction(ctx,
											"Downloading Press Item", serverId);
									DownloadsManager.addDownload(ctx,
											"Press Center", serverId, name,
											serverId, name, url);
								}
							};
							// run() is called directly, so the download is added on the thread
							// handling the click rather than on a new thread.
							downloader.run();

						}
					});
		}
		dl.close();

		if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
			builder.setNeutralButton("Email",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							UserDatabase.logAction(ctx, "Emailing Press Item",
									serverId);
							Intent i = new Intent(Intent.ACTION_VIEW);
							// Uri.encode escapes the name and url so characters such as '&' or
							// spaces do not break the mailto query; "A&B" becomes "A%26B".
							i.setData(Uri.parse("mailto:?subject="
									+ Uri.encode(name) + "&body="
									+ Uri.encode(url)));
							ctx.startActivity(i);
						}
					});
		}

		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

}
