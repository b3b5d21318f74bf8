/*
 * Favorites table of the word-list store. Favorites keep their original time on updates, and
 * folder listings sort by word ignoring case, or by time.
 */
package com.evrivo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvibex.dictionary.FavoritesActivity;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.WordItem;

import java.util.List;

public class FavoritesStore extends WordListStore {

    public FavoritesStore(Context context) {
        super(context, "favorites");
    }

    public static void refreshCache(Context c, DictionaryManager dm, boolean force) {
        refreshCache(c, dm, "favorites", force);
    }

    @Override
    protected ContentValues createValues(WordItem item, boolean forUpdate, long time) {
        ContentValues values = super.createValues(item, forUpdate, time);
        // touchWord passes forUpdate as true, so updating a favorite leaves its stored time and
        // extras_key as they were.
        if (forUpdate) {
            values.remove("time");
            values.remove("extras_key");
        }
        return values;
    }

    @Override
    public Cursor queryFolder(List<String> folder) {
        return queryFolderOrdered(folder, "word" + " COLLATE NOCASE ASC");
    }
    /**
     * Alphabetical orders sort by word from A to Z ignoring case, and date orders sort newest
     * first; any other order, null included, returns null.
     */
    public Cursor queryBySort(List<String> folder, FavoritesActivity.SortOrder order){
        String field;
        String sort;
        if(order == FavoritesActivity.SortOrder.ALPHABET_SORT_ASC || order == FavoritesActivity.SortOrder.ALPHABET_SORT_DESC){
            field = "word" + " COLLATE NOCASE ";
            sort = "ASC";
            return queryFolderOrdered(folder, field + sort);
        } else if(order == FavoritesActivity.SortOrder.DATE_SORT_ASC || order == FavoritesActivity.SortOrder.DATE_SORT_DESC){
            field = "time";
            sort = "DESC";
            return queryFolderOrdered(folder, field + " " + sort);
        }
        return null;
    }
}
