/*
 * A PlaybackEventListener that turns each callback into a text line in events and keeps the last
 * error and track arrays in volatile fields. It also holds static helpers the player tests share:
 * locating media files, copying media for the API host, capturing System.out, and driving
 * Robolectric's main looper until a condition holds. load builds a fresh PlayerFactory and player
 * on every call, registers this recorder and three listeners, applies the caller's setup to the
 * request and starts the load. Tests then poll events with has or firstProgress through idleUntil;
 * the lists are copy-on-write so they can be read while callbacks add to them.
 */
package app.vdo.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;

import com.ralronia.aegis.player.VdoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import model.AppConfig;
import model.ErrorEvent;
import model.TrackOption;
import params.PlayerInfo;
import params.VdoInitParams;

/** Records listener calls as "name value" lines; shared by the player tests. */
public class Recorder implements VdoPlayer.PlaybackEventListener {
    /**
     * Each entry starts with a fixed name and a space, so a prefix such as "tracks 6 " can pin
     * down a value.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by both onLoadError and onError; tests reset it to null to watch for a new report.
     */
    public volatile ErrorEvent error;
    public volatile TrackOption[] tracks;
    public volatile TrackOption[] selected;

    /** A file of the test's own under src/test/resources, else the example's under examples/. */
    public static String resource(String name) {
        // The path is relative to the working directory, so tests must run from the module root.
        File own = new File("src/test/resources/" + name);
        // Made absolute so it can serve as a media URL; if neither file exists, the examples/ path
        // is returned anyway.
        return (own.exists() ? own : new File("examples/" + name)).getAbsolutePath();
    }

    /** A folder for the API host with the example's media and the test's own videos. */
    public static File mediaFolder(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "media");
        folder.mkdirs();
        // Test resources are copied second, so a file with the same name replaces the example's.
        for (String dir : new String[]{"examples/media", "src/test/resources/media"}) {
            // Both folders must exist: listFiles gives null for a missing folder and the loop
            // would then throw.
            for (File f : new File(dir).listFiles()) {
                Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return folder;
    }

    /** Answers what is printed from now on (the API host prints what is posted to it). */
    public static Supplier<String> printed() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Every byte goes both to the previous System.out and to the buffer; a later call wraps
        // the stream once more.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                bytes.write(b);
            }
        }, true));
        // The supplier reads the buffer at call time, so it returns everything printed since this
        // call, decoded with the platform charset.
        return bytes::toString;
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 1000 rounds, each running 50 ms of main-looper time and then sleeping 5 ms so
        // background threads can progress. The condition is tested before every round, so one that
        // already holds costs nothing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Tested once more, because the last round may have made the condition true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Holds strong references to the listeners the player receives only as WeakReferences; without
     * this list they could be collected and stop reporting.
     */
    private final List<Object> keep = new CopyOnWriteArrayList<>();
    /** The engine and monitor under the player this recorder last loaded. */
    public PlayerFactory factory;

    /** A player from the factory with this recorder and the listeners a load needs. */
    public PlayerApi load(Context context, VdoInitParams params,
            Consumer<PlayerApi.PlaybackRequest> setup) {
        // A new factory per load, so earlier players stay alive, while factory points only at the
        // latest one.
        factory = new PlayerFactory(context, new SurfaceView(context));
        PlayerApi player = factory.get();
        PlayerApi.VideoSizeListener size = (w, h, r) -> events.add("size " + w + "x" + h);
        PlayerApi.CaptionListener cues = c -> events.add("cues " + c.length);
        x0.h_2 text = c -> { };
        keep.addAll(Arrays.asList(size, cues, text));
        player.setVideoSizeListener(new WeakReference<>(size));
        player.setCaptionListener(new WeakReference<>(cues));
        player.setMetadataListener(new WeakReference<>(text));
        player.addListener(this);
        // setup runs after the request wraps params and before load, so it can override any
        // request field.
        PlayerApi.PlaybackRequest request = new PlayerApi.PlaybackRequest(params);
        setup.accept(request);
        player.load(request);
        return player;
    }

    /** The position of the first onProgress, where only a resume can have moved it. */
    public long firstProgress() {
        idleUntil(() -> has("progress "));
        // substring(9) skips the nine characters of "progress ". The first recorded value is
        // taken, which can come from any player sharing this recorder.
        return events.stream().filter(e -> e.startsWith("progress ")).mapToLong(e -> Long.parseLong(e.substring(9)))
                .findFirst().getAsLong();
    }

    public boolean has(String prefix) {
        // Matches lines from every player loaded into this recorder, not only the last one.
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    public void onLoading(VdoInitParams params) {
        events.add("loading");
    }

    public void onMetaDataLoaded(AppConfig config) {
        events.add("metadata");
    }

    public void onLoaded(VdoInitParams params) {
        events.add("loaded");
    }

    public void onLoadError(VdoInitParams params, ErrorEvent error) {
        this.error = error;
        events.add("loadError " + error.errorCode);
    }

    public void onError(VdoInitParams params, ErrorEvent error) {
        this.error = error;
        events.add("error " + error.errorCode);
    }

    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        events.add("state " + playWhenReady + " " + playbackState);
    }

    public void onTracksChanged(TrackOption[] tracks, TrackOption[] selectedTracks) {
        this.tracks = tracks;
        this.selected = selectedTracks;
        // Only the counts are logged; the arrays themselves stay in tracks and selected.
        events.add("tracks " + tracks.length + " " + selectedTracks.length);
    }

    public void onProgress(long position) {
        events.add("progress " + position);
    }

    public void onBufferUpdate(long bufferedPosition) {
        events.add("buffer " + bufferedPosition);
    }

    public void onPlaybackSpeedChanged(float speed) {
        events.add("speed " + speed);
    }

    public void onPlayerInfoChanged(PlayerInfo info, int reason) {
        events.add("info " + info.getDuration());
    }

    public void onMediaEnded(VdoInitParams params) {
        events.add("ended");
    }

    public void onDurationChanged(long duration) {
        events.add("duration " + duration);
    }
}
