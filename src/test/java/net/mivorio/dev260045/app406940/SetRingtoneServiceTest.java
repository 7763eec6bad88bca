/*
 * Runs SetRingtoneService on an audio item and checks what it broadcasts and what it stores as the
 * default sound. A local HTTP server serves a short byte array for remote items, and a
 * LocalBroadcastManager receiver records each result action with PREFIX removed. setSound runs the
 * service's work on the test thread and then idles the main looper so the queued broadcasts are
 * delivered. The success test reads the stored sound back through the content resolver and checks
 * its bytes and MediaStore columns.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared by the extra keys and the result actions; the receiver strips it, so results holds
     * names such as RINGTONE_SET.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app406940.SetRingtoneService.";
    /**
     * Seven bytes, short enough for one read in readAll, so a byte-for-byte match proves the
     * service copied the download unchanged.
     */
    private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 1, 2, 3};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order, so comparing its toString checks both how many results came back
     * and their order.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            results.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter matches only when every category of the intent is listed in the filter, so
        // a result sent with CATEGORY_DEFAULT would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Port 0 asks the system for any free port, so tests read the real port from getAddress
        // when building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the content length up front and closes the exchange, so the client sees a complete
        // body of AUDIO.length bytes.
        server.createContext("/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 frees the port at once between tests.
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Builds the intent the way a caller would, with the item, folder and sound type as extras
     * under PREFIX.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work at once on the test thread instead of on a worker
        // thread, so it has finished by the next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager hands broadcasts to the main looper, so nothing reaches the
        // receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anItemBecomesTheDefaultSoundOfItsType() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        // A REMOTE item with no folder is fetched from the local server, and TYPE_ALARM decides
        // which default is set.
        setSound(new AudioItem(url, "Bell", "", AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_ALARM);

        // Exactly one success and no error.
        assertEquals("[RINGTONE_SET]", results.toString());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must point at a stored copy whose bytes are exactly those the
        // server sent.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(AUDIO, readAll(in));
        }
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Bell", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // The alarm type decides both the folder the file goes into and which IS_ flags are
            // set.
            assertEquals("Alarms", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            // Only the flag for the requested type is set; the ringtone flag stays 0.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
    }

    /**
     * Reads until the stream reports end, at -1, copying only the n bytes each read returns.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void anItemItCannotReadGivesAnError() {
        // An ASSET item whose file cannot be read from the Radio0 folder must end with ERROR and
        // store nothing.
        setSound(new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET), "Radio0",
                RingtoneManager.TYPE_RINGTONE);
        // No context is registered for /none.wav, so the server answers 404 and the download
        // fails.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/none.wav";
        setSound(new AudioItem(url, "None", "", AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_NOTIFICATION);

        // One ERROR per failed call, in call order, and no RINGTONE_SET.
        assertEquals("[ERROR, ERROR]", results.toString());
        // The failed ringtone call left the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
