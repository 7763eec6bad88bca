/*
 * An IntentService worker that loads a saved cache file on its own worker thread and publishes the
 * result through AudioCacheService's registry. The registry entry is made before the broadcast
 * goes out, so a receiver of LOADED can fetch the map at once. The broadcast action is the fixed
 * prefix followed by the result word.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under the file name, and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR by local broadcast, each echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Work still running when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", false);
        AudioCacheMap map = null;
        String result;
        // A missing file is kept apart from a failed read; readFrom wraps bad JSON in an
        // IOException, so a corrupt file also ends as ERROR.
        try (InputStream in = openFileInput(fileName)) {
            map = AudioCacheMap.readFrom(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Cancellation overrides any other result, and a map that was read before the cancellation
        // is then dropped rather than registered.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            // The service takes the map from the registry when LOADED arrives.
            AudioCacheService.putCache(fileName, map);
        }

        Intent event = new Intent("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        // MERGE_AND_DELETE falls back to false when the request left it out, and is echoed with
        // that value.
        event.putExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
