// Stands for the in-house component library's news client (shdd news): the stored ads (SQLite) and the last time the news were seen.
package shdd.android.components.news.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ads table: columns _id, title, body (HTML), url, start_date, end_date (ms since 1970; an
 * end_date of 0 never ends).
 */
public class NewsAdsStore {

    private final NewsDataStore.Database database;
    private final SharedPreferences preferences;

    public NewsAdsStore(Context context) {
        database = NewsDataStore.Database.of(context);
        preferences = context.getSharedPreferences("news-component", Context.MODE_PRIVATE);
    }

    /** The ads running at the time now, newest first. */
    public Cursor getActiveAds(long now) {
        String time = String.valueOf(now);
        return database.getWritableDatabase().query("ads", null, "start_date <= ? AND (end_date = 0 OR end_date >= ?)",
                new String[]{time, time}, null, null, "start_date DESC");
    }

    /** Replaces the stored ads by the server's "ads" array. */
    public void replaceAds(JSONArray ads) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("ads", null, null);
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject ad = ads.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("_id", ad.optLong("id"));
                values.put("title", ad.optString("title"));
                values.put("body", ad.optString("body"));
                values.put("url", ad.optString("url"));
                values.put("start_date", ad.optLong("start"));
                values.put("end_date", ad.optLong("end"));
                db.insert("ads", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The time the user last saw the news list. */
    public void setLastCheckTime(long time) {
        preferences.edit().putLong("last_check_time", time).apply();
    }

    public long getLastCheckTime() {
        return preferences.getLong("last_check_time", 0);
    }
}
