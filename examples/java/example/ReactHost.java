/*
 * Drives the bridge package from script lines the way a React Native host and an app would. The
 * constructor builds a React context whose event emitter prints each event, creates the package's
 * native modules and view managers, and puts an empty layout into the activity. In each run call,
 * view actions create, update and drop a view through its manager and keep the latest one in
 * shared fields. Call actions invoke a module's ReactMethod by reflection, and download actions go
 * to the app's download manager with one printing listener. Close stops the API host if one was
 * started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import api.VideoApiClient;
import apihost.ApiHost;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ralronia.rnbridge.VdoPlayerPackage;
import storage.DownloadSourceInfo;
import vdo.download.DownloadItem;
import vdo.download.DownloadRequest;
import vdo.download.VdoDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import model.TrackOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Plays React Native's part for the bridge, one host action a line:
 * {@code host FOLDER}, {@code view NAME}, {@code prop NAME JSON}, {@code call MODULE.METHOD [JSON...]},
 * {@code wait MS}, {@code pip on|off}, {@code drop}; and the app's part: {@code download JSON},
 * {@code enqueue JSON}, {@code query [IDS]}, {@code completed}, {@code pause ID}, {@code resume ID},
 * {@code remove ID}, {@code statuses IDS}, {@code cache} (the precached files). It prints each event,
 * each answer and each download listener call.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ReactHost {
    private final AppCompatActivity activity;
    private final PrintStream out;
    private final ThemedReactContext reactContext;
    private final List<NativeModule> modules;
    private final List<ViewManager> managers;
    private final FrameLayout root;
    // Set by a host action; close stops it only when it is set.
    private ApiHost host;
    // The manager and view of the latest view action; prop and drop act on these, so they need a
    // view action before them.
    private ViewManager manager;
    private View view;
    // Tag given to each new view, starting at 1 and rising by one per view action.
    private int nextTag = 1;
    // Null until the first download-manager action, then kept so the listener is added only once.
    private VdoDownloadManager.DownloadListener downloadListener;

    public ReactHost(AppCompatActivity activity, PrintStream out) {
        this.activity = activity;
        this.out = out;
        ReactApplicationContext appContext = new ReactApplicationContext(activity.getApplicationContext());
        // Modules that look up the current activity find this one.
        appContext.setCurrentActivity(activity);
        // Events sent through the event emitter are printed as their tag, name and payload.
        appContext.setJSModule(RCTEventEmitter.class,
                (tag, name, event) -> out.println("event " + tag + " " + name + " " + event));
        // Views are created with this themed context, which wraps the app context and the
        // activity.
        reactContext = new ThemedReactContext(appContext, activity);
        VdoPlayerPackage reactPackage = new VdoPlayerPackage();
        // Modules and managers are made once here and reused by every later call and view action.
        modules = reactPackage.createNativeModules(appContext);
        managers = reactPackage.createViewManagers(appContext);
        root = new FrameLayout(activity);
        // Views are added under this layout so they sit in the activity's content.
        activity.setContentView(root);
    }

    public void run(String line) throws Exception {
        // Splits once on the first run of whitespace: "call A.b 1 2" gives "call" and "A.b 1 2"; a
        // bare action leaves rest empty.
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "host":
                // Serves the folder named by rest and points the SDK's API client at it, so later
                // metadata and analytics requests go there.
                host = ApiHost.start(new File(rest), 0);
                VideoApiClient.setBaseUrl(host.baseUrl());
                out.println("host " + host.baseUrl());
                break;
            case "view":
                // Picks the manager whose name equals rest; get throws if none matches.
                manager = managers.stream().filter(m -> m.getName().equals(rest)).findFirst().get();
                view = manager.createView(nextTag++, reactContext);
                // The fixed 1280 by 720 layout size gives the view a size to lay out in.
                root.addView(view, new FrameLayout.LayoutParams(1280, 720));
                out.println("view " + rest + " " + view.getId());
                break;
            case "prop":
                String[] prop = rest.split("\\s+", 2);
                // rest is NAME then JSON, e.g. "prop paused true" passes Boolean true for
                // "paused"; only the first parsed value is used.
                manager.updateProperty(view, prop[0], values(prop[1]).get(0));
                break;
            case "call":
                call(rest);
                break;
            case "wait":
                idle(Long.parseLong(rest));
                break;
            case "pip":
                // Reports a picture-in-picture change with the current configuration; any argument
                // other than "on" means off.
                activity.onPictureInPictureModeChanged("on".equals(rest),
                        activity.getResources().getConfiguration());
                break;
            case "drop":
                root.removeView(view);
                // The view leaves the layout before its manager is told the instance is dropped.
                manager.onDropViewInstance(view);
                break;
            case "download":
            case "enqueue":
                // A request the manager refuses with IllegalArgumentException is printed rather
                // than ending the script.
                try {
                    if (parts[0].equals("download")) {
                        downloads().download(request(new JSONObject(rest)));
                    } else {
                        downloads().enqueue(request(new JSONObject(rest)));
                    }
                } catch (IllegalArgumentException e) {
                    out.println("refused " + e.getMessage());
                }
                break;
            case "query":
                downloads().query(new VdoDownloadManager.Query()
                        .setMediaIds(rest.isEmpty() ? null : rest.split("\\s+")), this::printDownloads);
                break;
            case "completed":
                downloads().queryCompleted(new VdoDownloadManager.Query(), this::printDownloads);
                break;
            case "pause":
                downloads().pause(rest);
                break;
            case "resume":
                downloads().resume(rest);
                break;
            case "remove":
                downloads().remove(rest);
                break;
            case "statuses":
                // A TreeMap sorts the statuses by id so the printed order does not vary.
                out.println("statuses " + new TreeMap<>(downloads().getStatuses(rest.split("\\s+"))));
                break;
            case "cache":
                File cache = new File(activity.getCacheDir(), "vdo_precache");
                // Lists files under the precache folder in sorted path order with their byte
                // sizes; when the walk fails, as for a folder that does not exist, it prints that
                // nothing is cached.
                try (Stream<Path> files = Files.walk(cache.toPath())) {
                    files.filter(Files::isRegularFile).sorted().forEach(f -> out.println("cached "
                            + cache.toPath().relativize(f) + " " + f.toFile().length()));
                } catch (IOException e) {
                    out.println("cached nothing");
                }
                break;
            default:
                // Blank lines and lines starting with # are skipped; any other unknown word stops
                // the script.
                if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
                    throw new IllegalArgumentException("unknown action: " + line);
                }
        }
    }

    /** Runs the main looper for that long while background work goes on. */
    public static void idle(long ms) throws InterruptedException {
        // Each step idles the main looper 50 ms of clock time and sleeps 20 ms of real time so
        // background threads can post; ms 120 runs steps at 0, 50 and 100, so 150 ms of looper
        // time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private void call(String rest) throws Exception {
        // The first word, "Module.method", is split at its first dot.
        String[] parts = rest.split("\\s+", 2);
        String name = parts[0].substring(0, parts[0].indexOf('.'));
        String methodName = parts[0].substring(parts[0].indexOf('.') + 1);
        NativeModule module = modules.stream().filter(m -> m.getName().equals(name)).findFirst().get();
        // The JSON values after the name fill the non-Callback parameters in order.
        List<Object> given = values(parts.length > 1 ? parts[1] : "");
        for (Method method : module.getClass().getMethods()) {
            // The first public ReactMethod found with that name is used; overloads are not told
            // apart.
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0, g = 0; i < args.length; i++) {
                    // Each Callback parameter gets one that prints its arguments as an answer;
                    // e.g. (String, Callback) with given ["a"] becomes ["a", printer]. Too few
                    // given values makes given.get throw.
                    args[i] = method.getParameterTypes()[i] == Callback.class
                            ? (Callback) answer -> out.println("answer " + parts[0] + " " + List.of(answer))
                            : given.get(g++);
                }
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + parts[0]);
    }

    // Reads whitespace-separated JSON values until the text runs out, so empty text gives an empty
    // list. Objects become JavaOnlyMap and arrays JavaOnlyArray, JSON null becomes null and other
    // values pass as parsed; e.g. "a" 3 {"x":1} gives a string, 3 and a map.
    private static List<Object> values(String text) throws Exception {
        List<Object> values = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(text);
        while (tokener.more()) {
            Object v = tokener.nextValue();
            values.add(v instanceof JSONObject ? JavaOnlyMap.from((JSONObject) v)
                    : v instanceof JSONArray ? JavaOnlyArray.from((JSONArray) v)
                    : v == JSONObject.NULL ? null : v);
        }
        return values;
    }

    /** The app's download manager, with a listener that prints each call. */
    private VdoDownloadManager downloads() {
        // The listener is added on the first call only; reusing the field keeps each event from
        // printing more than once.
        VdoDownloadManager manager = VdoDownloadManager.getInstance(activity);
        if (downloadListener == null) {
            downloadListener = new VdoDownloadManager.DownloadListener() {
                public void onQueued(String id, DownloadItem d) {
                    out.println("queued " + describe(d));
                }

                public void onChanged(String id, DownloadItem d) {
                    out.println("changed " + describe(d));
                }

                public void onCompleted(String id, DownloadItem d) {
                    out.println("completed " + describe(d));
                }

                public void onFailed(String id, DownloadItem d) {
                    // Failures also print the item's failure reason.
                    out.println("failed " + describe(d) + " " + d.failureReason);
                }

                public void onDeleted(String id) {
                    out.println("deleted " + id);
                }
            };
            manager.addListener(downloadListener);
        }
        return manager;
    }

    private static String describe(DownloadItem d) {
        // Media id, status, progress percent, then downloaded over total size.
        return d.source.mediaId + " status " + d.status + " " + d.progress + "% " + d.downloadedSize + "/"
                + d.totalSize;
    }

    private void printDownloads(List<DownloadItem> items) {
        // Prints the count, then each item indented on its own line.
        out.println("downloads " + items.size());
        items.forEach(d -> out.println("  " + describe(d)));
    }

    /**
     * {"mediaId", "title", "url", "licenseUrl", "playbackInfo", "extras", "tracks": [{"type",
     * "groupId", "index", "bitrate", "label"}...], "trackIndices": [...]}
     */
    private static DownloadRequest request(JSONObject o) throws Exception {
        // Each track needs index, groupId and type; a missing bitrate becomes 0 and a missing
        // label an empty string.
        JSONArray t = o.getJSONArray("tracks");
        TrackOption[] tracks = new TrackOption[t.length()];
        for (int i = 0; i < tracks.length; i++) {
            JSONObject j = t.getJSONObject(i);
            tracks[i] = new TrackOption(j.getInt("index"), j.getString("groupId"), j.getInt("type"),
                    j.optInt("bitrate"), j.optString("label"), null, 0, 0, null);
        }
        // trackIndices are the chosen positions, passed with the tracks into the selection.
        JSONArray a = o.getJSONArray("trackIndices");
        int[] indices = new int[a.length()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = a.getInt(i);
        }
        // mediaId and url are required; title defaults to empty, duration to 0 (read though the
        // format above leaves it out), licenseUrl and playbackInfo to null, and extras to "{}".
        return new DownloadRequest(new DownloadRequest.Selection(new DownloadSourceInfo(
                o.getString("mediaId"), o.optString("title"), null, o.optLong("duration"), tracks,
                o.getString("url"), o.optString("licenseUrl", null), o.optString("playbackInfo", null),
                o.optString("extras", "{}")), indices));
    }

    /** The last view created. */
    public View view() {
        return view;
    }

    public void close() {
        // Only a started host is stopped.
        if (host != null) {
            host.stop();
        }
    }
}
