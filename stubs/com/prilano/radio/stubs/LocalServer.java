/*
 * Stands in for the station's servers: the station list and station JSON, now playing and on air,
 * the news and contests RSS, the social and video feeds, the app settings, the ad feed and the
 * pages that links open, all served on 127.0.0.1 from the files under stubs/data, and whatever the
 * screens post, which it keeps. The app's settings point at http://127.0.0.1:8765/.
 */
package com.prilano.radio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GET of path P answers the file stubs/data/P as it is (no extension added), typed by its
 * extension, or by its first character when it has none; a missing file answers 404.
 * <p>
 * Paging: a query holding page=N (after ? or &) answers the file named with "-pageN" before the
 * extension (feed.json, page 2: feed-page2.json) when there is one; else page 1 answers P, and a
 * later page answers "-empty" (feed-empty.json: the feed with no entries), or 404 without one.
 * Other query parameters are ignored.
 * <p>
 * The data names its host http://127.0.0.1:8765; served on another port (tests use port 0), text
 * answers name the port really bound, so links inside the data lead back to this server.
 * <p>
 * Any other method (POST, PUT) is kept: its body, per path, for {@link #posted(String)}, answered
 * 200 {"status":"ok"}. {@link #route(String, HttpHandler)} lets other handlers answer paths
 * themselves (chat, voice-note upload); their bodies are kept as well.
 * <p>
 * The data folder is the system property stubs.data, else the first stubs/data found walking up
 * from the working directory (the repository root, or app/ under Maven).
 */
public class LocalServer {
    public static final int DEFAULT_PORT = 8765;
    private static final String DATA_HOST = "http://127.0.0.1:" + DEFAULT_PORT;
    private static final Pattern PAGE = Pattern.compile("(?:^|&)page=(\\d{1,9})");

    private final HttpServer server;
    private final File data;
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        this(DEFAULT_PORT);
    }

    /** Binds 127.0.0.1 at once (port 0: any free port); {@link #start()} starts answering. */
    public LocalServer(int port) throws IOException {
        data = dataDir();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/", this::serveFile);
        route("/chat/", new ChatServer());
        route("/voicenotes/upload", new VoiceNoteServer());
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, e.g. url("/json/stations.json"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** The bodies posted to a path (no query), oldest first, as UTF-8 text. */
    public List<String> posted(String path) {
        return posts.getOrDefault(path, Collections.emptyList());
    }

    /** Every request so far, oldest first, as "METHOD /path?query". */
    public List<String> requests() {
        return requests;
    }

    /**
     * Lets handler answer the paths that start with prefix (the longest prefix wins over the
     * files' "/"). The handler may read the request body again: it has been kept already.
     */
    public void route(String prefix, HttpHandler handler) {
        server.createContext(prefix, exchange -> {
            try {
                String method = exchange.getRequestMethod();
                requests.add(method + " " + exchange.getRequestURI());
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    posts.computeIfAbsent(exchange.getRequestURI().getPath(), path -> new CopyOnWriteArrayList<>())
                            .add(new String(body, UTF_8));
                    exchange.setStreams(new ByteArrayInputStream(body), null);
                }
                handler.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                if (exchange.getResponseCode() == -1) reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Sends a whole answer; for handlers given to route. */
    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            reply(exchange, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes(UTF_8));
            return;
        }
        File file = find(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName(), body);
        if (type.contains("charset") && port() != DEFAULT_PORT) {
            body = new String(body, UTF_8).replace(DATA_HOST, "http://127.0.0.1:" + port()).getBytes(UTF_8);
        }
        reply(exchange, 200, type, body);
    }

    private File find(String path, String query) {
        File file = new File(data, path);
        Matcher page = PAGE.matcher(query == null ? "" : query);
        if (!page.find()) {
            return file;
        }
        int number = Integer.parseInt(page.group(1));
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        File paged = new File(file.getParentFile(), base + "-page" + number + extension);
        if (paged.isFile()) {
            return paged;
        }
        return number <= 1 ? file : new File(file.getParentFile(), base + "-empty" + extension);
    }

    private static String contentType(String name, byte[] body) {
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (extension) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "mp3": return "audio/mpeg";
            default:
                String text = new String(body, 0, Math.min(body.length, 64), UTF_8).trim().toLowerCase(Locale.ROOT);
                if (text.startsWith("{") || text.startsWith("[")) return "application/json; charset=utf-8";
                if (text.startsWith("<!doctype html") || text.startsWith("<html")) return "text/html; charset=utf-8";
                if (text.startsWith("<")) return "text/xml; charset=utf-8";
                return "application/octet-stream";
        }
    }

    private static File dataDir() {
        String set = System.getProperty("stubs.data");
        if (set != null) {
            return new File(set);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/data");
            if (data.isDirectory()) {
                return data;
            }
        }
        throw new IllegalStateException("no stubs/data above " + System.getProperty("user.dir") + "; set -Dstubs.data=DIR");
    }

    /** Serves in the foreground until stopped: java -cp app/target/classes com.prilano.radio.stubs.LocalServer [port] */
    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        System.out.println("Serving " + server.data + " at " + server.url("/") + " (Ctrl-C stops)");
    }
}
