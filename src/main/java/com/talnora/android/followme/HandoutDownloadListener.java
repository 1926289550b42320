/*
 * Handles the handout dialog's Download button. If the eventHandouts feature is locked, it passes
 * the prepared HandoutDownloader to SyncEngine's unlock flow through a HandoutUnlockDelegate,
 * which runs it once unlocked. Otherwise it starts the download immediately.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;

final class HandoutDownloadListener implements DialogInterface.OnClickListener {
	private final Context ctx;
	private final String sessionServerId;
	private final String handoutId;
	private final String sessionTitle;
	private final String handoutName;
	private final String url;

	HandoutDownloadListener(Context ctx, String sessionServerId, String handoutId, String sessionTitle, String handoutName, String url) {
		this.ctx = ctx;
		this.sessionServerId = sessionServerId;
		this.handoutId = handoutId;
		this.sessionTitle = sessionTitle;
		this.handoutName = handoutName;
		this.url = url;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The downloader is built before the lock check, so both paths run the same task.
		final Runnable downloader = new HandoutDownloader(ctx, sessionServerId, handoutId, sessionTitle, handoutName, url);
		if (SyncEngine.isFeatureLocked(ctx, "eventHandouts", false)) {
			SyncEngine.handleUnlock(ctx, "eventHandouts", new HandoutUnlockDelegate(this, downloader));
		} else {
			downloader.run();
		}
	}
}
