/*
 * Fills two spinners from the categories table: the first with the top-level rows, the second with
 * the children of the chosen primary. Each list is headed by an All row. Every selection is
 * written straight to FM_Filters, and the stored values put both spinners back when the screen
 * opens. A change of primary rebuilds the secondary adapter, so the second list follows the first.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.tristar_aua11.R;

/**
 * Picks a top-level category and, within it, a sub-category for the map filter. The choices are
 * kept as categories rowids in the FM_Filters preferences, -1 meaning no filter.
 */
public class FilterSelection extends TimedActivity implements AdapterView.OnItemSelectedListener {

	private Spinner primary;
	private Spinner secondary;
	private SharedPreferences filters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Filter Selection");
		setContentView(R.layout.filter_selection);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Filter Categories"));

		filters = getSharedPreferences("FM_Filters", MODE_PRIVATE);
		primary = (Spinner) findViewById(R.id.spinner1);
		secondary = (Spinner) findViewById(R.id.spinner2);
		primary.setAdapter(categories(0));
		// The secondary spinner gets no adapter here; onItemSelected fills it once the primary
		// reports its selection.
		select(primary, filters.getInt("FMPrimaryCategory", -1));
		primary.setOnItemSelectedListener(this);
		secondary.setOnItemSelectedListener(this);
	}

	/**
	 * The categories under parentId (0 is the top level), after an "All" row with _id -1.
	 */
	private SimpleCursorAdapter categories(long parentId) {
		// The All row has sort 0 and the real rows sort 1, so it stays first whatever the names;
		// the other rows sort by name, ignoring case. The localized "All" label and the parent id
		// are both bound arguments.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT -1 as _id, ? as name, 0 as sort UNION ALL " +
				"SELECT rowid, name, 1 FROM categories WHERE parentId = ? ORDER BY sort, name COLLATE NOCASE",
				new String[] { SyncEngine.localizeString(this, "All"), Long.toString(parentId) });
		// The activity takes charge of the cursor and deactivates and closes it along with its own
		// lifecycle.
		startManagingCursor(c);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, new String[] { "name" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private static void select(Spinner spinner, long id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// The loop does not stop at a match, but rowids are unique and -1 occurs once. An id
			// not in the list leaves the spinner where it was, normally on the All row at position
			// 0.
			if (spinner.getItemIdAtPosition(i) == id) spinner.setSelection(i);
		}
	}

	/**
	 * A new primary category clears the secondary one and lists its sub-categories.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		SharedPreferences.Editor editor = filters.edit();
		if (parent == primary) {
			// A different primary drops the stored secondary, so a sub-category of the old parent
			// is not restored under the new one. Reporting the same primary again keeps it.
			if (id != filters.getInt("FMPrimaryCategory", -1)) editor.putInt("FMSecondaryCategory", -1);
			// The long id is narrowed to int for storage; the All row's -1 stays -1.
			editor.putInt("FMPrimaryCategory", (int) id).commit();
			secondary.setAdapter(categories(id));
			// After a change of primary, the stored secondary is -1, so the secondary spinner
			// shows All.
			select(secondary, filters.getInt("FMSecondaryCategory", -1));
		} else {
			editor.putInt("FMSecondaryCategory", (int) id).commit();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
