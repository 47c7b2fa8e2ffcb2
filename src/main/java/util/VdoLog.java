package util;

import android.util.Log;

/**
 * The SDK's logging and small shared helpers.
 */
public final class VdoLog {

    private VdoLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
