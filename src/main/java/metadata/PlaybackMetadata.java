/*
 * Wraps one video's metadata JSON and reads each field on demand with org.json's opt getters, so
 * an absent or mistyped field yields null, 0 or an empty list instead of an exception. Lists of
 * strings come back as arrays, which are null when the key is missing. Captions and errors are
 * built into model objects anew on each call. Nothing is cached: every getter reads the parsed
 * object again.
 */
package metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.CaptionTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a video's metadata JSON as the API host gives it. An empty object is valid: every part
 * is optional.
 */
public class PlaybackMetadata {
    private final JSONObject json;

    /**
     * Null input is rejected with the same JSONException type that malformed text raises from the
     * JSONObject constructor.
     */
    public PlaybackMetadata(String metadata) throws JSONException {
        if (metadata == null) {
            throw new JSONException("no metadata");
        }
        json = new JSONObject(metadata);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getSubtitle() {
        return json.optString("subtitle", null);
    }

    public String[] getPosterUrls() {
        return strings(json.optJSONArray("posters"));
    }

    public String[] getStreamFormats() {
        return strings(json.optJSONArray("streamFormats"));
    }

    public int getDefaultBitrateKbps() {
        return json.optInt("defaultBitrateKbps", 0);
    }

    /**
     * Non-numeric entries become 0 through optInt; a missing array gives an empty list.
     */
    public ArrayList<Integer> getRetryErrorCodes() {
        ArrayList<Integer> codes = new ArrayList<>();
        JSONArray a = json.optJSONArray("retryErrorCodes");
        for (int i = 0; a != null && i < a.length(); i++) {
            codes.add(a.optInt(i));
        }
        return codes;
    }

    public String getManifestUrl() {
        return json.optString("manifestUrl", null);
    }

    public String getLicenseUrl() {
        return json.optString("licenseUrl", null);
    }

    /** ms; the metadata gives seconds */
    public int getDurationMs() {
        // Seconds times 1000, truncated by the cast: 12.5 becomes 12500, and a missing duration
        // gives 0.
        return (int) (json.optDouble("duration", 0) * 1000);
    }

    /** Base64 of the cue points JSON, or null. */
    public String getCuePoints() {
        return json.optString("cuePoints", null);
    }

    public List<CaptionTrack> getCaptions() {
        List<CaptionTrack> out = new ArrayList<>();
        JSONArray a = json.optJSONArray("captions");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            out.add(new CaptionTrack(c.optString("language"), c.optString("url")));
        }
        return out;
    }

    /**
     * Keyed by code, so a later entry with the same code replaces the earlier one; a missing code
     * reads as 0.
     */
    public Map<Integer, ErrorInfo> getErrors() {
        Map<Integer, ErrorInfo> out = new HashMap<>();
        JSONArray a = json.optJSONArray("errors");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            out.put(e.optInt("code"), new ErrorInfo(e.optString("message")));
        }
        return out;
    }

    /** The server's resume setting, or null. */
    public JSONObject getResume() {
        return json.optJSONObject("resume");
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * Returns null for a missing array, so callers can tell absent from empty; non-string entries
     * are converted with optString.
     */
    private static String[] strings(JSONArray a) {
        if (a == null) {
            return null;
        }
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.optString(i);
        }
        return out;
    }
}
