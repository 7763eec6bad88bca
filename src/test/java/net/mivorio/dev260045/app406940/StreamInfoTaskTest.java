package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The live status fetch: the stream server's /7.html status line and the ways it fails.
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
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
        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Callbacks() {
            @Override public void handleStreamInfo(StreamInfo info) { results.add(info); }
            @Override public void handleCancel() { results.add("cancelled"); }
        });
        task.execute(url);
        if (cancel) {
            task.cancel(true);
        }
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void readsTheSevenFieldsOfTheStatusLine() throws Exception {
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
        assertNull(fetch(serve(200, "3,1,nine,100,5,128,x"), false));
        String url = serve(200, "3,1,9,100,5,128,x");
        stopServer();
        server = null;
        assertNull(fetch(url, false));
        assertTrue("cancelled".equals(fetch(url, true)));
    }
}
