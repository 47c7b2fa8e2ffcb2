/*
 * Runs offline downloads as one Task thread per media id. The database records status and sizes,
 * while two in-memory maps hold the running threads (tasks) and the items callers list (held).
 * Public methods change state under the controller's lock, and observers then hear of the change
 * on the main thread through post. A task fetches and trims the manifest, gets the licence,
 * downloads the track files and writes manifest.mpd. Progress goes through report, which throws
 * CancellationException to end the task once it is stopped or its row is gone.
 */
package offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import config.StorageConfig;
import datasource.DataSourceFactory;
import drm.DrmHttpSupport;
import drm.LicenseSession;
import media.MediaItem;
import model.TrackOption;
import storage.DownloadDatabase;
import storage.DownloadSourceInfo;
import util.VdoLog;
import vdo.download.DownloadItem;
import vdo.download.DownloadRequest;

/**
 * Downloads media for offline playback, each download on a worker thread of its own: the DASH
 * manifest and the files of the selected tracks go into a folder named after the media id, with
 * the manifest, cut down to those tracks and pointing at the local files, as manifest.mpd. Every
 * download's state is kept in the database, so a later controller finds it. Statuses: 0 queued,
 * 1 paused, 2 downloading, 5 completed, 6 failed.
 */
public class DownloadController {
    private static final String TAG = "DownloadController";

    /** Hears of download changes, on the main thread. */
    public interface DownloadObserver {
        /** The media ids that the controller holds when the observer is added. */
        void onPendingLoaded(Set<String> mediaIds);

        void onStateChanged(DownloadItem item, Exception error);

        void onFailed(String reason, DownloadItem item);

        void onRemoved(DownloadItem item);
    }

    private final DownloadDatabase db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<DownloadObserver> observers = new CopyOnWriteArraySet<>();
    /**
     * Running task per media id; a task removes its own entry when it ends, and outside the
     * constructor every access is under the controller's lock.
     */
    private final Map<String, Task> tasks = new HashMap<>();
    /** The downloads held, by media id: the manager's cleanup deletes their rows, not these. */
    private final Map<String, DownloadItem> held = new HashMap<>();

    DownloadController(Context context) {
        db = DownloadDatabase.getInstance(context);
        Set<String> removing = db.getPendingRemovals();
        // Downloads that an ended process left running go on.
        for (DownloadItem item : db.getDownloads(null, null)) {
            // A row being removed is left out of held, so it never shows in listDownloads or in an
            // observer's pending set.
            if (!removing.contains(item.source.mediaId)) {
                held.put(item.source.mediaId, item);
            }
            if (item.status == 2) {
                startTask(item.source.mediaId);
            }
        }
    }

    /**
     * The new observer gets the held ids at once, on the calling thread, not through the main
     * handler as later events are.
     */
    public void addObserver(DownloadObserver observer) {
        observers.add(observer);
        Set<String> ids = new HashSet<>();
        for (DownloadItem item : listDownloads(null, null)) {
            ids.add(item.source.mediaId);
        }
        observer.onPendingLoaded(ids);
    }

    public void removeObserver(DownloadObserver observer) {
        observers.remove(observer);
    }

    /**
     * With completedOnly the completed downloads, else those not completed yet (a query of all
     * takes the completed ones from the database); none marked for removal.
     */
    public List<DownloadItem> findDownloads(String[] mediaIds, int[] trackTypes,
            boolean completedOnly) {
        // Reads the database directly rather than held, and drops pending removals on each call.
        Set<String> removing = db.getPendingRemovals();
        List<DownloadItem> out = new ArrayList<>();
        for (DownloadItem item : db.getDownloads(mediaIds, trackTypes)) {
            if (!removing.contains(item.source.mediaId) && (item.status == 5) == completedOnly) {
                out.add(item);
            }
        }
        return out;
    }

    /** Every download held, as it was added (its id is what callers read); the manager lists all (null filters). */
    public synchronized List<DownloadItem> listDownloads(String[] mediaIds, int[] trackTypes) {
        return new ArrayList<>(held.values());
    }

    /** Adds the download of the item's media, replacing an earlier one; starts it with start. */
    public synchronized void addDownload(MediaItem item, StorageConfig config,
            DownloadRequest request, boolean start) {
        // The request's trackIndices index into the source's track list; each selected TrackOption
        // is copied into the new item.
        DownloadSourceInfo info = (DownloadSourceInfo) request.selection.mediaInfo;
        TrackOption[] tracks = new TrackOption[request.selection.trackIndices.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = info.tracks[request.selection.trackIndices[i]];
        }
        String id = item.getMediaId();
        MediaItem.DrmConfiguration drm = item.getDrmConfiguration();
        // A new row starts queued (status 0) with zero sizes, zero percent and the current time as
        // its start time.
        DownloadItem added = DownloadItem.withStatus(info, tracks, 0, 0, 0, 0,
                System.currentTimeMillis(), 0, null, false);
        // Any task already running for this id is flagged first, so its next report or buffer
        // check ends it instead of writing over the new row.
        stopTask(id);
        held.put(id, added);
        // The manifest URI, the target folder (the storage directory plus the media id) and the
        // licence URI, which is null without DRM, are stored with the row; the task reads them
        // back from the database.
        db.saveDownload(added, item.getUri().toString(),
                new File(config.getDirectory(), id).getPath(),
                drm == null ? null : drm.getLicenseUri());
        post(o -> o.onStateChanged(added, null));
        if (start) {
            startTask(id);
        }
    }

    public synchronized void pause(String mediaId) {
        DownloadItem item = find(mediaId);
        // Only queued or downloading items pause; the paused row keeps its sizes and records stop
        // reason 1.
        if (item != null && (item.status == 0 || item.status == 2)) {
            stopTask(mediaId);
            update(copy(item, 1, item.totalSize, item.downloadedSize, 1, null));
        }
    }

    /** Starts a queued or paused download. */
    public synchronized void resume(String mediaId) {
        DownloadItem item = find(mediaId);
        // Does nothing for an unknown id, while a task still runs for it, or for any status other
        // than queued or paused.
        if (item == null || tasks.containsKey(mediaId) || (item.status != 0 && item.status != 1)) {
            return;
        }
        // A queued item starts as it is; a paused one is first set back to queued, and starts only
        // if that update finds the row still present.
        if (item.status == 0
                || update(copy(item, 0, item.totalSize, item.downloadedSize, 0, null))) {
            startTask(mediaId);
        }
    }

    /**
     * Stops the download and deletes its folder and its row; a row marked for removal is left to
     * the manager's cleanup, which releases its licence too.
     */
    public void removeDownload(String mediaId) throws IOException {
        DownloadItem item;
        Task task;
        String dir;
        // The lock covers only the map, task and row changes. Waiting for the task happens below,
        // outside the lock, because the task needs the lock in report, fail and its finally block
        // to end.
        synchronized (this) {
            item = held.remove(mediaId);
            if (item == null) {
                return;
            }
            task = stopTask(mediaId);
            dir = db.getDownloadDir(mediaId);
            if (!db.getPendingRemovals().contains(mediaId)) {
                db.deleteEntry(mediaId);
            }
        }
        if (task != null) {
            try {
                // Waits at most 2000 ms for the thread to notice stopped; after that the folder is
                // deleted even if the thread still runs.
                task.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; deletion still goes on.
                Thread.currentThread().interrupt();
            }
        }
        if (dir != null) {
            delete(new File(dir));
        }
        post(o -> o.onRemoved(item));
    }

    /**
     * Reads the item fresh from the database, so status checks see stored state rather than held,
     * which keeps the item as it was added.
     */
    private DownloadItem find(String mediaId) {
        List<DownloadItem> items = db.getDownloads(new String[]{mediaId}, null);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Overwrites any entry without stopping it; callers either stop or check tasks first, and the
     * constructor starts from an empty map.
     */
    private void startTask(String mediaId) {
        Task task = new Task(mediaId);
        tasks.put(mediaId, task);
        task.start();
    }

    /**
     * Flags the thread rather than interrupting it, so a blocked read ends only at its timeout or
     * when its buffer returns.
     */
    private Task stopTask(String mediaId) {
        Task task = tasks.remove(mediaId);
        if (task != null) {
            task.stopped = true;
        }
        return task;
    }

    /** Stores the change and tells observers: false when the download is gone or being removed. */
    private synchronized boolean update(DownloadItem item) {
        // Observers are told only after the row has been written.
        if (!db.updateDownload(item)) {
            return false;
        }
        post(o -> o.onStateChanged(item, null));
        return true;
    }

    /** A task's report: a stopped or removed download ends its task. */
    private synchronized void report(Task task, DownloadItem item) {
        // Synchronized so a stop or removal cannot slip between the flag check and the write. The
        // thrown CancellationException unwinds download back to Task.run, which does not treat it
        // as a failure.
        if (task.stopped || !update(item)) {
            throw new CancellationException();
        }
    }

    private synchronized void fail(Task task, DownloadItem item, Exception e) {
        String reason = e.toString();
        // A failed row drops its sizes and percent to 0 and keeps the exception text as its
        // reason.
        DownloadItem failed = copy(item, 6, 0, 0, 0, reason);
        // An error in a stopped task is dropped, so pausing or removing never reports a failure.
        if (!task.stopped && db.updateDownload(failed)) {
            VdoLog.error(TAG, item.source.mediaId + ": " + reason);
            post(o -> o.onFailed(reason, failed));
        }
    }

    /**
     * Delivery happens on the main thread, and the observers are iterated when the message runs,
     * so an observer added in between is told too.
     */
    private void post(Consumer<DownloadObserver> call) {
        mainHandler.post(() -> {
            for (DownloadObserver observer : observers) {
                call.accept(observer);
            }
        });
    }

    private static DownloadItem copy(DownloadItem item, int status, long total, long done,
            int stopReason, String failureReason) {
        // Percent is done*100/total in long arithmetic, truncated: 30 of 200 gives 15, and a zero
        // total gives 0.
        return DownloadItem.withStatus(item.source, item.details, status, total, done,
                total > 0 ? (int) (done * 100 / total) : 0, item.startTime, stopReason,
                failureReason, false);
    }

    private void download(Task task, DownloadItem item) throws Exception {
        String id = item.source.mediaId;
        // Marks the row as downloading, with sizes reset, before any network work.
        report(task, copy(item, 2, 0, 0, 0, null));
        String manifestUrl = db.getManifestUrl(id);
        // A string containing a colon that does not start with a slash is parsed as a URI;
        // anything else is treated as a local file path and turned into a file URI.
        URI manifest = manifestUrl.contains(":") && !manifestUrl.startsWith("/")
                ? URI.create(manifestUrl) : new File(manifestUrl).toURI();
        Document mpd;
        URLConnection connection = open(manifest);
        try (InputStream in = connection.getInputStream()) {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        File dir = new File(db.getDownloadDir(id));
        List<URI> sources = new ArrayList<>();
        List<File> targets = new ArrayList<>();
        Set<Element> kept = new HashSet<>();
        // Each selected track must map to a Representation with its own BaseURL. Its resolved
        // remote location is kept, and its BaseURL is rewritten to the bare file name, which is
        // also the local file's name.
        for (TrackOption track : item.details) {
            Element representation = findRepresentation(mpd, track);
            Element baseUrl = representation == null ? null : child(representation, "BaseURL");
            if (baseUrl == null) {
                // A track without such a file fails the whole download before anything is fetched.
                throw new IOException("no file for track " + track.groupId + "/"
                        + VdoLog.trackIndexOf(track.index) + " in " + manifestUrl);
            }
            URI source = resolve(manifest, representation);
            String name = new File(source.getPath()).getName();
            baseUrl.setTextContent(name);
            kept.add(representation);
            sources.add(source);
            targets.add(new File(dir, name));
        }
        // Trimming waits until every track is found, since the kept set names the Representations
        // to leave in place.
        keepOnly(mpd, kept);
        // The licence is fetched before the folder and files are made, so a licence error fails
        // the download with nothing written.
        acquireLicense(id);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        long total = fetch(task, item, sources, targets);
        // manifest.mpd is written only after every file has been fetched, so a folder has it only
        // after a full fetch.
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(mpd), new StreamResult(new File(dir, "manifest.mpd")));
        // A completed row records the total as both sizes, which copy turns into 100 percent.
        report(task, copy(item, 5, total, total, 0, null));
    }

    /** Downloads the files, reporting each change of percent; the total size is returned. */
    private long fetch(Task task, DownloadItem item, List<URI> sources, List<File> targets)
            throws IOException {
        List<URLConnection> connections = new ArrayList<>();
        try {
            long total = 0;
            // All connections are opened up front to sum their lengths; an unknown length of -1
            // adds nothing.
            for (URI source : sources) {
                URLConnection c = open(source);
                connections.add(c);
                total += Math.max(0, c.getContentLengthLong());
            }
            long done = 0;
            int percent = -1;
            byte[] buffer = new byte[4096];
            for (int i = 0; i < targets.size(); i++) {
                long length = connections.get(i).getContentLengthLong();
                // A local file that already has the remote length counts as done and is skipped,
                // so a restarted download reuses finished files; any other file is rewritten from
                // its start.
                if (length >= 0 && targets.get(i).length() == length) {
                    done += length;
                    continue;
                }
                try (InputStream in = connections.get(i).getInputStream();
                        OutputStream out = new FileOutputStream(targets.get(i))) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked once per 4096-byte buffer, so a stopped task ends within one
                        // read.
                        if (task.stopped) {
                            throw new CancellationException();
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Reports only when the integer percent changes; percent starts at -1, so
                        // the first write reports. With a total of 1000, 9 bytes stay at 0 and the
                        // 10th byte reaches 1, which gives at most about a hundred reports.
                        if (total > 0 && done * 100 / total != percent) {
                            percent = (int) (done * 100 / total);
                            report(task, copy(item, 2, total, done, 0, null));
                        }
                    }
                }
            }
            // With unknown lengths the bytes counted can exceed the total, so the larger of the
            // two is returned.
            return Math.max(total, done);
        } finally {
            // Every opened connection is closed, whether the fetch finished, failed or was
            // cancelled.
            for (URLConnection c : connections) {
                close(c);
            }
        }
    }

    private void acquireLicense(String mediaId) throws Exception {
        String url = db.getLicenseUrl(mediaId);
        // Skipped for media without a licence URL and when a key is already stored, so a restarted
        // download keeps its licence.
        if (VdoLog.isEmpty(url) || db.getLicenseKey(mediaId) != null) {
            return;
        }
        LicenseSession session = LicenseSession.create(url,
                new DataSourceFactory.Builder().setUserAgent(TAG), new DrmHttpSupport.Dispatcher());
        try {
            byte[] key = session.downloadLicense();
            // The key is stored as Base64 without line breaks.
            db.setLicenseKey(mediaId, Base64.encodeToString(key, Base64.NO_WRAP));
        } finally {
            // The session is released whether or not the licence arrived.
            session.release();
        }
    }

    private static URLConnection open(URI uri) throws IOException {
        URLConnection c = uri.toURL().openConnection();
        // Sets 15-second limits for connecting and for each read, so a stalled server ends the
        // task with an exception instead of leaving it waiting.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.connect();
        if (c instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) c;
            // Any status outside 200-299 is an error; for example 404 / 100 is 4.
            if (http.getResponseCode() / 100 != 2) {
                http.disconnect();
                throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
            }
        }
        return c;
    }

    private static void close(URLConnection c) {
        // HTTP connections are disconnected; others, such as file URIs, have their stream closed,
        // which opens it first if it was never read.
        if (c instanceof HttpURLConnection) {
            ((HttpURLConnection) c).disconnect();
        } else {
            try {
                c.getInputStream().close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** The track's Representation: its group is the AdaptationSet with that id. */
    private static Element findRepresentation(Document mpd, TrackOption track) {
        List<Element> sets = elements(mpd, "AdaptationSet");
        for (int i = 0; i < sets.size(); i++) {
            Element set = sets.get(i);
            // An AdaptationSet without an id attribute is matched by its position among all
            // AdaptationSets in the document, counting from 0.
            String id = set.hasAttribute("id") ? set.getAttribute("id") : String.valueOf(i);
            if (id.equals(track.groupId)) {
                List<Element> representations = children(set, "Representation");
                // The index from VdoLog.trackIndexOf picks among the set's direct Representation
                // children; an index out of range gives null.
                int index = VdoLog.trackIndexOf(track.index);
                return index >= 0 && index < representations.size()
                        ? representations.get(index) : null;
            }
        }
        return null;
    }

    /** Drops the Representations not kept, the AdaptationSets left empty and the outer BaseURLs. */
    private static void keepOnly(Document mpd, Set<Element> kept) {
        // elements copies the live NodeList into a list first, so removing nodes during the loop
        // skips none.
        for (Element set : elements(mpd, "AdaptationSet")) {
            for (Element representation : children(set, "Representation")) {
                if (!kept.contains(representation)) {
                    set.removeChild(representation);
                }
            }
            // A set left with no Representation is removed from its parent.
            if (children(set, "Representation").isEmpty()) {
                set.getParentNode().removeChild(set);
            }
        }
        // BaseURLs outside the kept Representations are removed too, including those of the Period
        // or MPD, so the rewritten file names resolve against manifest.mpd's own folder.
        for (Element baseUrl : elements(mpd, "BaseURL")) {
            if (!kept.contains(baseUrl.getParentNode())) {
                baseUrl.getParentNode().removeChild(baseUrl);
            }
        }
    }

    /**
     * The element's BaseURL resolved through those of its parents against the manifest (the
     * precache resolves the manifest's URLs with it too).
     */
    public static URI resolve(URI manifest, Element element) {
        List<String> bases = new ArrayList<>();
        // Walks from the element up to the document root, putting each BaseURL at the front so the
        // outermost comes first.
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            Element baseUrl = child((Element) n, "BaseURL");
            if (baseUrl != null) {
                bases.add(0, baseUrl.getTextContent().trim());
            }
        }
        URI uri = manifest;
        for (String base : bases) {
            // Each base resolves against the result so far: a manifest at a/m.mpd with a Period
            // base v/ and a Representation base f.mp4 gives a/v/f.mp4, and an absolute base
            // replaces everything before it.
            uri = uri.resolve(base);
        }
        return uri;
    }

    /** The element's first child of that name, or null. */
    public static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Direct children only, unlike elements, which searches the whole document.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static List<Element> elements(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    private static void delete(File file) throws IOException {
        // Deletes depth first, children before their folder; listFiles gives null for a plain file
        // or a missing path, which is treated as having no children.
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        // A path that is already gone counts as deleted.
        if (!file.delete() && file.exists()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** One run of a download; stopped when paused, replaced or removed. */
    private final class Task extends Thread {
        final String mediaId;
        /**
         * Volatile so a flag set by another thread under the lock is seen in this task's unlocked
         * buffer loop.
         */
        volatile boolean stopped;

        Task(String mediaId) {
            super("vdo-download-" + mediaId);
            this.mediaId = mediaId;
        }

        @Override
        public void run() {
            DownloadItem item = null;
            try {
                // The item is read from the database when the thread starts; a row removed before
                // then leaves the task with nothing to do.
                item = find(mediaId);
                if (item != null) {
                    download(this, item);
                }
            } catch (Exception e) {
                // A cancellation is the normal end of a stopped task; any other error marks the
                // row failed through fail.
                if (item != null && !(e instanceof CancellationException)) {
                    fail(this, item, e);
                }
            } finally {
                synchronized (DownloadController.this) {
                    // The two-argument remove drops the entry only if it still maps to this task,
                    // so a replacement started in the meantime keeps its slot.
                    tasks.remove(mediaId, this);
                }
            }
        }
    }
}
