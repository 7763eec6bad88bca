/*
 * Tests the live status fetch and the remote tag read against real background work, serving canned
 * bodies from a loopback HttpServer. Each fetch polls the Robolectric main looper until a callback
 * arrives, because the results are only delivered once the main looper is idled. Every onError
 * adds an entry to one static list that is never cleared, so only the null-result test may expect
 * entries in it.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

// The live status fetch: the stream server's /7.html status line and the ways it fails.
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    /**
     * Each entry is the URL the task was given, a space, then the error code; the null-result test
     * parses the code back from after the last space.
     */
    private static final List<String> errors = new ArrayList<>();
    private HttpServer server;

    /**
     * The null check matters because one test sets server to null after stopping it itself.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            // Any path other than /7.html answers 404, so a StreamInfo only arrives if the task
            // asks for /7.html on the host and port of the /stream/live.mp3 URL it was given.
            exchange.sendResponseHeaders(path.equals("/7.html") ? code : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live.mp3";
    }

    // Runs the fetch and returns what it delivered: a StreamInfo, null, or "cancelled".
    static Object fetch(String url, boolean cancel) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        StreamStatusTask task = new StreamStatusTask(new StreamStatusTask.Callbacks() {
            @Override public void handleStreamInfo(StreamInfo info) { results.add(info); }
            @Override public void handleCancel() { results.add("cancelled"); }
            @Override public void onError(String failed, int code) { errors.add(failed + " " + code); }
        });
        task.execute(url);
        if (cancel) {
            // Cancel is requested right after execute, and the caller expects handleCancel as the
            // only callback.
            task.cancel(true);
        }
        // Waits up to 500 polls of 10 ms, about 5 seconds, idling the main looper each time so
        // that posted callbacks run.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void readsTheSevenFieldsOfTheStatusLine() throws Exception {
        // The title is the seventh field, so its own comma must survive the split.
        String url = serve(200, "<html><body>3,1,9,100,5,128,Band - Song, live</body></html>");
        StreamInfo info = (StreamInfo) fetch(url, false);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void deliversNullForAMissingPageAShortLineOrNoServerAndNothingButCancelWhenCancelled() throws Exception {
        assertNull(fetch(serve(404, "3,1,9,100,5,128,x"), false));
        stopServer();
        assertNull(fetch(serve(200, "<html>not a status line</html>"), false));
        stopServer();
        // A field that is not a number is reported as -1, the same as a missing status line.
        assertNull(fetch(serve(200, "3,1,nine,100,5,128,x"), false));
        // The URL is taken before the server stops, so this fetch fails on I/O (-2); clearing
        // server keeps @After from stopping it twice.
        String url = serve(200, "3,1,9,100,5,128,x");
        stopServer();
        server = null;
        assertNull(fetch(url, false));
        assertNull(fetch("not a url", false));
        // Each null is told first with the URL given and why: HTTP status, no status line
        // (twice), I/O, other.
        assertEquals(List.of(-3, -1, -1, -2, -4), errors.stream()
                .map(e -> Integer.valueOf(e.substring(e.lastIndexOf(' ') + 1))).toList());
        assertEquals(List.of(url + " -2", "not a url -4"), errors.subList(3, 5));
        assertTrue("cancelled".equals(fetch(url, true)));
    }

    // The remote file's tags, told to an InfoCallback: the year falls back to the date, a missing
    // tag is "", and a file that cannot be read gives null.
    @Test
    public void readsARemoteFilesTagsForAnInfoCallback() throws Exception {
        // Port 1 is never contacted, because the shadow retriever answers from the metadata
        // registered here.
        String file = "http://127.0.0.1:1/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DATE, "1999");
        // The b.mp3 source is keyed with an empty header map, so opening it throws and its
        // callback gets null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/b.mp3",
                new HashMap<>()), new IllegalArgumentException());
        List<TrackInfo> results = new ArrayList<>();
        new StreamInfoTask((InfoCallback) results::add).execute(file);
        new StreamInfoTask((InfoCallback) results::add).execute("http://127.0.0.1:1/b.mp3");
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two tasks may finish in either order, so the tags are taken from whichever result is
        // not null.
        TrackInfo tags = results.get(0) != null ? results.get(0) : results.get(1);
        assertEquals(List.of("Band", "", "1999"), List.of(tags.artist, tags.album, tags.year));
        assertTrue(results.contains(null));
    }
}
