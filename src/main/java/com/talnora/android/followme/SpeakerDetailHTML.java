/*
 * Renders one speaker's detail page by filling an HTML template from the raw resources and loading
 * it into the web view. onCreate reads the speaker by the rowid in the "id" extra, registers the
 * timed action "Speaker Detail" keyed by the speaker's server id, fills the optional template
 * blocks and lists the speaker's scheduled sessions. handleSpeakerAction maps a "speaker"
 * server-id parameter to an Intent carrying that rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.tristar_aua11.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class SpeakerDetailHTML extends HTMLView{
	long speakerId;
	
	public static Intent handleSpeakerAction(Context ctx, HashMap<String, String> parameters){
		Intent i = null;
		// Returns null when no speaker has the given server id, so callers must handle a null
		// Intent.
		Cursor speaker = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { parameters.get("speaker") });
		if (speaker.moveToFirst()){
			i = new Intent(ctx, SpeakerDetailHTML.class);
			i.putExtra("id", speaker.getLong(0));
			speaker.close();
		}
		return i;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
		
		speakerId = extras.getLong("id");

		Cursor speaker = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture FROM speakers WHERE speakers.rowid=?", new String[]{ Long.toString(speakerId) });
		speaker.moveToFirst();
	    
		setTimedAction("Speaker Detail");
		setTimedId(speaker.getString(5));
		
		// Any exception during template work is caught and ignored, leaving the web view without
		// this page.
		try{
			// The raw template text goes through localizeString before parsing.
			String html = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.speaker_html ));
			Template tpl = new Template(html);
			
			Uri localPath;
			// The locally cached image is preferred; otherwise the remote URL is used and caching
			// is started. Either way the image block is parsed whenever a picture exists.
			if (!speaker.isNull(6) && (localPath = ImageCaching.localURLForURL(this, speaker.getString(6), false)) != null){
				tpl.assign("IMGSRC", localPath.toString());
			} else if (!speaker.isNull(6)){
				tpl.assign("IMGSRC", speaker.getString(6));
				ImageCaching.cacheURL(this, speaker.getString(6), null);
			}
			if (!speaker.isNull(6)) tpl.parse("main.image");


			tpl.assign("NAME", speaker.getString(0));
			// Title, company and bio blocks are parsed only when their column is non-null, so
			// empty sections drop out of the page.
			if (!speaker.isNull(1)){
				tpl.assign("TITLE", speaker.getString(1));
				tpl.parse("main.title");
			}
			if (!speaker.isNull(2)){
				tpl.assign("COMPANY", speaker.getString(2));
				tpl.parse("main.company");
			}

			if (!speaker.isNull(3)){
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, speaker.getString(3)));
				tpl.parse("main.about");
			}

			Cursor speakerSchedules = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date FROM scheduleSpeakers INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE scheduleSpeakers.speakerId = ?", new String[]{Long.toString(speakerId)});

			boolean hasEvents = false;
			// The stored date is in seconds, hence the multiplication by 1000, and it is formatted
			// in the show's time zone.
			SimpleDateFormat format = new SimpleDateFormat("EEEE MMM d 'at' h:mm a");
			format.setTimeZone(FMDatabase.getTimeZone(this));
			while (speakerSchedules.moveToNext()){
				String cssClass = "";
				// Only the first session row gets the "first" CSS class.
				if (!hasEvents){
					cssClass = "first";
				}
				tpl.assign("CSSCLASS", cssClass);
				tpl.assign("SCHEDULEID", speakerSchedules.getString(1));
				tpl.assign("SCHEDULEDESC", speakerSchedules.getString(2) + " on " + format.format(new Date(speakerSchedules.getLong(3) * 1000)));
				tpl.parse("main.events.event");
				hasEvents = true;
			}
			// The events wrapper is emitted only when at least one session row was parsed.
			if (hasEvents){
				tpl.parse("main.events");
			}
			speakerSchedules.close();
			
			// "main" is parsed last, after its nested blocks, so they are included in the output.
			tpl.parse("main");
			// The asset base URL lets relative references in the template resolve from the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		}catch (Exception e){

		}
		
		
		speaker.close();
		
	}
}
