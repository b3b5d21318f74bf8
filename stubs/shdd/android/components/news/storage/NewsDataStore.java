// Stands for the in-house component library's news client (shdd news): the stored news items (SQLite).
package shdd.android.components.news.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import shdd.android.components.news.model.NewsItem;

/**
 * The news table (see NewsItem), newest first.
 */
public class NewsDataStore {

    private final Database database;

    public NewsDataStore(Context context) {
        database = Database.of(context);
    }

    public Cursor getAllNews() {
        return database.getWritableDatabase().query("news", null, null, null, null, null, "date DESC, _id DESC");
    }

    public Cursor getNewsById(Integer id) {
        return database.getWritableDatabase().query("news", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    public void markAllAsRead() {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        database.getWritableDatabase().update("news", values, "read = ?", new String[]{"0"});
    }

    public void updateItem(NewsItem item) {
        database.getWritableDatabase().update("news", item.toValues(true), "_id = ?", new String[]{String.valueOf(item.getId())});
    }

    /** Stores an item the server sent; a known item keeps its read flag. True when it is new. */
    public boolean store(NewsItem item) {
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.update("news", item.toValues(false), "_id = ?", new String[]{String.valueOf(item.getId())}) > 0) {
            return false;
        }
        return db.insert("news", null, item.toValues(true)) != -1;
    }

    /** The news database: news and ads; one open helper for the application, as stores come and go. */
    static class Database extends SQLiteOpenHelper {

        private static Database shared;
        private final Context application;

        private Database(Context context) {
            super(context.getApplicationContext(), "shdd_news.db", null, 1);
            application = context.getApplicationContext();
        }

        static synchronized Database of(Context context) {
            if (shared == null || shared.application != context.getApplicationContext()) {
                shared = new Database(context);
            }
            return shared;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY, title TEXT, date INTEGER, body TEXT, read INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE ads (_id INTEGER PRIMARY KEY, title TEXT, body TEXT, url TEXT, start_date INTEGER, end_date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP TABLE IF EXISTS ads");
            onCreate(db);
        }
    }
}
