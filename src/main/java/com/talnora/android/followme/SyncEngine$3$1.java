package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class SyncEngine$3$1 implements DialogInterface.OnCancelListener {

	final SyncEngine$3 outer;

	SyncEngine$3$1(SyncEngine$3 outer) {
		this.outer = outer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		SyncEngine.cancelled = true;
		SyncEngine.progressDialog = ProgressDialog.show(SyncEngine.syncContext, "Please wait...", "Cancelling...", true);
	}
}
