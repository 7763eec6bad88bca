/*
 * Runs each station's playlist-manager IntentService through EXPAND, LOAD and CANCEL requests. A
 * local HTTP server answers the playlist fetch with a one-line M3U. Manager classes are looked up
 * by station number. Their static Playlist field is found by reflection, then seeded before a
 * request and read back afterwards. A receiver registered per station records every manager
 * broadcast as its last action segment plus any STATUS extra. The cancel test runs onHandleIntent
 * on a worker thread that the server holds open, so a CANCEL can be delivered on the test thread
 * while the fetch is in flight.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs every station's playlist manager through its requests as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each entry must name an existing Radio<n>_PlaylistManager class, or Class.forName in
     * manager() fails the test.
     */
    private static final String[] STATIONS = {"187499", "187500", "187501", "187503", "212916", "212917",
        "212918", "247996", "247997", "254427", "254428", "254429", "254430", "77590", "77592", "77643",
        "77644", "77646", "77648", "77649", "77652", "77654", "77655", "77658", "77659", "77668", "77672"};
    private static final String EXTRA = "net.mivorio.dev260045.app406940.PlaylistManager.extra.";
    /**
     * The only URL line in the served body, so a successful expansion yields exactly this one
     * item.
     */
    private static final String STREAM = "http://127.0.0.1:18765/Radio187499/stream";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };
    private HttpServer server;
    /**
     * Read on the server's handler thread, hence volatile. It is set to 404 for one request to
     * force an expansion error.
     */
    private volatile int httpStatus = 200;
    /**
     * When non-null, the handler blocks for up to 10 s before answering, leaving time for a cancel
     * to arrive mid-fetch.
     */
    private volatile CountDownLatch hold;
    /**
     * Counted down when a request reaches the server, so the cancel test knows the fetch has
     * started. It is replaced before each wait because a latch only counts down once.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        // Only this path is served. Every request uses the Radio187499 arrays, so every station's
        // manager fetches it.
        server.createContext("/Radio187499/playlist.m3u", exchange -> {
            requested.countDown();
            try {
                if (hold != null) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("#EXTM3U\n" + STREAM + "\n").getBytes(StandardCharsets.UTF_8);
            // The same body is written even with a 404 status, so an expansion error must come
            // from the status alone.
            exchange.sendResponseHeaders(httpStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees the port for the next test, which binds the same address.
        server.stop(0);
    }

    private static Class<? extends IntentService> manager(String station) throws ClassNotFoundException {
        return Class.forName("net.mivorio.dev260045.app406940.Radio" + station + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    /** The manager's static current playlist, whatever the file calls it. */
    private static Field current(Class<?> manager) {
        for (Field field : manager.getDeclaredFields()) {
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError(manager + " keeps no playlist");
    }

    /**
     * The action uses the station's own prefix, but the resource ids are always the Radio187499
     * arrays.
     */
    private static Intent request(String station, String action, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio" + station + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio187499_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio187499_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio187499_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio187499_track_types);
        return intent;
    }

    /** Handles one request on this thread and returns the broadcasts it sent. */
    private String handle(String station, Intent intent) throws Exception {
        intent.setClass(context, manager(station));
        // handleIntent runs the request synchronously on this thread. The following idle delivers
        // the local broadcasts it queued, and the events are then returned and cleared.
        Robolectric.buildIntentService(manager(station), intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String s = String.join(",", events);
        events.clear();
        return s;
    }

    private IntentFilter filter(String station) {
        String prefix = "net.mivorio.dev260045.app406940.Radio" + station + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        // Lets the receiver match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (String station : STATIONS) {
            String owner = "net.mivorio.dev260045.app406940.Radio" + station;
            String file = "Radio" + station + "_playlist.json";
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter(station));
            Field current = current(manager(station));
            // Seeds the manager with an empty playlist carrying the station's id and folder. The
            // expanded result must keep that id.
            current.set(null, new Playlist.PlaylistExpander(owner, "Radio" + station + "/folder").build());
            try {
                // Asking to save after expanding is what yields the second broadcast,
                // PLAYLIST_SAVED, and the file checked below.
                Intent expand = request(station, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                assertEquals(station, "PLAYLIST_EXPANDED,PLAYLIST_SAVED", handle(station, expand));
                Playlist expanded = (Playlist) current.get(null);
                assertEquals(station, 1, expanded.size());
                assertEquals(station, STREAM, expanded.getItemUrl(0));
                assertEquals(station, owner, expanded.playlistId);
                assertTrue(station, new File(context.getFilesDir(), file).isFile());

                // Clearing the static field means the LOAD result can only come from the saved
                // file.
                current.set(null, null);
                assertEquals(station, "PLAYLIST_LOADED", handle(station, request(station, "LOAD", file)));
                Playlist loaded = (Playlist) current.get(null);
                assertNotNull(station, loaded);
                assertEquals(station, owner, loaded.playlistId);
                assertEquals(station, STREAM, loaded.getItemUrl(0));

                assertEquals(station, "PLAYLIST_NOT_LOADED NOT_FOUND",
                        handle(station, request(station, "LOAD", "missing.json")));

                // A 404 from the server gives ERROR with status ERROR_EXPANDING. The status is
                // restored at once so the next station expands normally.
                httpStatus = 404;
                assertEquals(station, "ERROR ERROR_EXPANDING", handle(station, request(station, "EXPAND", null)));
                httpStatus = 200;
            } finally {
                // Unregisters per station, so a failing station does not leave the receiver
                // listening for the next one.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    @Test
    public void aCancelDuringExpansionEndsCancelled() throws Exception {
        for (String station : STATIONS) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter(station));
            current(manager(station)).set(null, new Playlist.PlaylistExpander("Radio" + station, null).build());
            // A cancel that comes before the expansion starts ends it the same way, once.
            org.robolectric.android.controller.IntentServiceController<? extends IntentService> early =
                    Robolectric.buildIntentService(manager(station), request(station, "EXPAND", null)).create();
            // CANCEL reaches onStartCommand before the queued EXPAND is handled. The expansion
            // must still end with exactly one cancelled error.
            early.get().onStartCommand(request(station, "CANCEL", null).setClass(context, manager(station)), 0, 1);
            early.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(station, "ERROR CANCELLED_EXPANDING", String.join(",", events));
            events.clear();
            // Fresh latches: requested for the new fetch, and hold so that the server blocks until
            // released.
            requested = new CountDownLatch(1);
            hold = new CountDownLatch(1);
            Intent expand = request(station, "EXPAND", null).setClass(context, manager(station));
            org.robolectric.android.controller.IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(station), expand).create();
            // The request runs on a worker thread, as the IntentService runs it.
            java.lang.reflect.Method onHandleIntent = manager(station).getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(controller.get(), expand);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            try {
                worker.start();
                // Waits until the server has the request, so the cancel lands during the fetch.
                assertTrue(station, requested.await(10, TimeUnit.SECONDS));
                // CANCEL is acted on in onStartCommand on the main thread while the fetch runs.
                Intent cancel = request(station, "CANCEL", null).setClass(context, manager(station));
                controller.get().onStartCommand(cancel, 0, 2);
                // The server now answers 200, yet only the cancelled error is expected, with no
                // PLAYLIST_EXPANDED.
                hold.countDown();
                worker.join(10000);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(station, "ERROR CANCELLED_EXPANDING", String.join(",", events));
            } finally {
                events.clear();
                // Clearing hold lets the next station's early-cancel run get an immediate answer.
                hold = null;
                controller.destroy();
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }
}
