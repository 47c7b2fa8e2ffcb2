/*
 * Maps the SDK's numeric error codes to readable messages, using a fixed table that is filled once
 * when the class loads and read by getMessage.
 */
package metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's error codes and their messages.
 */
public final class ErrorCodes {
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(1202, "Playback is not allowed while ADB debugging is on");
        MESSAGES.put(1220, "The video API could not be reached");
        MESSAGES.put(1221, "The video API refused the request");
        MESSAGES.put(1230, "The downloaded media was not found");
        MESSAGES.put(1251, "The DRM scheme is not supported");
        MESSAGES.put(2000, "Playback failed on a network error");
        MESSAGES.put(2001, "Network connection failed");
        MESSAGES.put(2002, "Network connection timed out");
        MESSAGES.put(2004, "The server answered with an error status");
        MESSAGES.put(2005, "The media file was not found");
        MESSAGES.put(3002, "The media manifest could not be read");
        MESSAGES.put(6004, "The DRM licence could not be acquired");
        MESSAGES.put(6101, "The player could not start");
        MESSAGES.put(6151, "DRM could not be set up");
    }

    private ErrorCodes() {
    }

    /**
     * Unlisted codes get a generic message built from the number, so 9999 gives "Playback error
     * 9999" and the result is never null.
     */
    public static String getMessage(int code) {
        String message = MESSAGES.get(code);
        return message != null ? message : "Playback error " + code;
    }
}
