package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's client for the video API host: video metadata for an otp with playbackInfo, a token
 * with a media id, or a media id alone, and the analytics path. The host's address is the one
 * setting {@link #setBaseUrl}.
 */
public final class VideoApiClient {
    private static volatile String baseUrl;

    private VideoApiClient() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The video's metadata JSON, with its URLs made absolute. Pairs of query names and values;
     * null values are left out.
     */
    public static String fetchMetadata(String... query) throws ApiException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                sb.append(sb.length() == 0 ? "?" : "&").append(query[i]).append('=')
                        .append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
            }
        }
        String base = baseUrl;
        if (base == null) {
            throw new ApiException(1220, -1, "no API host is set");
        }
        try {
            URL url = new URL(base + "/v1/meta" + sb);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(1221, status, read(c.getErrorStream()));
            }
            JSONObject metadata = new JSONObject(read(c.getInputStream()));
            resolve(metadata, url, "manifestUrl");
            resolve(metadata, url, "licenseUrl");
            JSONArray posters = metadata.optJSONArray("posters");
            for (int i = 0; posters != null && i < posters.length(); i++) {
                posters.put(i, new URL(url, posters.getString(i)).toString());
            }
            JSONArray captions = metadata.optJSONArray("captions");
            for (int i = 0; captions != null && i < captions.length(); i++) {
                resolve(captions.getJSONObject(i), url, "url");
            }
            return metadata.toString();
        } catch (ApiException e) {
            throw e;
        } catch (IOException | JSONException e) {
            throw new ApiException(1220, -1, e.toString());
        }
    }

    /** Posts a session's data; a failure is dropped. */
    public static void postAnalytics(String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/v1/analytics").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            c.disconnect();
        } catch (IOException ignored) {
            // analytics are best effort
        }
    }

    private static void resolve(JSONObject o, URL base, String key) throws IOException, JSONException {
        if (o.has(key)) {
            o.put(key, new URL(base, o.getString(key)).toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * A metadata request that failed: the SDK code (1220 unreachable, 1221 refused), the HTTP
     * status and the host's answer.
     */
    public static class ApiException extends IOException {
        public final int code;
        public final int status;

        public ApiException(int code, int status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }
}
