package monitor;

import android.content.Context;
import android.provider.Settings;

/**
 * Device checks made before playback.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** A device with ADB debugging on is flagged. */
    public static boolean isFlagged(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }
}
