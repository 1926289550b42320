/*
 * Shows the splash image, runs the data sync, then opens the app's first screen once both a
 * minimum display delay and the sync reply are done. onStart either asks for an unlock code or
 * calls handleSync, which schedules the delay timer (plus a sponsor-image timer) and starts the
 * sync with this activity as its delegate. syncDone and the timer's callback both run on the main
 * thread and share syncFinished, launchNewActivity and artificialDelayTimer, so whichever finishes
 * second calls launchMainActivity. syncDone can instead hand the decision to an update or no-data
 * dialog.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LaunchScreen extends Activity implements SyncEngine.Delegate {
		
	/**
	 * True while syncDone allows moving on to the main screen; cleared when an update or error
	 * dialog takes over the decision, or when syncDone launches by itself.
	 */
	private boolean launchNewActivity;
	/**
	 * Set by syncDone on every path; the delay timer reads it to choose between launching and
	 * showing the sync's progress dialog.
	 */
	private boolean syncFinished;
	/**
	 * Non-null from scheduling until its callback runs on the main thread; syncDone launches
	 * directly only while it is null and otherwise leaves the launch to that callback.
	 */
	private Timer artificialDelayTimer;
	private Timer sponsorLaunchTimer;
	/**
	 * Created on the main thread, so the timer callbacks posted to it run beside syncDone and can
	 * touch the views.
	 */
	private Handler handler;
	
	// Runs after we receive a reply from the server.
	public void syncDone() {
		// Both flags are set first; the branches below clear launchNewActivity whenever a dialog
		// must decide what happens next.
		launchNewActivity = true;
		syncFinished = true;
		
		if (SyncEngine.isUpdateAvailable()) {
			AlertDialog.Builder builder;
			
			// A required update offers only Download, so the splash never moves on; an optional
			// one adds Not Now, which continues to the main screen.
			if (SyncEngine.isUpdateRequired()) {
				builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(
						this,
						"updateRequiredMessage"
						, "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"
						));

				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"),
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Opens the store's search page for this app's package name; the
								// splash and its dialog stay where they are.
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
								startActivity(i);
							}
						});

				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this,"updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(
						this,
						"updateAvailableMessage"
						, "An update to this application is available in the Market. Click Download to view the update inside of the Market"
						));
			
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
							startActivity(i);
						}
					});
				// Not Now launches at once, even while the minimum delay is still running;
				// launchMainActivity finishes the splash and onStop cancels the timers.
				builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						launchMainActivity();
						dialog.cancel();	
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			// Cleared after the dialog is shown so the launch check below and the timer callback
			// both leave the choice to the dialog's buttons.
			launchNewActivity = false;
		}
		// Data counts as usable only when the local database is valid and a show record exists;
		// otherwise there is nothing to show and the no-internet dialog is used.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.getShowRecord(this) != null) {

			SQLiteDatabase db = FMDatabase.getDatabase(this);

			if (SyncEngine.downloadedUpdates()) {
				// Picks the newest alert whose date, in seconds like getTime()/1000, is already
				// past: at 5000 s an alert dated 4000 qualifies and one dated 6000 does not. Its
				// serverId is stored as LatestAlertId.
				Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[]{Long.toString(new Date().getTime()/1000)});
				// With no past alert the stored id is left as it was.
				if (c.moveToFirst()) {
					SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
					SharedPreferences.Editor pedit = prefs.edit();
					pedit.putString("LatestAlertId", c.getString(0));
					pedit.commit();
				}
				c.close();
			}
			// Asks ImageCaching to cache each non-null place background and, below, the sponsor
			// images before the main screen opens.
			Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					ImageCaching.cacheURL(this, c.getString(0), null);
				}
			}
			c.close();
			
			JSONObject show = SyncEngine.getShowRecord(this);
			if (show.has("sponsor_launch_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);
			}
			if (show.has("sponsor_logo_url")) {
				ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);
			}

			// Launches here only when no dialog took over and the delay has already ended; if the
			// timer is still pending, its callback finds both flags set and launches instead.
			if (launchNewActivity && artificialDelayTimer == null) {
				launchNewActivity = false;
				launchMainActivity();
			} else {
				System.out.println("Sync finished, but timer appears to be alive");
			}
		} else {
			
			// Without usable data the app stops: OK closes it, and Email opens a mail composer
			// prefilled with the app name and the sync log, then closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
			builder.setMessage(SyncEngine
					.localizeString(
							this,
							"internetRequiredMesssage",
							"An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"),
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { finish(); }
				    });
			builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse("mailto:support%2Bandroid@apps.example?subject="
			        		+ Uri.encode("Error Downloading Updates on Android for " + getString(R.string.app_name))
			        		+ "&body="
			        		+ Uri.encode("If you have any information that my help us, please add a message before the error log:\n\n\n\nError Log:\n" + SyncEngine.getSyncLog())));
			        startActivity(i);
			        finish();
			        
			    }
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			// Setting both flags keeps a still-pending delay timer from launching or from showing
			// the progress dialog behind this one.
			syncFinished = true;
			launchNewActivity = false;
		}
	}
	
	/**
	 * Installs the alert alarm unless AlertBootReceiver reports it installed, starts the download
	 * service if needed, then opens the dashboard screen renderer when the screens feature is on
	 * (default true), or Main otherwise.
	 */
	private void launchMainActivity() {
		if (!AlertBootReceiver.installed) {
			AlertBootReceiver.installAlarm(this);
		}
			
		// Start Service to download updates
		DownloadsManager.startServiceIfNeeded(this);
			        	
    	if (SyncEngine.isFeatureEnabled(this, "screens", true)) {
    		Intent sr = new Intent(this, ScreenRenderer.class);
    		sr.putExtra("name","dashboard");
    		sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(sr);
    	} else {
    		Intent main = new Intent(this, Main.class);
	   		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   		startActivity(main);
    	}
    	// Finishing the splash keeps Back from returning to it.
    	finish();
	}
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	handler = new Handler();
        
        setContentView(R.layout.launch_screen);
        ImageView image = (ImageView)findViewById(R.id.image);
		image.setImageResource(R.drawable.launch_screen);

		// Don't Scale larger iPhone images
		if (this.getResources().getDisplayMetrics().widthPixels == 320 &&  
				this.getResources().getDisplayMetrics().heightPixels == 480) {
			image.setScaleType(ImageView.ScaleType.CENTER);
		}
 
    }
    
    /**
     * Starts the sync and, unless the intent has no_delay, a minimum splash delay of
     * sponsor_resume_duration seconds (default 1.5, so 1500 ms). When imageForURL already returns
     * the sponsor launch bitmap the delay doubles to 3000 ms, and the sponsor timer swaps that
     * image in at 1500 ms, splitting the time between both images.
     */
    public void handleSync() {
        Bundle extras = getIntent().getExtras();
    	// Reset so the new delay timer waits for this run's syncDone.
    	syncFinished = false;
    	boolean hasSponsorLaunch = false;
    	boolean hideProgress = false;
    	JSONObject show = SyncEngine.getShowRecord(this, false, false);
    	if (show != null && show.has("sponsor_launch_url")) {
    		Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
    		if (img != null) {
    			hasSponsorLaunch = true;
    		}
    	}
    	if (extras == null || !extras.containsKey("no_delay")) {
	        // Time the screen out
    		hideProgress = true;
	        artificialDelayTimer = new Timer();
	        artificialDelayTimer.schedule(new TimerTask() {
	              @Override
	              public void run() {
	            	  // Posted to the main thread, where syncDone runs, so the two never interleave.
	            	  handler.post(new Runnable() {
	            		  public void run() {
	            			  // Clearing the field first tells a later syncDone that the delay is
	            			  // over and it may launch by itself.
	            			  artificialDelayTimer = null;
	            			  if (syncFinished) {
	            				  if (launchNewActivity) {
	            					  launchMainActivity();
	            					  System.out.println("Launching main activity from timer");
	            				  } else {
	            					  System.out.println("Sync finished, but launchNewActivity is false");
	            				  }
	            			  } else {
	            				  SyncEngine.displayProgressDialog();
	            				  System.out.println("Displaying progress bar...");
	            			  }
	            		  }
	            	  });
	              }
	        }, hasSponsorLaunch ? (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f)*2*1000) : (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f)*1000));
	        
	        if (hasSponsorLaunch) {
	        	sponsorLaunchTimer = new Timer();
	        	sponsorLaunchTimer.schedule(new TimerTask() {
	  			      @Override
	  			      public void run() {
	  			    	    handler.post(new Runnable() {
	  			    	        public void run() {
	  			    	        	JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
	  			    	        	if (show != null && show.has("sponsor_launch_url")) {
	  			    	        		Bitmap img = ImageCaching.imageForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), false);
	  			    	        		if (img != null) {
	  		    	        		        ImageView image = (ImageView)findViewById(R.id.image);
	  		    	        		        img.setDensity(72);
	  		    	        				image.setImageBitmap(img);
	  		    	        				if (LaunchScreen.this.getResources().getDisplayMetrics().widthPixels == 320 &&  
	  		    	        						LaunchScreen.this.getResources().getDisplayMetrics().heightPixels == 480) {
	  		    	        					image.setScaleType(ImageView.ScaleType.CENTER);
	  		    	        				}
	  			    	        		}
	  			    	        	}
	  			    	        }
	  			    	    });
	  			      }
	  			}, (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f)*1000));
	        }
    	}
	    // force_sync uses sync, any other start autosync; progress is shown by the sync only when
	    // no delay timer was started.
	    if (extras != null && extras.containsKey("force_sync")) {
	    	SyncEngine.sync(this, this, !hideProgress);
	    } else {
	    	SyncEngine.autosync(this, this, !hideProgress);
	    }

    }
    
    /**
     * Shows a code-entry dialog; Unlock sends the URL-encoded code to the unlock endpoint for this
     * app's abbreviation and parses the reply body as JSON. Only a result of OK runs handleSync
     * and records unlocked; any other reply or any exception reopens the dialog, and Cancel closes
     * the activity.
     */
    private void handleUnlock() {
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
    	
		final AlertDialog unlock = new AlertDialog.Builder(this)
		                    .setTitle(SyncEngine.localizeString(this, "Unlock"))
		                    .setView(textEntryView)
		                    .setPositiveButton(SyncEngine.localizeString(this, "Unlock"), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                            /* User clicked Okay */
		                    		TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
		                    		String code = tv.getText().toString();
		                    		// The server reports whether the unlock code is valid
		                    		DefaultHttpClient httpClient = new DefaultHttpClient();
		                    		try {
		                    			HttpGet method = new HttpGet(new URI("https://m.apps.example/"+getString(R.string.fm_abbreviation)+"/unlock/"+Uri.encode(code)));
		                    		
		                    			HttpResponse response = httpClient.execute(method);
		        		
		                    			InputStream in = response.getEntity().getContent();
		        		
		                    			StringBuilder sb = new StringBuilder();
		                    			byte[] buffer = new byte[1024];
		                    			int len1 = 0;
		                    			while ( (len1 = in.read(buffer)) > 0 ) {
		                    				for (int i = 0; i < len1; i++) {
		                    					sb.append((char)buffer[i]);
		                    				}
		                    			}
		                    			String value = sb.toString();
		        		
		                    			JSONObject result = new JSONObject(value);
		                    			if (result.optString("result").equals("OK")) {
		                    				handleSync();
		                    				
		                    				// getPreferences(0) is this activity's own preference
		                    				// file, the one onStart checks for the unlocked key.
		                    				SharedPreferences.Editor editPrefs = getPreferences(0).edit();
		                    				editPrefs.putBoolean("unlocked", true);
		                    				editPrefs.commit();
		                    			} else {
		                    				handleUnlock();		                    				
		                    			}
		                    		} catch (Exception e) {
		                    			handleUnlock();
		                    		}
		                        }
		                    })
		                    .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                            /* User clicked cancel */
		                        	LaunchScreen.this.finish();
		                        }
		                    })
		                    .create();
		    unlock.show();
    }


    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The lock comes from a string resource; while the unlocked key is present the code dialog
    	// is skipped.
    	if (getResources().getString(R.string.locked).equals("true") && !getPreferences(0).contains("unlocked")) {
    		handleUnlock();
    	} else {
    		handleSync();
    	}
    }    

    @Override
    public void onStop() {
    	super.onStop();
    	// A stopped splash launches nothing later; onStart starts the delay and the sync again.
    	if (artificialDelayTimer != null) {
    		artificialDelayTimer.cancel();
    	}
    	if (sponsorLaunchTimer != null) {
    		sponsorLaunchTimer.cancel();
    	}
    }

}
