package de.ixlavan.sophia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app's content server and config server: serves the files of one folder over
 * HTTP on 127.0.0.1, e.g. content zips ("/guide.zip") and the app config ("/en_SOPHiA-Config.json",
 * which the app's WebService requests with ?app=..&version=..; the query is ignored). Answers with
 * an ETag and serves "Range: bytes=N-" with If-Range, as the app's download resumes need.
 *
 * <pre>java stubs/de/ixlavan/sophia/stubs/ContentServer.java FOLDER [PORT]</pre>
 * The port defaults to 8765, the app's default config server address (string config_server_url).
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File root;
    /**
     * One line per request: "METHOD /path Range-header-or-empty".
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Starts serving the folder; port 0 picks a free port.
     */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the address of a file of the folder, e.g. url("guide.zip")
     */
    public String url(String name) {
        return "http://127.0.0.1:" + getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + (range != null ? range : ""));
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                send(exchange, 404);
                return;
            }
            long length = file.length();
            String etag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
                long start = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')).trim());
                long end = length - 1;
                if (start >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                sendFile(exchange, 206, file, start, end - start + 1);
            } else {
                sendFile(exchange, 200, file, 0, length);
            }
        } catch (RuntimeException e) {
            send(exchange, 400);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
    }

    private static void sendFile(HttpExchange exchange, int code, File file, long start, long count) throws IOException {
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = count;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ContentServer FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ContentServer server = new ContentServer(new File(args[0]), port);
        System.out.println("Serving " + server.root + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
