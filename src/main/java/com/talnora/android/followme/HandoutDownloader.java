package com.talnora.android.followme;

import android.content.Context;

/**
 * Logs and queues one handout download. It runs at once, or later only after an unlock grants
 * eventHandouts.
 */
final class HandoutDownloader implements Runnable {
	final HandoutDownloadListener outer;
	private final Context ctx;
	private final String exhibitorId;
	private final String handoutId;
	private final String exhibitorName;
	private final String handoutName;
	private final String url;

	HandoutDownloader(HandoutDownloadListener _outer, Context ctx, String exhibitorId, String handoutId, String exhibitorName, String handoutName, String url) {
		outer = _outer;
		this.ctx = ctx;
		this.exhibitorId = exhibitorId;
		this.handoutId = handoutId;
		this.exhibitorName = exhibitorName;
		this.handoutName = handoutName;
		this.url = url;
	}
	
	public void run() {
		UserDatabase.logAction(ctx, "Downloading Event Handout", exhibitorId, handoutId);
		DownloadsManager.addDownload(ctx, "sessionHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
	}
}
