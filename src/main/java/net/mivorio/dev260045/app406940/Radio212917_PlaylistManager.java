/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and through a status name kept in shared preferences.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist from string-array resources, and SAVE (or an expansion with saving requested) goes
 * through savePlaylist. The current playlist lives in a static field shared across service
 * instances and static helpers. CANCEL is handled in onStartCommand on the main thread, setting
 * flags that the worker checks after each step.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio212917_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance; replaced after a successful load or
     * expansion and read by EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it to false for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value setStatus last persisted; onDestroy reads it to spare a save in progress,
     * and every error broadcast carries its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is young
     * enough; otherwise returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the moment of the request rather
                // than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maximum of zero or less disables the check. Example: a one-day limit of
                    // 86,400,000 ms and a timestamp 3,600,000 ms before now gives age 3,600,000,
                    // within range, so FRESH; a timestamp later than now gives a negative age and
                    // counts as STALE.
                    if (maxAgeInMilliSeconds <= 0 || (age >= 0 && age <= maxAgeInMilliSeconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the broader IOException so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio212917_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Radio212917_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result path sends its broadcast through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, attempt to cancel the loader (unless we're saving!) and the expander.
        if (status != PlaylistStatus.SAVING) {
            // Only a running or pending loader is marked; a finished one keeps its own state.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so CANCEL takes effect
        // immediately instead of waiting behind queued intents; the superclass call still queues
        // the intent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asking the service to stop leads to onDestroy, which repeats the loader and
                // expander checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on a single worker thread, so loads,
        // expansions and saves of one instance never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {   // load intent
                // get parameters
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always passes 0, which turns the age check off.
                final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
                    // Checked after the load returns, so a CANCEL arriving mid-load yields
                    // CANCELLED_LOADING even if a playlist was read; an expander left from an
                    // earlier cancelled EXPAND in this instance also counts.
                    if (cancelled || ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // So far loading has been successful - broadcast a "playlist loaded"
                        // intent.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on this success path; failures
                            // leave the previous one in place.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Loading was unsuccessful - broadcast a "playlist not loaded" intent.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name, such as STALE or NOT_FOUND, tells receivers why nothing
                        // was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand intent
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so later assignments to the field do not change
                // which playlist this expansion uses.
                final Playlist loadedPlaylist = Radio212917_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.playlistId;
                    // Get required resource IDs from extras.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // An earlier CANCEL stops the expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.playlistId);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId,
                                    loadedPlaylist.folder);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The four arrays are handed to the expander together, and build
                                // produces the new playlist.
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expansion is
                    // reported as cancelled even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that existed before expansion; the
                        // static field is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // Broadcast a "playlist expanded" intent.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio212917_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same worker step, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // While the status is SAVING, onDestroy leaves the loader alone so the save can
                // finish.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, so a LOAD or EXPAND must have succeeded
                // first; otherwise savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Persists under the key "STATUS" in the same preferences file that getStatus reads, letting
     * other components see progress; commit writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Validates its inputs, then writes through a loader built around the playlist, ending in a
     * SAVED broadcast or an error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any load loader, so a CANCEL arriving now targets the save.
            loader = new Playlist.PlaylistLoader(playlist);   // Use the loader to save.
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast "playlist saved" intent.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below, which is reached only when save
                // throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every error broadcast includes the current status name; filename and playlist ID are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio212917_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so any saved playlist file is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component holding a context, whether or
        // not the service is running.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored string matching no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", "UNKNOWN"));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents will use.
        Radio212917_PlaylistManager.loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406940.Radio212917.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Must stay after ACTION_PREFIX because static fields initialize in declaration order.
     * Dropping the trailing dot gives
     * "net.mivorio.dev260045.app406940.Radio212917.PlaylistManager", which is also the base of
     * every action name.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    /**
     * Action names share SHARED_PREFS_NAME as their base, for example
     * "net.mivorio.dev260045.app406940.Radio212917.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = SHARED_PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = SHARED_PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = SHARED_PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = SHARED_PREFS_NAME + ".action.CANCEL";
    /**
     * Extra keys are fixed literals under a separate base of their own rather than derived from
     * the action prefix.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions share this base followed by the event name, for example ".broadcast.ERROR"
     * or ".broadcast.PLAYLIST_SAVED".
     */
    private static final String ACTION_BROADCAST_PREFIX = SHARED_PREFS_NAME + ".broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

}
