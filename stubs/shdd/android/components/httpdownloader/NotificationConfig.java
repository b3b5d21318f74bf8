// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): channel, icons and intent of its notifications.
package shdd.android.components.httpdownloader;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.graphics.Bitmap;

public abstract class NotificationConfig {

    public abstract NotificationChannel createChannel();

    public abstract String getChannelId();

    public abstract PendingIntent createContentIntent(DownloadTask task, DownloadListener.EventType type);

    public abstract int getSmallIcon(DownloadTask task);

    public abstract Bitmap getLargeIcon(DownloadTask task);
}
