/*
 * Watches the global ADB setting through a content observer on the main looper. start registers
 * the observer with a listener and stop unregisters it. Each change reruns NetworkUtils.isFlagged,
 * so only a change that leaves ADB enabled reaches the listener.
 */
package monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Tells its listener when the device becomes flagged (ADB debugging turned on), from start() to stop().
 */
public class ConnectivityMonitor {
    private final Context context;
    private ConnectivityListener listener;

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // A change that leaves ADB off, or one arriving after stop has cleared the listener,
            // is ignored.
            if (listener != null && NetworkUtils.isFlagged(context)) {
                listener.reportAdbError();
            }
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void start(ConnectivityListener listener) {
        this.listener = listener;
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
    }

    public void stop() {
        // Unregisters only after a start, so an extra stop does nothing.
        if (listener != null) {
            listener = null;
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Told when the device becomes flagged.
     */
    public interface ConnectivityListener {
        void reportAdbError();
    }
}
