// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): state of one download.
package shdd.android.components.httpdownloader;

/**
 * A snapshot of a download, as one event reports it.
 */
public class DownloadTask {

    /** The same for every event of one URL. */
    public final String id;
    public final DownloadRequest request;
    public final DownloadStatus status;
    /** Bytes of the file on disk, the part resumed from included. */
    public final long downloadedBytes;
    /** Bytes per second, 0 until measured. */
    public final long speed;
    private final boolean reportError;
    private boolean claimed;

    DownloadTask(DownloadRequest request, DownloadStatus status, long downloadedBytes, long speed, boolean reportError) {
        this.id = request.url;
        this.request = request;
        this.status = status;
        this.downloadedBytes = downloadedBytes;
        this.speed = speed;
        this.reportError = reportError;
    }

    public static boolean hasTotalSize(DownloadTask task) {
        return task.request.size > 0;
    }

    /** The download succeeded and the file has all its bytes. */
    public boolean isComplete() {
        return status == DownloadStatus.SUCCESSFULL && downloadedBytes == request.size;
    }

    /**
     * True for the first failure after a start; the failures of the retries that refresh starts
     * are not reported again.
     */
    public boolean shouldReportError() {
        return reportError;
    }

    /** True only for the first caller of this event. */
    public synchronized boolean claimOnce() {
        boolean result = !claimed;
        claimed = true;
        return result;
    }
}
