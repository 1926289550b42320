/*
 * A background service that downloads queued userDownloads rows one at a time to a local file,
 * resuming partial files with an HTTP Range request. Every 60 seconds it also deletes exhibitor
 * and session handout downloads whose source handout is no longer active in the other database.
 * addDownload inserts a row, notifies listeners, starts the service and triggers a check. The
 * currentDownloadRowid field acts as a one-download slot: it is nonzero while a worker thread
 * runs, and the worker clears it and chains to the next queued row when it finishes.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsManager extends Service {

	/**
	 * Set in onStart and cleared in onDestroy.
	 */
	static boolean sRunning;
	static DownloadsManager runningService;
	
	/**
	 * Listeners are called on whatever thread calls notifyListeners, including the download worker
	 * thread.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static void addListener(DownloadListener l) {
		downloadListeners.add(l);
	}
	
	public static void removeListener(DownloadListener l) {
		downloadListeners.remove(l);
	}
	
	static void notifyListeners() {
		for (DownloadListener l: downloadListeners) {
			l.downloadsChanged();
		}
	}
	
	public interface DownloadListener {
		public void downloadsChanged();
	}
	
	public static boolean isRunning() {
		return sRunning;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		// The first check runs at once on the timer thread, then every 60000 ms.
		updateTimer.schedule(new TimerTask() {
			public void run() {
				checkForDownloads();
			}
		}, 0, 60000);
	}
	
	Timer updateTimer = new Timer();
	
	private void checkForDownloads() {
		// A new download starts only when the slot is free.
		if (currentDownloadRowid == 0) {
			// check for new downloads
			startNextDownload();
		}
		
		// check for expired handouts
		// exhibitor handouts
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'exhibitorHandout'", null);
		// A handout stays active if its owner and handout server ids still match and removeAfter
		// is null or later than now; removeAfter is compared in seconds, unlike lastAttempt, which
		// is in milliseconds.
		while (c.moveToNext()) {
			// still active?
			Cursor hand = FMDatabase.getDatabase(DownloadsManager.this).rawQuery(
					"SELECT exhibitorHandouts.rowid FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId " +
					"WHERE exhibitors.serverId = ? AND exhibitorHandouts.serverId = ? AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?)", 
					new String[]{
							c.getString(2),
							c.getString(1),
							Long.toString(new Date().getTime() / 1000)});
			// File deletion errors are ignored so the row is still removed.
			if (!hand.moveToFirst()) {
				// expired - remove
				try {
					File f = new File(c.getString(3));
					f.delete();
				} catch (Exception e) {}
				
				UserDatabase.getDatabase(DownloadsManager.this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{c.getString(0)});
			}
			hand.close();
		}
		c.close();
		
		// session handouts
		c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout'", null);
		// Same expiry check as above, for session handouts.
		while (c.moveToNext()) {
			// still active?
			Cursor hand = FMDatabase.getDatabase(DownloadsManager.this).rawQuery(
					"SELECT sessionHandouts.rowid FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId " +
					"WHERE sessions.serverId = ? AND sessionHandouts.serverId = ? AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)", 
					new String[]{
							c.getString(2),
							c.getString(1),
							Long.toString(new Date().getTime() / 1000)});
			if (!hand.moveToFirst()) {
				// expired - remove
				try {
					File f = new File(c.getString(3));
					f.delete();
				} catch (Exception e) {}
				
				UserDatabase.getDatabase(DownloadsManager.this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{c.getString(0)});
			}
			hand.close();
		}
		c.close();
	}
	
	/**
	 * Zero marks no download in progress.
	 */
	private int currentDownloadRowid;
	
	private String getFileName(int rowid, String url) {
		String[] parts = url.split("\\.");
		return Integer.toString(rowid) + "."+parts[parts.length-1];
	}
	
	private void startNextDownload() {
		final SQLiteDatabase db = UserDatabase.getDatabase(DownloadsManager.this);
		
		// Picks an unfinished row that was never attempted or was last tried over 30 minutes ago
		// (1000*60*30 = 1800000 ms); SQLite sorts null lastAttempt first in ascending order.
		Cursor c = db.rawQuery("SELECT rowid, url, lastAttempt FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt", new String[]{Long.toString(new Date().getTime() - 1000 * 60 * 30)});
		if (c.moveToNext()) {
			currentDownloadRowid = c.getInt(0);
			final String url = c.getString(1);
			
			File externalFile = null;
			try {
				// Any exception while choosing external storage leaves externalFile null, which
				// selects the app's internal file below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					File sdcard = WeakExternalStorage.getExternalStorage(this);
					externalFile = new File(sdcard, getFileName(currentDownloadRowid, url));
				} else {
					File sdcard = Environment.getExternalStorageDirectory();
					File adminFolder = new File(sdcard, getString(R.string.fm_abbreviation));
					if (!adminFolder.exists()) {
						adminFolder.mkdir();
					}
					externalFile = new File(adminFolder, getFileName(currentDownloadRowid, url));
				}
			} catch (Exception e) {
				
			}
			
			if (externalFile == null) {
				externalFile = getFileStreamPath(getFileName(currentDownloadRowid, url));
			}
			
			final File existingFile = externalFile;
			
			// Stamping lastAttempt before the thread starts keeps this row out of the selection
			// for 30 minutes if the attempt fails.
			db.execSQL("UPDATE userDownloads SET lastAttempt = ? WHERE rowid = ?", new Object[]{new Date().getTime(), currentDownloadRowid});
			new Thread(new Runnable() {
				public void run() {
					FileOutputStream currentDownload = null;
					
					try {
						URL u = new URL(url);
						HttpURLConnection c = (HttpURLConnection)u.openConnection();
						c.setRequestMethod("GET");
						// The bytes already on disk decide the resume point: 4000 bytes sends
						// "Range: bytes=4000-".
						long size = existingFile.length();
						
						if (size > 0) {
							c.addRequestProperty("Range", "bytes=" + Long.toString(size)+"-");
						}
						c.setDoOutput(false);
						c.connect();
						if (c.getResponseCode() >= 200 && c.getResponseCode() <= 299) {
							InputStream in = c.getInputStream();
							String contentRange = c.getHeaderField("Content-Range");
							String contentSize = c.getHeaderField("Content-Length");
							boolean append = false;
							// A Content-Range header means the server honoured the range, so the
							// file is appended; for 4000 bytes on disk and a Content-Length of
							// 6000 the total becomes "10000". Without it the body is the whole
							// file, so it overwrites and counts from 0.
							if (contentRange != null) {
								append = true;
								// Content-Length then counts only the rest of the file.
								if (contentSize != null) {
									contentSize = Long.toString(size + Long.parseLong(contentSize));
								}
							} else {
								size = 0;
							}
							currentDownload = new FileOutputStream(existingFile, append);
							
							byte[] buffer = new byte[1024];
							int len = 0;
							
							int progressCtr = 0;
							long lastUpdate = System.currentTimeMillis();
							while ((len = in.read(buffer)) > 0) {
								currentDownload.write(buffer, 0, len);
								size += len;
								
								// Progress writes happen at most once per 100 buffer reads, and
								// only when more than 300 ms have passed since the last write;
								// totalSize stays null if the server sent no length.
								if (progressCtr++ % 100 == 0 && 300 + lastUpdate < System.currentTimeMillis()) {
									lastUpdate = System.currentTimeMillis();
									db.execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object[]{contentSize, size, currentDownloadRowid});
								}
							}
							currentDownload.close();
							in.close();
							c.disconnect();
							// Setting completed is what makes Downloads show the row as finished
							// and open it on tap.
							db.execSQL("UPDATE userDownloads SET completed = 1, localPath = ? WHERE rowid = ?", new Object[]{existingFile.getAbsolutePath(), currentDownloadRowid});
							notifyListeners();
							// The slot is cleared before chaining so the next row is treated as
							// the current one.
							currentDownloadRowid = 0;
							startNextDownload();
							return;
						}
						// failed response: free the slot so later checks can start another download
						currentDownloadRowid = 0;
					} catch (Exception e) {
						// After an exception the row waits out its 30-minute lastAttempt window
						// while the next eligible row is tried.
						currentDownloadRowid = 0;
						if (currentDownload != null) {
							try {
								currentDownload.close();
							} catch (IOException e1) {}
						}
						startNextDownload();
					}
				}
			}).start();
		}
		// The worker captured url and the file beforehand, so closing the cursor here does not
		// affect it.
		c.close();
	}

	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}
	
	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
	public static void addDownload(Context ctx, String type, String owningId, String owningName, String id, String name, String url) {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url) values (?, ?, ?, ?, ?, ?)", new String[]{type, owningId, owningName, id, name, url});
		notifyListeners();
		startServiceIfNeeded(ctx);
		// runningService stays null until onStart runs; a newly started service picks up the row
		// on its own first, immediate timer check.
		if (runningService != null) {
			runningService.checkForDownloads();
		}
	}
}
