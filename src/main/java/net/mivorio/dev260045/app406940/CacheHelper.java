/*
 * Declares no members of its own beyond the nested listener, which is told a track key and its new
 * cache state.
 */
package net.mivorio.dev260045.app406940;

/**
 * What the station screens hold of the download cache (AudioCacheService implements it), and the
 * listener an AudioCacheMap tells about status changes.
 */
public interface CacheHelper {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
