/*
 * Runs an Android service that keeps one active audio cache map, keyed by cache file name, and
 * starts downloads, loads and saves of those maps through other services, reporting each outcome
 * as a local broadcast. Commands arrive through onStartCommand or from bound callers (download,
 * switchCache, loadAndMerge, deleteItem). The work goes to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, and their result broadcasts come back to four inner
 * receivers registered in onCreate. Shared state is the static caches map, the current cache and
 * currentFile, the loadingFile/savingFile/queuedFile markers, and the lastChangeTime/lastSaveTime
 * pair that decides whether a save is due. activeCount counts foreground requests, so the download
 * notification is removed only when the last one ends.
 */
package net.mivorio.dev260045.app406940;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-item accessors at the end of the class delegate to the current map. They return neutral
 * values once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Assigned in onCreate. Every broadcast and receiver registration in this class goes through
     * it, so nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service in the process and read by getCache
     * from other classes. It stays null until the first putCache. ConcurrentHashMap rejects null
     * keys and values, which is why putCache filters out empty names and turns a null map into a
     * removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set as the delete listener on each map this service makes current. It turns a map's delete
     * result into either a DELETED broadcast or an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.CacheMapListener cacheCallback = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built without a status listener. onCreate attaches internalListener to it, so status changes
     * made before onCreate are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Registers a map under a file name, or removes the name when the map is null. For example,
     * putCache("a", null) drops "a", and putCache("", m) does nothing.
     */
    public static void putCache(String file, AudioCacheMap cache) {

        if (file == null || file.length() <= 0) {
            return;
        }

        // Created lazily, so callers that only read before any put see a null map and get null
        // back from getCache.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches == null) {
            return;
        }

        if (cache != null) {
            caches.put(file, cache);
        } else {
            caches.remove(file);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(String file) {
        return (file != null && file.length() > 0 && caches != null ? caches.get(file) : null);
    }

    /**
     * currentFile is the name of the active map, and "" means none is selected yet. switchCache
     * treats "" as a first selection and merges into the target.
     */
    private String currentFile = "";
    /**
     * A name waiting for a load. loadFile clears it when it starts that name, and the saver
     * receiver starts it once a save finishes.
     */
    private String queuedFile = "";
    /**
     * loadingFile and savingFile hold the name of the load or save in flight, and a second request
     * for the same name is dropped. onCreate and the receivers reset them to "".
     */
    private String loadingFile;
    private String savingFile;

    /**
     * Saves currentFile only when a status change is newer than the last confirmed save. It runs
     * when the active download count drops to zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    /**
     * The receivers are created and registered once in onCreate, then unregistered and set to null
     * in onDestroy. Null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When set, each status change is forwarded to it after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheHelper.StatusListener listener;

    /**
     * Attached as statusListener to whichever map is current. Each change stamps lastChangeTime,
     * so hasUnsavedChanges becomes true, then broadcasts the state's enum name together with the
     * key.
     */
    private CacheHelper.StatusListener internalListener = new CacheHelper.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.STATUS", newState.name());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Compares timestamps. With lastChangeTime 1000 and lastSaveTime 900 a save is due. A save
     * that starts at 2000 sets lastSaveTime to 2000 on SAVED, so a change at 2500 made while it
     * ran still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Ignores an empty name or a null map, and drops a request for the name already being saved.
     * Otherwise it registers the map in caches, because the saver intent carries only the name,
     * then records savingFile and the start time that SAVED will copy into lastSaveTime.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        if (fileName.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        savingFile = fileName;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service. savingFile stays set until the saver receiver gets
        // SAVED, CANCELLED or ERROR for this name.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Persists the flag "notfound_<name>" in the private preferences file "AudioCacheService".
     * loadAndMerge reads that flag and stops asking the loader to merge that name. The method is
     * static, so the caller supplies the context.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
        );

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            // apply writes the preference in the background and does not report failure.
            editor.apply();
        }
    }

    /**
     * With no map registered under the name, it creates an empty map, registers it and starts a
     * load, whose LOADED result later calls switchTo again. With a registered map, it rewires the
     * listeners to this service and, when allowCopy is set, merges the previous current map into
     * it.
     */
    private void switchTo(String fileName, boolean allowCopy) {
        AudioCacheMap existing = getCache(fileName);

        if (existing == null) {
            cache = new AudioCacheMap(cacheCallback);
            cache.statusListener = internalListener;
            putCache(fileName, cache);
            loadFile(fileName);
        } else {
            existing.deleteListener = cacheCallback;
            existing.statusListener = internalListener;
            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if (allowCopy && cache != null && existing != cache) {
                existing.mergeFrom(cache);
            }
            cache = existing;
        }

        // Set after both branches. The loader receiver accepts a non-merge LOADED only for
        // currentFile, so this assignment is what lets the load result be applied.
        currentFile = fileName;
    }

    /**
     * Tells listeners that a uri now has a file at path. It is used both for direct downloads and
     * for results that come back from the updater.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops empty names and repeats of the name already being loaded. It records loadingFile
     * before starting AudioCacheLoader, and clears queuedFile if that name was waiting.
     */
    void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * lastChangeTime is stamped by status changes, loads and merges. lastSaveTime and
     * saveStartTime follow the save cycle described at hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * The number of outstanding foreground requests made by download(). Every decrement in this
     * class clamps it at zero and calls stopForeground on reaching zero.
     */
    private int activeCount;
    /**
     * Built once and reused, so progress updates only change the text and bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Uses channel "audio_cache", which onCreate creates on Android O and later. It is ongoing and
     * alerts only once, so repeated progress notify calls do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message to report.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uris handed to FileDownloader, or reported as DOWNLOADING for the current context. The set
     * is reset to null when it empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a uri that is already present changes nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null uri or when nothing is pending. download() uses this to return true without
     * a second request.
     */
    boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Handles the five downloader actions. An event is applied when its AUDIO_CACHE_FILENAME extra
     * matches the service's currentFile, or when the uri is already cached in the current map. The
     * local currentFile shadows the field, which is reached through AudioCacheService.this.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String currentFile = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events depend on cache.isCached alone.
            boolean matchesCurrent = (currentFile != null && currentFile.equals(AudioCacheService.this.currentFile));

            if ("net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
                // Marks the item as downloading, adds it to pending so later terminal events count
                // as active, and rebroadcasts it as an AudioCache DOWNLOADING event with the same
                // uri and path.
                if (uri != null && uri.length() > 0 && (matchesCurrent || cache.isCached(uri))) {
                    String destination = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPending(uri);
                    Intent event = new Intent();
                    event.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.DOWNLOADING");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
                    event.putExtra("net.mivorio.dev260045.app406940.extra.TO_PATH", destination);
                    broadcastManager.sendBroadcast(event);
                }
            }

            if ("net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Here to holds the FROM_URI extra, which is the cache key, and src below holds
                // the TO_PATH extra.
                String to = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
                if (to != null && to.length() > 0) {
                    // An event that does not match the current file but whose uri is cached here
                    // runs this block and also the updater hand-off below.
                    if ((matchesCurrent || cache.isCached(to))) {
                        String src = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.TO_PATH");
                        cache.setDownloaded(to, true);
                        cache.setStatus(to, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Try to start playback
                            PendingIntent playback = intent.getParcelableExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent is ignored, so the bookkeeping below still
                            // runs.
                            if (playback != null) {
                                try {
                                    playback.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Well, we tried...
                                }
                            }
                        }
                        // Computed before the removal below, since isPending would be false
                        // afterwards.
                        boolean active = (matchesCurrent || isPending(to));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(to);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(to, src);
                        // Only active downloads lower the count. For example, 2 becomes 1 and the
                        // notification stays, while 1 becomes 0, which saves if changed and
                        // removes the foreground notification.
                        if (active) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file. AudioCacheUpdater is asked to
                    // record it in that file, using the file name from the event.
                    if (!matchesCurrent) {
                        final String srcFileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.TO_PATH");
                        // This is the event's AUDIO_CACHE_FILENAME, not the service field.
                        final String cacheFileName = currentFile;
                        // These returns end onReceive, and no later action check could match a
                        // DOWNLOADED event anyway.
                        if (cacheFileName == null || cacheFileName.isEmpty()) {
                            return;
                        }
                        if (to == null || to.isEmpty()) {
                            return;
                        }
                        if (srcFileName == null || srcFileName.isEmpty()) {
                            return;
                        }

                        final Intent updater = new Intent("net.mivorio.dev260045.app406940.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all of the downloader's extras, including any autoplay ones,
                            // then overrides the file name, key and path.
                            updater.putExtras(intent.getExtras());
                        }

                        updater.putExtra("net.mivorio.dev260045.app406940.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updater.putExtra("net.mivorio.dev260045.app406940.extra.KEY", to);
                        updater.putExtra("net.mivorio.dev260045.app406940.extra.PATH", srcFileName);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }

            // Updates the shared foreground notification with the file name and byte counts.
            if ("net.mivorio.dev260045.app406940.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (matchesCurrent || cache.isCached(uri))) {
                    long progress = intent.getLongExtra("net.mivorio.dev260045.app406940.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev260045.app406940.extra.TOTAL_BYTES", 0);
                    String name = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.TO_PATH");
                    if (name == null) {
                        name = "";
                    } else {
                        // Keeps only the last path segment. "/data/a/song.mp3" becomes "song.mp3".
                        // A backslash is tried when there is no slash, and a name with neither
                        // separator is shown whole.
                        int pos = name.lastIndexOf('/');
                        if (pos < 0) {
                            pos = name.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            name = name.substring(pos + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Records the cancellation on the item. Only active downloads leave pending and lower
            // the foreground count.
            if ("net.mivorio.dev260045.app406940.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (matchesCurrent || cache.isCached(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    boolean active = (matchesCurrent || isPending(uri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // A downloader message is sent in the FILE extra of an ERROR broadcast. Without one,
            // broadcastError sends an empty FILE.
            if ("net.mivorio.dev260045.app406940.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (matchesCurrent || cache.isCached(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent event = new Intent();
                        event.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.ERROR");
                        event.addCategory(Intent.CATEGORY_DEFAULT);
                        event.putExtra("net.mivorio.dev260045.app406940.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(event);
                    } else {
                        broadcastError();
                    }
                    // Same accounting as cancellation: the uri leaves pending, and the last active
                    // request saves and leaves the foreground.
                    boolean active = (matchesCurrent || isPending(uri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces that a cache file has been loaded or merged. Only the loader receiver calls it.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save, using the same FILENAME extra as LOADED.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed download for a key and its old path. It is reached from both cacheCallback
     * and deleteItem.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the text in ERROR_MESSAGE and the key in FILE.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results for savingFile, so a late result for another name is ignored. Every
     * outcome clears savingFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Uses the time the save started, not now, so changes made during the save
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent event = new Intent();
                    event.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.SAVED");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(event);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // loadFile already clears queuedFile when it starts it. This reset also
                        // clears it when loadFile dropped the name because it was already loading.
                        queuedFile = "";
                    }
                }
            }

            if ("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED carrying MERGE_AND_DELETE comes from loadAndMerge. A LOADED without it comes from
     * loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        boolean deleted = false;
                        // A merge applies only to a name other than currentFile whose map is
                        // registered in caches. Otherwise deleted stays false and nothing is
                        // broadcast.
                        if (!fileName.equals(currentFile) && fileName.length() > 0) {
                            AudioCacheMap other = getCache(fileName);
                            if (other != null) {
                                if (other != null) {
                                    other.deleteListener = cacheCallback;
                                    other.statusListener = internalListener;
                                    if (other != cache && cache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current.
                                        other.mergeFrom(cache);
                                    }
                                    cache = other;
                                    // Registered under currentFile, so the merged map now serves
                                    // the current name. The old name is removed from caches below.
                                    AudioCacheService.putCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background, and its
                                // result is ignored.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask delete = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // Don't care
                                                }
                                            }
                                    );
                                    delete.execute(filePath);
                                }
                                // The merged name is flagged, so loadAndMerge never asks for it
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }

                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // contents under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its name is still current. A result for
                        // a name that was switched away from only clears loadingFile.
                        if (fileName.equals(currentFile)) {
                            // allowCopy true merges the map that was current into the registered
                            // map, unless they are the same object.
                            switchTo(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }

            // Reports a cancelled load only for the name in flight, then frees loadingFile.
            if ("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // A missing file ends a plain load with a generic error, but only when the name
            // matches loadingFile.
            if ("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // If the attempt to merge failed because the cache was missing,
                    // then ensure that we don't try again in the future.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", false);

                // Merge failures are silent and are not flagged, so a later loadAndMerge can try
                // the same name again.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished under another cache file. Only uris still in
     * pendingDownloads affect the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.PATH");

                    // Autoplay runs from the extras this result carries, and a cancelled
                    // PendingIntent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Try to start playback
                        PendingIntent playback = intent.getParcelableExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT");
                        if (playback != null) {
                            try {
                                playback.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Well, we tried...
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a pending uri also leaves the
                    // set and lowers activeCount.
                    boolean active = (isPending(uri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // End the notification
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // A cancelled update only releases the foreground request, and only for a pending uri.
            if ("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean active = (isPending(uri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // End the notification
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // Handled the same way as a cancellation. No error broadcast is sent from here.
            if ("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean active = (isPending(uri));
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is set first, because the receiver registrations below use it. The channel
     * is created before any notification is posted on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notifications:
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must match "audio_cache" in getNotificationBuilder. It has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a quiet notification channel that stays hidden on the lockscreen
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or one identical to AudioCacheMap.empty, then attaches
        // internalListener so status changes are broadcast and stamp lastChangeTime.
        if (cache == null || cache == AudioCacheMap.empty) {
            this.cache = new AudioCacheMap(cacheCallback);
        }
        cache.statusListener = internalListener;

        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("net.mivorio.dev260045.app406940.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("net.mivorio.dev260045.app406940.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("net.mivorio.dev260045.app406940.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("net.mivorio.dev260045.app406940.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // savingFile and loadingFile are reset when their receivers are registered, since
                // a result meant for a name left from before could not be matched.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter setDownloadedFilter = new IntentFilter("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.SAVED");
            setDownloadedFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.CANCELLED");
            setDownloadedFilter.addAction("net.mivorio.dev260045.app406940.AudioCacheUpdater.broadcast.ERROR");
            setDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, setDownloadedFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service tears down. The
     * final save hands the map to the saver through the static caches map before cache is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners keeps a map that stays in caches from calling back into this
        // destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Adds nothing to the default behavior.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM only keep the service started. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no name is given.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean changedOnly = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED limits the save to when a change is newer than the last confirmed
            // save. Without it, the save always starts unless that name is already being saved.
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // With no current name this passes "", which loadFile ignores.
                fileName = (currentFile != null && currentFile.length() > 0 ? currentFile : "");
            }
            loadFile(fileName);
        } else if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("net.mivorio.dev260045.app406940.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.FROM_URI");
            deleteItem(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * A download without overwrite or autoplay.
     */
    public boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Starts or reuses a download for uri. Returns true when it is already pending, already on
     * disk, or has been handed to FileDownloader; false when there is no cache or uri, or
     * CachePrefs.isDownloadAllowed() refuses.
     */
    public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the count is raised, so a duplicate request adds no foreground request.
        if (isPending(uri)) {
            return true;
        }

        // Go to the foreground with an empty download notification
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every foreground request is counted; the terminal broadcasts in the three receivers, or
        // an early return below, lower the count and leave the foreground only when it reaches zero.
        activeCount++;
        // The service enters the foreground before any check. Each early return below calls
        // endForegroundRequest to undo this request.
        startForeground(R.id.audio_download_notification, notification);

        if (cache == null || uri == null || uri.length() <= 0) {
            endForegroundRequest();
            return false;
        }

        // Without overwrite, an entry whose file is still on disk is reported as ALREADY_IN_CACHE
        // with status READY. An entry whose file is gone falls through and is downloaded again.
        if (!overwrite && cache.hasEntry(uri)) {
            String filePath = cache.getFilePath(uri);
            File file = new File(filePath);

            if (file.exists()) {
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent event = new Intent();
                event.setAction("net.mivorio.dev260045.app406940.AudioCache.broadcast.ALREADY_IN_CACHE");
                event.addCategory(Intent.CATEGORY_DEFAULT);
                event.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
                event.putExtra("net.mivorio.dev260045.app406940.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(event);
                endForegroundRequest();
                return true;
            }
        }

        if (!CachePrefs.isDownloadAllowed()) {
            endForegroundRequest();
            return false;
        }

        // QUEUED is set before the downloader starts, so cancelDownload can already send a cancel
        // for it.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);

        String dest;

        // The cache directory is created if missing, so the downloader can write the allocated
        // path.
        File root = new File(cache.getDirectory());
        root.mkdirs();
        dest = cache.allocatePath(uri);
        // Stored on the entry, so getFilePath below returns the path just allocated.
        cache.setPath(uri, dest);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("net.mivorio.dev260045.app406940.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", autoplay);
        // Tags the request with currentFile. The receiver uses the tag to apply the result here or
        // to route it to AudioCacheUpdater for another file.
        intent.putExtra("net.mivorio.dev260045.app406940.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("net.mivorio.dev260045.app406940.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always sent false here. The overwrite argument only decides whether
        // the existing-file check above is skipped.
        intent.putExtra("net.mivorio.dev260045.app406940.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev260045.app406940.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // The foreground request stays counted until a terminal broadcast for this uri lowers it.
        addPending(uri);

        return true;
    }

    /**
     * Undoes one increment from download(). With activeCount 1 it drops to 0 and the notification
     * is removed, and a count already at 0 stays 0.
     */
    private void endForegroundRequest() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING. The status
     * itself changes when the CANCELLED broadcast comes back.
     */
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cache.getStatus(uri);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("net.mivorio.dev260045.app406940.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", uri);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. With no current name,
     * the initial map is merged into the target.
     */
    public void switchCache(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (fileName.equals(currentFile)) {
                return;
            }

            if (currentFile == null || currentFile.length() <= 0) {
                switchTo(fileName, true);
                return;
            }

            // The outgoing map is registered and saved under its own name before switching, and it
            // is not merged into the new one.
            AudioCacheService.putCache(currentFile, cache);
            saveCache(currentFile);
        }

        // Also reached when cache is null, and then switchTo just loads or reuses the named map.
        switchTo(fileName, false);
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE. The loader receiver then merges it
     * into the current map and deletes the file.
     */
    public void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean missing = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE
                );

                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            // Skipped for names flagged by markNotFound and for the current name, which the merge
            // path would ignore anyway.
            if (!missing && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app406940.extra.FILENAME", fileName);
                intent.putExtra("net.mivorio.dev260045.app406940.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to support rebind
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Needs an existing entry and CachePrefs.isDownloadAllowed(). Returns true whenever those hold, even
     * with no path; the entry changes only after the background delete succeeds.
     */
    public boolean deleteItem(final String key) {
        // Every condition must hold, or false is returned with nothing changed.
        if (cache != null && key != null && key.length() > 0 && CachePrefs.isDownloadAllowed() && cache.hasEntry(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The file is deleted in the background. On success the entry is marked not
                    // downloaded and READY and DELETED is broadcast; on failure an error message
                    // is broadcast.
                    FileDeleteTask delete = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    delete.execute(path);
                    return true;
                } else {
                    // A recorded file that is already gone is reset at once, without a DELETED
                    // broadcast.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The setters do nothing when cache is null, for example after onDestroy.
     */
    public void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns "" with no current map. Callers that build a File from the result should check for
     * empty first.
     */
    public String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    /**
     * isCached and hasEntry both report false when there is no current map.
     */
    public boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public boolean hasEntry(String key) {
        return cache != null ? cache.hasEntry(key) : false;
    }
}
