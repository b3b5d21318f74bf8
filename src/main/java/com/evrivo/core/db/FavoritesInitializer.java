/*
 * Receives favourites for one dictionary through the brand host callbacks and writes them into the
 * favourites store inside a single database transaction. beginInit must come before finishInit,
 * which ends the transaction that beginInit began. When favourites init is disabled, both methods
 * skip the database. On success, a per-dictionary flag is saved in shared preferences.
 */
package com.evrivo.core.db;

import android.content.Context;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.List;

public class FavoritesInitializer extends FavoritesStore implements BrandSpecs.HostCallbacks {

	private final Dictionary dictionary;
	private int version = Integer.MIN_VALUE; // default, if not set

	public FavoritesInitializer(Context context, Dictionary dict) {
		super(context);
		dictionary = dict;
	}

	private String getDictionaryKey() {
		return DictionaryUtils.unpackFourChars(getDictionary().getDictId());
	}

	@Override
	public void beginInit() {
		if (!BrandSpecs.getInstance().isFavoritesInitDisabled()) {
			open();
			database.beginTransaction();
			enableFolderCache();
		}
	}

	@Override
	public void setTotalCount(int version) {
		this.version = version;
	}

	@Override
	public boolean addFavouriteWord(WordItem item, List<String> folder) {
		return addWordToFolder(item, folder);
	}

	@Override
	public boolean addFavouriteFolder(String folderName, List<String> folder) {
		return createFolder(folderName, folder);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void finishInit(boolean success) {
		// endTransaction commits only if setTransactionSuccessful ran, so a failed run rolls back
		// every word and folder added since beginInit.
		if (!BrandSpecs.getInstance().isFavoritesInitDisabled()) {
			disableFolderCache();
			if (success)
				database.setTransactionSuccessful();
			database.endTransaction();
			close();
		}
		if (success) {
			// Written even when init is disabled; the key joins a fixed prefix with the dictionary
			// id unpacked to four characters.
			context.getSharedPreferences("INIT_FAVS_PREFS", 0)
					.edit()
					.putBoolean("ALREADY_INITIALIZED"
							+ getDictionaryKey(), true)
					.apply();
		}
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}
}
