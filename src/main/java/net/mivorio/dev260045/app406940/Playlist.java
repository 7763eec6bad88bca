/*
 * Holds tracks in a list with a current index, and moves between them according to order and
 * repeat mode. Two helpers feed it. PlaylistExpander collects AudioItems from a station's arrays,
 * fetching .pls and .m3u files over HTTP, and produces the playlist with build. PlaylistLoader
 * writes a playlist as JSON into private storage and reads it back. Both helpers carry a
 * LoaderState that another thread may set to CANCELLED, and once it is CANCELLED their own steps
 * never change it again.
 */
package net.mivorio.dev260045.app406940;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a current index, an order and a repeat mode. Screens build it
 * from their resource arrays with PlaylistExpander; the playlist managers expand playlist-file
 * entries into their streams and keep the result in a private file through PlaylistLoader.
 */
public class Playlist {

    /**
     * Read only by advance. ONE_TRACK holds an automatic advance on the current track, and
     * ALL_TRACKS lets a sequential advance wrap from the last track to the first.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE takes effect only with two or more tracks; a one-track list advances sequentially.
     */
    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum BuildMode {
        AUTOMATIC
    }

    /** MANUAL for the user's next button, AUTOMATIC when the service reaches a track's end. */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** The owning screen's class name; playlists with the same id are the same logical list. */
    public final String playlistId;
    /** The folder bundled assets sit in, as the screens' path key "RadioN/radio_playlist_…". */
    public final String folder;
    /**
     * Copied from the expander by build. They are not part of the saved file, so a loaded playlist
     * starts as SEQUENTIAL with OFF.
     */
    public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player state copied from the service; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given rather than copying it, which is why build passes
     * it a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index. It starts at 0 for a non-empty list.
     */
    private int currentIndex;
    private final Random random = new Random();

    Playlist(String playlistId, String folder, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether any entry of a station's arrays is a playlist file that must be expanded before
     * it can be played.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // The arrays are walked in parallel up to the shorter one. A PLAYLIST entry whose file
        // string is empty does not count.
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 means the playlist has no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; any other value is ignored. */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, setCurrentIndex(5) keeps the old index, while
        // setCurrentIndex(-1) clears the current track.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the item: the same object first, then the same track; -1 when absent. */
    public int indexOf(AudioItem item) {
        // The loop runs only when the equals-based lookup found nothing, and it stops at the first
        // item that is the same track.
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive string match; the first match wins.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. An automatic advance under ONE_TRACK stays on the track; SHUFFLE
     * picks another track at random; SEQUENTIAL steps on and wraps to the first track only under
     * ALL_TRACKS. Returns false, leaving the index alone, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // The currentIndex check lets a list with no current track still move to one under
        // ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next;
        // Picks among the other size-1 tracks. With 5 tracks and current 2, nextInt(4) gives 0 to
        // 3, and 2 and 3 shift to 3 and 4, so the current track is never picked twice in a row.
        // Repeat mode is not consulted here, so a shuffled list never ends.
        if (playlistOrder == PlaylistOrder.SHUFFLE && size > 1) {
            next = random.nextInt(size - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else {
            // From -1 this lands on 0. With 3 tracks at index 2, next is 3: OFF, or a manual
            // advance under ONE_TRACK, returns false, while ALL_TRACKS wraps to 0.
            next = currentIndex + 1;
            if (next >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before the current one, not below the first. */
    public void previous() {
        // There is no wrap: at 0 or -1 nothing changes.
        if (currentIndex > 0) {
            currentIndex--;
        }
    }

    /** Whether o is this very object. */
    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /** Whether other is the same logical playlist: the ids, the owners' class names, are equal. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Builds a playlist. Screens set path, id, mode and order and add their resource arrays; the
     * playlist managers expand the arrays, fetching each playlist-file entry and replacing it by
     * the streams it lists. expand runs on a worker thread and cancel may come from another.
     */
    public static class PlaylistExpander {

        /** The storage path key "RadioN/radio_playlist_…"; it becomes the playlist's folder. */
        public String path;
        /**
         * This becomes the playlist's id. The Context constructor leaves it null until a screen
         * sets it, and a null id never matches in isSamePlaylist.
         */
        public String playlistId;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Fills up across withTrackResources and expand calls in call order. build copies it, so
         * later additions do not reach a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel written on another thread is seen by the expand loop at its next
         * check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A builder for the screen given. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for the playlist with this id and folder. */
        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.path = folder;
        }

        /** Adds the tracks of a station's four parallel arrays as they are, with no network. */
        public PlaylistExpander withTrackResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
            // The loop runs over files. The other three arrays must be at least as long, or the
            // lookup throws ArrayIndexOutOfBoundsException. PLAYLIST entries are kept here
            // unexpanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, replacing each playlist-file entry by its streams,
         * which keep the entry's title and description. A fetch that fails marks the expansion
         * failed, and build then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A builder that is already cancelled adds nothing, and build then returns null.
            if (!setState(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                // The cancel check runs once per entry, so a fetch already under way finishes, up
                // to its timeouts, before the loop stops.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        for (String url : fetchEntries(files[i])) {
                            // Each URL becomes a LIVE item carrying the entry's title and
                            // description, so a file listing 3 streams adds 3 items.
                            items.add(new AudioItem(url, titles[i], descriptions[i], AudioItem.TrackType.LIVE));
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Ignored after a cancel, so CANCELLED survives to build.
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** The playlist built, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A FAILED or CANCELLED builder gives null. PENDING, RUNNING and FINISHED all build
            // from what has been collected, so a builder fed only through withTrackResources
            // builds even though it is still PENDING.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, path, new ArrayList<>(items));
            playlist.playlistOrder = playlistOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // Written without the lock. Any later setState then refuses to change the state.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Sets the state unless a cancel has come first. */
        private synchronized boolean setState(PlaylistLoader.LoaderState newState) {
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * The stream URLs a .pls ("FileN=" lines) or .m3u (lines not starting with '#') file
         * lists, in order, resolved against the file's URL.
         */
        private static List<String> fetchEntries(String playlistUrl) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Connecting and reading may each take up to 15 seconds before an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String text;
            try {
                // Only 200 is accepted; any other status fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                text = readText(connection.getInputStream());
            } finally {
                // Runs even when the status check throws, so the connection is released on failure
                // as well.
                connection.disconnect();
            }
            // The format is decided by the content, not by the URL: text whose trimmed start is
            // "[playlist]" in any case is PLS, and anything else is read as M3U.
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            List<String> urls = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                        urls.add(new URL(base, line.substring(equals + 1).trim()).toString());
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    urls.add(new URL(base, line).toString());
                }
            }
            // An empty result fails the whole expansion just as a network error does.
            if (urls.isEmpty()) {
                throw new IOException("No entries in " + playlistUrl);
            }
            return urls;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage. Loading
     * is two steps: load reads the file and its save time (timestamp), readPlaylist makes the
     * playlist. A missing file raises FileNotFoundException, an unreadable one IOException.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set only by the saving constructor; json is set only by load.
         */
        private Playlist playlist;
        private JSONObject json;

        /** A loader for loading. */
        public PlaylistLoader() {
        }

        /** A loader for saving the playlist given. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once without reading or throwing.
            if (!setState(LoaderState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(readText(in));
                // The timestamp key is required: a file without it raises JSONException and so
                // counts as unreadable.
                timestamp = json.getLong("timestamp");
                // If a cancel came during the read, json and timestamp are still set but the state
                // stays CANCELLED.
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException and passes through unchanged, so callers
                // can still tell a missing file from an unreadable one.
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Requires a load that finished first, because it reads the json that load kept.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.getString("title"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    // Optional keys: an absent key and a JSON null both read back as null.
                    item.artist = optString(o, "artist");
                    item.album = optString(o, "album");
                    item.year = optString(o, "year");
                    item.genre = optString(o, "genre");
                    items.add(item);
                }
                // The new playlist starts at index 0, or -1 when the file holds no items.
                return new Playlist(optString(json, "playlistId"), optString(json, "folder"), items);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // The return value is not checked: a cancel does not stop a save, it only keeps the
            // state CANCELLED. The loader must have been built with the saving constructor.
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                // url, title, description and type are the keys readPlaylist requires when
                // loading; the other four are optional there.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("genre", item.genre));
                }
                JSONObject file = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("folder", playlist.folder)
                        .put("items", array);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Sets the state unless a cancel has come first. */
        private synchronized boolean setState(LoaderState newState) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /** A JSON string, or null where the key is absent or null. */
        private static String optString(JSONObject o, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null value.
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Reads to the end of the stream and decodes everything at once as UTF-8, so a multibyte
     * character split across two reads still decodes whole. The stream is not closed here.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
