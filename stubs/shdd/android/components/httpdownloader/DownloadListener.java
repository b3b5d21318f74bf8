// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): listener of download events.
package shdd.android.components.httpdownloader;

/**
 * Receives the events of a downloader on the main thread. Each event carries its own snapshot of
 * the task.
 */
public interface DownloadListener {

    enum EventType {
        /** The status of the task changed. */
        STATE,
        /** More bytes arrived. */
        PROGRESS
    }

    void onStateChanged(DownloadTask task, EventType type);
}
