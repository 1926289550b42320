/*
 * Lists the documents whose type matches the "type" intent extra, sorted by name, and turns a tap
 * into a document dialog. The tap handler looks up the row's url and passes it to the static
 * handleDocumentAction, which needs only a context and a url. That method reads the document row
 * and the user's download row for the url to decide which buttons the dialog offers.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.tristar_aua11.R;

public class ShowDocuments extends ListActivity implements AdapterView.OnItemClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_documents);
		
		String type = getIntent().getExtras().getString("type");
		
		ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
		// Only the type "daily", in any letter case, changes the action bar title; other types
		// keep the layout's title.
		if (type.toLowerCase().equals("daily")){
			bar.setText("Show Dailies");
		}
		
		// rowid is aliased to _id because SimpleCursorAdapter needs an _id column; that value
		// comes back as the id argument of onItemClick.
		Cursor documents = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM documents WHERE type = ? ORDER BY name",  new String[]{type});
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, documents, new String[]{"name"}, new int[]{android.R.id.text1}));
		
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the documents rowid supplied by the _id alias in onCreate.
		Cursor doc = FMDatabase.getDatabase(this).rawQuery("SELECT url FROM documents WHERE rowid=?", new String[]{Long.toString(id)});
		doc.moveToFirst();
		ShowDocuments.handleDocumentAction(this, doc.getString(0));
		doc.close();
	}
	
	
	public static void handleDocumentAction(final Context ctx, final String url){
		Cursor document = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, documents.name FROM documents WHERE url = ?", new String[]{url});
		// If no document has this url, no dialog is shown.
		if (!document.moveToFirst()){ return; }
		final String documentId = document.getString(0);
		final String permalink = document.getString(1);
		final String name = document.getString(2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + name + "?");
		
		
		// Three cases: a download row with non-null completed gets an Open button; no download row
		// gets a Download button; a row whose completed is still null gets no positive button.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[]{url});
		if (dl.moveToFirst()){
			if (!dl.isNull(0)){
				final String rowid = dl.getString(1);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The download row's rowid is the last path segment of the content URI
						// handed to the viewer.
						i.setData(Uri.parse("content://com.talnora.android.followme.tristar_aua11/" + rowid));
						ctx.startActivity(i);
					}
				});
			}
		} else {
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
					DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
				}
			});
		}
		dl.close();

		builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The email uses the document name as subject and its stored url as body.
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
				ctx.startActivity(i);
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		builder.create().show();

	}
}
