/*
 * Robolectric tests for VdoDownloadManager: downloading, queuing, pausing, querying, removal,
 * request checks, failures and offline playback of a finished download. Every manager comes from
 * newManager, which clears the singleton by reflection and registers a listener that logs each
 * callback as a string in events, so a test can also act out an app restart. Requests are built by
 * request over TRACKS, and tests idle until the logged strings show the state they need.
 */
package vdo.download;

import static app.vdo.player.Recorder.idleUntil;
import static app.vdo.player.Recorder.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.vdo.player.PlayerApi;
import app.vdo.player.Recorder;
import apihost.ApiHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import model.TrackOption;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.VdoInitParams;
import storage.DownloadDatabase;
import storage.DownloadSourceInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String MPD = resource("media/video.mpd");
    // video.mpd's v360 and v720 (group 0), a128 (group 1)
    private static final TrackOption[] TRACKS = {
        new TrackOption(0, "video", 2, 400000, "360p", "avc1.42c01e", 640, 360, null),
        new TrackOption(1, "video", 2, 1200000, "720p", "avc1.64001f", 1280, 720, null),
        new TrackOption(1 << 16, "audio", 1, 128000, "en", "mp4a.40.2", -1, -1, "en"),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList lets has and the stream checks iterate a snapshot while callbacks keep
     * appending.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VdoDownloadManager manager;
    private ApiHost host;

    private final VdoDownloadManager.DownloadListener listener = new VdoDownloadManager.DownloadListener() {
        public void onQueued(String id, DownloadItem d) {
            events.add("queued " + id + " " + d.status);
        }

        public void onChanged(String id, DownloadItem d) {
            events.add("changed " + id + " " + d.status + " " + d.progress);
        }

        public void onCompleted(String id, DownloadItem d) {
            events.add("completed " + id + " " + d.downloadedSize + "/" + d.totalSize);
        }

        public void onFailed(String id, DownloadItem d) {
            events.add("failed " + id + " " + d.status + " " + d.failureReason);
        }

        public void onDeleted(String id) {
            events.add("deleted " + id);
        }
    };

    /** The manager a new start of the app gets. */
    private VdoDownloadManager newManager() throws Exception {
        // Nulls the private static instance so getInstance builds a fresh manager, as on a new app
        // start.
        Field instance = VdoDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VdoDownloadManager m = VdoDownloadManager.getInstance(context);
        m.addListener(listener);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        manager = newManager();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private static DownloadRequest request(String id, String url, String licenseUrl, int... tracks) {
        // The tracks ints index TRACKS by position: 0 and 2 give v360.mp4 and a128.mp4, as the
        // first test's files show; title "River" and duration 20000 come back in offline playback.
        return new DownloadRequest(new DownloadRequest.Selection(new DownloadSourceInfo(id, "River",
                "A short film", 20000, TRACKS, url, licenseUrl, null, null), tracks));
    }

    private boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private File folder(String id) {
        return new File(context.getFilesDir(), "vdo_downloads/" + id);
    }

    private String ids(boolean completed, VdoDownloadManager.Query query) {
        AtomicReference<String> out = new AtomicReference<>();
        VdoDownloadManager.ResultCallback callback = data -> out.set(data.stream()
                .map(d -> d.source.mediaId).collect(Collectors.joining(",")));
        if (completed) {
            manager.queryCompleted(query, callback);
        } else {
            manager.query(query, callback);
        }
        // An empty result joins to "", which is not null, so this wait still ends.
        idleUntil(() -> out.get() != null);
        return out.get();
    }

    private void downloaded(String id, int... tracks) {
        manager.download(request(id, MPD, null, tracks));
        idleUntil(() -> has("completed " + id));
    }

    @Test
    public void downloadsOneVideoAndOneAudioTrack() {
        downloaded("vid1", 0, 2);
        assertEquals("queued vid1 0", events.get(0));
        // "changed vid1 2 " is 15 characters long, so substring(15) is the progress number.
        int[] progress = events.stream().filter(e -> e.startsWith("changed vid1 2 "))
                .mapToInt(e -> Integer.parseInt(e.substring(15))).toArray();
        assertTrue(progress.length >= 3);
        // Progress must never go down: the list equals its sorted copy.
        assertTrue(Arrays.equals(progress, Arrays.stream(progress).sorted().toArray()));
        // 6144 bytes of v360.mp4 plus 2048 bytes of a128.mp4 make the 8192 total.
        assertEquals("completed vid1 8192/8192", events.get(events.size() - 1));
        assertEquals(6144, new File(folder("vid1"), "v360.mp4").length());
        assertEquals(2048, new File(folder("vid1"), "a128.mp4").length());
        assertTrue(new File(folder("vid1"), "manifest.mpd").isFile());
        // A completed download has status 5, and an unknown id is left out of the map rather than
        // given a status.
        assertEquals("{vid1=5}", manager.getStatuses(new String[]{"vid1", "other"}).toString());
    }

    @Test
    public void enqueueWaitsForResumeAndPauseResumeNotify() throws Exception {
        manager.enqueue(request("vid1", MPD, null, 0, 2));
        idleUntil(() -> has("queued vid1 0"));
        // A pause long enough for work to begin; status 0 and no folder afterwards show that
        // enqueue alone starts nothing.
        Thread.sleep(300);
        assertEquals(0, (int) manager.getStatuses(new String[]{"vid1"}).get("vid1"));
        assertFalse(folder("vid1").exists());
        // Pausing a queued item reports status 1; resuming runs it through status 2 to completion.
        manager.pause("vid1");
        idleUntil(() -> has("changed vid1 1"));
        assertEquals(1, (int) manager.getStatuses(new String[]{"vid1"}).get("vid1"));
        manager.resume("vid1");
        idleUntil(() -> has("completed vid1"));
        assertTrue(has("changed vid1 2"));
    }

    @Test
    public void queriesFilterByMediaIdsAndTrackTypes() {
        downloaded("vid1", 0, 2);
        manager.enqueue(request("vid2", MPD, null, 1));
        idleUntil(() -> has("queued vid2"));
        VdoDownloadManager.Query all = new VdoDownloadManager.Query();
        assertEquals("vid1,vid2", ids(false, all));
        assertEquals("vid2", ids(false, new VdoDownloadManager.Query().setMediaIds("vid2", "none")));
        // Track type 1 is the value TRACKS gives the audio option, which only vid1 includes; vid2
        // holds the 720p video alone.
        assertEquals("vid1", ids(false, new VdoDownloadManager.Query().setTrackTypes(1)));
        assertEquals("vid1", ids(true, all));
        assertEquals("", ids(true, new VdoDownloadManager.Query().setMediaIds("vid2")));
        // An empty media id is refused at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> all.setMediaIds("vid1", ""));
    }

    @Test
    public void removeDeletesFilesAndRow() throws Exception {
        Supplier<String> printed = Recorder.printed();
        host = ApiHost.start(Recorder.mediaFolder(context), 0);
        // This source is fetched over HTTP from the local host rather than from the resource path.
        manager.download(request("vid1", host.baseUrl() + "/video.mpd", null, 0, 2));
        idleUntil(() -> has("completed vid1"));
        assertEquals(6144, new File(folder("vid1"), "v360.mp4").length());
        manager.remove("vid1");
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        // Removal counts as done only when the event, the folder and the database row are all
        // gone.
        idleUntil(() -> has("deleted vid1") && !folder("vid1").exists() && db.getDownloadDir("vid1") == null);
        // no licence was stored, so none is released
        assertFalse(printed.get().contains("license: "));

        // one removal tells of it once, and the id downloaded again is queued afresh
        manager.download(request("vid1", MPD, null, 0));
        // 6144 is v360.mp4 alone, the only track asked for this time.
        idleUntil(() -> has("completed vid1 6144"));
        assertEquals(1, events.stream().filter("deleted vid1"::equals).count());
        assertEquals("queued vid1 0", events.get(events.indexOf("deleted vid1") + 1));

        // a removal that an ended process left pending is finished by the next manager
        downloaded("vid2", 2);
        // Only the database mark is made here; the folder and row vanish once the new manager is
        // built.
        db.markForRemoval("vid2");
        manager = newManager();
        idleUntil(() -> !folder("vid2").exists() && db.getDownloadDir("vid2") == null);
    }

    @Test
    public void badRequestsAreRefusedAndAnUnfetchableSourceOrARefusedLicenceFails() throws Exception {
        // Each row is the expected message followed by the track indexes: none; 0, 1 and 2; both
        // videos; a128 twice.
        String[][] refused = {{"No tracks found to download"}, {"Two tracks are allowed at most", "0", "1", "2"},
            {"One video track is allowed at most", "0", "1"}, {"One audio track is allowed at most", "2", "2"}};
        for (String[] r : refused) {
            int[] tracks = Arrays.stream(r).skip(1).mapToInt(Integer::parseInt).toArray();
            assertEquals(r[0], assertThrows(IllegalArgumentException.class,
                    () -> manager.download(request("vid1", MPD, null, tracks))).getMessage());
        }
        // A source path that does not exist fails with status 6, while refused requests leave no
        // row, so vid1 is absent from the statuses.
        manager.download(request("gone", "/no/such/video.mpd", null, 0));
        idleUntil(() -> has("failed gone 6"));
        assertEquals("{gone=6}", manager.getStatuses(new String[]{"gone", "vid1"}).toString());
        host = ApiHost.start(Recorder.mediaFolder(context), 0);
        // The licence URL on the host refuses, so this download fails with status 6 and a reason
        // containing "licence refused".
        manager.download(request("drm", MPD, host.baseUrl() + "/v1/license/drm", 0));
        idleUntil(() -> has("failed drm 6"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("failed drm 6") && e.contains("licence refused")));
    }

    @Test
    public void completedDownloadPlaysOffline() {
        downloaded("vid1", 0, 2);
        Recorder recorder = new Recorder();
        PlayerApi player = recorder.load(context, new VdoInitParams.Builder()
                .setOfflineMediaId("vid1").setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> player.getPlaybackState() == 3);
        assertEquals("River", player.getMediaInfo().title);
        // Two tracks, because only v360 and a128 were downloaded; the title and the duration come
        // from the request's source info.
        assertEquals(2, player.getAllTracks().length);
        assertEquals(20000, player.getDuration());

        Recorder missing = new Recorder();
        missing.load(context, new VdoInitParams.Builder().setOfflineMediaId("none")
                .setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> missing.error != null);
        // An offline id with no download gives error 1230.
        assertEquals(1230, missing.error.errorCode);
    }
}
