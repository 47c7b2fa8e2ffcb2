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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the video API host (which can't be had here): a small local HTTP server on a
 * loopback port that answers from files in a folder.
 *
 * The folder holds one {@code <videoId>.json} per video:
 * {@code {"otps": [...], "tokens": [...], "metadata": {...}}}; other files are served as they are.
 * Endpoints: GET /v1/meta (otp+playbackInfo, token+mediaId, or mediaId alone), POST /v1/analytics,
 * POST /v1/license* (always refused), and GET of any file under the folder. What is posted is printed.
 */
public class ApiHost {
    private final File folder;
    private final HttpServer server;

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
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/v1/analytics")) {
                    System.out.println("analytics: " + body);
                    send(ex, 200, "application/json", "{}");
                } else if (path.startsWith("/v1/license")) {
                    // a stand-in for a licence server: it grants no licence
                    System.out.println("license: " + path + " " + body);
                    error(ex, 403, "licence refused");
                } else {
                    error(ex, 404, "not found");
                }
            } else if (method.equals("GET") && path.equals("/v1/meta")) {
                System.out.println("meta: " + ex.getRequestURI().getRawQuery());
                meta(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (method.equals("GET")) {
                file(ex, path);
            } else {
                error(ex, 405, "method not allowed");
            }
        } catch (RuntimeException | JSONException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void meta(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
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
        JSONObject video = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        if (list != null) {
            JSONArray allowed = video.optJSONArray(list);
            boolean known = false;
            for (int i = 0; allowed != null && i < allowed.length(); i++) {
                known |= allowed.getString(i).equals(key);
            }
            if (!known) {
                error(ex, 403, "bad " + list.substring(0, list.length() - 1));
                return;
            }
        }
        JSONObject metadata = video.optJSONObject("metadata");
        send(ex, 200, "application/json", metadata == null ? "{}" : metadata.toString());
    }

    // Base64 (standard or URL-safe, padding optional) of {"videoId": "..."}; null when undecodable.
    private static String videoIdFrom(String playbackInfo) {
        if (playbackInfo == null) {
            return null;
        }
        try {
            String b = playbackInfo.trim().replace('-', '+').replace('_', '/').replace("=", "");
            byte[] bytes = Base64.getDecoder().decode(b + "==".substring(0, (4 - b.length() % 4) % 4));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("videoId", null);
        } catch (RuntimeException | JSONException e) {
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
}
