package com.torvibex.container.layout;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.WordListStore;

/**
 * Reads the stored words of one word-list table again from the dictionary now open (by the
 * engine bytes kept with each row), so that their list, index and word follow a new or updated
 * base. Rows whose article the dictionary no longer finds stay as they are.
 */
public class WordListImporter {
    public static void importInto(Dictionary dict, WordListStore store, String table) {
        Cursor cursor = store.getDatabase().query(table, new String[]{"_id", "engine"},
                "folder_flag=?", new String[]{"0"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                byte[] engine = cursor.getBlob(1);
                WordItem item = engine == null ? null : store.readItem(dict, engine);
                if (item != null) {
                    ContentValues values = WordListStore.buildHistoryValues(item);
                    values.remove("time");
                    store.getDatabase().update(table, values, "_id=?", new String[]{cursor.getString(0)});
                }
            }
        } finally {
            cursor.close();
        }
    }
}
