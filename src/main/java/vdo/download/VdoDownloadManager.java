/*
 * Coordinates offline downloads as a process-wide singleton. Main-thread public methods forward
 * work to a DownloadController (store) and the DownloadDatabase. Queries, pause, resume and
 * removal run on a worker HandlerThread, and purging rows marked for removal runs on a second
 * delete HandlerThread. Results return through Handlers: query results go to the caller's looper,
 * listener events to the main looper. An observer, registered while listeners exist, turns
 * controller events into listener callbacks and tracks which mediaIds it has already reported, so
 * it can tell a new queue entry from a change. Removal works in two phases: mark and notify first,
 * then tear down files, rows and licenses on the delete thread.
 */
package vdo.download;

import offline.DownloadController;

import offline.DownloadFactory;

import storage.DownloadDatabase;

import storage.DownloadSourceInfo;

import threading.ThreadChecker;

import util.UriResolver;

import util.VdoLog;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import datasource.DataSourceFactory;

import config.StorageConfig;

import media.MediaItem;

import media.DrmScheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import drm.DrmException;
import drm.DrmHttpSupport;
import drm.LicenseSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.styles.VdoInitializer;

/**
 * An asynchronous {@code VdoDownloadManager} interface to control download operations.
 * <p>
 * A {@link DownloadRequest} may select at most two tracks: at most one video track and
 * at most one audio track.
 * </p>
 */
public class VdoDownloadManager {
    /**
     * Used as the log tag and also as the user agent for license release requests.
     */
    private static final String TAG = "VdoDownloadManager";

    /**
     * Copy-on-write iteration works on a snapshot, so adding or removing a listener while a
     * notification loop runs does not disturb that loop.
     */
    private final CopyOnWriteArraySet<DownloadListener> listeners;
    /**
     * Registered with the store only while at least one listener exists; see addListener and
     * removeListener.
     */
    private final DownloadController.DownloadObserver observer = new DownloadController.DownloadObserver() {
        // MediaIds already reported. The first state change for an id outside this set becomes
        // onQueued and adds the id; later changes become onChanged or onCompleted.
        final Set pendingIds = new HashSet<>();

        @Override
        public void onPendingLoaded(Set data) {
            // Seeds the set with ids the controller already has, so their first state change is
            // not reported as queued.
            pendingIds.addAll(data);
        }

        @Override
        public void onStateChanged(DownloadItem data, Exception e) {

            // Example: the first event for "m1" calls onQueued and records "m1"; a later event
            // with status 5 calls onCompleted, and any other status calls onChanged.
            if (pendingIds.contains(data.source.mediaId)) {
                for (DownloadListener listener : listeners) {
                    if (data.status == 5) {
                        listener.onCompleted(data.source.mediaId, data);
                    } else {
                        listener.onChanged(data.source.mediaId, data);
                    }
                }
            } else {
                for (DownloadListener listener : listeners) {
                    listener.onQueued(data.source.mediaId, data);
                    // The id is added inside the listener loop, so when there are no listeners it
                    // is not recorded and its next event is again treated as queued.
                    pendingIds.add(data.source.mediaId);
                }
            }

        }

        @Override
        public void onFailed(String reason, DownloadItem data) {

            // The failure reason string is not forwarded; listeners get only the id and the item.
            for (DownloadListener listener : listeners) {
                listener.onFailed(data.source.mediaId, data);
            }

        }

        @Override
        public void onRemoved(DownloadItem data) {

            for (DownloadListener listener : listeners) {
                listener.onDeleted(data.source.mediaId);
            }

            // Forgetting the id makes a later download of the same mediaId start again with
            // onQueued.
            pendingIds.remove(data.source.mediaId);

        }
    };
    /**
     * Volatile so reads on any thread see the latest value; it stops addListener from registering
     * the observer twice.
     */
    private volatile boolean listening = false;
    private DownloadController store;
    private Context context;
    /**
     * Runs removePending one message at a time, apart from the worker thread.
     */
    private final HandlerThread deleteThread;
    private final Handler deleteHandler;
    /**
     * Worker looper for queries, pause, resume and removal.
     */
    private final Handler workerHandler;
    private final HandlerThread workerThread;
    /**
     * Used to move listener notifications onto the main thread.
     */
    private final Handler mainHandler;
    @NonNull
    private final ThreadChecker threadGuard;

    /**
     * Opens a license session for the URL and releases the offline key. The finally block releases
     * the session even when releaseLicense throws.
     */
    private void releaseLicense(byte[] key, @NonNull String url) throws DrmException.LoadException {
        LicenseSession session = LicenseSession.create(url,
                new DataSourceFactory.Builder().setUserAgent(TAG),
                new DrmHttpSupport.Dispatcher());
        try {
            session.releaseLicense(key);
        } finally {
            session.release();
        }
    }

    /**
     * Runs on the worker thread through removeInternal.
     */
    private void removeEntries(String... mediaIds) {
        VdoLog.debug(TAG, "rem st");
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to remove");
            return;
        }

        final DownloadDatabase db = DownloadDatabase.getInstance(context);
        final HashSet<String> existingIds = new HashSet<>(Arrays.asList(mediaIds));
        // Varargs may hold null; dropping it keeps null out of the database calls. deleteFiles
        // still receives the original array.
        existingIds.remove(null);

        // selectExisting marks every id for removal and returns only those the database still
        // contains; only those get an onDeleted notification, posted to main.
        for (String id: selectExisting(db, existingIds)) {
            postStateChange(false, id, null);
        }

        // The marks above are written synchronously, so the deferred purge on the delete thread
        // finds them.
        scheduleRemovePending();

        deleteFiles(mediaIds);
    }

    /**
     * Unboxes in the collection's iteration order, e.g. {7, 9} gives [7, 9]. Null or empty input
     * gives a zero-length array, never null.
     */
    private static long[] toLongArray(Collection<Long> list) {
        if (list == null || list.size() == 0) {
            return new long[0];
        }

        Object[] longs = list.toArray();
        long[] params = new long[longs.length];
        int index = 0;

        for (final Object aLong : longs) {
            // The cast unboxes a Long; the sets built by parseDmsIds never hold null.
            params[index] = (long) aLong;
            index++;
        }

        return params;
    }

    /**
     * Runs on the delete thread and purges every id currently marked for removal. A database error
     * while reading the ids or inside the loop stops the pass and is logged.
     */
    private void removePending() {
        final DownloadDatabase db = DownloadDatabase.getInstance(context);
        try {
            HashSet<String> ids = db.getPendingRemovals();
            VdoLog.debug(TAG, "rem " + ids.size());
            for (String id: ids) {
                removeEntry(db, id);
            }
            VdoLog.debug(TAG, "rem end");
        } catch (SQLiteException | IllegalStateException e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Merges database rows with the controller's matches and posts them to the handler created on
     * the caller's thread.
     */
    @WorkerThread
    private void queryDownloads(Query query, Handler handler, ResultCallback callback) {

        final DownloadDatabase db = DownloadDatabase.getInstance(context);
        List<DownloadItem> internalRes = new ArrayList<>();
        try {
            // If the database lookup fails, the list stays empty but controller results are still
            // delivered.
            internalRes = db.findDownloads(query.mediaIds, query.trackTypes);
        } catch (SQLiteException | IllegalStateException e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }

        // Passes false here, where queryCompletedInternal passes true.
        internalRes.addAll(store.findDownloads(
                query.mediaIds, query.trackTypes, false));

        postResult(handler, callback, internalRes);

    }

    /**
     * Created lazily under the class lock held by getOrCreate.
     */
    private static VdoDownloadManager instance;

    /**
     * The url argument is not read here.
     */
    private VdoDownloadManager(@NonNull Context context, @Nullable String url) {

        // Holds the application context so the singleton keeps no Activity alive.
        this.context = context.getApplicationContext();
        VdoInitializer.init(this.context);
        this.listeners = new CopyOnWriteArraySet<>();

        mainHandler = new Handler(Looper.getMainLooper());

        workerThread = new HandlerThread("VdoDownloadManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteThread.start();
        deleteHandler = new Handler(deleteThread.getLooper());

        store = DownloadFactory.getController(this.context);
        threadGuard = ThreadChecker.getInstance(this.context);
        // Purges any rows already marked for removal in the database as soon as the manager
        // exists.
        scheduleRemovePending();
    }

    /**
     * posts a change notification to the main thread
     */
    private void postChanged(String mediaId, DownloadItem item) {
        // Listeners are always invoked on the main looper, whatever thread produced the change.
        mainHandler.post(() -> notifyChanged(mediaId, item));
    }

    /**
     * pauses the given downloads and notifies listeners
     */
    @WorkerThread
    private void pauseInternal(final HashSet<String> ids, final HashSet<String> existingIds) {
        // Called from the worker thread, query binds its Handler to the worker looper and posts
        // its work after this message. That work therefore runs after every store.pause call
        // below, and notifyPaused runs on the worker thread.
        query(new Query(), data -> notifyPaused(ids, existingIds, data));

        for (final String id : ids) {
            store.pause(id);
        }
    }

    /**
     * Reports each requested id that matches a query result as status 1. Items with status 5 or 6
     * are left unreported.
     */
    private void notifyPaused(HashSet<String> ids, HashSet<String> existingIds, List<DownloadItem> data) {

        if (data.isEmpty()) {
            Log.w(TAG, "No query results found");
            return;
        }

        for (DownloadItem d : data) {
            if (d.status == 5 || d.status == 6) {
                continue;
            }

            for (String id : ids) {
                if (d.source.mediaId.equals(id)) {

                    // The copy forces status 1 whatever the controller reported; its last argument
                    // tells whether the id was among the existing downloads found in pause().
                    postChanged(id, DownloadItem.withStatus(
                            d.source, d.details, 1, d.totalSize,
                            d.downloadedSize, d.progress, d.startTime, d.stopReason, d.failureReason,
                            existingIds.contains(id)
                    ));

                }
            }
        }
    }

    /**
     * notify listener
     */
    private void postStateChange(boolean queued, String id, DownloadItem item) {

        // Hops to the main looper before calling listeners.
        mainHandler.post(() -> notifyQueuedOrDeleted(queued, id, item));

    }

    /**
     * removes the given downloads on the worker thread
     */
    @WorkerThread
    private void removeInternal(String[] mediaIds) {
        removeEntries(mediaIds);
    }

    /**
     * unregister download events changes
     */
    private void unregisterObserver() {
        // Clearing the flag lets the next addListener register the observer again.
        store.removeObserver(observer);
        listening = false;
    }

    /**
     * Scans every controller download and removes each whose mediaId is in the list. A null entry
     * never matches, and an IOException for one item is logged while the scan continues.
     */
    @WorkerThread
    private void deleteFiles(String... list) {
        for (DownloadItem item : store.listDownloads(null, null)) {
            for (String mediaId : list) {
                if (item.source.mediaId.equals(mediaId)) {
                    try {
                        store.removeDownload(mediaId);
                    } catch (IOException e) {
                        VdoLog.error(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    /**
     * removes entries pending deletion on the delete thread
     */
    private void scheduleRemovePending() {
        // Purges are serialized on the delete thread, apart from worker-thread work.
        deleteHandler.post(this::removePending);
    }

    /**
     * singleton instance through application context
     */
    public static synchronized VdoDownloadManager getInstance(Context context) {
        // Delegates with a null uri.
        return getOrCreate(context, null);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore context and uri.
     */
    public static synchronized VdoDownloadManager getOrCreate(Context context, String uri) {
        if (instance == null) {
            instance = new VdoDownloadManager(context, uri);
        }
        return instance;
    }

    /**
     * Returns an empty set for null or empty ids or a null database.
     */
    private HashSet<String> selectExisting(
            final DownloadDatabase db, final HashSet<String> ids) {
        final HashSet<String> out = new HashSet<>();

        if (ids == null) {
            return out;
        }

        if (ids.size() == 0) {
            return out;
        }

        if (db == null) {
            return out;
        }

        for (String id: ids) {
            try {
                // Marking happens even when contains later returns false. Each id's errors are
                // logged separately, so one failure does not stop the rest.
                db.markForRemoval(id);
            } catch (SQLiteException | IllegalStateException e) {
                VdoLog.error(TAG, Log.getStackTraceString(e));
            }

            try {
                if (db.contains(id)) {
                    out.add(id);
                }
            } catch (SQLiteException | IllegalStateException e) {
                VdoLog.error(TAG, Log.getStackTraceString(e));
            }
        }

        return out;
    }

    /**
     * Expects {"dmsIds": {...}}; a missing "dmsIds" object throws JSONException. Example:
     * {"dmsIds":{"manf":3,"pos":[4],"aud":[5,5]}} gives {3,4,5}. The default manf of -1 and any
     * negative values are dropped.
     */
    private HashSet<Long> parseDmsIds(@NonNull final String data) throws JSONException {
        final HashSet<Long> out = new HashSet<>();
        if (VdoLog.isEmpty(data)) {
            return out;
        }

        ArrayList<Long> set = new ArrayList<>();

        JSONObject o = new JSONObject(data);
        o = o.getJSONObject("dmsIds");

        set.add(o.optLong("manf", -1));

        JSONArray a = o.optJSONArray("pos");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                // A non-numeric element throws, and the caller then falls back to an empty set.
                set.add(a.getLong(i));
            }
        }

        a = o.optJSONArray("aud");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                set.add(a.getLong(i));
            }
        }

        a = o.optJSONArray("vid");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                set.add(a.getLong(i));
            }
        }

        for (long id: set) {
            if (id >= 0) {
                out.add(id);
            }
        }

        return out;
    }

    private void registerObserver() {
        store.addObserver(observer);
        listening = true;
    }

    /**
     * Tears down one entry in this order: read license data, remove system DownloadManager
     * entries, delete the directory, delete the row, release the license. License data is read
     * before the row is deleted. Each step logs its own failure and later steps still run.
     */
    private void removeEntry(final DownloadDatabase db, final String id) {
        byte[] licenseKey = null;
        String licenseUrl = null;
        try {
            String key = db.getLicenseKey(id);
            if (key != null && !key.isEmpty()) {
                // The key is stored as Base64. If decoding fails, the catch below skips
                // getLicenseUrl, so the license is not released.
                licenseKey = Base64.decode(key, Base64.DEFAULT);
            }

            licenseUrl = db.getLicenseUrl(id);
        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }

        HashSet<Long> dmsIds = new HashSet<>();
        try {
            String sd = db.getDmsIds(id);
            VdoLog.debug(TAG, "dlids: " + sd);
            dmsIds = parseDmsIds(sd);
        } catch (JSONException e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }

        final long[] idsToRemove = toLongArray(dmsIds);
        // toLongArray never returns null; an empty array skips the system service call.
        if (idsToRemove != null && idsToRemove.length != 0) {
            VdoLog.debug(TAG, "rm " + idsToRemove.length + " from dms");
            DownloadManager dms = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Android's DownloadManager.remove cancels these downloads and deletes their files.
            dms.remove(idsToRemove);
        }

        try {
            final String dir = db.getDownloadDir(id);
            if (!VdoLog.isEmpty(dir)) {
                if (!VdoLog.isEmpty(id)) {
                    // Deletes the directory only if its path contains the id, e.g. ".../m1/" for
                    // "m1".
                    if (dir.contains(id)) {
                        VdoLog.debug(TAG, "rm " + dir);
                        deleteRecursively(new File(dir));
                    }
                }
            }
        } catch (Exception e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }

        try {
            // The row is deleted even if file deletion failed above.
            db.deleteEntry(id);
            VdoLog.debug(TAG, "rm entry");
        } catch (SQLiteException | IllegalStateException e) {
            VdoLog.error(TAG, Log.getStackTraceString(e));
        }

        // Release needs both a non-empty key and a license URL.
        if (licenseKey != null && licenseKey.length != 0) {
            if (!VdoLog.isEmpty(licenseUrl)) {
                try {
                    releaseLicense(licenseKey, licenseUrl);
                    VdoLog.debug(TAG, "rm lic");
                } catch (Exception e) {
                    VdoLog.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    private static void deliverResult(ResultCallback callback, List<DownloadItem> data) {
        callback.onResult(data);
    }

    /**
     * checks that at most one video and one audio track are selected
     */
    private static void validateRequest(DownloadRequest request) {

        // The length is checked first, so three indices fail with the two-track message. Example:
        // indices of types 2 and 1 pass, while two of type 1 give audio = 2 and throw. Types other
        // than 1 and 2 count toward neither limit.
        if (request.selection.trackIndices.length > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        }

        if (request.selection.trackIndices.length == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }

        int audio = 0;
        int video = 0;
        for (int trackIndex : request.selection.trackIndices) {
            // An index outside the tracks array throws ArrayIndexOutOfBoundsException.
            int type = request.selection.mediaInfo.tracks[trackIndex].type;
            if (type == 1) {
                audio++;
            }
            if (type == 2) {
                video++;
            }
        }

        if (video > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        }

        if (audio > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }
    }

    /**
     * creates a download for the request, started right away if {@code start} is set
     */
    private void startDownload(DownloadRequest request, boolean start) {
        // Validation runs first, so an invalid request throws to the caller before the store is
        // touched.
        validateRequest(request);

        StorageConfig config = DownloadFactory.getStorageConfig(context);

        // Assumes the selection's media info is a DownloadSourceInfo; any other type throws
        // ClassCastException.
        DownloadSourceInfo info = (DownloadSourceInfo)request.selection.mediaInfo;

        MediaItem.DrmConfiguration.Builder configBuilder = new MediaItem.DrmConfiguration
                .Builder(DrmScheme.WIDEVINE_UUID)
                .setLicenseUri(info.licenseUrl);

        // Falls back to info.url. It is replaced only if the extras parse, contain "token" and the
        // resolver returns non-null; any failure is logged to the database and the plain URL is
        // used.
        Uri uri = Uri.parse(info.url);
        try {
            JSONObject options = new JSONObject(info.extras);
            String token = options.getString("token");
            Uri resolvedUri = UriResolver.resolve(context, info.mediaId, info.playbackInfo, token);
            if (resolvedUri != null) {
                uri = resolvedUri;
            }
        } catch (Exception e) {
            DownloadDatabase.getInstance(context).logError(e, null, true);
        }

        MediaItem.MediaItemBuilder mediaBuilder = new MediaItem.MediaItemBuilder()
                .setMediaId(info.mediaId)
                .setUri(uri)
                .setDrmConfiguration(configBuilder.build());

        // The start flag separates download(), which passes true, from enqueue(), which passes
        // false.
        store.addDownload(
                mediaBuilder.build(),
                config, request, start);

    }

    /**
     * download completed
     */
    private void queryCompletedInternal(Query query, Handler handler, ResultCallback callback) {

        // Reads only the controller, not the database, and copies into a new list.
        postResult(handler, callback,
                new ArrayList<>(store.findDownloads(query.mediaIds, query.trackTypes, true)));
    }

    private void postResult(Handler handler, ResultCallback callback, List<DownloadItem> data) {
        // Delivers on whichever looper the handler was created with.
        handler.post(() -> deliverResult(callback, data));
    }

    /**
     * deleting file recursively
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            // listFiles can return null; the resulting exception is caught by the catch-all in
            // removeEntry.
            for (File child: f.listFiles()) {
                deleteRecursively(child);
            }
        }

        // Children are deleted first because File.delete fails on a non-empty directory.
        if (!f.delete()) {
            VdoLog.debug(TAG, "File not deleted");
        }
    }

    @MainThread
    private void notifyChanged(String mediaId, DownloadItem item) {
        for (DownloadListener listener : listeners) {
            listener.onChanged(mediaId, item);
        }
    }

    /**
     * resume download status
     */
    @WorkerThread
    private void resumeInternal(final HashSet<String> ids, final HashSet<String> existingIds) {
        // Follows the same ordering as pauseInternal: the query runs after every store.resume
        // call, and notifyResumed runs on the worker thread.
        query(new Query(), data -> notifyResumed(ids, existingIds, data));

        for (final String id : ids) {
            store.resume(id);
        }
    }

    private void notifyResumed(HashSet<String> ids, HashSet<String> existingIds, List<DownloadItem> data) {

        if (data.isEmpty()) {
            Log.w(TAG, "No query results found");
            return;
        }

        for (DownloadItem d : data) {
            if (d.status == 5 || d.status == 6) {
                continue;
            }

            for (String id: ids) {
                if (d.source.mediaId.equals(id)) {
                    // Unlike notifyPaused, this copy is built without forcing a status value.
                    postChanged(id, DownloadItem.create(
                            d.source, d.details, d.totalSize, d.downloadedSize,
                            d.progress, d.startTime, d.stopReason, d.failureReason,
                            existingIds.contains(id)));
                }
            }
        }

    }

    /**
     * notify download status sate
     */
    @MainThread
    private void notifyQueuedOrDeleted(boolean queued, String id, DownloadItem item) {
        // Within this class it is posted only with queued false, from removeEntries.
        for (DownloadListener listener : listeners) {
            if (queued) {
                listener.onQueued(id, item);
            } else {
                listener.onDeleted(id);
            }
        }
    }

    /**
     * Adds a {@link DownloadListener} to the downloads.
     *
     */
    @MainThread
    public void addListener(DownloadListener listener) {
        threadGuard.check();
        // A null listener is ignored.
        if (listener != null) {
            listeners.add(listener);
        }

        // Registers on the first listener only; an empty set, such as after a null-only call,
        // registers nothing.
        if (!listeners.isEmpty() && !listening) {
            registerObserver();
        }
    }

    /**
     * Adds a {@link DownloadRequest} to the downloads and starts it.
     *
     */
    @MainThread
    public void download(DownloadRequest request) {
        threadGuard.check();
        startDownload(request, true);
    }

    /**
     * Retrieves the statuses for a list of mediaIds.
     *
     */
    @MainThread
    public Map<String, Integer> getStatuses(@NonNull final String[] mediaIds) {
        threadGuard.check();
        // The database is read synchronously on the calling thread.
        return DownloadDatabase.getInstance(context)
                .getStatuses(mediaIds);
    }

    /**
     * Retrieves downloads, which have been completed
     *
     */
    @MainThread
    public void queryCompleted(Query query, ResultCallback callback) {
        threadGuard.check();
        // new Handler() binds to the calling thread's looper, so the callback returns there; the
        // thread must have a Looper or the constructor throws.
        final Handler handler = new Handler();
        workerHandler.post(() -> queryCompletedInternal(query, handler, callback));
    }

    /**
     * Retrieves downloads with given mediaIds and track types on worker thread.
     * {@link ResultCallback} will be called when results are ready on the calling thread.
     *
     */
    @MainThread
    public void query(Query query, ResultCallback callback) {
        threadGuard.check();
        final Handler handler = new Handler();
        // The Query object is read later on the worker thread, so changing it after this call can
        // affect the result.
        workerHandler.post(() -> queryDownloads(query, handler, callback));
    }

    /**
     * Remove a downloaded content which were fetched with given mediaId.
     *
     */
    @MainThread
    public void remove(final String... mediaIds) {
        threadGuard.check();
        // Removal and its onDeleted notifications happen asynchronously on the worker thread.
        workerHandler.post(() -> removeInternal(mediaIds));
    }

    /**
     * Removes a {@link DownloadListener}
     *
     */
    @MainThread
    public void removeListener(DownloadListener listener) {
        threadGuard.check();
        if (listener != null) {
            listeners.remove(listener);
        }

        // Unregisters whenever the set is empty, even if the listener was never added.
        if (listeners.isEmpty()) {
            unregisterObserver();
        }
    }

    /**
     * Resume downloads matched with ids
     *
     */
    @MainThread
    public void resume(final String... mediaIds) {
        threadGuard.check();

        // Null or empty input only logs a warning.
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to resume");
            return;
        }

        final HashSet<String> ids = new HashSet<>(Arrays.asList(mediaIds));
        ids.remove(null);

        // Existing ids are computed on the calling thread from the original array, which may still
        // hold null.
        final List<DownloadItem> existing = store.findDownloads(mediaIds, null, true);
        final HashSet<String> existingIds = new HashSet<>();

        for (DownloadItem item: existing) {
            existingIds.add(item.source.mediaId);
        }

        // The worker applies the resume and then reports changes for matching unfinished items.
        workerHandler.post(() -> resumeInternal(ids, existingIds));
    }

    /**
     * Prepare a {@link DownloadRequest} to be downloaded later.
     *
     */
    @MainThread
    public void enqueue(DownloadRequest request) {
        threadGuard.check();
        // Stores the download without starting it.
        startDownload(request, false);
    }

    /**
     * Pause downloads matched with ids
     *
     */
    @MainThread
    public void pause(final String... mediaIds) {
        threadGuard.check();

        // Null or empty input only logs a warning.
        if (mediaIds == null || mediaIds.length == 0) {
            Log.w(TAG, "no args provided to pause");
            return;
        }

        final HashSet<String> ids = new HashSet<>(Arrays.asList(mediaIds));
        ids.remove(null);

        // Ids found here mark which items the later notification flags as existing.
        final List<DownloadItem> existing = store.findDownloads(mediaIds, null, true);
        final HashSet<String> existingIds = new HashSet<>();

        for (DownloadItem item: existing) {
            existingIds.add(item.source.mediaId);
        }

        workerHandler.post(() -> pauseInternal(ids, existingIds));
    }

    /**
     * Callback to listen changes in the downloads
     *
     */
    public interface DownloadListener {
        @MainThread
        void onQueued(String mediaId, DownloadItem item);
        @MainThread
        void onChanged(String mediaId, DownloadItem item);
        @MainThread
        void onCompleted(String mediaId, DownloadItem item);
        @MainThread
        void onFailed(String mediaId, DownloadItem item);
        @MainThread
        void onDeleted(String mediaId);
    }

    /**
     * Callback to receive {@link DownloadItem} objects which
     * {@link VdoDownloadManager#query(Query, ResultCallback)} or
     * {@link VdoDownloadManager#queryCompleted(Query, ResultCallback)} provide.
     *
     */
    public interface ResultCallback {
        /**
         * Called when downloads are ready.
         *
         * @param data List containing {@link DownloadItem} which were fetched.
         */
        @MainThread
        void onResult(List<DownloadItem> data);
    }

    /**
     * Used to query downloads with the given params
     *
     */
    public final static class Query {
        /**
         * Null until set; passed unchanged to both the database and the controller lookups.
         */
        String[] mediaIds = null;
        int[] trackTypes = null;

        /**
         * Rejects null or empty elements; a null array is accepted and resets the filter to null.
         */
        public Query setMediaIds(@Nullable String... mediaIds) {
            if (mediaIds != null) {
                for (String id : mediaIds) {
                    if (id == null || id.length() == 0) {
                        throw new IllegalArgumentException("Invalid media id");
                    }
                }
            }
            this.mediaIds = mediaIds;

            return this;
        }

        /**
         * Stored without any validation.
         */
        public Query setTrackTypes(int... trackTypes) {
            this.trackTypes = trackTypes;

            return this;
        }
    }

}
