/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. Loading reads a file through Playlist.PlaylistLoader and may reject it as stale.
 * Expanding builds a new playlist from four string-array resources on top of the current one, and
 * saving writes the current playlist to a file. Each status change is kept in a volatile field and
 * in a private preferences file, so the static query methods can read it from any ContextWrapper;
 * cancel requests skip the queue in onStartCommand and raise flags the worker checks.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187499_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand and does nothing
     * once it reaches the worker.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for requests and broadcasts; absent resource id extras read as 0, and an absent
     * max-age extra becomes one day in the load handler.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file and key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String PREFERENCES_FILE = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager";
    public static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Actions of the local broadcasts sent to listeners; NOT_LOADED and ERROR carry the status
     * name in the status extra.
     */
    public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.ERROR";

    /** Loaded or expanded playlist */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * worker while the worker thread uses it; volatile makes the latest reference visible across
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false; // Set to true when a cancel request arrives
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast put this
     * value in their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** For broadcasting errors, loaded playlists etc */
    private LocalBroadcastManager broadcaster;

    public Radio187499_PlaylistManager() {
        super("Radio187499_PlaylistManager");
    }

    /**
     * Builds a load request whose max age is 0, which makes loadPlaylist skip the age check, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio187499_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never too old
        return intent;
    }

    /**
     * Every action and broadcast action string declared in this class begins with this text.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.";
    }

    /**
     * Reads the file with a new loader and returns the playlist, or null. On a missing file, a
     * read error or a stale file it sets a status that says why; when the loader reports cancel or
     * failure it returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from after the read.
                final long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // If there is a maximum age check it
                    if (maxAgeMilliSecs > 0) {
                        // Worked example with the one-day default: a timestamp 25 hours old gives
                        // 90,000,000 ms, above 86,400,000, so the status becomes STALE and null is
                        // returned. A negative age, meaning a timestamp later than now, is also
                        // treated as stale.
                        final long ageMilliSecs = nowMilliSecs - loader.timestamp;
                        if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The playlist is read only after the age check passes, so a stale file never
                    // becomes a Playlist or reaches AudioService.
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Notify AudioService that a new playlist has been loaded
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING, so the not-loaded
                // broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    /**
     * Get the playlist manager status. Status will be UNKNOWN if service has not yet run.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        // Falls back to UNKNOWN when the key has never been written, which holds until setStatus
        // has first run.
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
                playlistManagerStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistManagerStatus;
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String filename, String playlistId) {
        // Needs broadcaster, which is set in onCreate. The filename and playlist id extras are
        // added only when non-null, so receivers must treat both as optional.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set the current playlist.
     * @param playlist    the playlist to be current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared static playlist that expand starts from and that a save request
        // writes out.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or blank filename fails before any loader is made. It sets ERROR_SAVING
        // and broadcasts an error with no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to save and is stored in the field while status is SAVING,
        // which is what makes onDestroy leave it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Let any listeners know a playlist has been saved
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The field is updated first, then the name is persisted with commit, which writes
     * synchronously before returning, so getStatus from other components sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_PLAYLIST_MANAGER_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Get the current loaded/expanded playlist if there is one.
     * @return  loaded/expanded playlist or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the playlist manager is currently expanding a playlist.
     * @return  true if the playlist manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper c) {
        // This and the two methods below read the persisted status, not the field, so they answer
        // from the last status written, even when no service instance exists.
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the playlist manager is currently loading or expanding a playlist.
     * @return  true if the playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the playlist manager is currently saving or expanding a playlist.
     * @return  true if the playlist manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this LocalBroadcastManager, so it must exist
        // before the first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Tell loader to cancel what it is doing (but not if it is in the middle of saving
                // or the file will get corrupted)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is LOADING from here until a later step changes it, so
                // isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                // Ignore playlist if it was saved more than 24 hours ago
                final long MILLISECONDS_IN_A_DAY = DateUtils.HOUR_IN_MILLIS * 24;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the one-day limit; createLoadIntent always puts
                // 0, which turns the check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is built.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Has the task been cancelled? (by another load or expand operation or by the
                    // service being stopped)
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Let any listeners know a playlist has been loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on success, so a failed, stale
                            // or cancelled load leaves the previous one for expand and save.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Let any listeners know a playlist has not been loaded, with the reason
                        // in the status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason set in loadPlaylist, for example STALE or
                        // NOT_FOUND, or still LOADING when the loader flagged failure without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a base playlist from an earlier successful load or a
                // setCurrentPlaylist call; without one it ends with ERROR_EXPANDING.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = basePlaylist.playlistId;
                    Playlist playlist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A missing filename extra yields null and a missing save flag yields false,
                    // so saving after expansion happens only when the request asks for it.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Has the task been cancelled? (by a load or expand operation or by the
                    // service being stopped)
                    if (cancelled) {
                        // Only the flag set by onStartCommand is checked before starting, and this
                        // path returns before any expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes only the id and folder of the base playlist.
                            // It is stored in the field before expand runs, so a cancel arriving
                            // during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] description = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.expand(files, titles, description, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        // Playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            // Let any listeners know a playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one, so a later save or
                            // expand uses it.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // A null filename passes this test and reaches savePlaylist, which then
                        // sets ERROR_SAVING and broadcasts an error.
                        if (savePlaylist && !"".equals(filename)) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the playlist saved is whatever
                // the shared field holds when this request runs.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a
            // loader or expander working on an earlier request instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Tell playlist loader to cancel
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Tell playlist expander to cancel
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
