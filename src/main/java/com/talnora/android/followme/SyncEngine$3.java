package com.talnora.android.followme;

import android.app.ProgressDialog;

class SyncEngine$3 implements Runnable{
	public void run(){
		SyncEngine.progressDialog = ProgressDialog.show(SyncEngine.syncContext, "Please wait...", "Downloading Updates...\n\nPress the Back button to cancel.", true);
		SyncEngine.progressDialog.setCancelable(true);
		SyncEngine.progressDialog.setOnCancelListener(new SyncEngine$3$1(this));
		
	}
}
