package monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device's network connection comes or goes, from start() to stop().
 */
public class ConnectivityMonitor {
    private final Context context;
    private ConnectivityListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (listener != null) {
                listener.onConnectivityChanged(info != null && info.isConnected());
            }
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void start(ConnectivityListener listener) {
        this.listener = listener;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        if (listener != null) {
            listener = null;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Told of connection changes.
     */
    public interface ConnectivityListener {
        default void onConnectivityChanged(boolean connected) {
        }
    }
}
