package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.talnora.android.followme.tristar_aua11.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

	// A constructor is required, and must call the super IntentService(String)
	// constructor with a name for the worker thread.
	public AlertService() {
		super("Follow Me Alerter");
	}

	// The IntentService calls this method from the default worker thread with
	// the intent that started the service. When this method returns, IntentService
	// stops the service, as appropriate.
	@Override
	protected void onHandleIntent(Intent intent) {
		
		JSONObject newestAlert = SyncEngine.getNewestAlert(this);

		if (newestAlert != null)
		{
			try {
				Notification notification = new Notification(R.drawable.icon, "New Alert from " + getString(R.string.app_name), 
						System.currentTimeMillis() + 5000);
				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(this, LaunchScreen.class);
				notificationIntent.putExtra("force_sync", true);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notification.setLatestEventInfo(this, newestAlert.getString("title"), newestAlert.getString("description"),
						PendingIntent.getActivity(this, 0,
								notificationIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				notification.defaults = Notification.DEFAULT_ALL;
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				// Replaces any earlier alert notification.
				mNM.notify(0, notification);
			} catch (JSONException e)
			{
				// Alert lacks a title or description; no notification is shown.
			}
		}
	}
}
