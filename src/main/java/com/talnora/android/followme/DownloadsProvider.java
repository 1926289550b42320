/*
 * Looks up a content uri's last path segment as a userDownloads rowid in the user database and
 * uses the stored localPath to open the file or to report its MIME type. openFile and getType both
 * go through localPath, so a row that is missing or has no path makes openFile throw
 * FileNotFoundException and getType return null. The query, insert, update and delete methods
 * return null or 0 and change nothing, so clients can only open files and ask their type.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves finished downloads as content://com.talnora.android.followme.tristar_aua11/ROWID, where
 * ROWID is the userDownloads row. Files are read-only; the MIME type comes from the file extension.
 */
public class DownloadsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The localPath of the userDownloads row the uri names; null until it is downloaded. */
	private String localPath(Uri uri) {
		// The segment is bound as a query argument, not pasted into the SQL text.
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { uri.getLastPathSegment() });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = localPath(uri);
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// Whatever mode the caller asks for, the descriptor is opened read-only.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String path = localPath(uri);
		// A path without a dot has no extension to look up.
		if (path == null || path.lastIndexOf('.') < 0) {
			return null;
		}
		// The text after the last dot is lower-cased first, so "Guide.PDF" is looked up as "pdf";
		// an extension MimeTypeMap does not know gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
