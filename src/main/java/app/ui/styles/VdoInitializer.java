package app.ui.styles;

import android.content.Context;

import storage.DownloadDatabase;

/**
 * Sets up, once per application, what the SDK's parts share: its database is opened (and its
 * tables made) before any worker thread uses it.
 */
public final class VdoInitializer {
    private static Context initialized;

    private VdoInitializer() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (initialized != app) {
            DownloadDatabase.getInstance(app).getWritableDatabase();
            initialized = app;
        }
    }
}
