// Stands for the app's catalogue, download, news and online-sound servers: a local HTTP server on 127.0.0.1 serving files under stubs/.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Serves, on a free port of 127.0.0.1:
 * <ul>
 * <li>/catalog.json: the catalogue the app ships (src/main/assets/catalog.json), or the one of sendCatalogue;</li>
 * <li>/news: the news of data/news.json;</li>
 * <li>/sound/[&lt;dict&gt;/]&lt;word&gt;: the sound data/&lt;word&gt;.wav;</li>
 * <li>any other path: the file of that path under the root (e.g. /data/ENDE.sdc), with Range.</li>
 * </ul>
 * Other stand-ins hang their handlers on it with addHandler. The app is pointed at it by its server
 * URL setting: AppSettings.PREF_SERVER_URL in the "c" preferences (PrefsFile.Catalog) = getUrl().
 */
public class LocalServer {

    private final HttpServer server;
    private final File root;
    private volatile File catalogue;

    /** A server of the files under root (the stubs directory); not started yet. */
    public LocalServer(final File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        addHandler("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, new File(root, exchange.getRequestURI().getPath()));
            }
        });
        catalogue = new File(root.getAbsoluteFile().getParentFile(), "src/main/assets/catalog.json");
        addHandler("/catalog.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, catalogue);
            }
        });
        addHandler("/news", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, new File(root, "data/news.json"));
            }
        });
        addHandler("/sound/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                send(exchange, new File(root, "data/" + path.substring(path.lastIndexOf('/') + 1) + ".wav"));
            }
        });
    }

    /** Starts a server of ./stubs (the working directory is the project's). */
    public static LocalServer start() throws IOException {
        LocalServer server = new LocalServer(new File("stubs"));
        server.server.start();
        return server;
    }

    /** Sends, as /catalog.json, the catalogue of the path under the root (e.g. data/catalog_default_brand.json). */
    public void sendCatalogue(String path) {
        catalogue = new File(root, path);
    }

    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The base URL, ending with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends the file, or the part a "Range: bytes=from-[to]" header asks for; 404 when there is none. */
    static void send(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(bounds[0].trim());
            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
        exchange.close();
    }
}
