// Small stand-in for androidx's LocalBroadcastManager: local broadcasts within one application.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocalBroadcastManager {
    private static final Map<Context, LocalBroadcastManager> INSTANCES = new WeakHashMap<>();
    private final WeakReference<Context> appContext; // weak so the map key can go
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = new WeakReference<>(appContext);
    }

    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            LocalBroadcastManager m = INSTANCES.get(app);
            if (m == null) {
                m = new LocalBroadcastManager(app);
                INSTANCES.put(app, m);
            }
            return m;
        }
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.receiver == receiver) {
                r.removed = true;
                registrations.remove(r);
            }
        }
    }

    /**
     * Nothing is returned and only the action is matched, whereas the real manager returns whether
     * any receiver matched and also matches type, scheme, data and categories.
     */
    public synchronized void sendBroadcast(Intent intent) {
        List<Registration> targets = new ArrayList<>();
        for (Registration r : registrations) {
            if (intent.getAction() != null && r.filter.hasAction(intent.getAction())) {
                targets.add(r);
            }
        }
        main.post(() -> {
            for (Registration r : targets) {
                // a receiver unregistered since the send gets nothing
                if (!r.removed) {
                    r.receiver.onReceive(appContext.get(), intent);
                }
            }
        });
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
