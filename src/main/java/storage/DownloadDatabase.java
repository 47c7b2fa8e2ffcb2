/*
 * Keeps three tables in one SQLite file: watched positions, downloads, and a rolling log of
 * errors. Each download row holds its source and tracks as JSON text, and these are parsed back
 * into a DownloadItem whenever rows are read. A row marked for removal drops out of the status and
 * completed-download queries but stays readable through getDownloads until deleteEntry removes it.
 * The licence JSON starts with only its URL in saveDownload, and setLicenseKey later merges the
 * key into it. All public methods here are synchronized on the one shared helper, except
 * getDmsIds.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.TrackOption;
import vdo.download.DownloadItem;

/**
 * The SDK's SQLite store: watched positions per media, the downloads with their state, folder and
 * offline licence (as JSON: the licence URL and the Base64 key), and the last download errors.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * The shared helper, and the application context it was built with.
     */
    private static DownloadDatabase instance;
    private static Context instanceContext;

    private DownloadDatabase(Context context) {
        // Database file "vdo_downloads.db" at schema version 1; onCreate runs only when this file
        // does not exist yet.
        super(context, "vdo_downloads.db", null, 1);
    }

    /** One instance per application. */
    public static synchronized DownloadDatabase getInstance(Context context) {
        // Keying on the application context means any Activity or Service of the same app gets the
        // same helper; only a different application context builds a new one.
        Context app = context.getApplicationContext();
        if (instance == null || instanceContext != app) {
            instance = new DownloadDatabase(app);
            instanceContext = app;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dirty is set to 1 by updatePosition and changed through setPositionDirty; ended_at stays
        // null until endPlayback stamps it.
        db.execSQL("CREATE TABLE positions (media_id TEXT PRIMARY KEY, position TEXT,"
                + " updated_at INTEGER, dirty INTEGER DEFAULT 0, ended_at INTEGER)");
        // source and tracks hold JSON text written by toJson, and license holds a JSON object with
        // "url" and, once set, "key".
        db.execSQL("CREATE TABLE downloads (media_id TEXT PRIMARY KEY, source TEXT, tracks TEXT,"
                + " status INTEGER, total_size INTEGER, downloaded_size INTEGER, progress INTEGER,"
                + " start_time INTEGER, stop_reason INTEGER, failure_reason TEXT,"
                + " manifest_url TEXT, download_dir TEXT, license TEXT,"
                + " pending_removal INTEGER DEFAULT 0)");
        // This table has no key, and logError trims it after each insert.
        db.execSQL("CREATE TABLE errors (time INTEGER, error TEXT, detail TEXT, handled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the watched position for the media and marks it changed. */
    public synchronized void updatePosition(String mediaId, String position) {
        // media_id is the primary key, so a null id would give no usable row.
        if (mediaId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("position", position);
        values.put("updated_at", System.currentTimeMillis());
        values.put("dirty", 1);
        // REPLACE deletes the old row and inserts a new one, so ended_at returns to null and dirty
        // is set to 1 whatever it was before.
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
        // IGNORE leaves any existing row untouched; a new row gets dirty 0 from the column
        // default, unlike updatePosition.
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
            // updated_at holds milliseconds since the epoch, which matches the Date constructor.
            return c.moveToFirst() ? Pair.create(c.getString(0), new Date(c.getLong(1))) : null;
        }
    }

    /**
     * A downloaded item's progress, watched offline, is marked for syncing; the last report of a
     * session also ends its playback.
     */
    public synchronized void reportProgress(String downloadKey, boolean last) {
        // Both steps are plain UPDATEs, so a key with no positions row changes nothing.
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

    /**
     * Keeps a new download, replacing any of the same media, with where its manifest, its folder
     * and its licence are.
     */
    public synchronized void saveDownload(DownloadItem item, String manifestUrl,
            String downloadDir, String licenseUrl) {
        // Status, sizes, progress, times and reasons come from progressValues, the same columns
        // that updateDownload writes.
        ContentValues values = progressValues(item);
        try {
            values.put("source", toJson(item.source).toString());
            values.put("tracks", toJson(item.details).toString());
            // The licence starts with only its URL; setLicenseKey adds "key" later to this same
            // object.
            values.put("license", new JSONObject().put("url", licenseUrl).toString());
        } catch (JSONException e) {
            // Turns the checked JSON failure into an unchecked one, so callers need no handler.
            throw new IllegalArgumentException(e);
        }
        values.put("media_id", item.source.mediaId);
        values.put("manifest_url", manifestUrl);
        values.put("download_dir", downloadDir);
        // REPLACE rebuilds the row, so a re-save sets pending_removal back to 0 and drops any
        // stored licence key.
        getWritableDatabase().insertWithOnConflict("downloads", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores a download's status and progress: false when it is gone or marked for removal. */
    public synchronized boolean updateDownload(DownloadItem item) {
        // update returns the number of rows changed; zero, meaning no row or one already marked
        // for removal, gives false.
        return getWritableDatabase().update("downloads", progressValues(item),
                "media_id = ? AND pending_removal = 0", new String[]{item.source.mediaId}) > 0;
    }

    public synchronized void setLicenseKey(String mediaId, String key) throws JSONException {
        // Reads the existing licence JSON so that its "url" survives; with no row it starts from
        // "{}", but the UPDATE below then changes nothing.
        String license = getString("license", mediaId);
        ContentValues values = new ContentValues();
        values.put("license",
                new JSONObject(license == null ? "{}" : license).put("key", key).toString());
        getWritableDatabase().update("downloads", values, "media_id = ?", new String[]{mediaId});
    }

    /** Every download of the media ids, with a track of the types (no filter where null). */
    public synchronized List<DownloadItem> getDownloads(String[] mediaIds, int[] trackTypes) {
        // "1" is an always-true condition, so only the media-id and track-type filters apply, and
        // rows marked for removal are included.
        return select("1", mediaIds, trackTypes);
    }

    /** The completed downloads, less those marked for removal. */
    public synchronized List<DownloadItem> findDownloads(String[] mediaIds, int[] trackTypes) {
        // The value 5 is the completed status in DownloadItem.
        return select("status = 5 AND pending_removal = 0", mediaIds, trackTypes);
    }

    /** The status of each download of the media ids, less those marked for removal. */
    public synchronized Map<String, Integer> getStatuses(String[] mediaIds) {
        Map<String, Integer> out = new HashMap<>();
        // media_id is the primary key, so each id appears at most once and no put overwrites
        // another.
        for (DownloadItem item : select("pending_removal = 0", mediaIds, null)) {
            out.put(item.source.mediaId, item.status);
        }
        return out;
    }

    /**
     * Whether the database holds a download of its own, one made through the system download
     * manager: none here, as every row is the download controller's, which tells of its removal.
     */
    public synchronized boolean contains(String mediaId) {
        // getDmsIds returns null for every id here, so this returns false.
        return getDmsIds(mediaId) != null;
    }

    /** Marks a download to be removed; the mark outlives the process until the row goes. */
    public synchronized void markForRemoval(String mediaId) {
        ContentValues values = new ContentValues();
        values.put("pending_removal", 1);
        // Marking is an UPDATE, so an id with no download row is not recorded.
        getWritableDatabase().update("downloads", values, "media_id = ?", new String[]{mediaId});
    }

    public synchronized HashSet<String> getPendingRemovals() {
        HashSet<String> out = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT media_id FROM downloads WHERE pending_removal = 1", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    public synchronized void deleteEntry(String mediaId) {
        // Deleting the row also clears its removal mark, so getPendingRemovals stops reporting it.
        getWritableDatabase().delete("downloads", "media_id = ?", new String[]{mediaId});
    }

    public synchronized String getManifestUrl(String mediaId) {
        return getString("manifest_url", mediaId);
    }

    public synchronized String getDownloadDir(String mediaId) {
        return getString("download_dir", mediaId);
    }

    /** The Base64 offline licence key, or null. */
    public synchronized String getLicenseKey(String mediaId) throws JSONException {
        String license = getString("license", mediaId);
        // optString with a null fallback yields null both when "key" was never set and when the
        // licence has no row.
        return license == null ? null : new JSONObject(license).optString("key", null);
    }

    public synchronized String getLicenseUrl(String mediaId) throws JSONException {
        String license = getString("license", mediaId);
        return license == null ? null : new JSONObject(license).optString("url", null);
    }

    /** Downloads here don't go through the system download manager: they have no ids there. */
    public String getDmsIds(String mediaId) {
        return null;
    }

    /** Keeps an error (the last 50), with what it concerns and whether the SDK got past it. */
    public synchronized void logError(Exception e, String detail, boolean handled) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("error", Log.getStackTraceString(e));
        values.put("detail", detail);
        values.put("handled", handled ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("errors", null, values);
        // Keeps the newest 50 rows by rowid. For example, with a largest rowid of 120, rows 1 to
        // 70 go and rows 71 to 120 stay.
        db.execSQL("DELETE FROM errors WHERE rowid <= (SELECT MAX(rowid) FROM errors) - 50");
    }

    private String getString(String column, String mediaId) {
        try (Cursor c = getReadableDatabase().query("downloads", new String[]{column},
                "media_id = ?", new String[]{mediaId}, null, null, null)) {
            // Null when the media has no download row, or when the column itself is null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * condition is pasted into the SQL text, so only the fixed strings from this class go there;
     * media ids are bound as arguments.
     */
    private List<DownloadItem> select(String condition, String[] mediaIds, int[] trackTypes) {
        StringBuilder sql = new StringBuilder("SELECT source, tracks, status, total_size,"
                + " downloaded_size, progress, start_time, stop_reason, failure_reason"
                + " FROM downloads WHERE ").append(condition);
        List<String> args = new ArrayList<>();
        if (mediaIds != null) {
            // Null ids are skipped. An empty array, or one holding only nulls, yields "IN ()",
            // which selects no row in SQLite.
            sql.append(" AND media_id IN (");
            for (String id : mediaIds) {
                if (id != null) {
                    sql.append(args.isEmpty() ? "?" : ",?");
                    args.add(id);
                }
            }
            sql.append(')');
        }
        List<DownloadItem> out = new ArrayList<>();
        // The cursor columns follow the SELECT list: 0 source, 1 tracks, then the progress columns
        // in the order that withStatus takes them.
        try (Cursor c = getReadableDatabase().rawQuery(sql.toString(),
                args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Rows read back always have foundCompleted false; only the manager's live copies
                // set it.
                DownloadItem item = DownloadItem.withStatus(
                        toSource(new JSONObject(c.getString(0))),
                        toTracks(new JSONArray(c.getString(1))), c.getInt(2), c.getLong(3),
                        c.getLong(4), c.getInt(5), c.getLong(6), c.getInt(7), c.getString(8),
                        false);
                // The track-type filter runs in Java on the parsed tracks, after the SQL filter.
                if (hasTrackOf(item, trackTypes)) {
                    out.add(item);
                }
            }
        } catch (JSONException e) {
            // A stored JSON string that fails to parse aborts the whole query, not just its row.
            throw new IllegalStateException("unreadable download", e);
        }
        return out;
    }

    private static boolean hasTrackOf(DownloadItem item, int[] trackTypes) {
        // A null filter keeps every item, but an empty array keeps none, because the loop below
        // never matches.
        if (trackTypes == null) {
            return true;
        }
        for (TrackOption track : item.details) {
            for (int type : trackTypes) {
                if (track.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ContentValues progressValues(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("status", item.status);
        values.put("total_size", item.totalSize);
        values.put("downloaded_size", item.downloadedSize);
        values.put("progress", item.progress);
        values.put("start_time", item.startTime);
        values.put("stop_reason", item.stopReason);
        values.put("failure_reason", item.failureReason);
        return values;
    }

    private static JSONObject toJson(DownloadSourceInfo info) throws JSONException {
        // org.json's put removes the key when the value is null, so null fields are left out, and
        // toSource's optString fallbacks bring them back as null.
        return new JSONObject().put("mediaId", info.mediaId).put("title", info.title)
                .put("description", info.description).put("duration", info.duration)
                .put("url", info.url).put("licenseUrl", info.licenseUrl)
                .put("playbackInfo", info.playbackInfo).put("extras", info.extras)
                .put("tracks", toJson(info.tracks));
    }

    private static DownloadSourceInfo toSource(JSONObject o) throws JSONException {
        // "tracks" is read with getJSONArray, so a source without it throws; toJson always writes
        // the array, even when it is empty.
        return new DownloadSourceInfo(o.optString("mediaId", null), o.optString("title", null),
                o.optString("description", null), o.optLong("duration"),
                toTracks(o.getJSONArray("tracks")), o.optString("url", null),
                o.optString("licenseUrl", null), o.optString("playbackInfo", null),
                o.optString("extras", null));
    }

    private static JSONArray toJson(TrackOption[] tracks) throws JSONException {
        JSONArray a = new JSONArray();
        // A null track array is stored as [].
        for (TrackOption t : tracks == null ? new TrackOption[0] : tracks) {
            a.put(new JSONObject().put("index", t.index).put("groupId", t.groupId)
                    .put("type", t.type).put("bitrate", t.bitrate).put("label", t.label)
                    .put("codec", t.codec).put("width", t.width).put("height", t.height)
                    .put("language", t.language));
        }
        return a;
    }

    private static TrackOption[] toTracks(JSONArray a) throws JSONException {
        TrackOption[] tracks = new TrackOption[a.length()];
        for (int i = 0; i < tracks.length; i++) {
            JSONObject t = a.getJSONObject(i);
            // index and type are required, while numeric options default to 0 and strings to null
            // when they are missing.
            tracks[i] = new TrackOption(t.getInt("index"), t.optString("groupId", null),
                    t.getInt("type"), t.optInt("bitrate"), t.optString("label", null),
                    t.optString("codec", null), t.optInt("width"), t.optInt("height"),
                    t.optString("language", null));
        }
        return tracks;
    }
}
