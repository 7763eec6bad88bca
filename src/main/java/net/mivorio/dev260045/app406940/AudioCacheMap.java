/*
 * Holds one cache file's entries keyed by source uri, writes them to a flat JSON object and reads
 * them back, and picks file names under the app's external audio_cache directory. Readers take the
 * object's lock and hand out CacheItem copies, so callers never hold a live item. Writers change
 * items under the lock and call statusListener only after leaving it, so a listener can call back
 * into the map or block without holding it. readFrom builds maps with no listeners, so whoever
 * takes such a map must set them.
 */
package net.mivorio.dev260045.app406940;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of one cache file: source uri (the key) to CacheItem. Touched from the main thread,
 * the saver/loader/updater workers and the screens' background tasks, so every access locks the
 * map; listeners are called after the lock is released.
 */
public class AudioCacheMap {
    /**
     * Shared placeholder, compared by identity; never written to.
     */
    static final AudioCacheMap empty = new AudioCacheMap(null);

    /**
     * Receives the entry's key, its file path and whether deleting that file worked.
     */
    public interface CacheMapListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Both listener fields are package-visible and unsynchronised; notifyChanged reads
     * statusListener once into a local, so a concurrent reset to null cannot lead to a call on
     * null.
     */
    CacheHelper.StatusListener statusListener;
    CacheMapListener deleteListener;

    /**
     * Guarded by this object's lock; items leave the class only as copies.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's directory on external storage; no Context reaches the map, so it is computed from
     * the storage root.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev260045.app406940/files/audio_cache").getAbsolutePath();
    }

    /**
     * Copies every item of other into this map, other's items winning; no listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is snapshotted under its own lock before this lock is taken, so two maps are never
        // locked at once; the items are copies, so later changes to other do not show here.
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Deep-copies every item so the result can be iterated or kept outside the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * The map holds an item for key, in any state.
     */
    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * An item exists for key and has a stored path.
     */
    public synchronized boolean hasEntry(String key) {
        // An empty path counts as no entry, the same as a missing item.
        CacheItem item = (key != null ? items.get(key) : null);
        return item != null && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Creates the item when missing; tells statusListener when the state changes.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                // A new item starts with whatever CacheItem's constructor gives it; only the state
                // is set here.
                item = new CacheItem();
                items.put(key, item);
            }
            // Setting the state an item already has is silent, so QUEUED followed by QUEUED
            // notifies at most once.
            changed = (item.state != state);
            item.state = state;
        }
        if (changed) {
            notifyChanged(key, state);
        }
    }

    /**
     * The setters below change only existing items, and report a change with the current state,
     * since a status change is what gets the map saved.
     */
    public void setDownloaded(String key, boolean downloaded) {
        // A null state means nothing changed, and notifyChanged ignores it, so an unknown key or
        // an equal value produces no call.
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = (key != null ? items.get(key) : null);
            if (item != null && item.downloaded != downloaded) {
                item.downloaded = downloaded;
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    public void setSize(String key, int size) {
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = (key != null ? items.get(key) : null);
            if (item != null && item.size != size) {
                item.size = size;
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = (key != null ? items.get(key) : null);
            // A null path is ignored, so this setter can never clear a stored path.
            if (item != null && path != null && !path.equals(item.filePath)) {
                item.filePath = path;
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        CacheHelper.StatusListener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes a key or a stored path. A key with an item gives that item's path; a stored path is
     * taken as is when absolute, else inside getDirectory(). Never null: "" when there is no path.
     */
    public String getFilePath(String keyOrName) {
        // Example: a key stored with "a.mp3" gives getDirectory() + "/a.mp3", while a stored
        // "/sdcard/x.mp3" is absolute and comes back unchanged.
        String path = keyOrName;
        synchronized (this) {
            CacheItem item = (keyOrName != null ? items.get(keyOrName) : null);
            if (item != null) {
                path = item.filePath;
            }
        }
        if (path == null || path.length() <= 0) {
            return "";
        }
        // The lock is released before the path is resolved and the directory computed.
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(getDirectory(), path)).getAbsolutePath();
    }

    /**
     * A file name for key inside getDirectory(), from the url's last segment, numbered when a
     * file or another entry already uses it. The result is stored relative to the directory.
     */
    public synchronized String allocatePath(String key) {
        // guessFileName derives a name from the url; the split below keeps everything after the
        // last dot as the extension, so "song.mp3" becomes "song-1.mp3", then "song-2.mp3", and
        // ".hidden", whose dot is at 0, numbers as ".hidden-1".
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        String candidate = name;
        // Holding the lock across the loop keeps this map's entries still while names are checked;
        // the name only counts as taken once the caller records it with setPath.
        for (int n = 1; isPathUsed(key, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isPathUsed(String key, String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so allocating again for the same key can return the
            // name it already has.
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the items as one JSON object keyed by uri.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Works on a snapshot, so the lock is not held while the JSON is built or written.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                // JSONObject.put with a null value removes the field, and readFrom then falls back
                // to "".
                value.put("filePath", item.filePath);
                value.put("downloaded", item.downloaded);
                value.put("state", item.state.name());
                value.put("size", item.size);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Only a flush happens here; the caller owns the stream and closes it.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads what writeTo wrote into a new map with no listeners. No download survives the
     * process, so an item saved as DOWNLOADING comes back QUEUED.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads to the end of the stream; the test stops both on -1 and on a read that returns 0
        // bytes.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filePath = value.optString("filePath", "");
                item.downloaded = value.optBoolean("downloaded", false);
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // malformed JSON, becomes an IOException, so the whole file fails rather than one
                // entry.
                item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.size = value.optInt("size", 0);
                // Writing the field directly skips the lock because the new map is not shared yet.
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
