/*
 * An IntentService worker that runs in the foreground while it writes a registered AudioCacheMap
 * to private storage, then broadcasts the outcome with the file name echoed. It only reads the map
 * AudioCacheService registered under that name and never changes the registry.
 * showForegroundNotification is shared with AudioCacheUpdater, which passes its own notification
 * id.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a cache file name to that file
 * in the app's private files, and answers SAVED, CANCELLED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so a foreground notification (on AudioCacheService's
     * "audio_cache" channel) must go up at once; the id differs from the download notification.
     */
    static void showForegroundNotification(Service service, int id) {
        // The channel is not created here, so AudioCacheService has to have created "audio_cache"
        // before this runs on Android O and later.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onDestroy() {
        // Work still running when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Raised first for every intent, before any file work, so the foreground requirement of
        // startForegroundService is met.
        showForegroundNotification(this, R.id.audio_cache_saver_notification);
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // With no map registered there is nothing to write: the result is ERROR and the file is
        // left untouched.
        if (map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's contents, and try-with-resources closes the stream
            // before the broadcast is sent.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Cancellation overrides both SAVED and ERROR.
        if (cancelled) {
            result = "CANCELLED";
        }
        // true also removes the notification, so each intent raises and lowers it around its own
        // work.
        stopForeground(true);

        Intent event = new Intent("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
