/*
 * An IntentService worker, run in the foreground, that marks one key as downloaded at a given path
 * in a named cache file and rewrites that file. It prefers the live map from AudioCacheService's
 * registry, falls back to reading the file, and starts an empty map when the file does not exist.
 * The result broadcast copies every extra of the request, so receivers get the file name, key and
 * path back.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in a cache file other than the one in use
 * (AUDIO_CACHE_FILENAME) and writes that file; answers SAVED, CANCELLED or ERROR by local
 * broadcast carrying the request's extras as they came.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        // Work still running when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this, R.id.audio_cache_updater_notification);
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.PATH");
        String result = "SAVED";
        try {
            // A map registered under the name is updated itself, or a later save of it would
            // overwrite the change; else the file is read, or a new map started when absent.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The order matters: setStatus creates the item when it is missing, while setPath and
            // setDownloaded change only existing items, so they have to come after it.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Any IOException, from reading bad JSON or from writing, gives ERROR; only a missing
            // file on the read is tolerated.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // Cancellation overrides both SAVED and ERROR.
        if (cancelled) {
            result = "CANCELLED";
        }
        stopForeground(true);

        Intent event = new Intent("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
