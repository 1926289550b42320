package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

/**
 * Kept apart so the API 8 call is only loaded on devices that have it.
 */
public class WeakExternalStorage {

	/** The app's external files folder, or its internal files folder when there is none. */
	public static File getExternalStorage(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		return dir != null ? dir : ctx.getFilesDir();
	}
}
