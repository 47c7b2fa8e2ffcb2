/*
 * Immutable error value passed to listeners and sent to JS as a code, message and HTTP status; the
 * player fragment passes -1 as the status when no HTTP response is involved.
 */
package model;

/**
 * An error as listeners get it.
 */
public class ErrorEvent {
    public final int errorCode;
    public final String errorMessage;
    public final int httpStatusCode;

    public ErrorEvent(int errorCode, String errorMessage, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return "ErrorEvent{" + errorCode + ", " + errorMessage + ", " + httpStatusCode + "}";
    }
}
