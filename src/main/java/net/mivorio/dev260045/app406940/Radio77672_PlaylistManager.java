/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. The static loadedPlaylist
 * links these steps, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND (or
 * setLoadedPlaylist) left there. Each step records its progress with setStatus, which also
 * persists it to SharedPreferences, so the static getStatus and is... helpers can be queried from
 * other components. Outcomes go out as local broadcasts. CANCEL is acted on in onStartCommand on
 * the main thread, through volatile fields that the worker thread checks.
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
public class Radio77672_PlaylistManager extends IntentService {
    /**
     * ACTION_NAMESPACE prefixes both the action and broadcast names, and getActionPrefix exposes
     * it so receivers can match them; PACK_NAMESPACE prefixes the extra keys, and PREFS_NAMESPACE
     * names the preferences file that holds the status.
     */
    private static final String ACTION_NAMESPACE = "net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.";
    private static final String PACK_NAMESPACE = "net.mivorio.dev260045.app406940.PlaylistManager.";
    private static final String PREFS_NAMESPACE = "net.mivorio.dev260045.app406940.Radio77672.PlaylistManager";

    /**
     * Action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";

    /**
     * Action to expand the loaded playlist.
     */
    public static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";

    /**
     * Action to save the loaded playlist to a file.
     */
    public static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";

    /**
     * Action to cancel loading/expanding/saving the current playlist.
     */
    public static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";

    /**
     * Broadcast action: ERROR while loading/expanding/saving.
     */
    public static final String BROADCAST_ERROR = ACTION_NAMESPACE + "broadcast.ERROR";

    /**
     * Broadcast action: playlist loaded without errors - ready to be expanded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: playlist not loaded (missing, stale or unreadable).
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: playlist expanded successfully.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: playlist saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_NAMESPACE + "broadcast.PLAYLIST_SAVED";

    /**
     * The four resource-id extras are read only by EXPAND and default to 0; each id goes straight
     * to getStringArray, so callers must supply all four.
     */
    private static final String EXTRA_PLAYLIST_ID = PACK_NAMESPACE + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = PACK_NAMESPACE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACK_NAMESPACE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACK_NAMESPACE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACK_NAMESPACE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACK_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACK_NAMESPACE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACK_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACK_NAMESPACE + "extra.STATUS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate, so every broadcast helper depends on the service having been created first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once onStartCommand sets it, it stays true for this service instance, so LOAD and EXPAND
     * intents that this instance handles afterwards end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so that it outlives any one service instance; LOAD and EXPAND replace it only on
     * success, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    public Radio77672_PlaylistManager() {
        super("Radio77672_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD (to load a playlist
     * from the given file)
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
        // old it is; without this extra, onHandleIntent would fall back to a 24-hour limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77672_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_NAMESPACE;
    }

    /**
     * Loads a playlist from a specified local file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null when loading is cancelled, fails, finds a stale file, finds no file or hits
        // an IOException. After a cancel or a loader failure the status is left as the caller's
        // LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // Taken before loading so that the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                // loading was cancelled or did not complete; nothing to return.
            }
            else {
                // check the age of the file...

                long diff = now - loader.timestamp;
                // For example, with maxAge 86,400,000 (24 h) and a timestamp 25 h old, diff is
                // 90,000,000, which exceeds maxAge, so the status becomes STALE and null is
                // returned; a timestamp in the future gives a negative diff and is also stale
                // unless maxAge <= 0.
                if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }

        catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass; in the other order a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

		catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return playlist;
    }

    /**
     * Reads the persisted status, so callers see the last recorded state even when no service
     * instance is running; it is UNKNOWN if nothing was ever stored. valueOf works because
     * setStatus always writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * The current status is included so receivers can tell an error from a cancellation; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }


        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field together with the SAVING status, so onDestroy can see
        // the save and leave it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, fileName);
            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
		catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
		}
    }

    /**
     * Stores the current playlist manager activity status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds the broadcast extras. commit writes synchronously, so the
        // stored value is on disk before the broadcast that usually follows.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name());
                ed.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reports true during EXPANDING as well as LOADING; isSaving below likewise counts EXPANDING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort loading, unless we are saving (we definitely don't want to lose
        // low-level access to the underlying file); expanding is always aborted

        if (status != PlaylistStatus.SAVING
        &&  loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the file is read, so isLoading reports it for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hrs by default

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // A CANCEL may arrive on the main thread while the file is being read; in that case
            // even a playlist read successfully is discarded and loadedPlaylist keeps its old
            // value.
            if (cancelled
            ||  loader != null && loader.isCancelled()
            ||  expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // notify the listener that a Preloaded playlist is loaded and ready
                // to be dealt by the system.

                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the result here is what lets a later EXPAND or SAVE use it.
                    loadedPlaylist = playlist;
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(bintent);
                }
            }
            else {
                // notify the listener that no playlist could be loaded.

                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING if the loader failed or was cancelled.
                bintent.putExtra(EXTRA_STATUS, status.name());
                bintent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(bintent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND depends on an earlier LOAD or setLoadedPlaylist having filled loadedPlaylist.
            Playlist ingredients = loadedPlaylist;
            if (ingredients == null) {
                // nothing has been loaded to expand.

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = ingredients.playlistId;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, and if the
            // flag is set savePlaylist rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, ingredients.playlistId);
                return;
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expand runs, so onStartCommand or onDestroy can
                    // cancel it mid-run.
                    expander = new Playlist.PlaylistExpander(ingredients.playlistId, ingredients.folder);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // the expander may have been cancelled while running

            if (expander != null && expander.isCancelled()) {
                // Cancellation is checked before the result, so a playlist built just before a
                // cancel is discarded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }

            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the pre-expansion playlist, while loadedPlaylist is
                // replaced by the expanded one below.
                AudioService.onPlaylistExpanded(ingredients);

                // notify the listener that a playlist is expanded and ready to be dealt by the system.

                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(bintent);
                }

                // Saving runs on the same worker thread after the EXPANDED broadcast, so the
                // status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }

            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever loadedPlaylist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand.
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued; cancelling here matters
     * because onHandleIntent would reach a CANCEL only after the running LOAD or EXPAND had
     * finished. stopSelf then stops the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // we do want to flag the loading or expanding task as cancelled under
                // any circumstances (otherwise the task is not yet started, if loader/expander == null)
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
