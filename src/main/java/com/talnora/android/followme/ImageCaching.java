/*
 * Keeps a process-wide cache of downloaded images in the app's files directory, keyed by URL, and
 * checks bundled assets first. One background thread fetches the URLs queued by cacheURL and
 * sleeps on the queue between batches. Each finished download is written to a file, recorded in
 * downloadedUrls, and announced to waiting delegates; then the whole map is serialized to
 * ImageCache.obj so it survives restarts. Lookups return an existing local copy, download on the
 * calling thread when asked to wait, or queue the URL and return null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {
	private static Thread backgroundThread;
	private static File downloadsPath;
	private static File persistentCacheFile;
	/**
	 * FIFO of URLs waiting for download. It is also the monitor the worker waits on and cacheURL
	 * notifies.
	 */
	private static ArrayList<String> urlsToCache;
	/**
	 * URL to file name inside downloadsPath, loaded from and saved to persistentCacheFile.
	 */
	private static Hashtable<String, String> downloadedUrls;
	/**
	 * URL to listeners waiting for that URL. Each list is dropped once the fetch finishes or
	 * returns nothing.
	 */
	private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
	
	/**
	 * Does nothing for a URL already downloaded. A URL that is still queued or in progress is
	 * queued again, and its delegate joins the same list. The inner synchronized block is needed
	 * because notify must hold the queue's own monitor.
	 */
	static synchronized void cacheURL(Context ctx, String url, Delegate delegate) {
		initialize(ctx);
		
		if (downloadedUrls.get(url) == null) {
			urlsToCache.add(url);
			
			try {
				synchronized (urlsToCache) {
					urlsToCache.notify();					
				}
			}
			catch (Exception exc) {
				
			}
			
			if (delegate != null) {
				ArrayList<Delegate> delegates = downloadingDelegates.get(url);
				if (delegates == null) {
					delegates = new ArrayList<Delegate>();
					downloadingDelegates.put(url, delegates);
				}
				
				delegates.add(delegate);
			}
			
			fireBackgroundThread();
		}
	}
	
	interface Delegate {
		void imageCached(String url);
	}
	
	/**
	 * Starts the single worker only once. The worker loops forever: it drains the queue, then
	 * waits until the queue is non-empty, and the inner while ignores wakeups when nothing is
	 * queued.
	 */
	static synchronized void fireBackgroundThread() {
		if (backgroundThread == null) {
			backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(true) {
						downloadQueuedImages();
						synchronized (urlsToCache) {
							while (urlsToCache.isEmpty()) {
								try {
									urlsToCache.wait();					
								}
								catch (Exception exc) {
									
								}
							}
						}
					}
				}
			});
			backgroundThread.start();
		}
	}
	
	private static synchronized String dequeueURL() {
		String url = null;
		
		if (urlsToCache.size() > 0) {
			url = urlsToCache.get(0);
			urlsToCache.remove(0);
		}
		
		return url;
	}
	
	/**
	 * Returns 32 lowercase hex digits. Negative bytes are shifted into 0..255 (-1 becomes 255,
	 * written ff), and values under 16 get a leading zero (10 becomes 0a). Any exception yields
	 * null.
	 */
	private static String computeMD5(String src) {
		String md5 = null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(src.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer(digest.getDigestLength() * 2);
			for (int i = 0; i < digest.getDigestLength(); i++) {
				String nextByte = Integer.toHexString((messageDigest[i]<0) ? 256+messageDigest[i] : messageDigest[i]);
				if (nextByte.length() == 1) {
					hexString.append('0');
				}
				hexString.append(nextByte);
			}

			md5 = hexString.toString();
		}
		catch (Exception exc) {
			md5 = null;
		}
		
		return md5;
	}
	
	private static void downloadQueuedImages() {
		while (true) {
			String url = dequeueURL();
			if (url == null) {
				break;
			}
			
			downloadImage(url);
		}
	}
	
	private static String fileNameFromURL(String url) {
		String extension = url.substring(url.lastIndexOf(".")+1).replaceAll("\\?", "").replaceAll("[/\\\\]", "");
		return computeMD5(url)+"."+extension;
	}
	
	/**
	 * Runs on whichever thread calls it: the worker, or a caller passing waitIfNeeded. Delegates
	 * are called while the class lock is held. Returns the stored file name, or null on failure.
	 * Pending delegates are dropped only when the fetch itself returned null, not when the write
	 * throws.
	 */
	private static String downloadImage(String url) {
		try {
			byte[] contents = downloadURL(url);
			
			if (contents != null) {
				File localFile = new File(downloadsPath, fileNameFromURL(url));
				localFile.createNewFile();
				
				OutputStream stream = new FileOutputStream(localFile);
				try {
					stream.write(contents);
				}
				finally {
					stream.close();
				}
				
				addFileToCache(url, localFile.getName());
				notifyDelegatesOfURL(url);
				writeToDisk();
				
				return localFile.getName();
			}
			else {
				removeDelegatesOfURL(url);
			}
		} catch (Exception e) {}
		return null;
	}
	
	private static synchronized void addFileToCache(String url, String file) {
		downloadedUrls.put(url, file);
	}
	
	private static synchronized void notifyDelegatesOfURL(String url) {
		ArrayList<Delegate> delegates = downloadingDelegates.get(url);
		if (delegates != null) {
			for (Delegate d : delegates) {
				d.imageCached(url);
			}

			downloadingDelegates.remove(url);
		}
	}
	
	private static synchronized void removeDelegatesOfURL(String url) {
		downloadingDelegates.remove(url);
	}
	
	static synchronized void removeDelegate(Delegate delegate) {
		for (ArrayList<Delegate> delegates : downloadingDelegates.values()) {
			delegates.remove(delegate);
		}
	}
	
	private static synchronized String fileFromCache(String url) {
		return downloadedUrls.get(url);
	}
	
	/**
	 * Tries the bundled asset cache/ plus the hashed name first, and a missing asset throws into
	 * the downloaded-cache path. With waitIfNeeded false, an uncached URL is queued and null is
	 * returned at once. With true, the URL is downloaded on this thread. A null or empty URL
	 * returns null.
	 */
	static Bitmap imageForURL(Context ctx, String url, boolean waitIfNeeded) {
		Bitmap bitmap = null;
		
		if (url != null && url.length() != 0) {
			initialize(ctx);
			
	        try
	        {
	        	InputStream stream = ctx.getAssets().open("cache/"+fileNameFromURL(url));
	        	bitmap = BitmapFactory.decodeStream(stream);
	        	stream.close();
	        }
	        catch(Exception exc)
	        {
	        	exc.fillInStackTrace();
	        	String localFile = fileFromCache(url);
	        	if (localFile == null) {
	        		if (waitIfNeeded) {
	        			localFile = downloadImage(url);
	        			if (localFile == null) {
	        				return null;
	        			}
	        		}
	        		else {
	        			cacheURL(ctx, url, null);
	        			return null;
	        		}
	        	}
	        	
	        	
				bitmap = BitmapFactory.decodeFile((new File(downloadsPath, localFile)).getAbsolutePath());
	
	        }
		}
		
		return bitmap;
	}
	
	static Uri localURLForURL(Context ctx, String url, boolean waitIfNeeded) {
		Uri uri = null;
		
		if (url != null && url.length() != 0) {
			initialize(ctx);
			
			try
	        {
				String name = fileNameFromURL(url);
	        	InputStream stream = ctx.getAssets().open("cache/"+name);
	        	if (stream != null) {
	        		stream.close();
	        		uri = Uri.parse("file:///android_asset/cache/"+name);
	        		return uri;
	        	}
	        }
	        catch(Exception exc)
	        {
	        	exc.fillInStackTrace();
	        }
			
			String localPath = localPathForURL(ctx, url, waitIfNeeded);
			
			uri = (localPath != null) ? Uri.fromFile(new File(localPath)) : null;
		}
		
		return uri;		
	}
	
	/**
	 * Looks only in the screens/ asset folder and returns null when the asset cannot be opened.
	 */
	static Uri screenImageUri(Context ctx, String name)
	{
		Uri uri = null;
		
		try
        {
        	InputStream stream = ctx.getAssets().open("screens/"+name);
        	if (stream != null) {
        		stream.close();
        		uri = Uri.parse("file:///android_asset/screens/"+name);
        	}
        }
        catch(Exception exc)
        {
        	
        }

		return uri;
	}
	
	static String localPathForURL(Context ctx, String url, boolean waitIfNeeded) {
		String path = null;
		
		initialize(ctx);
		
		String localFile = fileFromCache(url);
    	if (localFile == null) {
    		if (waitIfNeeded) {
    			localFile = downloadImage(url);
    			if (localFile == null) {
    				return path;
    			}
    		}
    		else {
    			cacheURL(ctx, url, null);
    			return path;
    		}
    	}
    	
		path = (new File(downloadsPath, localFile)).getAbsolutePath();
		
		return path;		
	}
	
	/**
	 * Reads the whole body into memory in 1024-byte chunks. Any exception, including the one
	 * getInputStream throws for an HTTP error status, returns null, and the finally block
	 * disconnects in every case.
	 */
	private static byte[] downloadURL(String url) {
		HttpURLConnection c = null;
		try {
			URL u = new URL(url);

			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();

			ByteArrayBuffer bb = new ByteArrayBuffer(1024);

			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				int len = in.read(buffer);
				if (len <= 0) {
					break;
				}

				for (int i = 0; i < len; i++) {
					bb.append(buffer[i]);
				}
			}
			in.close();

			return bb.toByteArray();
		}
		catch (Exception exc) {
			return null;
		}
		finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}
	
	/**
	 * Takes paths from the first context seen and keeps them for the life of the process. The
	 * persisted map is read once; if the file is missing or unreadable, the map starts empty.
	 */
	private static synchronized void initialize(Context ctx) {
		if (downloadsPath == null) {
			downloadsPath = ctx.getFilesDir();
			persistentCacheFile = ctx.getFileStreamPath("ImageCache.obj");
			downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
		}
		
		if (urlsToCache == null) {
			urlsToCache = new ArrayList<String>();
		}
		
		if (downloadedUrls == null) {
			try {
				InputStream stream = new FileInputStream(persistentCacheFile);
		        ObjectInputStream ostream = new ObjectInputStream(stream);
		        Object obj = ostream.readObject();
		        if (obj instanceof Hashtable) {
		        	downloadedUrls = (Hashtable)obj;
		        }
		        ostream.close();
		        stream.close();
			} catch (Exception exc) {
				downloadedUrls = new Hashtable<String, String>();
			}
		}
	}
	
	/**
	 * Rewrites the entire map after each download, and a failed write is ignored.
	 */
	private static synchronized void writeToDisk() {
		try {
			OutputStream stream = new FileOutputStream(persistentCacheFile);
			ObjectOutputStream ostream = new ObjectOutputStream(stream);
			ostream.writeObject(downloadedUrls);
			ostream.close();
			stream.close();
		} catch (Exception e) {}
	}
}
