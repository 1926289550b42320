/*
 * Shows one level of the exhibitor category tree: the categories whose parentid equals the
 * "parentId" extra (0 at the top level), sorted without regard to case. Tapping a category opens
 * another instance one level deeper if it has child categories, and otherwise the exhibitor list
 * filtered by that category. The all-exhibitors button lists the current category's exhibitors, or
 * every exhibitor at the top level.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

public class ExhibitorCategories extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {

	/**
	 * 0 means the top level. A positive value is the rowid of the category whose children are
	 * listed.
	 */
	private long parentId = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Tracks");
		setContentView(R.layout.exhibitor_categories);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);

		Button all = (Button)findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All Exhibitors"));

		TextView tv = (TextView)findViewById(R.id.browse);
		tv.setText(SyncEngine.localizeString(this, "Browse by Category"));

		// Do we have a parent category?
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("parentId")) {
			parentId = bundle.getLong("parentId");
			// Below the top level, the button names the parent category, using the label passed by
			// the screen that opened this one.
			all.setText(SyncEngine.localizeString(this, "All Exhibitors in Category ") + bundle.getString("category"));
		}

		getListView().setOnItemClickListener(this);
		
		// Add the cursor adapter for the list.
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// SimpleCursorAdapter requires a column named _id, so rowid is aliased to it. The same
		// value comes back as the id argument in onItemClick.
		Cursor c = db.rawQuery("SELECT rowid as _id, name FROM categories WHERE parentid = ? ORDER BY upper(name)", new String[] { Long.toString(parentId) });
		ListAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[] { "name" }, new int[] { android.R.id.text1 });
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		super.onDestroy();
	}

	public void onItemPressed(ActionBar actionBar, int itemId) {
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Checks whether the tapped category has at least one child category, which decides
		// whether to drill down or show exhibitors.
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ? LIMIT 0,1", new String[] { Long.toString(id) })) {
			// show more categories
			Intent intent = new Intent(this, ExhibitorCategories.class);
			intent.putExtra("parentId", id);
			// The visible category name is passed along to label the next screen's all-exhibitors
			// button.
			intent.putExtra("category", ((TextView)v.findViewById(android.R.id.text1)).getText().toString());
			startActivity(intent);
			parent.clearFocus();
		} else {
			// show the exhibitors
			Intent intent = new Intent(this, Exhibitors.class);
			intent.putExtra("categoryId", id);
			startActivity(intent);
			parent.clearFocus();
		}		
	}
	
	/**
	 * Click handler for the all-exhibitors button. At the top level no categoryId is sent, so
	 * Exhibitors gets no category filter.
	 */
	public void allExhibitorsClicked(View v) {
		Intent intent = new Intent(this, Exhibitors.class);
		if (this.parentId > 0)
			intent.putExtra("categoryId", this.parentId);
		startActivity(intent);
	}
}
