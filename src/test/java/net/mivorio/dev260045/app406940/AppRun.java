/*
 * Drives the app under Robolectric as a user and Android would. The constructor starts the HTTP
 * server, fills the page map from the station arrays, registers every playable URL with
 * ShadowMediaPlayer and binds one AudioService instance. openStation sets the launcher and station
 * controllers that runServices and loadPlaylist read, so those need an opened station. Nothing
 * runs started services by itself; runServices takes each off the queue and runs it on the test
 * thread. close destroys the screens before the service and stops the server.
 */
package net.mivorio.dev260045.app406940;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the app as Android would for a test: a server on the station data's port (127.0.0.1:18765)
 * serving every station's playlist file (res/values/stations.xml), the streams and their /7.html
 * status page; the playback service bound to whoever binds; the launcher; and the services the app
 * starts, in turn. Every playlist file lists the two streams STREAMS.
 */
final class AppRun implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:18765";
    static final String STATUS_LINE = "4,1,12,100,7,128,Band - Song";
    static final String[] STREAMS = {"/live1", "/live2"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read by the server's dispatcher thread while the test thread may still add pages, hence a
     * concurrent map; a path with no entry is answered with 404.
     */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    final HttpServer server;
    final ServiceController<AudioService> audio;
    ActivityController<StationListActivity> launcher;
    ActivityController<? extends Activity> station;

    AppRun() throws Exception {
        // The port is fixed, so only one AppRun can be open at a time; close frees it by stopping
        // the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body, used for the 404 and for an empty
            // page, since 0 would mean a chunked response.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        pages.put("/7.html", "<html><body>" + STATUS_LINE + "</body></html>");
        List<String> urls = new ArrayList<>();
        for (String stream : STREAMS) {
            urls.add(BASE + stream);
        }
        // The loop follows the type list and reads the file at the same index, so a station's
        // _track_files and _track_types arrays must list its tracks in the same order.
        for (Map.Entry<String, List<String>> file : stationData("_track_files").entrySet()) {
            List<String> types = stationData("_track_types").get(file.getKey());
            for (int i = 0; i < types.size(); i++) {
                String url = file.getValue().get(i);
                // A playlist entry is served at its URL's path as a .pls or M3U body naming both
                // streams; any other type except asset is a direct URL the player may open, and
                // assets are not served.
                if (types.get(i).equals("playlist")) {
                    pages.put(new URL(url).getPath(), url.endsWith(".pls")
                            ? "[playlist]\nFile1=" + STREAMS[0] + "\nFile2=" + STREAMS[1] + "\nNumberOfEntries=2\n"
                            : "#EXTM3U\n" + STREAMS[0] + "\n" + STREAMS[1] + "\n");
                } else if (!types.get(i).equals("asset")) {
                    urls.add(url);
                }
            }
        }
        for (String url : urls) {
            // Each URL the player may open gets media info with a one-hour duration and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        // The service is created once and its binder registered with the shadow application, so
        // every bind to AudioService reaches this instance, and runServices sends start commands
        // to it instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    // The station data's arrays of one kind ("_track_files", "_track_titles", "_track_types"), by station.
    static Map<String, List<String>> stationData(String kind) throws Exception {
        Map<String, List<String>> arrays = new TreeMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/stations.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element array = (Element) nodes.item(i);
            String name = array.getAttribute("name");
            if (name.endsWith(kind)) {
                List<String> items = new ArrayList<>();
                NodeList children = array.getElementsByTagName("item");
                for (int j = 0; j < children.getLength(); j++) {
                    items.add(children.item(j).getTextContent().trim());
                }
                // The station key is the array name minus the suffix: an array named
                // abc_track_types is stored under abc.
                arrays.put(name.substring(0, name.length() - kind.length()), items);
            }
        }
        return arrays;
    }

    // The station's title, as the launcher lists it.
    String title(Class<? extends Activity> stationClass) {
        // getIdentifier returns 0 for a missing resource and getString then throws, so a station
        // without such a title fails here.
        return app.getString(app.getResources().getIdentifier(stationClass.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));
    }

    StationListActivity startApp() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = Robolectric.buildActivity(StationListActivity.class, start).setup();
        return launcher.get();
    }

    // Taps the station's title in the launcher and opens the screen it starts.
    <T extends Activity> T openStation(Class<T> stationClass) {
        ListView list = (ListView) startApp().findViewById(R.id.stations);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Compares the title with the adapter item itself, so the launcher's adapter must hold
            // the title strings; every matching position is clicked.
            if (title(stationClass).equals(list.getAdapter().getItem(position))) {
                list.performItemClick(null, position, position);
            }
        }
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(stationClass.getName())) {
            throw new AssertionError("The launcher did not open " + stationClass.getSimpleName());
        }
        ActivityController<T> opened = Robolectric.buildActivity(stationClass, intent).setup();
        // Set before runServices, which reads the station to find its playlist manager's class
        // name.
        station = opened;
        runServices();
        return opened.get();
    }

    // Runs the services the app has started, one after the other, until none is left.
    void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (service.equals(station.get().getClass().getName() + "_PlaylistManager")) {
                Robolectric.buildIntentService(manager(service), intent).create().handleIntent();
            }
            // Idling after each service delivers its broadcasts, which may start more services;
            // the loop ends once the queue is empty.
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String name) {
        try {
            return (Class<? extends IntentService>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Hands the open station's playlist manager a playlist of these rows (its static setter, named
    // differently per station) and tells the screen, as a load by the manager delivers it.
    void loadPlaylist(String[] urls, String[] titles, String[] descriptions, String[] types) throws Exception {
        String name = station.get().getClass().getName();
        Playlist playlist = new Playlist.PlaylistExpander(name, "Radio254427/radio_playlist_406940_260045_254427")
                .expand(urls, titles, descriptions, types).build();
        // Every static method whose only parameter is a Playlist is called, whatever its name or
        // access; if the manager declares none, no playlist is set and the broadcast is still
        // sent.
        for (Method method : Class.forName(name + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, playlist);
            }
        }
        // LocalBroadcastManager delivers on the main looper, so the screen receives this only when
        // runServices idles.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        runServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The row at the position, laid out.
    View row(int position) {
        RecyclerView recycler = (RecyclerView) station.get().findViewById(R.id.recycler);
        // Measured and laid out at 480 by 800 so the adapter binds rows; a position below that
        // height has no view holder and the lookup returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Override
    public void close() {
        if (station != null) {
            // The screens go before the audio service they may be bound to, and media info is
            // reset last so the next run starts clean.
            station.pause().stop().destroy();
        }
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        audio.destroy();
        server.stop(0);
        ShadowMediaPlayer.resetStaticState();
    }
}
