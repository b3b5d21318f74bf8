/*
 * Defines and maintains the per-product SQLite file that holds two item tables, history and
 * favorites, plus the spelling statistics table. onCreate builds both item tables with identical
 * columns. Each gets a self-referencing foreign key for folder nesting and two triggers that
 * delete an older duplicate whenever a row is inserted or updated. onUpgrade moves a version 1 to
 * 8 schema to version 9 inside one transaction: it renames or reads the old tables, recreates them
 * through onCreate and copies rows with copyTable. If an upgrade step throws, the item tables are
 * dropped and onCreate runs again.
 */
package com.evrivo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.legacy.LegacyMigrator;

import java.util.Arrays;

public class HistoryDatabase extends SQLiteOpenHelper {
    /**
     * Current item tables. Index 0 and 1 pair with the itemTableNames entries during legacy
     * migration, and every loop over this array treats both tables alike.
     */
    public final static String[] tableNames = new String [] {"history", "favorites"};
    /**
     * Tables of schema versions 1 and 2 that migrateLegacy reads from; the favorites one also has
     * an Action column used to filter rows.
     */
    static final String[] itemTableNames = new String [] {"history_items", "favorites_items"};

    /**
     * Column set copied as is when upgrading from version 3, which has no folder columns.
     */
    private static final String[]  historyColumns = {
            ItemColumns._ID,
            ItemColumns.LANGUAGE,
            ItemColumns.WORD,
            ItemColumns.PATH,
            ItemColumns.TIME,
            ItemColumns.LIST,
            ItemColumns.ID,
            ItemColumns.ENGINE
    };
    /**
     * Version 4 column set: the version 3 columns plus the folder flag and the parent folder id.
     */
    private static final String[]  extendedColumns = {
            ItemColumns._ID,
            ItemColumns.LANGUAGE,
            ItemColumns.WORD,
            ItemColumns.PATH,
            ItemColumns.TIME,
            ItemColumns.LIST,
            ItemColumns.ID,
            ItemColumns.ENGINE,
            ItemColumns.FOLDER_FLAG,
            ItemColumns.PARENT_FOLDER_ID
    };


    /**
     * Column names shared by both item tables. _ID comes from BaseColumns and is the integer
     * primary key, while ID is a separate integer column.
     */
    public interface ItemColumns extends BaseColumns {
        public static final String LANGUAGE = "language";
        public static final String PATH = "path";
        public static final String WORD = "word";
        public static final String TIME = "time";
        public static final String LIST = "list";
        public static final String ID = "id";
        public static final String ENGINE = "engine";
        public static final String FOLDER_FLAG = "folder_flag";
        public static final String PARENT_FOLDER_ID = "parent_folder_id";
        /**
         * Holds the name of the column that stores the sort key written by copyTable and compared
         * by the duplicate-removal triggers.
         */
        public static class SortKeys {
            public final static String WORD = "sort_key";
            public static class SortKeyHelper {
                /**
                 * Returns the item's sort word, or an empty string when it is null or empty, so
                 * callers never receive null.
                 */
                static String wordOrEmpty(WordItem wordItem) {
                    return 
                            TextUtils.isEmpty(wordItem.getSortWord()) ? "" : wordItem.getSortWord();
                }
            }
        }

        /**
         * Text column created by onCreate; nothing in this class reads or writes it.
         */
        public static final String EXTRAS_KEY = "extras_key";
    }
    /**
     * The file name comes from the product, so each product gets its own database file. Version 9
     * is passed to the helper, which calls onCreate or onUpgrade as needed.
     */
    public HistoryDatabase(final Context context, final Product2 currentProduct) {
        super(context, itemsTableName(currentProduct), null, 9);
    }
    /**
     * Gives "items" for a null product, otherwise "items_" plus the product id; for example, id 42
     * gives items_42.
     */
    private static String itemsTableName(final Product2 currentProduct) {
        return "items" + (currentProduct == null ? "" : "_" + currentProduct.id);
    }
    /**
     * Copies every row of from that matches where into to, then drops from. fromColumns and
     * toColumns are parallel arrays, and a column whose name differs is moved to the new name. The
     * target table must already exist, so callers run onCreate first.
     */
    private void copyTable(final SQLiteDatabase db, final String from, final String to, final String[] fromColumns, final String[] toColumns, final String where, final boolean updateTime) {
        // A null where copies all rows; no selection arguments are passed, so where must be
        // complete SQL.
        final Cursor cursor = db.query(from, fromColumns, where, null, null, null, null);
        try {
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            final ContentValues fromValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, fromValues);

            // Only the first min(length) pairs are mapped; for example, legacy "Word" becomes
            // "word". A renamed value is carried as a string.
            for (int k = 0, num = Math.min(fromColumns.length, toColumns.length); k < num; ++k) {
                if (!fromColumns[k].equals(toColumns[k])) {
                    final String value = fromValues.getAsString(fromColumns[k]);
                    fromValues.remove(fromColumns[k]);
                    fromValues.put(toColumns[k], value);
                }
            }

            // A ten-digit value is taken as seconds: 1300000000 becomes 1300000000000. Values of
            // other lengths, such as thirteen-digit milliseconds, are kept.
            if (updateTime && fromValues.containsKey(ItemColumns.TIME)) {
                final Long time = fromValues.getAsLong(ItemColumns.TIME);
                if (time != null && time.toString().length() == 10) {
                    fromValues.put(ItemColumns.TIME, time * 1000);
                }
            }

            // the sort key is stored only when one can be built for the word
            final String word = fromValues.getAsString(ItemColumns.WORD);

            // When getHeaderForIndex returns null, the sort key column stays NULL, which the
            // triggers treat as matching any other sort key.
            final String sortKey
                = 
                BrandSpecs.getInstance().getHeaderForIndex(2, word);
            fromValues.put(ItemColumns.WORD, word);
            if (sortKey != null) {
                fromValues.put(ItemColumns.SortKeys.WORD, sortKey);
            }
            // SQLiteDatabase.insert returns -1 instead of throwing on a constraint error, so such
            // a row is skipped. The after-insert trigger may delete an older duplicate copied
            // earlier.
            db.insert(to, null, fromValues);
        }
        } finally {
            Utils.closeQuietly(cursor);
        }
        // The source table is dropped only after its cursor is closed. During an upgrade this runs
        // inside onUpgrade's transaction, so a later failure rolls the drop back.
        db.execSQL("DROP TABLE " + from + ";");
    }
    /**
     * Upgrades version 1 or 2 files, whose data sits in history_items and favorites_items under
     * capitalised column names; only version 2 has a language column.
     */
    private void migrateLegacy(final SQLiteDatabase db, final boolean haveLanguage) {
        // Creates the new tables, including the statistics table, before any rows are copied into
        // them.
        onCreate(db);

        final String[] fromColumns = new String[haveLanguage ? 5 : 4];
        fromColumns[0] = "_id";
        fromColumns[1] = "Word";
        fromColumns[2] = "ListId";
        fromColumns[3] = "Time";
        if (haveLanguage)
            fromColumns[4] = "language";
        final String[] toColumns = new String[haveLanguage ? 5 : 4];
        toColumns[0] = ItemColumns._ID;
        toColumns[1] = ItemColumns.WORD;
        toColumns[2] = ItemColumns.LIST;
        toColumns[3] = ItemColumns.TIME;
        if (haveLanguage)
            toColumns[4] = ItemColumns.LANGUAGE;

        copyTable(db, itemTableNames[0], tableNames[0], fromColumns, toColumns, null, true);
        // Favorites rows are copied only where Action is nonzero.
        copyTable(db, itemTableNames[1], tableNames[1], fromColumns, toColumns, itemTableNames[1] + ".Action <> 0", true);
    }

    /**
     * Renames each table to <name>_old, recreates the schema, then copies the listed columns back
     * and drops the _old table. Columns missing from the list get their defaults from the new
     * schema.
     */
    private void recreateTables(final SQLiteDatabase db, final String[] columns, final boolean seconds2Milliseconds) {
        for (String tableName : tableNames)
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

        onCreate(db);

        for (String tableName : tableNames)
            copyTable(db, tableName + "_old", tableName, columns, columns, null, seconds2Milliseconds);
    }

    private String[] getColumnNames(final SQLiteDatabase db, String from) {
        final Cursor cursor = db.rawQuery("PRAGMA table_info("+ from +")", null);

        String[] result = null;
        if (cursor.moveToFirst()) {
            Log.w("shdd", Arrays.toString(cursor.getColumnNames()));
            result = new String[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                result[i] = cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
        }
        return result;
    }

    /**
     * Builds the two trigger statements for one table; each name includes the table name and
     * version 9, so it is distinct per table.
     */
    private String[] createTriggers(final String tableName) {
        // Triggers that drop an older duplicate of an inserted or updated row.
        final String trigger1 = "CREATE TRIGGER " + ("unique1ItemsIn" + tableName + "v" + Integer.toString(9)) + "\n" +
                "AFTER INSERT ON " + tableName + "\n" +
                "BEGIN\n" +
                "\t" + 
                "DELETE FROM " + tableName + 
                " WHERE " + ItemColumns.LANGUAGE + "=new." + ItemColumns.LANGUAGE + " AND " + ItemColumns.WORD + "=new." + ItemColumns.WORD + 
                " AND " + ItemColumns.PATH + "=new." + ItemColumns.PATH + " AND " + ItemColumns.FOLDER_FLAG + "=new." + ItemColumns.FOLDER_FLAG + 
                " AND " + 
                uniqueClause(ItemColumns.PARENT_FOLDER_ID) +
                " AND " +
                // sort keys also match when either of them is NULL
                "((srt IS NULL) OR (new.srt IS NULL) OR (srt IS NOT NULL AND new.srt IS NOT NULL AND srt=new.srt))"
                        .replace("srt", ItemColumns.SortKeys.WORD) +
                " AND " + ItemColumns._ID + "<>new." + ItemColumns._ID + ";" +
                "\nEND;";
        // Both triggers keep only the newest row: after a row is written, every other row with the
        // same language, word, path, folder flag and parent and a compatible sort key is deleted.
        // '=' is not true when either side is NULL, so a row with a NULL language or word never
        // removes another.
        return new String[] 
                {
                trigger1,
                // the same check after updates, under its own trigger name
                trigger1.replace("AFTER INSERT", "AFTER UPDATE")
                                .replace(("unique1ItemsIn"), ("unique2ItemsIn"))
                };
    }
    /**
     * Makes a NULL-safe equality check of a column against the new row.
     * @param whatQuote column name that replaces the 'fld' placeholder.
     * @return the SQL condition
     */
    private String uniqueClause(final String whatQuote) {
        // For parent_folder_id, two top-level rows (both NULL) count as equal, which plain '='
        // would not do.
        return 
                    ("((fld IS NULL AND new.fld IS NULL)"
                    + " OR " + 
                    "(fld IS NOT NULL AND new.fld IS NOT NULL AND fld=new.fld))")
                            .replace("fld", whatQuote);
    }
    /**
     * Reads the columns of the existing history table and copies exactly those back after
     * recreation; favorites is copied with the same list.
     */
    private void migrateFromColumns(final SQLiteDatabase db, final boolean seconds2Milliseconds) {
        final String[] columns = getColumnNames(db, tableNames[0]);
        if (columns == null)
            throw new SQLiteException("Can't get columns");
        recreateTables(db, columns, seconds2Milliseconds);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (final String table : HistoryDatabase.tableNames) {
                // The foreign key points at the same table, so deleting a folder row cascades to
                // rows whose parent id is its _id; this takes effect only with foreign keys turned
                // on, see onOpen.
                db.execSQL("CREATE TABLE " + table + " (\n"
                                                + ItemColumns._ID + " INTEGER PRIMARY KEY,\n"
                                                + ItemColumns.LANGUAGE + " TEXT,\n"
                                                + ItemColumns.WORD + " TEXT,\n"
                                                + ItemColumns.PATH + " TEXT NOT NULL DEFAULT " + DatabaseUtils.sqlEscapeString("") + ",\n"
                                                + ItemColumns.TIME + " INTEGER,\n"
                                                + ItemColumns.LIST + " INTEGER,\n"
                                                + ItemColumns.ID   + " INTEGER,\n"
                                                + ItemColumns.ENGINE + " BLOB,\n"
                                                + ItemColumns.FOLDER_FLAG + " INTEGER NOT NULL DEFAULT 0,\n"
                                                + ItemColumns.PARENT_FOLDER_ID + " INTEGER DEFAULT NULL,\n"
                                                + ItemColumns.SortKeys.WORD + " TEXT,\n"
                                                + ItemColumns.EXTRAS_KEY + " TEXT,\n"
                                                + "FOREIGN KEY (" + ItemColumns.PARENT_FOLDER_ID + ") REFERENCES " + table + "(" + ItemColumns._ID + ") ON DELETE CASCADE"
                                  + ");");
                for  (final String trigger : createTriggers(table))
                    db.execSQL(trigger);
            }
            SpellStatistics.createTable(db);
            if (AppSettings.getInstance().isSpellingEnabled() && LegacyMigrator.isAvailable())
            	new LegacyMigrator().migrate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase database) {
        super.onOpen(database);
        if (!database.isReadOnly()) {
            // Enable foreign key constraints 
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
    /**
     * Each old version goes straight to version 9 in one transaction. If anything fails, the
     * transaction is rolled back, the current tables are dropped and onCreate runs afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        boolean success = true;
        try {
            switch (oldVersion) {
            case 1:
                migrateLegacy(db, /* haveLanguage = */false);
                break;
            case 2:
                migrateLegacy(db, /* haveLanguage = */true);
                break;
            case 3:
                recreateTables(db, historyColumns, true);
                break;
            case 4:
                recreateTables(db, extendedColumns, true);
                break;
            case 5:
                SpellStatistics.addSelectedColumn(db);
                // Version 5 adds the selected column to the statistics table, then recreates the
                // item tables from their present columns.
                migrateFromColumns(db, true);
                break;
            case 6:
            case 7:
            case 8:
                SpellStatistics.addSelectedColumn(db);
                // oldVersion is 6, 7 or 8 here, so the seconds-to-milliseconds flag is true.
                migrateFromColumns(db, oldVersion < 9);
                break;
            default:
                // Any version without a case lands here, which sends the upgrade down the
                // drop-and-recreate path below.
                throw new IllegalStateException("Unimplemented case occurred while upgrading hist./fav. table(s); old version: " + 
                        oldVersion + "; new version: " + newVersion);
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException rte) {
            rte.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        // The drop runs after the rolled-back transaction has ended. Only the item tables are
        // dropped; the statistics table is created with IF NOT EXISTS, so it survives.
        if (!success) {
            for (final String table : tableNames)
                db.execSQL("DROP TABLE IF EXISTS " + table + ";");
            onCreate(db);
        }
    }
}
