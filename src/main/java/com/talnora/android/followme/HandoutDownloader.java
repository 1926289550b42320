/*
 * Logs a handout download action, then queues the download with DownloadsManager, passing the
 * session and handout identifiers, titles and URL captured when it was built.
 */
package com.talnora.android.followme;

import android.content.Context;

final class HandoutDownloader implements Runnable {
	private final Context ctx;
	private final String sessionServerId;
	private final String handoutId;
	private final String sessionTitle;
	private final String handoutName;
	private final String url;

	HandoutDownloader(Context ctx, String sessionServerId, String handoutId, String sessionTitle, String handoutName, String url) {
		this.ctx = ctx;
		this.sessionServerId = sessionServerId;
		this.handoutId = handoutId;
		this.sessionTitle = sessionTitle;
		this.handoutName = handoutName;
		this.url = url;
	}
	
	public void run() {
		// The action is logged before the download is queued, each time run is called.
		UserDatabase.logAction(ctx, "Downloading Event Handout", sessionServerId, handoutId);
		DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, sessionTitle, handoutId, handoutName, url);
	}
}
