package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.Date;

/**
 * The SDK's SQLite store: watched positions per media.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    private static DownloadDatabase instance;
    private static Context instanceContext;

    private DownloadDatabase(Context context) {
        super(context, "vdo_downloads.db", null, 1);
    }

    /** One instance per application. */
    public static synchronized DownloadDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instanceContext != app) {
            instance = new DownloadDatabase(app);
            instanceContext = app;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE positions (media_id TEXT PRIMARY KEY, position TEXT,"
                + " updated_at INTEGER, dirty INTEGER DEFAULT 0, ended_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the watched position for the media and marks it changed. */
    public synchronized void updatePosition(String mediaId, String position) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("position", position);
        values.put("updated_at", System.currentTimeMillis());
        values.put("dirty", 1);
        getWritableDatabase().insertWithOnConflict("positions", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores a position only where none is kept yet. */
    public synchronized void insertResumePosition(String mediaId, String position) {
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("position", position);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("positions", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The stored position and when it was stored, or null. */
    public synchronized Pair<String, Date> getResumePosition(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT position, updated_at FROM positions WHERE media_id = ?",
                new String[]{mediaId})) {
            return c.moveToFirst() ? Pair.create(c.getString(0), new Date(c.getLong(1))) : null;
        }
    }

    /**
     * A downloaded item's progress, watched offline, is marked for syncing; the last report of a
     * session also ends its playback.
     */
    public synchronized void reportProgress(String downloadKey, boolean last) {
        setPositionDirty(downloadKey, true);
        if (last) {
            endPlayback(downloadKey);
        }
    }

    /** Marks when the media's playback ended. */
    public synchronized void endPlayback(String mediaId) {
        ContentValues values = new ContentValues();
        values.put("ended_at", System.currentTimeMillis());
        getWritableDatabase().update("positions", values, "media_id = ?", new String[]{mediaId});
    }

    public synchronized void setPositionDirty(String mediaId, boolean dirty) {
        ContentValues values = new ContentValues();
        values.put("dirty", dirty ? 1 : 0);
        getWritableDatabase().update("positions", values, "media_id = ?", new String[]{mediaId});
    }
}
