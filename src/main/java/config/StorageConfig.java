package config;

import android.content.Context;

import java.io.File;

/**
 * Where downloads are stored: the app's files directory, under "vdo_downloads", one folder per
 * media id.
 */
public final class StorageConfig {
    private final File directory;

    public StorageConfig(Context context) {
        directory = new File(context.getFilesDir(), "vdo_downloads");
    }

    public File getDirectory() {
        return directory;
    }
}
