/*
 * Holds a single NotesDbHelper, obtained from OpenHelperManager; releaseHelper releases it and
 * clears the cache, so the next getHelper obtains one again.
 */
package com.torvibex.container.notes;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NotesStore {

	private static NotesDbHelper instance = null; 

	public static NotesDbHelper getHelper(Context context) {
		if (instance == null) {
			instance = OpenHelperManager.getHelper(context, NotesDbHelper.class);
		}
		return instance;
	}
	
	public static void releaseHelper() {
		OpenHelperManager.releaseHelper();
		instance = null;
	}
}
