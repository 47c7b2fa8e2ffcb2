/*
 * Robolectric tests for VdoPreCacheManagerModule's cacheVideo and clearCache, run against a local
 * ApiHost that serves the recorder's shared media folder. Before each test the two track files
 * used by the manifest's lowest tracks are enlarged, and VideoApiClient is pointed at the host.
 * Results are checked through the vdo_precache folder under the app cache dir, one subfolder per
 * media id.
 */
package precache;

import static app.vdo.player.Recorder.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import api.VideoApiClient;
import apihost.ApiHost;
import app.vdo.player.PlayerApi;
import app.vdo.player.Recorder;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralronia.rnbridge.VdoPreCacheManagerModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.VdoInitParams;

@RunWith(RobolectricTestRunner.class)
public class PreCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File cache = new File(context.getCacheDir(), "vdo_precache");
    private final VdoPreCacheManagerModule module =
            new VdoPreCacheManagerModule(new ReactApplicationContext(context));
    private File media;
    private ApiHost host;

    @Before
    public void startHost() throws Exception {
        // the shared media with bigger files for the manifest's lowest tracks
        media = Recorder.mediaFolder(context);
        // 600 << 10 is 614400 bytes and 100 << 10 is 102400, so one cached media holds at least
        // 716800 bytes of track files.
        Files.write(new File(media, "v360.mp4").toPath(), new byte[600 << 10]);
        Files.write(new File(media, "a128.mp4").toPath(), new byte[100 << 10]);
        host = ApiHost.start(media, 0);
        VideoApiClient.setBaseUrl(host.baseUrl());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private void cache(String mediaId, String options) throws Exception {
        module.cacheVideo(JavaOnlyMap.from(new JSONObject(options)));
        // cacheVideo returns before its work is done, so this idles until the media's manifest.mpd
        // exists.
        idleUntil(() -> new File(cache, mediaId + "/manifest.mpd").isFile());
    }

    private String files(String dir) {
        // A TreeSet sorts the names for a stable string; the folder must exist, since list answers
        // null for a missing one.
        return new TreeSet<>(Arrays.asList(new File(cache, dir).list())).toString();
    }

    @Test
    public void cacheVideoWithAMediaIdFillsTheCache() throws Exception {
        // without a media id nothing is cached
        module.cacheVideo(JavaOnlyMap.from(new JSONObject("{\"languageCode\": \"en\"}")));
        cache("vid1", "{\"mediaId\": \"vid1\", \"languageCode\": \"fr\"}");
        assertEquals("[vid1]", files(""));
        assertEquals("[a128.mp4, fr.vtt, manifest.mpd, v360.mp4]", files("vid1"));
        // The whole enlarged v360.mp4 is cached, not just a part of it.
        assertEquals(600 << 10, new File(cache, "vid1/v360.mp4").length());
    }

    @Test
    public void withCacheSizeTheOldestMediaGoes() throws Exception {
        cache("vid1", "{\"mediaId\": \"vid1\", \"cacheSize\": 1}");
        cache("vid2", "{\"mediaId\": \"vid2\", \"cacheSize\": 1}");
        assertEquals("[vid2]", files(""));
        long size = Arrays.stream(new File(cache, "vid2").listFiles()).mapToLong(File::length).sum();
        // Two media of at least 716800 bytes each exceed 1 << 20 = 1048576 bytes, so adding vid2
        // drops vid1 and leaves vid2 within that size.
        assertTrue(size > 0 && size <= 1 << 20);
    }

    @Test
    public void aCachedMediaPlaysFromTheCachedManifest() throws Exception {
        cache("vid1", "{\"mediaId\": \"vid1\"}");
        // With the served manifest deleted, reaching state 3 below shows the cached manifest was
        // used.
        assertTrue(new File(media, "video.mpd").delete());
        // playbackInfo is the Base64 of a JSON object naming videoId vid1, the id cached above.
        String info = Base64.encodeToString("{\"videoId\":\"vid1\"}".getBytes(), Base64.NO_WRAP);
        PlayerApi player = new Recorder().load(context, new VdoInitParams.Builder().setOtp("otp-1")
                .setPlaybackInfo(info).setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> player.getPlaybackState() == 3);
        assertEquals(6, player.getAllTracks().length);
        player.stop();
    }

    @Test
    public void clearCacheLeavesItEmpty() throws Exception {
        cache("vid1", "{\"mediaId\": \"vid1\"}");
        module.clearCache();
        // the clear deletes the cache folder itself, and nothing makes it again
        idleUntil(() -> !cache.exists());
    }
}
