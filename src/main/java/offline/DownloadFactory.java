/*
 * Keeps one DownloadController tied to the application context and rebuilds it when a different
 * application context arrives. Each StorageConfig call returns a new object built from the
 * application context.
 */
package offline;

import android.content.Context;

import config.StorageConfig;

/**
 * Gives the app's one download controller and where its downloads are stored.
 */
public final class DownloadFactory {
    private static DownloadController controller;
    private static Context controllerContext;

    private DownloadFactory() {
    }

    public static synchronized DownloadController getController(Context context) {
        Context app = context.getApplicationContext();
        // Comparing by reference means a new application context replaces the controller rather
        // than reusing it. The synchronized method keeps two threads from each building one.
        if (controller == null || controllerContext != app) {
            controller = new DownloadController(app);
            controllerContext = app;
        }
        return controller;
    }

    public static StorageConfig getStorageConfig(Context context) {
        return new StorageConfig(context.getApplicationContext());
    }
}
