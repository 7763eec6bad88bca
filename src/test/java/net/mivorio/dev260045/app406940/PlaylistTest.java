/*
 * Unit tests for Playlist, its PlaylistExpander and PlaylistLoader, and AudioItem. They cover
 * building playlists from station resource arrays and expanding m3u and pls entries fetched from a
 * local HTTP server. They also cover the save and load round trip through a private file, stepping
 * by repeat mode and order, track and playlist identity rules, and surviving a Parcel. Two helpers
 * build playlists: fromResources goes through withTrackResources like a screen, while of() passes
 * every URL with type "remote" so expansion never fetches.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Builds a station's playlist from its arrays, as a screen does when nothing needs expanding. */
    private Playlist fromResources(int files, int titles, int descriptions, int types, String path) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = path;
        expander.playlistId = "Station";
        return expander.withTrackResources(context, files, titles, descriptions, types).build();
    }

    /**
     * Each URL doubles as its title and description. With no arguments, the result is an empty
     * playlist.
     */
    private static Playlist of(String... urls) {
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "remote");
        return new Playlist.PlaylistExpander("Station", null).expand(urls, urls, urls, types).build();
    }

    @Test
    public void stationArraysBecomePlaylistsAndPlaylistFilesNeedExpanding() throws IOException {
        Playlist playlist = fromResources(R.array.Radio77643_track_files, R.array.Radio77643_track_titles,
                R.array.Radio77643_track_descriptions, R.array.Radio77643_track_types, "Radio77643/x");
        assertEquals(2, playlist.size());
        assertEquals("http://127.0.0.1:18765/Radio77643/stream", playlist.getItemUrl(0));
        assertEquals("Radio 77643", playlist.getItem(0).title);
        assertEquals("Live stream", playlist.getItem(0).description);
        assertTrue(playlist.getItem(0).type.isLiveStream());
        // The first item is a live stream and the second is downloadable, as typed in that
        // station's arrays.
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Station", playlist.playlistId);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

        // The bundled track opens as the screens open it: folder + "/" + url.
        Playlist withAsset = fromResources(R.array.Radio254427_track_files, R.array.Radio254427_track_titles,
                R.array.Radio254427_track_descriptions, R.array.Radio254427_track_types,
                "Radio254427/radio_playlist_406940_260045_254427");
        AudioItem asset = withAsset.getItem(1);
        assertTrue(asset.isLocalAsset());
        assertFalse(asset.shouldShareUrl());
        assertTrue(withAsset.getItem(0).shouldShareUrl());
        // Opening folder + "/" + url as an asset proves that the bundled track's path resolves;
        // open throws IOException if it does not.
        context.getAssets().open(withAsset.folder + "/" + asset.url).close();

        // Only station 187499's arrays count as expandable; the other two stations' arrays need no
        // expansion.
        assertTrue(Playlist.isExpandable(context, R.array.Radio187499_track_types, R.array.Radio187499_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio77643_track_types, R.array.Radio77643_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio254427_track_types, R.array.Radio254427_track_files));
    }

    @Test
    public void expansionFetchesM3uAndPlsOverHttp() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The m3u body holds a comment, an EXTINF line, an absolute URL ending in CRLF and a
            // relative "b". The results show the CR trimmed and "b" resolved against the
            // playlist's directory, giving "…/Radio187499/b".
            String body = path.equals("/Radio187499/playlist.m3u") ? "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:18765/a\r\nb\n"
                    : path.equals("/Radio187501/playlist.pls") ? "[playlist]\nFile1=http://127.0.0.1:18765/c\nTitle1=C\nNumberOfEntries=1\n" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get a 404 with content length -1, meaning no body is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            Resources res = context.getResources();
            String m3u = res.getStringArray(R.array.Radio187499_track_files)[0];
            String pls = res.getStringArray(R.array.Radio187501_track_files)[0];
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio187499", "folder");
            // Types are matched regardless of case ("playlist", "PLAYLIST"). Two m3u entries, one
            // pls entry and the direct URL make 4 items in source order.
            Playlist playlist = expander.expand(new String[] {m3u, pls, "http://127.0.0.1:18765/d"},
                    new String[] {"M", "P", "D"}, new String[] {"m", "p", "d"},
                    new String[] {"playlist", "PLAYLIST", "live"}).build();
            // Once build returns, the expander is in none of these states.
            assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());
            assertEquals(4, playlist.size());
            assertEquals("http://127.0.0.1:18765/a", playlist.getItemUrl(0));
            assertEquals("http://127.0.0.1:18765/Radio187499/b", playlist.getItemUrl(1));
            assertEquals("http://127.0.0.1:18765/c", playlist.getItemUrl(2));
            assertEquals("http://127.0.0.1:18765/d", playlist.getItemUrl(3));
            // The second m3u entry takes the source entry's title "M", and the pls entry takes the
            // source description "p".
            assertEquals("M", playlist.getItem(1).title);
            assertEquals("p", playlist.getItem(2).description);
            assertTrue(playlist.getItem(2).type.isLiveStream());
            assertEquals("Radio187499", playlist.playlistId);
            assertEquals("folder", playlist.folder);

            // A fetch that fails gives no playlist; a cancelled expansion reports it.
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Radio187499", "folder");
            String[] one = {"http://127.0.0.1:18765/missing.m3u"};
            // A 404 on the only playlist URL makes build return null without marking the expander
            // cancelled.
            assertNull(failing.expand(one, one, one, new String[] {"playlist"}).build());
            assertFalse(failing.isCancelled());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Radio187499", "folder");
            cancelled.cancel();
            // cancel() before expand makes build return null and leaves the expander reporting
            // cancelled.
            assertNull(cancelled.expand(new String[] {m3u}, one, one, new String[] {"playlist"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistLoadsEqualAndBadFilesAreTold() throws IOException {
        Playlist playlist = fromResources(R.array.Radio254427_track_files, R.array.Radio254427_track_titles,
                R.array.Radio254427_track_descriptions, R.array.Radio254427_track_types, "Radio254427/p");
        // A field not in the resource arrays, set so the round trip covers it.
        playlist.getItem(0).artist = "Band";
        // The save time is bracketed by these two clock reads, and the loader's timestamp must
        // fall within them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio254427_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new loader reports pending until load runs.
        assertTrue(loader.isPending());
        loader.load(context, "Radio254427_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        // The save time read back is what the managers' staleness check measures the age from.
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.readPlaylist(context);
        assertEquals(playlist.playlistId, loaded.playlistId);
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem a = playlist.getItem(i);
            AudioItem b = loaded.getItem(i);
            assertTrue(a.isSameTrack(b));
            // Four fields compared as one string; a null field shows as "null" on both sides.
            assertEquals(a.title + a.description + a.artist + a.year, b.title + b.description + b.artist + b.year);
        }

        try {
            // A missing file throws FileNotFoundException, the case a manager reports as
            // NOT_FOUND.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException e) {
            // NOT_FOUND
        }
        // Malformed JSON must throw an IOException that is not a FileNotFoundException, and leave
        // the loader marked as failed.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            assertTrue(bad.hasFailed()); // ERROR_LOADING
        }

        // A loader cancelled by the manager reads nothing.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // State is set directly, so load returns without reading and timestamp stays at 0.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Radio254427_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndOrder() {
        Playlist playlist = of("a", "b", "c");
        // SEQUENTIAL, repeat OFF: steps on and stops at the ends.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // From index 0, two manual steps reach 2. At the last index with repeat OFF an automatic
        // step returns false and the index stays.
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // From 2, three previous calls go 1, 0, 0: previous never goes below index 0.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps; ONE_TRACK replays on an automatic advance only.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 0 on an automatic step, but a manual step still moves to 1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // SHUFFLE always lands on another track.
        playlist.playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
        // With three tracks, 20 shuffled steps each land on a valid index different from the one
        // before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }

        // Out-of-range indexes are refused.
        playlist.setCurrentIndex(1);
        // Index 3 is one past the end of a 3-item playlist, so it is ignored and 1 remains
        // current.
        playlist.setCurrentIndex(3);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(3) || playlist.isValidIndex(-1) || playlist.isCurrentIndex(-1));
        assertTrue(playlist.isCurrentIndex(1));
        assertNull(playlist.getItem(3));
        Playlist empty = of();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void sameTrackAndSamePlaylistRules() {
        Playlist playlist = of("a", "b");
        Playlist reloaded = of("a", "b");
        AudioItem b = reloaded.getItem(1);
        // indexOf matches an item from another playlist instance by track identity, not by
        // reference.
        assertEquals(1, playlist.indexOf(b));
        assertEquals(1, playlist.indexOfUrl("b"));
        assertEquals(-1, playlist.indexOfUrl("x"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.areSameTrack(playlist.getItem(1), b));
        assertFalse(AudioItem.areSameTrack(playlist.getItem(1), null) || AudioItem.areSameTrack(null, b));
        assertFalse(playlist.getItem(0).isSameTrack(AudioItem.empty()));
        // isSamePlaylist compares content, while isSameInstance is true only for the very same
        // object.
        assertTrue(playlist.isSamePlaylist(reloaded));
        assertFalse(playlist.isSamePlaylist(null));
        assertTrue(playlist.isSameInstance(playlist));
        assertFalse(playlist.isSameInstance(reloaded));
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = of("http://127.0.0.1:18765/a").getItem(0);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class, so readParcelable needs a class loader that can find
        // AudioItem.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotNull(copy);
        assertTrue(copy.isSameTrack(item));
        // artist was never set, so the expected string ends in "null" from concatenating a null.
        assertEquals(item.title + item.description + "Album" + null, copy.title + copy.description + copy.album + copy.artist);
    }
}
