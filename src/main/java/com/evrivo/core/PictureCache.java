/*
 * Serves media over a small local HTTP server. Each registered source gets a number, its position
 * in an append-only list, and that number is the first path segment of its URLs. The first call to
 * register starts one server bound to the loopback address on a port the system picks. A daemon
 * thread then answers requests one at a time: serve looks the source up by its number and returns
 * the bytes stored under the key, or a 404. A null source resolves to provider, so setProvider
 * must run before sources are registered as null.
 */
package com.evrivo.core;

import android.util.Log;

import com.torvibex.container.layout.StreamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the pictures of the registered media sources to the article WebView over
 * http://localhost:&lt;port&gt;/&lt;source&gt;/&lt;key&gt; (see MediaUrlBuilder).
 */
public final class PictureCache {
    /**
     * Entries are never removed, so a number handed out stays valid for the session.
     */
    private static final List<MetadataSource> sources = new ArrayList<MetadataSource>();
    private static MetadataSource provider;
    private static ServerSocket server;

    private PictureCache() {
    }

    /**
     * Makes source the default picture source (the translation dictionary's pictures).
     */
    public static void setProvider(MetadataSource source) {
        provider = source;
        register(source);
    }

    /**
     * Number of the source in the URL path; registers it and starts the server when needed.
     */
    static synchronized int register(MetadataSource source) {
        if (source == null) {
            source = provider;
        }
        // indexOf compares with equals, so registering the same source again returns its old
        // number; the first source gets 0 and a second distinct one gets 1.
        int index = sources.indexOf(source);
        if (index == -1) {
            sources.add(source);
            index = sources.size() - 1;
        }
        start();
        return index;
    }

    static synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    private static synchronized MetadataSource getSource(int index) {
        return index >= 0 && index < sources.size() ? sources.get(index) : null;
    }

    private static void start() {
        if (server != null) {
            return;
        }
        try {
            // Port 0 lets the system choose a free port, and the backlog is 8.
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            // The server field stays null, so getPort returns -1 and the next register tries to
            // start the server again.
            Log.e("shdd", "picture server not started", e);
            return;
        }
        final ServerSocket socket = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An IOException from one client is logged and the loop keeps accepting until the
                // socket closes.
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        try {
                            serve(client);
                        } finally {
                            client.close();
                        }
                    } catch (IOException e) {
                        Log.e("shdd", "picture request failed", e);
                    }
                }
            }
        }, "picture-server");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers "GET /&lt;source&gt;/&lt;key&gt;" with the source's bytes for the key, else 404.
     */
    private static void serve(Socket client) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String request = reader.readLine();
        String line;
        // Reads through the blank line that ends the headers, so the whole request is consumed
        // before the answer is written.
        while ((line = reader.readLine()) != null && line.length() > 0) {
            // headers are not needed
        }
        byte[] body = null;
        String mimeType = null;
        // For "GET /1/cat_100_80 HTTP/1.1" the path is "1/cat_100_80", which gives source 1 and
        // key "cat_100_80".
        String[] parts = request == null ? new String[0] : request.split(" ");
        if (parts.length >= 2 && parts[1].startsWith("/")) {
            String path = parts[1].substring(1);
            int slash = path.indexOf('/');
            // A slash at position 0 means there is no source number, and the request gets a 404.
            if (slash > 0) {
                try {
                    MetadataSource source = getSource(Integer.parseInt(path.substring(0, slash)));
                    if (source != null) {
                        body = readAll(source.openStream(path.substring(slash + 1)));
                        mimeType = source.getMimeType();
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric source number also ends in the 404 answer.
                    body = null;
                }
            }
        }
        OutputStream out = client.getOutputStream();
        if (body == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        } else {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
        }
        out.flush();
    }

    /**
     * A null stream, where the source has nothing under the key, yields null and so a 404. The
     * stream is closed even when copying fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
