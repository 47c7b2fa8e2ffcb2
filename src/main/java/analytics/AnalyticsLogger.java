/*
 * Gathers one analytics session's events, string properties and seconds played, and sends them
 * with each batch of session data. Mutators and the snapshot in sendSessionData lock the same
 * object, so gathering and sending can run on different threads. Each send takes the events
 * gathered so far and starts a new list, while properties and seconds accumulate and are copied
 * into every body.
 */
package analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.VideoApiClient;

/**
 * One analytics session: the events, properties and seconds played that it gathers, sent with
 * each batch of session data to the API host's analytics path.
 */
public class AnalyticsLogger {
    /**
     * One thread shared by all sessions, so posts go out one at a time in the order they were
     * sent.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private final int sessionId;
    private final String mediaId;
    private final boolean downloaded;
    /**
     * Not final: each send hands this array to the body and replaces it.
     */
    private JSONArray events = new JSONArray();
    private final JSONObject properties = new JSONObject();
    private final JSONArray secondsPlayed = new JSONArray();

    public AnalyticsLogger(int sessionId, String mediaId, boolean downloaded) {
        this.sessionId = sessionId;
        this.mediaId = mediaId;
        this.downloaded = downloaded;
    }

    public int getSessionId() {
        return sessionId;
    }

    public synchronized void addEvent(String name, String value) {
        try {
            // Each event records its name, value and the wall-clock time in ms.
            events.put(new JSONObject().put("name", name).put("value", value)
                    .put("time", System.currentTimeMillis()));
        } catch (JSONException ignored) {
            // names and values are strings
        }
    }

    public synchronized void addTrackInfo(String trackJson) {
        addEvent("track", trackJson);
    }

    public synchronized void setProperty(String key, String value) {
        try {
            properties.put(key, value);
        } catch (JSONException ignored) {
            // keys are never null
        }
    }

    /**
     * Stored as a string property, e.g. source 2 gives "2".
     */
    public void setResumeSource(int source) {
        setProperty("resumeSource", String.valueOf(source));
    }

    public synchronized void markSecondPlayed(int second) {
        // Each call appends, so a second marked twice appears twice.
        secondsPlayed.put(second);
    }

    /**
     * Sends the session data with what was gathered since the last send, when the API host is
     * set.
     */
    public void sendSessionData(String sessionData) throws JSONException {
        JSONObject body;
        // Properties and seconds are copied by reparsing their text so later changes do not reach
        // the body. If sessionData is not a JSON object, the constructor throws before events are
        // reset, so they wait for the next send.
        synchronized (this) {
            body = new JSONObject().put("sessionId", sessionId).put("mediaId", mediaId)
                    .put("downloaded", downloaded).put("data", new JSONObject(sessionData))
                    .put("events", events).put("properties", new JSONObject(properties.toString()))
                    .put("secondsPlayed", new JSONArray(secondsPlayed.toString()));
            events = new JSONArray();
        }
        // Without an API host the events are still cleared, but nothing is posted.
        if (VideoApiClient.getBaseUrl() != null) {
            // Serialized under this thread so the background post gets fixed text.
            String text = body.toString();
            SENDER.execute(() -> VideoApiClient.postAnalytics(text));
        }
    }

    /** The session data query: what the player is doing now. */
    public static JSONObject buildQuery(int sessionId, int time, int buffered, int status,
            int totalPlayed, int totalCovered, double speed, boolean buffering, boolean ended,
            int droppedFrames, int errors, boolean visible, boolean online, boolean local,
            String bitrate, int videoBitrate, String tracks) throws JSONException {
        // Short keys: sid session, t time, buf buffered, e status, ttv total played, cv total
        // covered, vbr video bitrate; the rest are named as they are.
        return new JSONObject().put("sid", sessionId).put("t", time).put("buf", buffered)
                .put("e", status).put("ttv", totalPlayed).put("cv", totalCovered)
                .put("speed", speed).put("buffering", buffering).put("ended", ended)
                .put("dropped", droppedFrames).put("errors", errors).put("visible", visible)
                .put("online", online).put("local", local).put("bitrate", bitrate)
                .put("vbr", videoBitrate).put("tracks", tracks);
    }
}
