/*
 * A list screen that shows every row of the userDownloads table, newest attempt first, with a
 * progress bar for unfinished downloads and a PDF icon for PDF urls. While the activity is
 * started, a timer thread posts a refresh to the main thread once per second. Each refresh closes
 * the adapter's cursor, and the next adapter call reopens it with a fresh query. Tapping a row
 * looks up its completed flag and, if set, asks the system to view a content URI built from the
 * row id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.Timer;
import java.util.TimerTask;

public class Downloads extends ListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Owns a cursor that is opened lazily and replaced on each refresh.
	 */
	DownloadsListAdapter adapter = new DownloadsListAdapter(this);
	Timer timer;
	/**
	 * Created on the main thread during construction, so runnables posted to it run where adapter
	 * changes are allowed.
	 */
	Handler handler = new Handler();
	
	protected void refreshList() {
		adapter.refreshData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		
		setListAdapter(adapter);
		this.getListView().setOnItemClickListener(this);
		
		TextView nothing = (TextView)findViewById(android.R.id.empty);
		// The layout's own empty-list text is passed as the third argument of the lookup.
		nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		timer = new Timer();
		// Runs on the timer's own thread, so it only posts the refresh; the first run is
		// immediate, then every 1000 ms.
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.refreshData();
					}
				});
			}
		}, 0, 1000);
	}
	
	@Override
	protected void onStop() {
		// A cancelled Timer cannot be scheduled again, so onStart always builds a new one.
		timer.cancel();
		timer = null;
		super.onStop();
	}
	
    /**
     * Serves rows straight from the cursor; the query's column order (0 rowid, 1 owningName, 2
     * name, 3 amountCompleted, 4 totalSize, 5 completed, 6 url) is what the index numbers below
     * rely on.
     */
    private class DownloadsListAdapter extends BaseAdapter {
    	Cursor downloadsCursor;
    	Context ctx;
    	
    	public boolean hasStableIds() { return true; }
    	
    	private Cursor getCursor() {
    		if (downloadsCursor == null) {
    			// coalesce gives never-attempted rows a very large value, so under DESC they sort
    			// ahead of all attempted ones.
    			downloadsCursor = UserDatabase.getDatabase(Downloads.this).rawQuery("SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url FROM userDownloads ORDER BY coalesce(lastAttempt,2147483647000) DESC", null);
    		}
    		return downloadsCursor;
    	}
    	
		public int getCount() {
			return getCursor().getCount();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			// Item and id are both the rowid, which is why hasStableIds can return true and
			// onItemClick receives a rowid.
			return c.getInt(0);
		}

		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_item, null);
			
			Cursor c = getCursor();
			c.moveToPosition(position);

			TextView tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(c.getString(2));
			// A null completed column means the download has not finished, so its texts are grey.
			if (c.isNull(5)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}
			
			tv = (TextView)v.findViewById(android.R.id.text2);
			tv.setText(c.getString(1));
			if (c.isNull(5)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}
			
			ProgressBar pv = (ProgressBar)v.findViewById(R.id.progress);
			// The bar appears only for unfinished rows that already have an amountCompleted; for
			// 512 of 2048 bytes it shows 512*100/2048 = 25.
			if (!c.isNull(5) || c.isNull(3)) {
				pv.setVisibility(View.GONE);
			} else {
				// total size is unknown when the server sent no Content-Length
				long total = c.getLong(4);
				if (total > 0) {
					pv.setProgress((int)(c.getLong(3)*100/total));
				}
				pv.setVisibility(View.VISIBLE);
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.image);
			
			// The format is the text after the last dot, lowercased: "files/guide.PDF" gives
			// "pdf".
			String[] parts = c.getString(6).split("\\.");
			String fmt = parts[parts.length-1].toLowerCase();
			if ("pdf".equals(fmt)) {
				iv.setImageResource(R.drawable.pdf);
			}
			return v;
		}
		
		public DownloadsListAdapter(Context ctx) {
			super();
			this.ctx = ctx;
		}
		
		@Override
		protected void finalize() throws Throwable {
			if (downloadsCursor != null) {
				downloadsCursor.close();
			}
			super.finalize();
		}
		
		public void refreshData() {
			// Dropping the cursor forces getCursor to requery when notifyDataSetChanged makes the
			// list ask for its count again.
			if (downloadsCursor != null) {
				downloadsCursor.close();
				downloadsCursor = null;
			}
			this.notifyDataSetChanged();
		}

    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The completed flag is read from the database rather than from the adapter's cursor,
		// which may have been replaced since the list was drawn.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed FROM userDownloads WHERE rowid = ?", new String[]{Long.toString(id)});
		if (c.moveToNext() && !c.isNull(0)) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("content://com.talnora.android.followme.tristar_aua11/"+Long.toString(id)));
				startActivity(i);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
				.setTitle("Required Application Not Found")
				.setMessage("Please make sure you have installed an application to view files of this type.")
				.setNegativeButton("OK", null)
				.create()
				.show();
			}
		}
		c.close();
	}


}
