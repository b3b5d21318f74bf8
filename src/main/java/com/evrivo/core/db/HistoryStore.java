package com.evrivo.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.evrivo.core.DictionaryManager;
import com.evrivo.core.LanguageSettings;

import java.util.List;

public class HistoryStore extends WordListStore {

    public HistoryStore(Context context) {
        super(context, "history");
    }

    public static void refreshCache(Context context, DictionaryManager dictionaryManager, boolean b) {
        refreshCache(context, dictionaryManager, "history", b);
    }

    private Cursor queryWhere(String where){
        String order = "time" + " DESC";
        Cursor cr = database.query(tableName, null, where, null, null, null, order);
        return new ObservableCursor(cr, cacheKey);
    }

    @Override
    public Cursor queryFolder(List<String> folder) {
        // Newest first.
        return queryFolderOrdered(folder, "time" + " DESC");
    }

    /**
     * An empty string lists every row. Null throws NullPointerException. The language may be given
     * by its ISO code (the product's) or its engine code; rows hold the engine code (getCode()).
     */
    public Cursor queryByLanguage(String language){
        String where = null;
        if(!language.equals("")){
            where = "language" + "= " + DatabaseUtils.sqlEscapeString(LanguageSettings.fromCode(language).getCode());
        }
        return queryWhere(where);
    }
    // Keeps only the 1000 most recent history rows.
    @Override
    protected void trimOverflow() {
        // Runs after each insert, folder creation and import on this store. It names the history
        // table directly rather than using tableName.
        String exec = ""+
                "DELETE FROM history WHERE _id NOT IN ("+
                    "SELECT _id FROM history ORDER BY time DESC LIMIT 1000"+
                ");";
        database.execSQL(exec);
    }
}
