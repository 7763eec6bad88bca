package net.mivorio.dev260045.app406940;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as Android would for a test: a server on the station data's port (127.0.0.1:18765)
 * serving the station's playlist file, its streams and their /7.html status page; the playback
 * service bound to whoever binds; the launcher; and every service the app starts, in turn.
 */
final class AppRun implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:18765";
    static final String STATUS_LINE = "4,1,12,100,7,128,Band - Song";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, String> pages = new ConcurrentHashMap<>();
    final HttpServer server;
    final ServiceController<AudioService> audio;
    ActivityController<StationListActivity> launcher;
    ActivityController<Radio187499> station;

    AppRun() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        pages.put("/Radio187499/playlist.m3u", "#EXTM3U\n/live1\n/live2\n");
        pages.put("/7.html", "<html><body>" + STATUS_LINE + "</body></html>");
        for (String stream : new String[] {"/live1", "/live2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + stream),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    StationListActivity startApp() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = Robolectric.buildActivity(StationListActivity.class, start).setup();
        return launcher.get();
    }

    // Taps the launcher's first station and opens the screen it starts.
    Radio187499 openStation() {
        ListView list = (ListView) startApp().findViewById(R.id.stations);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        station = Robolectric.buildActivity(Radio187499.class, intent).setup();
        runServices();
        return station.get();
    }

    // Runs the services the app has started, one after the other, until none is left.
    void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (service.equals(Radio187499_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio187499_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The row at the position, laid out.
    View row(int position) {
        RecyclerView recycler = (RecyclerView) station.get().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Override
    public void close() {
        if (station != null) {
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
