// Small stand-in for the media engine's offline licence session.
package drm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import datasource.DataSourceFactory;

/**
 * An offline licence session with one licence server: it fetches an offline licence key and
 * releases one, each as a POST to the licence URL.
 */
public final class LicenseSession {
    private final String url;
    private final String userAgent;
    private boolean released;

    private LicenseSession(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }

    public static LicenseSession create(String url, DataSourceFactory.Builder dataSource,
            DrmHttpSupport.Dispatcher dispatcher) {
        return new LicenseSession(url, dataSource.getUserAgent());
    }

    /** Fetches an offline licence: the key is what the server answers. */
    public byte[] downloadLicense() throws DrmException.LoadException {
        return post("offline-license-request".getBytes(StandardCharsets.UTF_8));
    }

    /** Tells the server that the offline licence with this key is given up. */
    public void releaseLicense(byte[] key) throws DrmException.LoadException {
        post(key);
    }

    public void release() {
        released = true;
    }

    /** Posts a licence request (or release) to the server and answers its reply. */
    public byte[] post(byte[] body) throws DrmException.LoadException {
        if (released) {
            throw new DrmException.LoadException("session released", null);
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                throw new DrmException.LoadException("licence refused: the server answered " + status, null);
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new DrmException.LoadException("licence request failed", e);
        }
    }
}
