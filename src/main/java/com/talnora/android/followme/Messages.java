/*
 * Lists the user's stored messages, newest first, with each row showing a subject and a preview of
 * the body. setupMessagesList queries userMessages and hands the cursor to a list adapter; the
 * activity manages that cursor so the platform deals with its lifecycle. Tapping a row opens
 * MessageDetail with that row's id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

public class Messages extends TimedListActivity implements AdapterView.OnItemClickListener,
        ActionBar.ActionBarOnItemPressedListener {
    /**
     * Binds each row through the base adapter, then sets the caption and preview straight from the
     * cursor by column index.
     */
    private static class MessagesListAdapter extends AlphaSimpleCursorAdapter {

        public MessagesListAdapter(Context context, int layout, Cursor c, int indexField, String[] from, int[] to) {
            super(context, layout, c, indexField, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            Cursor c = getCursor();

            TextView subject = (TextView) v.findViewById(R.id.caption);
            // Indexes 1 and 2 follow the projection in setupMessagesList (subject, then message),
            // so changing that column order changes what these rows show.
            subject.setText(c.getString(1)); // subject

            TextView preview = (TextView) v.findViewById(R.id.preview);
            preview.setText(c.getString(2)); // message

            return v;
        }
    }

    private void setupMessagesList() {
        SQLiteDatabase db = UserDatabase.getDatabase(this);
        // rowid | subject | message | sender
        Cursor c = db.query("userMessages", new String[] { "rowid as _id", "subject", "message", "fromAttendeeId" },
                null, null, null, null, "date DESC");
        startManagingCursor(c);

        String[] from = new String[] { "subject" };
        int[] to = new int[] {  R.id.caption };

        setListAdapter(new MessagesListAdapter(this, R.layout.message_list_row, c, 2, from, to));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Messages");

        setContentView(R.layout.friends_list);

        ActionBar actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Messages"));
        actionBar.setOnItemPressedListener(this);

        setupMessagesList();
        getListView().setOnItemClickListener(this);
    }

    public void onItemPressed(ActionBar actionBar, int position) {

    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent(this, MessageDetail.class);
        // This id is the rowid from the _id alias, which MessageDetail reads back from the same
        // "id" extra to find the row.
        i.putExtra("id", id);
        startActivity(i);
        parent.clearFocus();
    }
}
