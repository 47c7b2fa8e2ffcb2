/*
 * cacheVideo and clearCache only queue jobs on a shared static thread, so callers never block and
 * job failures are only logged. Because the thread runs jobs in order, a clear queued after a
 * cache runs after that cache finishes. On the worker, cache fetches metadata and parses the
 * remote manifest into a DOM. It saves the chosen files, rewrites the DOM in place and serializes
 * it to a temp file. That file becomes manifest.mpd only after trim has run.
 */
package precache;

import static offline.DownloadController.child;
import static offline.DownloadController.resolve;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import api.VideoApiClient;
import metadata.PlaybackMetadata;
import model.CaptionTrack;
import util.VdoLog;

/**
 * Caches the start of videos ahead of playback in the app's cache folder, one folder per media
 * id under vdo_precache: the lowest video and the audio file, the caption file of the asked
 * language and, written last, manifest.mpd (its cached files point at the copies, the rest at
 * the originals). Oldest folders go first when the cache outgrows its size. All work runs in
 * order on one background thread; instances are light and share it.
 */
public class PreCacheManager {
    private static final String TAG = "PreCacheManager";
    /**
     * A single static thread serves every instance, so jobs from any instance run one at a time in
     * the order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final File root;
    private final long maxBytes;

    private PreCacheManager(Context context, PreCacheOptions options) {
        root = new File(context.getCacheDir(), "vdo_precache");
        // Widened to long before shifting, so large sizes don't overflow an int: 100 << 20 =
        // 104,857,600 bytes. A size of zero or less makes trim delete every folder on each run.
        maxBytes = (long) options.cacheSizeMb << 20;
    }

    /**
     * Each call builds a new instance; the only shared state is the worker and the folder on disk.
     */
    public static PreCacheManager getInstance(Context context) {
        return new PreCacheManager(context, new PreCacheOptions());
    }

    public static PreCacheManager getInstanceWithOptions(Context context, PreCacheOptions options) {
        return new PreCacheManager(context, options);
    }

    /** The cached manifest of the media, or null. */
    public static File getCachedManifest(Context context, String mediaId) {
        File f = new File(context.getCacheDir(), "vdo_precache/" + mediaId + "/manifest.mpd");
        // A null id returns null even though the path was built with it. While a refresh is
        // running, the earlier manifest is still returned until the move replaces it.
        return mediaId != null && f.isFile() ? f : null;
    }

    public void cacheVideo(String mediaId, String playerId, String language) {
        // Returns at once. Any exception, including a failed metadata call, is logged rather than
        // thrown.
        WORKER.execute(() -> {
            try {
                cache(mediaId, new PlaybackMetadata(VideoApiClient.fetchMetadata(
                        "mediaId", mediaId, "playerId", playerId, "language", language)), language);
            } catch (Exception e) {
                VdoLog.e(TAG, "cache " + mediaId + ": " + e);
            }
        });
    }

    public void clearCache() {
        WORKER.execute(() -> delete(root));
    }

    private void cache(String mediaId, PlaybackMetadata md, String language) throws Exception {
        File dir = new File(root, mediaId);
        dir.mkdirs();
        URI manifest = URI.create(md.getManifestUrl());
        Document mpd;
        try (InputStream in = open(manifest)) {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // Video is handled first, then audio, and each pass scans every Representation in the
        // document.
        for (String type : new String[]{"video", "audio"}) {
            Element lowest = null;
            NodeList reps = mpd.getElementsByTagName("Representation");
            for (int i = 0; i < reps.getLength(); i++) {
                Element rep = (Element) reps.item(i);
                Element set = (Element) rep.getParentNode();
                // The type may sit on the AdaptationSet (contentType or mimeType) or on the
                // Representation, so all three are joined and searched. For example, an empty
                // contentType plus "video/mp4" on the set gives "video/mp4", which contains
                // "video".
                String kind = set.getAttribute("contentType") + set.getAttribute("mimeType")
                        + rep.getAttribute("mimeType");
                // Strict less-than keeps the first of equal bandwidths. A missing or non-numeric
                // bandwidth makes parseLong throw, which ends the whole run.
                if (kind.contains(type) && (lowest == null || bandwidth(rep) < bandwidth(lowest))) {
                    lowest = rep;
                }
            }
            if (lowest != null && child(lowest, "BaseURL") != null) {
                File copy = fetch(resolve(manifest, lowest), dir);
                if (copy != null) {
                    // The copy's file: URI replaces the address, so the written manifest reads
                    // that stream from disk. When fetch returns null, the original address stays.
                    child(lowest, "BaseURL").setTextContent(copy.toURI().toString());
                }
            }
        }
        for (CaptionTrack caption : md.getCaptions()) {
            // Captions are only saved to the folder; the manifest is not changed for them. A null
            // asked language matches no caption.
            if (caption.getLanguage().equals(language)) {
                fetch(URI.create(caption.getUrl()), dir);
            }
        }
        // what stays relative resolves against the original manifest
        Element root = mpd.getDocumentElement();
        Element base = child(root, "BaseURL");
        if (base == null) {
            base = mpd.createElement("BaseURL");
            // Put first under the root. Absolute URIs, such as the file: copies above, are not
            // affected by a base.
            root.insertBefore(base, root.getFirstChild());
        }
        base.setTextContent(resolve(manifest, root).toString());
        // Serializing to a temp file means manifest.mpd is replaced only by a fully written
        // document.
        File temp = new File(dir, "manifest.tmp");
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(mpd), new StreamResult(temp));
        // Marks this media as newest, so trim deletes it last; caching an id again moves it to the
        // back.
        dir.setLastModified(System.currentTimeMillis());
        trim();
        // trim deletes this folder too when it alone exceeds the limit. In that case no manifest
        // is moved in, and getCachedManifest returns null for the id.
        if (dir.isDirectory()) {
            Files.move(temp.toPath(), new File(dir, "manifest.mpd").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Removes the oldest media folders until the cache fits its size. */
    private void trim() {
        File[] dirs = root.listFiles();
        if (dirs == null) {
            return;
        }
        Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));
        long total = Arrays.stream(dirs).mapToLong(PreCacheManager::size).sum();
        // Each deleted folder's size is subtracted before the next check. With a 100 MB limit and
        // folders of 60, 50 and 30 MB (oldest first), the total is 140; deleting the 60 leaves 80,
        // so the loop stops.
        for (int i = 0; i < dirs.length && total > maxBytes; i++) {
            total -= size(dirs[i]);
            delete(dirs[i]);
        }
    }

    /** Copies the file at the URI into the folder under its own name; null when it can't. */
    private static File fetch(URI uri, File dir) {
        // Named by the last path segment with any query dropped; a file of the same name in the
        // folder is overwritten.
        File out = new File(dir, new File(uri.getPath()).getName());
        try (InputStream in = open(uri)) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (IOException e) {
            VdoLog.e(TAG, "fetch " + uri + ": " + e);
            return null;
        }
    }

    private static InputStream open(URI uri) throws IOException {
        // HttpURLConnection's getInputStream throws IOException for error statuses, so fetch logs
        // those and returns null.
        return ((HttpURLConnection) uri.toURL().openConnection()).getInputStream();
    }

    private static long bandwidth(Element rep) {
        return Long.parseLong(rep.getAttribute("bandwidth"));
    }

    private static long size(File f) {
        File[] kids = f.listFiles();
        // listFiles gives null for a plain file, so its length is counted; a folder sums its whole
        // tree, and an empty folder counts 0.
        return kids == null ? f.length() : Arrays.stream(kids).mapToLong(PreCacheManager::size).sum();
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete fails on a non-empty folder; failed deletes are
        // ignored. Clearing removes vdo_precache itself, and the next cache run's mkdirs recreates
        // it.
        for (int i = 0; kids != null && i < kids.length; i++) {
            delete(kids[i]);
        }
        f.delete();
    }
}
