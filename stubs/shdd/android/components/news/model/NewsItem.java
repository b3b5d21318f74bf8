// Stands for the in-house component library's news client (shdd news): one news item.
package shdd.android.components.news.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A news item as the news server sends it and the news table stores it (columns _id, title, date,
 * body, read).
 */
public class NewsItem implements Serializable {

    private final long id;
    private final String title;
    private final long date;
    private final String body;
    private boolean read;

    public NewsItem(long id, String title, long date, String body, boolean read) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.body = body;
        this.read = read;
    }

    /** An item of the server's "news" array: id, title, date (ms since 1970), body (HTML). */
    public static NewsItem fromJson(JSONObject json) {
        return new NewsItem(json.optLong("id"), json.optString("title"), json.optLong("date"), json.optString("body"), false);
    }

    /** The item at the cursor's position. */
    public static NewsItem fromCursor(Cursor cursor) {
        return new NewsItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getLong(cursor.getColumnIndexOrThrow("date")),
                cursor.getString(cursor.getColumnIndexOrThrow("body")),
                cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0);
    }

    /** The columns of the item; the read flag only with withRead. */
    public ContentValues toValues(boolean withRead) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("date", date);
        values.put("body", body);
        if (withRead) {
            values.put("read", read ? 1 : 0);
        }
        return values;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
