/*
 * Lets the user rate one scheduled session with an overall score, up to five extra questions and a
 * comment, then stores the answers. onCreate loads any saved rating for the session id passed in
 * the intent, shows only as many question rows as the show record supplies, and pre-fills the
 * controls. When an action bar item is pressed, onItemPressed saves the six bar values and the
 * comment through UserDatabase.rateSession if the item is 0, and then always closes the screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRating extends Activity implements ActionBar.ActionBarOnItemPressedListener {

    /**
     * Key of the session being rated, taken from the "id" string extra. It is used for the lookup
     * in onCreate and again when saving in onItemPressed, so onCreate must set it first.
     */
    String scheduleServerId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_rating);
        
        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setOnItemPressedListener(this);
        
        // The launching intent must carry an extras bundle; with no extras this line throws before
        // anything is shown.
        this.scheduleServerId = this.getIntent().getExtras().getString("id");

        
        // Check for an existing rating
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] { this.scheduleServerId });
        // The cursor is left on its first row so the getInt and getString calls below read the
        // saved values, which is why it is only closed at the end of onCreate.
        boolean hasRating = false;
        if (c.moveToFirst()) hasRating = true;
        
        JSONObject showRecord = SyncEngine.getShowRecord(this);
        // Stays null when there is no show record or it has no "session_rating_questions" array;
        // in that case every question row below is hidden and only the overall rating and comment
        // remain.
        JSONArray questions = null;
        if (showRecord != null) {
            questions = showRecord.optJSONArray("session_rating_questions");
        }
        
        TextView question = (TextView)findViewById(R.id.overall_text);
        RatingBar rating = (RatingBar)findViewById(R.id.overall_rating);
        // Cursor column 0 holds the overall rating. Columns 1 to 5 belong to questions 1 to 5, and
        // column 6 holds the comment.
        if (hasRating) rating.setRating(c.getInt(0));
        question.setText(SyncEngine.localizeString(this, "Overall Rating"));
        
        question = (TextView)findViewById(R.id.q1_text);
        rating = (RatingBar)findViewById(R.id.q1_rating);
        // Each question row is shown only if the array is long enough. For example, with three
        // questions, rows q1 to q3 show optString(0) to optString(2) and fill from columns 1 to 3,
        // while q4 and q5 are hidden.
        if (questions == null || questions.length() < 1) {
            question.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        } else {
            question.setText(SyncEngine.localizeString(this, questions.optString(0)));
            if (hasRating) rating.setRating(c.getInt(1));
        }
        
        question = (TextView)findViewById(R.id.q2_text);
        rating = (RatingBar)findViewById(R.id.q2_rating);
        if (questions == null || questions.length() < 2) {
            question.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        } else {
            question.setText(SyncEngine.localizeString(this, questions.optString(1)));
            if (hasRating) rating.setRating(c.getInt(2));
        }
        
        question = (TextView)findViewById(R.id.q3_text);
        rating = (RatingBar)findViewById(R.id.q3_rating);
        if (questions == null || questions.length() < 3) {
            question.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        } else {
            question.setText(SyncEngine.localizeString(this, questions.optString(2)));
            if (hasRating) rating.setRating(c.getInt(3));
        }
        
        question = (TextView)findViewById(R.id.q4_text);
        rating = (RatingBar)findViewById(R.id.q4_rating);
        if (questions == null || questions.length() < 4) {
            question.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        } else {
            question.setText(SyncEngine.localizeString(this, questions.optString(3)));
            if (hasRating) rating.setRating(c.getInt(4));
        }
        
        question = (TextView)findViewById(R.id.q5_text);
        rating = (RatingBar)findViewById(R.id.q5_rating);
        if (questions == null || questions.length() < 5) {
            question.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
        } else {
            question.setText(SyncEngine.localizeString(this, questions.optString(4)));
            if (hasRating) rating.setRating(c.getInt(5));
        }
        
        EditText comments = (EditText)findViewById(R.id.comments);
        // The hint text from the layout is used as the key for localization, so the layout's hint
        // must match a localizable string.
        comments.setHint(SyncEngine.localizeString(this, comments.getHint().toString()));
        if (hasRating) {
            comments.setText(c.getString(6));
        }
        c.close();

    }
    
    /**
     * Each time the screen comes back it scrolls to the top and moves focus from the comment field
     * to the dummy view, so the text box does not start out focused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Make sure we're scrolled to the top
        ScrollView scrollview = (ScrollView)findViewById(R.id.scrollview);
        scrollview.scrollTo(0, 0);
        
        EditText comments = (EditText)findViewById(R.id.comments);
        comments.clearFocus();
        View dummy = findViewById(R.id.dummy);
        dummy.requestFocus();
    }

    /**
     * Only item 0 saves. Hidden question bars are still read and saved with whatever value they
     * hold. The cast drops any fraction, so 3.5 stars is stored as 3.
     */
    public void onItemPressed(ActionBar actionBar, int itemId) {
        if (itemId == 0) {
            int[] ratings = new int[6];
            RatingBar overall = (RatingBar)findViewById(R.id.overall_rating);
            ratings[0] = (int)overall.getRating();
            RatingBar r1 = (RatingBar)findViewById(R.id.q1_rating);
            ratings[1] = (int)r1.getRating();
            RatingBar r2 = (RatingBar)findViewById(R.id.q2_rating);
            ratings[2] = (int)r2.getRating();
            RatingBar r3 = (RatingBar)findViewById(R.id.q3_rating);
            ratings[3] = (int)r3.getRating();
            RatingBar r4 = (RatingBar)findViewById(R.id.q4_rating);
            ratings[4] = (int)r4.getRating();
            RatingBar r5 = (RatingBar)findViewById(R.id.q5_rating);
            ratings[5] = (int)r5.getRating();
            
            EditText comments = (EditText)findViewById(R.id.comments);
            
            UserDatabase.rateSession(this, this.scheduleServerId, ratings[0], ratings[1], ratings[2], ratings[3], ratings[4], ratings[5], comments.getText().toString());
        }
        finish();
    }
}
