/*
 * Receives the result of SyncEngine's unlock flow and runs the handout download once for each
 * "eventHandouts" entry in the reported features. A null features array does nothing.
 */
package com.talnora.android.followme;

final class HandoutUnlockDelegate implements SyncEngine.UnlockDelegate {
	final HandoutDownloadListener outer;
	private final Runnable downloader;

	HandoutUnlockDelegate(HandoutDownloadListener _outer, Runnable downloaderArg) {
		outer = _outer;
		downloader = downloaderArg;
	}

	public void unlockFinished(Boolean unlocked, String[] features) {
		if (features == null) {
			return;
		}
		for (String f : features) {
			if ("eventHandouts".equals(f)) {
				downloader.run();
			}
		}
	}
}
