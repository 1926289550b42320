/*
 * Edits the user's profile, kept in the "FM_Profile" shared preferences. onCreate labels each
 * field and fills it from stored values. The done button writes all seven fields back and closes
 * the screen. The link button, hidden at start, opens a dialog that fetches the profile from a
 * server by badge and last name and stores what comes back. profileFilledOut lets other code
 * check, without this screen, whether first name, last name and email are set. Every path reads or
 * writes the same key strings in the same preferences file, so renaming a key or the file name
 * leaves stored values unreachable.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ActionBar.ActionBarOnItemPressedListener {

    /**
     * These three keys are static because the static profileFilledOut reads them; the other keys
     * are only used from instance code.
     */
    private static String FNAME = "FM_First_Name";
    private static String LNAME = "FM_Last_Name";
    private static String EMAIL = "FM_Email";
    private String JOBTITLE = "FM_Job_Title";
    private String COMPANY = "FM_Company";
    private String PHONE = "FM_Phone";
    private String TWITTER = "FM_Twitter";
    /**
     * Only the link path writes this key, taking the server's version or 1 when none is given;
     * nothing here reads it.
     */
    private String VERSION = "FM_Profile_Version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("My Profile");
        setContentView(R.layout.my_profile);

        Button linkbtn = (Button) findViewById(R.id.link_btn);

        // The link button starts hidden, but its listener is still set, so making it visible is
        // enough to reach the link dialog.
        linkbtn.setVisibility(View.GONE);
        linkbtn.setOnClickListener(this);

        Button btn = (Button) findViewById(R.id.done_btn);
        btn.setOnClickListener(this);
        btn.setText(SyncEngine.localizeString(this, "Done"));

        // The file name must match the one used in profileFilledOut and onClick, or each would see
        // a different set of values.
        SharedPreferences myPrefs = this.getSharedPreferences("FM_Profile", MODE_PRIVATE);

        TextView FName = (TextView) findViewById(R.id.FirstName);
        FName.setText(SyncEngine.localizeString(this, "First Name"));
        EditText fname = (EditText) findViewById(R.id.firstname);
        // A missing key gives null, which a text field shows as empty text, so a first visit shows
        // only the hints.
        fname.setText(myPrefs.getString(FNAME, null));
        fname.setHint(SyncEngine.localizeString(this, "First Name"));

        TextView LName = (TextView) findViewById(R.id.LastName);
        LName.setText(SyncEngine.localizeString(this, "Last Name"));
        EditText lname = (EditText) findViewById(R.id.lastname);
        lname.setText(myPrefs.getString(LNAME, null));
        lname.setHint(SyncEngine.localizeString(this, "Last Name"));

        TextView Email = (TextView) findViewById(R.id.Email);
        Email.setText(SyncEngine.localizeString(this, "Email"));
        EditText email = (EditText) findViewById(R.id.email);
        email.setText(myPrefs.getString(EMAIL, null));
        email.setHint(SyncEngine.localizeString(this, "Email"));

        TextView Title = (TextView) findViewById(R.id.Title);
        Title.setText(SyncEngine.localizeString(this, "Title"));
        EditText job = (EditText) findViewById(R.id.jobtitle);
        job.setText(myPrefs.getString(JOBTITLE, null));
        job.setHint(SyncEngine.localizeString(this, "Title"));

        TextView Company = (TextView) findViewById(R.id.Company);
        Company.setText(SyncEngine.localizeString(this, "Company"));
        EditText company = (EditText) findViewById(R.id.company);
        company.setText(myPrefs.getString(COMPANY, null));
        company.setHint(SyncEngine.localizeString(this, "Company"));

        TextView Phone = (TextView) findViewById(R.id.Phone);
        Phone.setText(SyncEngine.localizeString(this, "Phone"));
        EditText phone = (EditText) findViewById(R.id.phone);
        phone.setText(myPrefs.getString(PHONE, null));
        phone.setHint(SyncEngine.localizeString(this, "Phone"));

        TextView Twitter = (TextView) findViewById(R.id.Twitter);
        Twitter.setText(SyncEngine.localizeString(this, "Twitter"));
        EditText twitter = (EditText) findViewById(R.id.twitter);
        twitter.setText(myPrefs.getString(TWITTER, null));
        twitter.setHint(SyncEngine.localizeString(this, "Twitter"));
    }

    /**
     * True only if all three keys exist and hold at least one character. An empty string saved by
     * the done button counts as missing, while a single space counts as filled.
     */
    public static boolean profileFilledOut(Context ctx) {
        SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", MODE_PRIVATE);
        return ((myPrefs.getString(FNAME, null) != null) && (myPrefs.getString(FNAME, null).length() > 0)
                && (myPrefs.getString(LNAME, null) != null) && (myPrefs.getString(LNAME, null).length() > 0)
                && (myPrefs.getString(EMAIL, null) != null) && (myPrefs.getString(EMAIL, null).length() > 0));
    }

    public void onItemPressed(ActionBar actionBar, int position) {

    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onClick(View v) {
        // One editor serves both branches; nothing it holds is written until commit is called.
        final SharedPreferences myPrefs = this.getSharedPreferences("FM_Profile", MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = myPrefs.edit();
        // Views with other ids match no case and do nothing.
        switch (v.getId()) {
            case R.id.link_btn:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.link_badge_dialog, null);
                final TextView badgeField = (TextView) textEntryView.findViewById(R.id.badge);
                final TextView lastNameField = (TextView) textEntryView.findViewById(R.id.last_name);
                new AlertDialog.Builder(this)
                        .setTitle("Link Account")
                        .setView(textEntryView)
                        .setPositiveButton("Link", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String badge = badgeField.getText().toString();
                                String lastName = lastNameField.getText().toString();
                                // The device's ANDROID_ID setting is sent with the request
                                // alongside the badge and last name.
                                String deviceId = android.provider.Settings.System.getString(getContentResolver(),
                                        android.provider.Settings.System.ANDROID_ID);

                                // The address joins a fixed prefix, the fm_abbreviation string
                                // resource and the query string. Badge and last name are encoded
                                // with Uri.encode, while the device id is appended as it is.
                                String url = "http://m.followme.example/" + getString(R.string.fm_abbreviation)
                                        + "linkBadge?device_id=" + deviceId + "&badge=" + Uri.encode(badge)
                                        + "&lastName=" + Uri.encode(lastName);

                                // Starts as failure, so an exception anywhere before the JSON is
                                // parsed leaves it true and ends in showError.
                                boolean error = true;
                                JSONObject obj = null;
                                try {
                                    URL u = new URL(url);
                                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                                    c.setConnectTimeout(30000);
                                    c.setReadTimeout(60000);
                                    c.setRequestMethod("GET");
                                    c.addRequestProperty("Content-Type", "application/json");
                                    c.setDoInput(true);

                                    c.connect();

                                    StringBuilder b = new StringBuilder();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                                            c.getInputStream(), "UTF-8"));

                                    String oneLine;
                                    // Reads the body line by line until readLine returns null at
                                    // end of stream, adding a newline after each line.
                                    do {
                                        oneLine = reader.readLine();
                                        if (oneLine == null)
                                            break;
                                        b.append(oneLine);
                                        b.append('\n');
                                    } while (true);
                                    reader.close();
                                    c.disconnect();

                                    obj = new JSONObject(b.toString());

                                    // The default of true means a reply without an "error" key
                                    // counts as failure; only an explicit false is accepted.
                                    error = obj.optBoolean("error", true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // When error is false, obj was parsed above and is not null.
                                if (!error) {
                                    try {
                                        // getJSONObject throws when "profile" is missing, which is
                                        // caught below and reported through showError.
                                        JSONObject profile = obj.getJSONObject("profile");

                                        // Each field falls back to an empty string. A profile
                                        // without first name, last name or email therefore stores
                                        // "", and profileFilledOut then returns false.
                                        prefsEditor.putString(MyProfile.FNAME, profile.optString("first_name", ""));
                                        prefsEditor.putString(MyProfile.LNAME, profile.optString("last_name", ""));
                                        prefsEditor.putString(MyProfile.EMAIL, profile.optString("email", ""));
                                        prefsEditor.putString(JOBTITLE, profile.optString("title", ""));
                                        prefsEditor.putString(COMPANY, profile.optString("company", ""));
                                        prefsEditor.putString(PHONE, profile.optString("phone", ""));
                                        prefsEditor.putString(TWITTER, profile.optString("twitter_profile", ""));
                                        prefsEditor.putInt(VERSION, profile.optInt("version", 1));

                                        // commit writes synchronously, so the values are stored
                                        // once this line returns.
                                        prefsEditor.commit();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showError();
                                    }
                                } else {
                                    showError();
                                }
                            }
                        }).setNegativeButton("Cancel", null).create().show();
                break;
            // Stores the current text of all seven fields, empty ones included; the version key is
            // left as it was.
            case R.id.done_btn:

                EditText fname = (EditText) findViewById(R.id.firstname);
                prefsEditor.putString(FNAME, fname.getText().toString());

                EditText lname = (EditText) findViewById(R.id.lastname);
                prefsEditor.putString(LNAME, lname.getText().toString());

                EditText email = (EditText) findViewById(R.id.email);
                prefsEditor.putString(EMAIL, email.getText().toString());

                EditText job = (EditText) findViewById(R.id.jobtitle);
                prefsEditor.putString(JOBTITLE, job.getText().toString());

                EditText company = (EditText) findViewById(R.id.company);
                prefsEditor.putString(COMPANY, company.getText().toString());

                EditText phone = (EditText) findViewById(R.id.phone);
                prefsEditor.putString(PHONE, phone.getText().toString());

                EditText twitter = (EditText) findViewById(R.id.twitter);
                prefsEditor.putString(TWITTER, twitter.getText().toString());

                // Committing before finish means that code which calls profileFilledOut after this
                // screen closes sees the new values.
                prefsEditor.commit();

                finish();
                break;
        }
    }

    /**
     * Used for every link failure, whether the request, the parse or a missing profile object
     * caused it.
     */
    private void showError() {
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage("Your badge could not be linked. Please re-check your settings and try again.")
                .setNegativeButton("OK", null).create().show();
    }
}
