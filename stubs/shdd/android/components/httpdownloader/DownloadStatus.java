// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): status of a download.
package shdd.android.components.httpdownloader;

public enum DownloadStatus {
    CONNECTING,
    DOWNLOADING,
    /** Waiting for a connection it may use (a Wi-Fi only request without Wi-Fi). */
    PAUSED,
    CANCELED,
    SUCCESSFULL,
    NETWORK_UNAVAILABLE,
    HTTP_DATA_ERROR,
    HTTP_CODE_500_INTERNAL_ERROR,
    HTTP_CODE_503_UNAVAILABLE,
    HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT,
    HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER,
    HTTP_CODE_all_UNHANDLED_OTHER,
    HTTP_CANNOT_RESUME,
    TOO_MANY_REDIRECTS,
    FILE_ERROR,
    STORAGE_INSUFFICIENT_SPACE,
    UNKNOWN_ERROR;

    /** True for the statuses that end a download with a failure. */
    public boolean isError() {
        return compareTo(NETWORK_UNAVAILABLE) >= 0;
    }
}
