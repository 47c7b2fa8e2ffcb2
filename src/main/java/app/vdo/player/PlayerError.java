package app.vdo.player;

import java.io.Serializable;

/**
 * An SDK error: its code, message and details.
 */
public class PlayerError implements Serializable {
    public final int code;
    public final String message;
    public final ErrorDetails details;

    public PlayerError(int code, String message, ErrorDetails details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
