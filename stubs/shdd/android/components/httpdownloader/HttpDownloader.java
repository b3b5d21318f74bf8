// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): resumable HTTP downloads with events and notifications.
package shdd.android.components.httpdownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static shdd.android.components.httpdownloader.DownloadStatus.*;

/**
 * Downloads each request on a worker thread into request.directory/request.fileName. A partial
 * file of a resumable request is continued with a Range request. Events reach the listeners on the
 * main thread: the one set with setListener first, then the added ones, then the notification.
 * While downloads run, the DownloadService is started.
 */
public class HttpDownloader {

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    private final NotificationResources resources;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The last job of each URL. */
    private final Map<String, Job> jobs = new HashMap<>();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private DownloadListener listener;
    private NotificationConfig notificationConfig;

    public HttpDownloader(Context context, NotificationResources resources) {
        this.context = context.getApplicationContext();
        this.resources = resources;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void addListener(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public Iterable<DownloadListener> getListeners() {
        return listeners;
    }

    /** Starts the request unless a download of its URL runs already. */
    public void start(DownloadRequest request) {
        synchronized (jobs) {
            if (!isActive(request)) {
                run(new Job(request, false));
            }
        }
    }

    /**
     * Starts again the download of that URL that waits for a connection (PAUSED, or
     * NETWORK_UNAVAILABLE: the device was offline) once the connection is there; its failure is
     * not reported again.
     */
    public void refresh(DownloadRequest request) {
        synchronized (jobs) {
            Job job = jobs.get(request.url);
            if (job != null && (job.seen == PAUSED || job.seen == NETWORK_UNAVAILABLE)
                    && isConnected(job.request.wifiOnly)) {
                run(new Job(job.request, job.reported));
            }
        }
    }

    /** True from start until the listeners get the event that ends the download. */
    public boolean isActive(DownloadRequest request) {
        synchronized (jobs) {
            Job job = jobs.get(request.url);
            return job != null && (job.seen == CONNECTING || job.seen == DOWNLOADING);
        }
    }

    /** Stops a running download; the partial file stays for a later resume. */
    public void cancel(DownloadRequest request) {
        synchronized (jobs) {
            Job job = jobs.get(request.url);
            if (job != null && job.isRunning()) {
                job.stop();
            }
        }
    }

    /** Stops and forgets the download of that URL, with no more events, and drops its notification. */
    public void remove(DownloadRequest request) {
        Job job;
        synchronized (jobs) {
            job = jobs.remove(request.url);
        }
        if (job != null) {
            job.removed = true;
            job.stop();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(request.url.hashCode());
        }
    }

    private void run(Job job) {
        jobs.put(job.request.url, job);
        context.startService(new Intent(context, DownloadService.class));
        post(job, DownloadListener.EventType.STATE);
        executor.execute(job);
    }

    private void finish(Job job, DownloadStatus status) {
        job.status = status;
        if (status.isError()) {
            job.reportError = !job.reported;
            job.reported = true;
        }
        post(job, DownloadListener.EventType.STATE);
        synchronized (jobs) {
            for (Job other : jobs.values()) {
                if (other.isRunning()) {
                    return;
                }
            }
        }
        context.stopService(new Intent(context, DownloadService.class));
    }

    private boolean isConnected(boolean wifiOnly) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private DownloadStatus download(Job job) throws IOException {
        DownloadRequest request = job.request;
        if (!isConnected(false)) {
            return NETWORK_UNAVAILABLE;
        }
        if (request.wifiOnly && !isConnected(true)) {
            return PAUSED;
        }
        if (!request.directory.isDirectory() && !request.directory.mkdirs()) {
            return FILE_ERROR;
        }
        File file = new File(request.directory, request.fileName);
        long offset = request.resumable && file.isFile() ? file.length() : 0;
        if (request.size > 0 && offset > request.size) {
            offset = 0;
        }
        job.downloadedBytes = offset;
        if (request.size > 0 && offset == request.size) {
            return SUCCESSFULL;
        }
        if (request.size > 0 && !StorageUtils.hasFreeSpace(request.directory, request.size - offset)) {
            return STORAGE_INSUFFICIENT_SPACE;
        }
        URL url = new URL(request.url);
        HttpURLConnection connection;
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            job.connection = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Pair<String, String> header : request.headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                return job.stopped ? CANCELED : HTTP_DATA_ERROR;
            }
            if (code < 300 || code >= 400) {
                break;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                return HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT;
            }
            if (redirects == MAX_REDIRECTS) {
                return TOO_MANY_REDIRECTS;
            }
            url = new URL(url, location);
        }
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // the whole file comes: start over
                offset = 0;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField("Content-Range");
                if (range == null || !range.startsWith("bytes " + offset + "-")) {
                    return HTTP_CANNOT_RESUME;
                }
            } else if (code == 416) {
                return HTTP_CANNOT_RESUME;
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                return HTTP_CODE_500_INTERNAL_ERROR;
            } else if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
                return HTTP_CODE_503_UNAVAILABLE;
            } else if (code >= 400 && code < 600) {
                return HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER;
            } else {
                return HTTP_CODE_all_UNHANDLED_OTHER;
            }
            String length = connection.getHeaderField("Content-Length");
            if (request.size <= 0 && length != null) {
                request.size = offset + Long.parseLong(length);
            }
            if (request.size > 0 && !StorageUtils.hasFreeSpace(request.directory, request.size - offset)) {
                return STORAGE_INSUFFICIENT_SPACE;
            }
            return transfer(job, connection.getInputStream(), file, offset);
        } finally {
            connection.disconnect();
        }
    }

    private DownloadStatus transfer(Job job, InputStream in, File file, long offset) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, offset > 0);
            job.downloadedBytes = offset;
            job.status = DOWNLOADING;
            post(job, DownloadListener.EventType.STATE);
            byte[] buffer = new byte[8192];
            long started = SystemClock.elapsedRealtime();
            long lastPercent = -1;
            int count;
            while (!job.stopped) {
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    return job.stopped ? CANCELED : HTTP_DATA_ERROR;
                }
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                job.downloadedBytes += count;
                job.speed = (job.downloadedBytes - offset) * 1000 / Math.max(1, SystemClock.elapsedRealtime() - started);
                long percent = job.request.size > 0 ? job.downloadedBytes * 100 / job.request.size : job.downloadedBytes >> 16;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    post(job, DownloadListener.EventType.PROGRESS);
                }
            }
            out.close();
            out = null;
        } catch (IOException e) {
            return FILE_ERROR;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        if (job.stopped) {
            return CANCELED;
        }
        return job.request.size > 0 && job.downloadedBytes != job.request.size ? HTTP_DATA_ERROR : SUCCESSFULL;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void post(final Job job, final DownloadListener.EventType type) {
        final DownloadTask task = new DownloadTask(job.request, job.status, job.downloadedBytes, job.speed,
                job.status.isError() && job.reportError);
        handler.post(new Runnable() {
            @Override
            public void run() {
                job.seen = task.status;
                if (job.removed) {
                    return;
                }
                if (listener != null) {
                    listener.onStateChanged(task, type);
                }
                for (DownloadListener each : listeners) {
                    each.onStateChanged(task, type);
                }
                if (task.request.showNotification) {
                    showNotification(task, type);
                }
            }
        });
    }

    private void showNotification(DownloadTask task, DownloadListener.EventType type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (task.status == CANCELED) {
            manager.cancel(task.id.hashCode());
            return;
        }
        if (notificationConfig == null) {
            notificationConfig = resources.createChannelConfig();
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(notificationConfig.createChannel());
            }
        }
        boolean active = task.status == CONNECTING || task.status == DOWNLOADING;
        boolean measured = active && task.speed > 0 && task.request.size > 0;
        RemoteViews views = new RemoteViews(context.getPackageName(),
                resources.getLayoutId(task, NotificationResources.LayoutType.NOTIFICATION));
        setText(views, NotificationResources.ViewType.TITLE, text(task, NotificationResources.TextType.TITLE));
        setText(views, NotificationResources.ViewType.TEXT, text(task, NotificationResources.TextType.TEXT));
        setText(views, NotificationResources.ViewType.INFO, measured ? text(task, NotificationResources.TextType.SPEED) : null);
        setText(views, NotificationResources.ViewType.SUB_TEXT, !active ? text(task, NotificationResources.TextType.SUB_TEXT)
                : measured ? text(task, NotificationResources.TextType.SIZE) + "  " + text(task, NotificationResources.TextType.REMAINING)
                : null);
        setText(views, NotificationResources.ViewType.WHEN, android.text.format.DateFormat.getTimeFormat(context).format(new Date()));
        int progressId = resources.getViewId(NotificationResources.ViewType.PROGRESS);
        views.setViewVisibility(progressId, active ? View.VISIBLE : View.GONE);
        views.setProgressBar(progressId, 100, task.request.size > 0 ? (int) (task.downloadedBytes * 100 / task.request.size) : 0,
                task.status == CONNECTING || task.request.size <= 0);
        views.setImageViewResource(resources.getViewId(NotificationResources.ViewType.SMALL_ICON), notificationConfig.getSmallIcon(task));
        views.setImageViewBitmap(resources.getViewId(NotificationResources.ViewType.LARGE_ICON), notificationConfig.getLargeIcon(task));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationConfig.getChannelId())
                .setSmallIcon(notificationConfig.getSmallIcon(task))
                .setContent(views)
                .setContentIntent(notificationConfig.createContentIntent(task, type))
                .setOngoing(active)
                .setAutoCancel(!active)
                .setOnlyAlertOnce(true);
        manager.notify(task.id.hashCode(), builder.build());
    }

    private String text(DownloadTask task, NotificationResources.TextType type) {
        return resources.getNotificationText(task, type);
    }

    private void setText(RemoteViews views, NotificationResources.ViewType type, String text) {
        int id = resources.getViewId(type);
        views.setTextViewText(id, text);
        views.setViewVisibility(id, text == null ? View.GONE : View.VISIBLE);
    }

    /** One run of a request. */
    private class Job implements Runnable {
        final DownloadRequest request;
        volatile DownloadStatus status = CONNECTING;
        /** The status of the last event the listeners got (CONNECTING from the start). */
        volatile DownloadStatus seen = CONNECTING;
        volatile long downloadedBytes;
        volatile long speed;
        volatile boolean stopped;
        volatile boolean removed;
        volatile HttpURLConnection connection;
        /** A failure of this request was reported since its start. */
        boolean reported;
        boolean reportError;

        Job(DownloadRequest request, boolean reported) {
            this.request = request;
            this.reported = reported;
        }

        boolean isRunning() {
            return status == CONNECTING || status == DOWNLOADING;
        }

        void stop() {
            stopped = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        @Override
        public void run() {
            DownloadStatus result;
            try {
                result = download(this);
            } catch (MalformedURLException e) {
                result = UNKNOWN_ERROR;
            } catch (IOException e) {
                result = stopped ? CANCELED : HTTP_DATA_ERROR;
            } catch (RuntimeException e) {
                result = UNKNOWN_ERROR;
            }
            finish(this, result);
        }
    }
}
