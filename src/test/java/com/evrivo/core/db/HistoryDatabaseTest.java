/*
 * Checks that HistoryDatabase upgrades database files left by older schema versions to version 9
 * without losing data. Each test deletes the product's database, writes a file by hand with an
 * older schema and rows, and stamps it with the old version number. It then opens the file through
 * HistoryDatabase, so the upgrade runs on that first open. The assertions query the result
 * directly: time stamps turned from seconds into milliseconds, folder links and spelling counts
 * kept, outdated tables removed, and the version 9 triggers in place.
 */
package com.evrivo.core.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrivo.core.SampleDictionary;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class HistoryDatabaseTest {

    /**
     * Column list shared by the history and favorites tables at version 8, appended to each CREATE
     * TABLE. Folder rows are marked by folder_flag, and child rows point to them through
     * parent_folder_id.
     */
    private static final String ITEMS_V8 = " (_id INTEGER PRIMARY KEY, language TEXT, word TEXT, path TEXT NOT NULL DEFAULT '',"
            + " time INTEGER, list INTEGER, id INTEGER, engine BLOB, folder_flag INTEGER NOT NULL DEFAULT 0,"
            + " parent_folder_id INTEGER DEFAULT NULL, sort_key TEXT, extras_key TEXT)";

    private Context context;
    private Product2 product;

    @Before
    public void setUp() throws Exception {
        product = SampleDictionary.install();
        context = LaunchApplication.getInstance();
        // Deleting first means olderFile always starts from an empty file, whatever an earlier
        // test or the sample install left behind.
        context.deleteDatabase("items_" + product.id);
    }

    /** The product's database file with the tables an older version of the app made. */
    private SQLiteDatabase olderFile(String... tables) {
        File file = context.getDatabasePath("items_" + product.id);
        // openOrCreateDatabase needs the databases directory to exist, and a fresh test sandbox
        // may not have it yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : tables) {
            db.execSQL(sql);
        }
        return db;
    }

    private static void row(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value goes in as text. SQLite's column affinity turns numeric text back into
            // integers in INTEGER columns, so the upgrade's arithmetic on time still works.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }

    private static void closeAt(SQLiteDatabase db, int version) {
        // The version written here is the one HistoryDatabase finds on opening, and the upgrade
        // starts from it.
        db.setVersion(version);
        db.close();
    }

    private static List<String> column(SQLiteDatabase db, String sql, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    @Test
    public void upgradesVersion8KeepingRowsFoldersAndStatistics() {
        SQLiteDatabase old = olderFile(
                "CREATE TABLE history" + ITEMS_V8,
                "CREATE TABLE favorites" + ITEMS_V8,
                "CREATE TABLE spell_statistics (_id INTEGER PRIMARY KEY, language TEXT, word TEXT, id INTEGER,"
                        + " countcorrect INTEGER, countwrong INTEGER, score INTEGER, UNIQUE (language, word) ON CONFLICT REPLACE)");
        // Times are written in seconds; after the upgrade they read back in milliseconds, so
        // 1300000000 becomes 1300000000000.
        row(old, "history", "language", "engl", "word", "house", "time", 1300000000, "list", 0, "id", 6);
        // Animals is a folder row with the fixed _id 5, so that mouse can name it as its parent.
        row(old, "favorites", "_id", 5, "language", "", "word", "Animals", "time", 1300000001, "folder_flag", 1);
        row(old, "favorites", "language", "engl", "word", "mouse", "time", 1300000002, "list", 0, "id", 8, "parent_folder_id", 5);
        row(old, "spell_statistics", "language", "engl", "word", "house", "id", 6, "countcorrect", 2, "countwrong", 1, "score", 66);
        closeAt(old, 8);

        SQLiteDatabase db = new HistoryDatabase(context, product).getWritableDatabase();

        assertEquals(9, db.getVersion());
        assertEquals(List.of("1300000000000"), column(db, "SELECT time FROM history WHERE word=?", "house"));
        // The parent link is checked through a subquery instead of the old id 5, so it holds even
        // if the upgrade gives rows new ids.
        assertEquals(List.of("mouse"), column(db, "SELECT word FROM favorites WHERE parent_folder_id="
                + "(SELECT _id FROM favorites WHERE word=? AND folder_flag=1)", "Animals"));
        // The statistics row keeps its counts and gains a selected column, set to 0 for the row
        // carried over.
        assertEquals(List.of("2 1 0"), column(db, "SELECT countcorrect || ' ' || countwrong || ' ' || selected"
                + " FROM spell_statistics WHERE word=?", "house"));
        // the triggers of version 9 drop the older copy of a row written again
        ContentValues again = new ContentValues();
        again.put("language", "engl");
        again.put("word", "house");
        again.put("time", 1400000000000L);
        // A second history row for the same language and word, with a later time.
        db.insert("history", null, again);
        assertEquals(List.of("1400000000000"), column(db, "SELECT time FROM history WHERE word=?", "house"));
        // Four triggers are expected, two per items table, listed by name in sorted order.
        assertEquals(List.of("unique1ItemsInfavoritesv9", "unique1ItemsInhistoryv9", "unique2ItemsInfavoritesv9",
                "unique2ItemsInhistoryv9"), column(db, "SELECT name FROM sqlite_master WHERE type=? ORDER BY name", "trigger"));
        db.close();
    }

    @Test
    public void movesTheFirstVersionsTablesAndDropsUnsavedFavourites() {
        SQLiteDatabase old = olderFile(
                "CREATE TABLE history_items (_id INTEGER PRIMARY KEY, Word TEXT, ListId INTEGER, Time INTEGER)",
                "CREATE TABLE favorites_items (_id INTEGER PRIMARY KEY, Word TEXT, ListId INTEGER, Time INTEGER, Action INTEGER)");
        // Version 1 names its columns Word, ListId and Time. The moved row comes back as word,
        // list and time, with the time multiplied by 1000.
        row(old, "history_items", "Word", "tree", "ListId", 0, "Time", 1300000000);
        row(old, "favorites_items", "Word", "book", "ListId", 0, "Time", 1300000000, "Action", 1);
        // Action 0 marks a favourite that was not saved, so only book, with Action 1, is moved.
        row(old, "favorites_items", "Word", "school", "ListId", 0, "Time", 1300000000, "Action", 0);
        closeAt(old, 1);

        SQLiteDatabase db = new HistoryDatabase(context, product).getWritableDatabase();

        assertEquals(List.of("tree 0 1300000000000"), column(db, "SELECT word || ' ' || list || ' ' || time FROM history"));
        assertEquals(List.of("book"), column(db, "SELECT word FROM favorites"));
        // In LIKE the underscore matches any single character, so this pattern catches every name
        // ending in items; none may remain.
        assertEquals(List.of(), column(db, "SELECT name FROM sqlite_master WHERE name LIKE ?", "%_items"));
        db.close();
    }

    @Test
    public void rebuildsVersion3TablesWithFolderColumns() {
        // Version 3 items tables have no folder_flag, parent_folder_id, sort_key or extras_key
        // columns.
        String items = " (_id INTEGER PRIMARY KEY, language TEXT, word TEXT, path TEXT, time INTEGER, list INTEGER, id INTEGER, engine BLOB)";
        SQLiteDatabase old = olderFile("CREATE TABLE history" + items, "CREATE TABLE favorites" + items);
        row(old, "favorites", "language", "germ", "word", "Baum", "path", "", "time", 1300000000, "list", 1, "id", 3);
        closeAt(old, 3);

        SQLiteDatabase db = new HistoryDatabase(context, product).getWritableDatabase();

        // The rebuilt favorites row keeps its values and gets folder_flag 0, so it counts as a
        // word, not a folder.
        assertEquals(List.of("Baum 1 3 1300000000000 0"),
                column(db, "SELECT word || ' ' || list || ' ' || id || ' ' || time || ' ' || folder_flag FROM favorites"));
        // No table whose name ends in old may be left over after the rebuild.
        assertEquals(List.of(), column(db, "SELECT name FROM sqlite_master WHERE name LIKE ?", "%_old"));
        db.close();
    }

    @Test
    public void aVersion8FileWithoutSpellingStatisticsStillOpens() {
        // an app without the spelling game made no statistics table, so the upgrade step fails
        SQLiteDatabase old = olderFile("CREATE TABLE history" + ITEMS_V8, "CREATE TABLE favorites" + ITEMS_V8);
        row(old, "history", "language", "engl", "word", "house", "time", 1300000000, "list", 0, "id", 6);
        closeAt(old, 8);

        // Opening must still succeed, and the history table must still be there afterwards.
        SQLiteDatabase db = new HistoryDatabase(context, product).getWritableDatabase();

        assertEquals(List.of("history"), column(db, "SELECT name FROM sqlite_master WHERE name=?", "history"));
        db.close();
    }
}
