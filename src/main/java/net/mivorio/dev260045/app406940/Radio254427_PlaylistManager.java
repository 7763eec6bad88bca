/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand sees a cancel request on the
 * main thread before it is queued, sets a flag and cancels whichever loader or expander is active.
 * onHandleIntent then sends each queued action to loadPlaylist, the expansion block or
 * savePlaylist. Each step records a PlaylistStatus in a field and in shared preferences, so the
 * static readStatus and isX helpers can check progress from other components. The last loaded or
 * expanded playlist sits in a static field shared by all callers.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio254427_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus and is read by broadcastError and onDestroy;
     * volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; the main thread may mark it cancelled while the worker
     * is using it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand, then checked by the load branch after
     * loading and by the expand branch before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single intent and a single service instance; setCurrentPlaylist is
     * its only writer.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate, so every broadcast stays inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio254427_PlaylistManager() {
        super("Radio254427_PlaylistManager");
    }

    /**
     * Action and broadcast names are this prefix plus a suffix; ACTION_LOAD, for example, is the
     * prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own fixed prefix, which lacks the "Radio254427." segment of
     * getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";

    /**
     * Builds an explicit intent aimed at this service; the caller still has to pass it to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Radio254427_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 always loads the file, whatever its age
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }

    private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio254427.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Returns UNKNOWN when there are no preferences or the key has never been written, otherwise
     * the name last saved by setStatus. It is static, so any component can call it with its own
     * context.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Updates the field first and then the persisted copy, so readers inside this instance and
     * readers elsewhere see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough. In every other case it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Because now is taken before load, the time spent loading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, playlistFilename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    long fileAge = now - fileLoader.timestamp;
                    // Example: with the default max age of 86400000 ms and a file timestamp three
                    // hours old, fileAge is 10800000, which is within the limit, so the file is
                    // read and the status is FRESH. A timestamp in the future makes fileAge
                    // negative, which gives STALE unless the max age is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent depends on this field; IntentService calls onCreate before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running so a save in progress is not interrupted; the
        // expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before any work starts, so isLoadingOrExpanding returns true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 86400000 ms (24 hours); createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result, so even a loaded playlist is dropped. The
                    // expander checked here may be left over from an earlier expand in the same
                    // instance.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        Radio254427_PlaylistManager.setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with four string-array resources named by resource
                // ids in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                String currentPlaylistId = null;

                Playlist expandedPlaylist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.playlistId;

                    // Each id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked here, before any expansion work begins.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and folder, so the
                            // expanded playlist keeps that folder.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.folder);
                            if (expander != null) {

                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);


                                // expand returns a builder, and build produces the new playlist
                                // object.
                                expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            }

                        }
                    }
                    // Cancellation during expansion is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist != null ? currentPlaylist.playlistId : null);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static current playlist is then replaced with the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio254427_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same worker call, so BROADCAST_PLAYLIST_SAVED or an
                        // error comes after BROADCAST_PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist exists, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current now; savePlaylist checks for a null playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, savedFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * With a null playlist or a null or empty filename it reports ERROR_SAVING and an error
     * broadcast. Otherwise it goes through SAVING to SAVED or ERROR_SAVING. The loader wrapping
     * the playlist becomes fileLoader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String savedFilename) {

        if (currentPlaylist == null || savedFilename == null || "".equals(savedFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
        if (fileLoader == null)
            return;

        try {
            fileLoader.save(this, savedFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);

            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedFilename, null);
        }

    }

    /**
     * EXTRA_STATUS comes from the field, so callers must set the status first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the saved status, not the field, so they work from any component without
     * a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. stopSelf leads to onDestroy, and the cancel intent is still queued by super,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }
}
