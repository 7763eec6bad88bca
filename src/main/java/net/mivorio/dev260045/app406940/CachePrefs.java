/*
 * Static checks that read the external storage state fresh on every call, so a volume that is
 * removed or remounted is seen at once. Reading needs only a mounted volume, read-only included,
 * while writing needs one mounted read-write.
 */
package net.mivorio.dev260045.app406940;

import android.os.Environment;

/**
 * The conditions the download cache works under. No Context reaches here, so both read the state
 * of the external storage that holds the cache directory (AudioCacheMap.getDirectory()).
 */
public final class CachePrefs {
    /**
     * Holds only static methods and is never instantiated.
     */
    private CachePrefs() {
    }

    /**
     * Cached files can be read: the storage is mounted, writable or not.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Files may be downloaded into the cache or deleted from it: the storage is mounted writable.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
