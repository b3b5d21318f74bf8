package com.evrivo.core.db.legacy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torvibex.dictionary.LaunchApplication;

import java.io.File;

/**
 * Moves the spelling statistics that older versions kept in their own database file into the
 * spell_statistics table, then deletes that file.
 */
public class LegacyMigrator {
    private static final String LEGACY_DATABASE = "spelling.db";
    private static final String TABLE = "spell_statistics";

    private static File legacyFile() {
        return LaunchApplication.getInstance().getDatabasePath(LEGACY_DATABASE);
    }

    public static boolean isAvailable() {
        return legacyFile().isFile();
    }

    /**
     * Rows of the old table replace rows of the same language and word.
     */
    public void migrate(SQLiteDatabase db) {
        File file = legacyFile();
        SQLiteDatabase legacy = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = legacy.query(TABLE, null, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    values.remove("_id");
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } finally {
                cursor.close();
            }
        } finally {
            legacy.close();
        }
        file.delete();
    }
}
