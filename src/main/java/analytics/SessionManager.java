/*
 * Counts the holders of each session: getOrCreate adds one and release removes one. The last
 * release drops the session, so the next request for that media makes a fresh logger with a new
 * id.
 */
package analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one analytics session per media item among the monitors that play it, until the last
 * one releases it.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<String, AnalyticsLogger> sessions = new HashMap<>();
    private final Map<AnalyticsLogger, Integer> users = new HashMap<>();
    private int nextId = 1;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized AnalyticsLogger getOrCreate(String mediaId, boolean downloaded) {
        // Online and downloaded plays of one media id get separate sessions, e.g. keys "m1" and
        // "m1#offline".
        String key = mediaId + (downloaded ? "#offline" : "");
        AnalyticsLogger session = sessions.get(key);
        if (session == null) {
            session = new AnalyticsLogger(nextId++, mediaId, downloaded);
            sessions.put(key, session);
        }
        users.merge(session, 1, Integer::sum);
        return session;
    }

    public synchronized void release(AnalyticsLogger session) {
        Integer count = users.get(session);
        // Releasing an unknown or already dropped session does nothing.
        if (count == null) {
            return;
        }
        if (count > 1) {
            users.put(session, count - 1);
        } else {
            users.remove(session);
            sessions.values().remove(session);
        }
    }
}
