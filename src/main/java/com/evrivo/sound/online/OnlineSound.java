/*
 * Downloads one sound per request. request builds the URL from the catalogue settings and queues
 * the download on one shared worker thread, so downloads run one after another. After the
 * download, the worker posts a message to the caller's RequestHandler, with the bytes as obj (null
 * when it failed) and the title in the message data. The handler runs on the main looper and
 * either passes the bytes to its DataCallback or shows an error toast.
 */
package com.evrivo.sound.online;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the online-sound server: fetches the encoded sound "sound/&lt;id&gt;" under the server
 * URL of the catalogue settings on a worker thread and hands the bytes to the request's handler.
 */
public class OnlineSound {

    public interface DataCallback {
        void onData(byte[] data);
    }

    /**
     * Delivers the fetched bytes on the main thread while the activity lives; a failed fetch shows
     * a message with the sound's title.
     */
    public static class RequestHandler extends Handler {
        /**
         * A weak reference keeps a running download from holding the activity in memory; once the
         * activity is collected or finishing, the result is dropped.
         */
        private final WeakReference<FragmentActivity> activityRef;
        private final DataCallback callback;

        public RequestHandler(FragmentActivity activity, DataCallback callback) {
            // Binding to the main looper makes handleMessage run on the main thread, whatever
            // thread built the handler, so the toast and the callback can touch the UI.
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // obj is null only when fetch threw an IOException, as set in request.
            if (msg.obj != null) {
                callback.onData((byte[]) msg.obj);
            } else {
                Toast.makeText(activity, msg.getData().getString("title") + ": " + activity.getString(R.string.download_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static OnlineSound instance;

    /**
     * A single worker means queued requests are fetched strictly in the order they came.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created lazily; synchronized so that two threads calling at once cannot create two
     * instances, each with its own worker.
     */
    public static synchronized OnlineSound getInstance() {
        if (instance == null) {
            instance = new OnlineSound();
        }
        return instance;
    }

    public void request(FragmentActivity activity, String soundId, final String title, final RequestHandler handler) {
        // When checkNetwork answers false, nothing is queued and the handler gets no message at
        // all.
        if (!Utils.checkNetwork(activity)) {
            return;
        }
        // Uri.encode also encodes the slash, so a soundId "en/cat" (as ExternalSoundHelper builds
        // it) gives "sound/en%2Fcat", one path segment.
        final String url = AppSettings.resolveUrl("sound/" + Uri.encode(soundId));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = fetch(url);
                } catch (IOException e) {
                    data = null;
                }
                Message msg = handler.obtainMessage(0, data);
                msg.getData().putString("title", title);
                msg.sendToTarget();
            }
        });
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 becomes an IOException, so the handler sees it as a failed
            // download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(connection.getInputStream(), out);
            return out.toByteArray();
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
