/*
 * Turns a database row into an Entry. Rows with folder_flag 0 become SavedWord objects built from
 * the word, path, list, id, engine bytes and keys, and other rows become FolderEntry objects. It
 * also supplies the empty-string path used when words are stored.
 */
package com.evrivo.core.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

public final class EntryFactory {
    public static Entry fromCursor(Cursor mCursor){
        String path = mCursor.getString(mCursor.getColumnIndex("word"));
        String key = mCursor.getString(mCursor.getColumnIndex("_id"));
        long time = mCursor.getLong(mCursor.getColumnIndex("time"));
        Entry entry;
        // Any nonzero folder_flag counts as a folder.
        if((mCursor.getInt(mCursor.getColumnIndex("folder_flag"))) == 0){
            // The displayed text is BrandSpecs header 0 of the word column, and a NULL id stays
            // null instead of being read as a number.
            SavedWord item = new SavedWord(key,
                    mCursor.getString(mCursor.getColumnIndex("language")),
                    BrandSpecs.getInstance().getHeaderForIndex(0, path),
                    mCursor.getString(mCursor.getColumnIndex("path")),
                    time,
                    mCursor.getInt(mCursor.getColumnIndex("list")),
                    mCursor.isNull(mCursor.getColumnIndex("id"))?
                        null
                        : mCursor.getInt(mCursor.getColumnIndex("id")),
                    mCursor.getBlob(mCursor.getColumnIndex("engine")),
                    mCursor.getString(mCursor.getColumnIndex("sort_key")),
                    mCursor.getString(mCursor.getColumnIndex("extras_key"))
            );
            entry = item;
            // Each style index from BrandSpecs gets an extra derived from the same word text.
            for(int index : BrandSpecs.getInstance().getStyleIndices()){
                item.setExtra(index, BrandSpecs.getInstance().getHeaderForIndex(index, path));
            }
        } else {
            entry = new FolderEntry(key, path, time);
        }
        return entry;
    }
    /**
     * Null or empty path text both become "", so rows written with this hold "" rather than null.
     */
    static String getPathOrEmpty(WordItem word) {
        return TextUtils.isEmpty(word.getPathText())? "" : word.getPathText();
    }
}
