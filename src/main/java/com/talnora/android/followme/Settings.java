/*
 * Shows a settings menu built from localized captions and acts on a tap by comparing the tapped
 * caption with the same localized strings. The online-profile entry opens a credentials dialog and
 * posts the credentials to a link endpoint on a background thread. On success it saves the
 * credentials, resets the "SI" and "EI" counters in "Prefs", deletes server-imported user rows and
 * restarts through LaunchScreen with a forced sync. The other entries open MyProfile or an email
 * composer with an invitation.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Settings extends ListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		ArrayList<String> options = new ArrayList<String>();
		
		// The login entry appears only when the "onlineProfile" feature flag is on (default
		// false), so the list has two or three rows and the positions of the later entries shift.
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)){
			options.add(SyncEngine.localizeString(this, "Online Profile Login"));
		}
		
		options.add(SyncEngine.localizeString(this, "MyProfile"));

		options.add(SyncEngine.localizeString(this, "Invite your Friends"));
		
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, options));
		
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Matching on caption text rather than position keeps the dispatch correct whether or not
		// the feature-flagged entry is present; the strings must be localized exactly as in
		// onCreate or no branch will match.
		final String caption = (String) getListAdapter().getItem(position);
		
		if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))) {
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
			TextView helpField = (TextView) textEntryView.findViewById(R.id.online_profile_help);
			helpField.setText(SyncEngine.localizeString(this, "onlineProfileExplanation", "This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."));
			EditText email = (EditText) textEntryView.findViewById(R.id.email_address);
			email.setHint(SyncEngine.localizeString(this, "Email Address"));
			EditText password = (EditText) textEntryView.findViewById(R.id.password);
			password.setHint(SyncEngine.localizeString(this, "Password"));
			
			// "FM_Profile" holds the saved online credentials; they prefill the fields here and
			// are rewritten only after a successful link.
			final SharedPreferences myPrefs = this.getSharedPreferences("FM_Profile", MODE_PRIVATE);
			
			final EditText emailAddressField = (EditText) textEntryView.findViewById(R.id.email_address);
			emailAddressField.setText(myPrefs.getString("OnlineUsername", ""));
			// These views are the same EditTexts hinted above, so these later hints are the ones
			// the user sees.
			emailAddressField.setHint(SyncEngine.localizeString(this, "onlineProfileUsername"));
			final EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);
			passwordField.setHint(SyncEngine.localizeString(this, "onlineProfilePassword"));
			passwordField.setText(myPrefs.getString("OnlinePassword", ""));
			
			new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Link Account"))
			.setView(textEntryView)
			.setPositiveButton(SyncEngine.localizeString(this, "Link"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String emailAddress = emailAddressField.getText().toString();
					final String password = passwordField.getText().toString();
					// The show abbreviation resource selects the server path, and the device
					// identifier travels in the query string while the credentials go in the POST
					// body.
					final String url = "https://m.showguide.example/" + getString(R.string.fm_abbreviation) + "/android/linkAccount?device_id=" + android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					// The account is checked off the main thread; the result is handled back on it.
					new Thread(new Runnable() {
						public void run() {
							// Starting at true means any exception, such as a network failure or a
							// body that is not JSON, is treated as a failed link.
							boolean error = true;
							try {
								URL server_url = new URL(url);
								HttpURLConnection connection = (HttpURLConnection) server_url.openConnection();
								connection.setConnectTimeout(30000);
								connection.setReadTimeout(60000);
								connection.setRequestMethod("POST");
								connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								connection.setDoInput(true);
								connection.setDoOutput(true);
								connection.connect();
								OutputStream out = connection.getOutputStream();
								// Each value is percent-encoded with Uri.encode, so an '&' or '='
								// in a password cannot split the form fields.
								out.write(("username=" + Uri.encode(emailAddress) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
								out.close();
								final StringBuilder builder = new StringBuilder();
		                        BufferedReader reader =
		                                new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		                        String line = null;
		                        // Reads the whole response line by line and joins the lines with
		                        // '\n', because the JSON parser needs the complete body.
		                        do{
		                        	line = reader.readLine();
		                        	if (line == null) break;
		                            builder.append(line);
		                            builder.append('\n');
		                        } while (true);
		                        reader.close();
		                        connection.disconnect();
		                        JSONObject authResult = new JSONObject(builder.toString());
		                        // A link succeeds only if the response has "error" set to false; a
		                        // missing key defaults to true and counts as failure.
		                        error = authResult.optBoolean("error", true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Copied into a final local so the UI-thread Runnable can read the
							// outcome.
							final boolean failed = error;
							// The preference writes, database deletes, dialog and activity start
							// all run on the main thread.
							runOnUiThread(new Runnable() {
								public void run() {
									if (!failed) {
										Intent i = new Intent(Settings.this, LaunchScreen.class);
										i.putExtra("force_sync", true);
										i.putExtra("no_delay", true);
										SharedPreferences.Editor prefsEditor = myPrefs.edit();
										prefsEditor.putString("OnlineUsername", emailAddress);
										prefsEditor.putString("OnlinePassword", password);
										prefsEditor.commit();
						
										// Both counters are reset to 0 before the forced sync that
										// LaunchScreen is asked to run.
										SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
										prefsEditor = prefs.edit();
										prefsEditor.putInt("SI", 0);
										prefsEditor.putInt("EI", 0);
										prefsEditor.commit();
										// Only rows marked as imported from the server
										// (isFromServer nonzero) are deleted, so entries the user
										// created locally survive and the linked account's data
										// can be imported fresh.
										UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
										UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
										UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
										// finish() removes this screen, so going back after the
										// forced sync does not return to the login dialog.
										startActivity(i);
										finish();
									} else {
										new AlertDialog.Builder(Settings.this)
										.setTitle("Error")
										.setMessage("Your account could not be linked. Please re-check your settings and try again.")
										.setNegativeButton("OK", null)
										.create().show();
									}
								}
							});
						}
					}).start();
				}
			})
			.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null)
			.create().show();

		} else if (caption.equals(SyncEngine.localizeString(this, "MyProfile"))) {
			Intent i = new Intent(this, MyProfile.class);
			startActivity(i);
		} else if (caption.equals(SyncEngine.localizeString(this, "Invite your Friends"))) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The subject and body are encoded separately into the mailto URI; each uses a
			// localized string when one exists and otherwise a default built from the show
			// record's "name".
			i.setData(Uri.parse("mailto:?subject=" + Uri.encode(SyncEngine.localizeString(this, "inviteFriendsEmailSubject", "Check out the app for " + SyncEngine.getShowRecord(this).optString("name"))) + "&body=" + Uri.encode(SyncEngine.localizeString(this, "inviteFriendsEmailBody", "I'm using the mobile app for " + SyncEngine.getShowRecord(this).optString("name") + " and think you'd like it too.  Here is a link: <br>http://m.showguide.example/" + getString(R.string.fm_abbreviation)))));
			startActivity(i);
		}
	}
}
