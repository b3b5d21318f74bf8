package com.torvibex.container.catalog;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonUtils {

    public interface JsonEntryCallback {
        /** One key of the object; the value is read from container under that key. */
        void onEntry(String key, JSONObject container);
    }

    /** Calls back once per key of the object, in the object's key order. */
    public static void forEachEntry(JSONObject json, JsonEntryCallback callback) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            callback.onEntry(keys.next(), json);
        }
    }
}
