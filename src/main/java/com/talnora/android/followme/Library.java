/*
 * Lists the books in the local database by name, sorted case-insensitively, and opens BookDetail
 * for a tapped row with the book's rowid as the id extra.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

public class Library extends ListActivity
		implements 	AdapterView.OnItemClickListener,
					ActionBar.ActionBarOnItemPressedListener {

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_list);
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Library"));
        actionBar.setOnItemPressedListener(this);
        setupLibraryList();
        getListView().setOnItemClickListener(this);
    }

	private void setupLibraryList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// rowid is aliased to _id because cursor adapters need that column; its value is the id
		// handed to onItemClick.
		Cursor books = db.query("books",new String[] { "rowid as _id", "name" } , null, null, null, null, "upper(name)" );
		// Column 1, the name, is passed as the adapter's alpha column.
		setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.library_list_row,
				books, 1, new String[] { "name" }, new int[] { R.id.caption }));
	}
	


	/**
	 * Reads an int color from cursor column 3; unless it is -1, the caption turns black and the
	 * row background takes that color with alpha forced to full, e.g. 0x336699 becomes 0xFF336699.
	 */
	private static class LibraryListAdapter extends AlphaSimpleCursorAdapter {

		public LibraryListAdapter(Context ctx, int layout, Cursor c,
				int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			int color = getCursor().getInt(3);
			if (color != -1) {
				TextView text = (TextView)view.findViewById(R.id.caption);
				text.setTextColor(Color.BLACK);
				view.setBackgroundColor(color | 0xFF000000);
			}
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, BookDetail.class);
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		
	}
	
}
