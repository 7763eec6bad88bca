/*
 * A plain mutable record whose public fields are written directly. The copy constructor takes a
 * field-by-field snapshot, so changing the copy leaves the source unchanged.
 */
package net.mivorio.dev260045.app406940;

/**
 * One entry of an AudioCacheMap: the state of a track in the cache, whether its file is on disk,
 * the stored path of that file (resolved by AudioCacheMap.getFilePath) and its size value.
 */
public class CacheItem {
    /**
     * The constant names travel in the STATUS_CHANGE broadcast and in saved cache files.
     */
    public enum CacheState {
        /**
         * Values are stored by constant name, so renaming or removing a constant changes what
         * older saved names map to.
         */
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * A new item has state NONE, downloaded false, an empty path and size 0; empty() hands out
     * exactly this.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Independent of state: stays true while the player changes the state, until the file is
     * found missing or deleted.
     */
    public boolean downloaded;
    public String filePath = "";
    public int size;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        filePath = other.filePath;
        size = other.size;
    }

    /**
     * A fresh "no entry" item, never null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
