// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): the service that keeps the app's process up while downloads run.
package shdd.android.components.httpdownloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by HttpDownloader when a download starts and stopped when none runs any more, so the
 * system keeps the process (and the download threads) alive meanwhile.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
