/*
 * Downloads the catalogue on a pooled background thread and hands its text to AppSettings.update.
 * On success it calls every registered listener on the main thread. The single instance is created
 * on first use and runs at most one fetch at a time. The task field both marks a running fetch and
 * lets shutdown cancel it.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fetches the catalogue from the catalogue server ("catalog.json" under the server URL setting)
 * and builds the app settings anew from it; listeners hear of a new catalogue.
 */
public class SyncManager {
    /**
     * Applies separately to connecting and to each read, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static SyncManager instance;

    public interface Listener {
        void onCatalogueUpdated();
    }

    private final Set<Listener> listeners = new LinkedHashSet<>();
    private AsyncTask<Void, Void, Boolean> task;

    public static SyncManager getInstance() {
        return instance == null ? instance = new SyncManager() : instance;
    }

    public void start(Activity activity) {
        // A second start while a fetch runs is ignored, not queued.
        if (isRunning()) {
            return;
        }
        // The application context outlives the activity, so the background task holds no reference
        // to the screen.
        final Context context = activity.getApplicationContext();
        task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final HttpURLConnection connection = (HttpURLConnection)
                            new URL(AppSettings.resolveUrl(AppSettings.FILE_NAME)).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try {
                        // Any status other than 200, such as 404 or 500, leaves the current
                        // catalogue as it is.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return false;
                        }
                        AppSettings.update(context, StreamUtils.readString(true, connection.getInputStream()));
                        return true;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | org.json.JSONException e) {
                    Log.w("shdd", "Catalogue not updated: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                task = null;
                // Only a new catalogue changes the lists; the listeners rebuild theirs from it.
                if (updated) {
                    notifyUpdated();
                }
            }

            @Override
            protected void onCancelled() {
                // After shutdown and a new start, the field already holds the newer task; clearing
                // it here would make isRunning report false while that fetch still runs.
                if (task == this) {
                    task = null;
                }
            }
        };
        Utils.executeParallel(task);
    }

    public boolean isRunning() {
        return task != null;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Stops a running fetch; its listeners are not called any more. */
    public void shutdown() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private void notifyUpdated() {
        // Iterates over a copy, so a listener may remove itself or others during the callback.
        for (Listener listener : new java.util.ArrayList<>(listeners)) {
            listener.onCatalogueUpdated();
        }
    }
}
