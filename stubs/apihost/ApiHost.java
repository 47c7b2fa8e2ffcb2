// Stand-in for the video API host, which can't be had here: a small local HTTP server (see below).
package apihost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the video API host (which can't be had here): a small local HTTP server on a
 * loopback port that answers from files in a folder.
 *
 * The folder holds one {@code <videoId>.json} per video:
 * {@code {"otps": [...], "tokens": [...], "metadata": {...}}}; other files are served as they are.
 * Endpoints: GET /v1/meta (otp+playbackInfo, token+mediaId, or mediaId alone), POST /v1/analytics,
 * POST /v1/license*, and GET of any file under the folder.
 */
public class ApiHost {
    private final File folder;
    private final HttpServer server;
    private final List<String> posts = new ArrayList<>();
    private final List<String> licenseRequests = new ArrayList<>();

    private ApiHost(File folder, HttpServer server) {
        this.folder = folder;
        this.server = server;
    }

    /** Starts serving the folder on 127.0.0.1 at the port (0 = a free one). */
    public static ApiHost start(File folder, int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiHost host = new ApiHost(folder, server);
            server.createContext("/", host::handle);
            server.start();
            return host;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every body posted to /v1/analytics, in order. */
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** Every POST to /v1/license*, as "PATH BODY". */
    public List<String> licenseRequests() {
        synchronized (licenseRequests) {
            return new ArrayList<>(licenseRequests);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ApiHost FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ApiHost host = start(new File(args[0]), port);
        System.out.println(host.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/v1/analytics")) {
                    synchronized (posts) {
                        posts.add(body);
                    }
                    System.out.println("analytics: " + body);
                    send(ex, 200, "application/json", "{}");
                } else if (path.startsWith("/v1/license")) {
                    synchronized (licenseRequests) {
                        licenseRequests.add(path + " " + body);
                    }
                    send(ex, 200, "application/json", "{}");
                } else {
                    error(ex, 404, "not found");
                }
            } else if (method.equals("GET") && path.equals("/v1/meta")) {
                meta(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (method.equals("GET")) {
                file(ex, path);
            } else {
                error(ex, 405, "method not allowed");
            }
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void meta(HttpExchange ex, Map<String, String> q) throws IOException {
        String videoId;
        String key;
        String list;
        if (q.containsKey("otp")) {
            videoId = videoIdFrom(q.get("playbackInfo"));
            if (videoId == null) {
                error(ex, 400, "bad playbackInfo");
                return;
            }
            key = q.get("otp");
            list = "otps";
        } else if (q.containsKey("token")) {
            videoId = q.get("mediaId");
            key = q.get("token");
            list = "tokens";
        } else {
            videoId = q.get("mediaId");
            key = null;
            list = null;
        }
        if (videoId == null) {
            error(ex, 400, "no video given");
            return;
        }
        File f = new File(folder, videoId + ".json");
        if (videoId.contains("/") || !f.isFile()) {
            error(ex, 404, "no such video");
            return;
        }
        Json video = new Json(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        Map<String, Object> obj = video.object();
        if (list != null) {
            Object allowed = obj.get(list);
            if (!(allowed instanceof List) || !((List<?>) allowed).contains(key)) {
                error(ex, 403, "bad " + list.substring(0, list.length() - 1));
                return;
            }
        }
        String metadata = video.raw.get("metadata");
        send(ex, 200, "application/json", metadata == null ? "{}" : metadata);
    }

    // Base64 (standard or URL-safe, padding optional) of {"videoId": "..."}; null when undecodable.
    private static String videoIdFrom(String playbackInfo) {
        if (playbackInfo == null) {
            return null;
        }
        try {
            String b = playbackInfo.trim().replace('-', '+').replace('_', '/').replace("=", "");
            byte[] bytes = Base64.getDecoder().decode(b + "==".substring(0, (4 - b.length() % 4) % 4));
            Object id = new Json(new String(bytes, StandardCharsets.UTF_8)).object().get("videoId");
            return id instanceof String ? (String) id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(folder, path);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            error(ex, 404, "not found");
            return;
        }
        String type = path.endsWith(".mpd") ? "application/dash+xml"
                : path.endsWith(".vtt") ? "text/vtt"
                : path.endsWith(".json") ? "application/json"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            // A literal '+' is kept (Base64 values are often sent unescaped).
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "application/json",
                "{\"code\": " + code + ", \"message\": \"" + message.replace("\"", "'") + "\"}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Minimal JSON reader (no org.json, so a plain main() needs nothing else). object() parses a
     * top-level object and keeps the raw text of each of its values in raw.
     */
    private static class Json {
        final String s;
        int pos;
        final Map<String, String> raw = new HashMap<>();

        Json(String s) {
            this.s = s;
        }

        Map<String, Object> object() {
            ws();
            Map<String, Object> m = obj(true);
            ws();
            if (pos != s.length()) {
                throw fail();
            }
            return m;
        }

        private Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                return obj(false);
            } else if (c == '[') {
                pos++;
                List<Object> l = new ArrayList<>();
                ws();
                if (peek() == ']') {
                    pos++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    char d = next();
                    if (d == ']') {
                        return l;
                    } else if (d != ',') {
                        throw fail();
                    }
                }
            } else if (c == '"') {
                return string();
            } else {
                int start = pos;
                while (pos < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(pos)) < 0) {
                    pos++;
                }
                String word = s.substring(start, pos);
                if (word.equals("true") || word.equals("false")) {
                    return Boolean.valueOf(word);
                } else if (word.equals("null")) {
                    return null;
                }
                return Double.valueOf(word);
            }
        }

        private Map<String, Object> obj(boolean top) {
            if (next() != '{') {
                throw fail();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            ws();
            if (peek() == '}') {
                pos++;
                return m;
            }
            while (true) {
                ws();
                String k = string();
                ws();
                if (next() != ':') {
                    throw fail();
                }
                ws();
                int start = pos;
                m.put(k, value());
                if (top) {
                    raw.put(k, s.substring(start, pos));
                }
                ws();
                char d = next();
                if (d == '}') {
                    return m;
                } else if (d != ',') {
                    throw fail();
                }
            }
        }

        private String string() {
            if (next() != '"') {
                throw fail();
            }
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return b.toString();
                } else if (c == '\\') {
                    char e = next();
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u':
                            b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        private void ws() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            if (pos >= s.length()) {
                throw fail();
            }
            return s.charAt(pos);
        }

        private char next() {
            char c = peek();
            pos++;
            return c;
        }

        private RuntimeException fail() {
            return new IllegalArgumentException("bad JSON at " + pos);
        }
    }
}
