// Stands in for the HTTP layer of the in-house component library (shdd.android.components, not published): form posts and JSON answers.
package shdd.android.components.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.StreamUtils;

public final class RemoteCall {

    /** Thrown for an HTTP error status; code is that status. */
    public static class HttpException extends IOException {
        public final int code;

        HttpException(int code) {
            super("HTTP status " + code);
            this.code = code;
        }
    }

    private RemoteCall() {
    }

    /** The server URL of a component: its path on the app's server (the app's server URL setting). */
    public static String serverUrl(String path) {
        return AppSettings.resolveUrl(path);
    }

    /**
     * Posts the fields form-encoded and returns the answer's body (UTF-8). The connection runs on a
     * thread of its own, so a caller on the main thread is not refused by the platform.
     */
    public static String post(final String url, final Map<String, String> fields, final int connectTimeout,
                              final int readTimeout) throws IOException {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    return send(url, fields, connectTimeout, readTimeout);
                }
            }).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            worker.shutdown();
        }
    }

    private static String send(String url, Map<String, String> fields, int connectTimeout, int readTimeout)
            throws IOException {
        final StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        final byte[] body = form.toString().getBytes("UTF-8");
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            final OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(status);
            }
            return StreamUtils.readString(true, connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
