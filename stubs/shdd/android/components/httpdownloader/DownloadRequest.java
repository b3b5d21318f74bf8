// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): what to download and where.
package shdd.android.components.httpdownloader;

import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * One file to download from url into directory/fileName. Requests are equal when their URLs are.
 */
public class DownloadRequest {

    /** Values of the caller, handed back with every event. */
    public final Map<String, Object> extras = new HashMap<>();
    public String url;
    public File directory;
    public String fileName;
    /** Expected length in bytes; 0 or less when unknown (then taken from the server's answer). */
    public long size;
    /** Continue a partial file with a Range request instead of starting over. */
    public boolean resumable;
    public boolean showNotification;
    /** Download only over Wi-Fi; without Wi-Fi the task waits PAUSED. */
    public boolean wifiOnly;
    /** Extra request headers. */
    public LinkedList<Pair<String, String>> headers = new LinkedList<>();

    public static DownloadRequest forUrl(String url) {
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        return request;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadRequest && url != null && url.equals(((DownloadRequest) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
