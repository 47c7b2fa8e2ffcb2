package app.vdo.player;

import java.io.Serializable;

/**
 * Where an error came from: its source, an HTTP or other status, extra text and the stack trace.
 */
public class ErrorDetails implements Serializable {
    public final String source;
    public final int status;
    public final String extra;
    public final String stackTrace;
    /** set on a copy that is logged for a retry rather than shown */
    public final boolean retried;

    public ErrorDetails(String source, int status, String extra, String stackTrace) {
        this(source, status, extra, stackTrace, false);
    }

    public ErrorDetails(String source, int status, String extra, String stackTrace, boolean retried) {
        this.source = source;
        this.status = status;
        this.extra = extra;
        this.stackTrace = stackTrace;
        this.retried = retried;
    }
}
