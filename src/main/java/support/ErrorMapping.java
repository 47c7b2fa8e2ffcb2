package support;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import metadata.ErrorInfo;

/**
 * Messages for error codes, set from the loaded video's metadata; they replace the SDK's own
 * message when listeners are told of an error.
 */
public final class ErrorMapping {
    private static ErrorMapping instance;
    private final Map<Integer, ErrorInfo> errors = new ConcurrentHashMap<>();

    private ErrorMapping() {
    }

    public static synchronized ErrorMapping getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorMapping();
        }
        return instance;
    }

    public Map<Integer, ErrorInfo> getErrors() {
        return errors;
    }

    /** Replaces the mapping with the given messages. */
    public void setErrors(Map<Integer, ErrorInfo> messages) {
        errors.clear();
        errors.putAll(messages);
    }
}
