/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist through a Playlist.PlaylistLoader and checks its age, EXPAND builds a full playlist
 * from four string-array resources around the stub held in currentPlaylist, and SAVE writes
 * currentPlaylist to a file. Each outcome goes through setStatus, which keeps it in a field and in
 * shared preferences so the static helpers can read it from any context, and is then reported by a
 * local broadcast. EXPAND and SAVE need currentPlaylist set first, by a successful LOAD or by
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, which flags the service and the live
 * loader or expander for the worker thread to notice.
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

public class Radio77643_PlaylistManager extends IntentService {

    /**
     * Results go out through LocalBroadcastManager with category DEFAULT, so only receivers
     * registered with the local manager in this process get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.ERROR";

    /**
     * Actions that callers put on intents sent to this service; onHandleIntent handles the first
     * three and onStartCommand handles CANCEL.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.CANCEL";

    /**
     * Keys are shared by incoming intents and outgoing broadcasts; for example EXTRA_FILENAME is
     * read from LOAD and SAVE intents and put back on loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * setStatus stores the status enum's name under this file and key, and getStatus turns it back
     * into an enum with PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Set only by a CANCEL intent, and nothing here resets it, so LOAD and EXPAND work handled
     * later by the same instance sees it and reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread; each load and each save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives one service instance and getCurrentPlaylist can read it; it holds the
     * loaded stub, then the expanded playlist once EXPAND succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcasts put its name in EXTRA_STATUS, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Radio77643_PlaylistManager() {
        super("Radio77643_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(context, Radio77643_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns the staleness check off, because loadPlaylist only compares ages
        // when maxAgeMillis is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading reports true from other components while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the one-day default; intents from
                // createLoadIntent always carry 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // If no playlist filename specified, immediately indicate an error.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Returns null when the file is stale, missing, unreadable or cancelled, after
                // setting a matching status.
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                // Only report the result if neither this service, the loader nor the expander
                // was cancelled in the meantime.
                if (!cancelled
                    && (playlistLoader == null || !playlistLoader.isCancelled())
                    && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Prepare to broadcast a message that the playlist was loaded.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load;
                            // any failure leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Playlist was not loaded for some reason, so broadcast the problem.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; if the loader reports failure without throwing, the
                        // status is still LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                else {
                    // Playlist load is cancelled, so broadcast failure.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copies the static stub into a local, so the rest of this branch works on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist playlistStub = currentPlaylist;
                String stubPlaylistId = null;
                if (playlistStub != null) {
                    stubPlaylistId = playlistStub.playlistId;
                    // Each missing resource extra comes back as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist mergedPlaylist = null;

                    // If playlist was cancelled, broadcast failure.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistStub.playlistId);
                        return;
                    }
                    else {
                        if (playlistStub != null) {
                            // Build the expanded playlist from the string array resources.
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before use, so a CANCEL arriving through
                                // onStartCommand can reach it; it is built from the stub's id and
                                // folder.
                                playlistExpander = new Playlist.PlaylistExpander(playlistStub.playlistId, playlistStub.folder);
                                if (playlistExpander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Create an expanded playlist from the stub components.
                                    mergedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Give up if the expansion was cancelled in the meantime.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubPlaylistId);
                        return;
                    }

                    if (mergedPlaylist != null) {
                        // Merged playlist successfully expanded, so broadcast success.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the stub, not the merged playlist, before the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(playlistStub);

                        if (mergedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here a later SAVE intent writes the expanded playlist, not the
                            // stub.
                            currentPlaylist = mergedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.playlistId);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            // Save the playlist if the intent asked for it.
                            savePlaylist(mergedPlaylist, playlistFilename);
                        }
                    }
                    else {
                        // Merged playlist wasn't successfully expanded, so broadcast failure.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stubPlaylistId);
                    }
                }
                else {
                    // Current playlist hasn't been set so broadcast failure.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // uses its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop the loader unless a playlist is being saved to local storage.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Only a loader that is pending or running is marked cancelled; a finished one is left
            // as it is.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // A new loader replaces the field on each call, so a cancel always targets the load in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, and the age is that time minus the loader's
                // timestamp. For example, with a time of 1,000,000,000 and a timestamp of
                // 913,600,000, the age is 86,400,000, equal to the one-day default and so not
                // stale; one millisecond more would be stale. A timestamp later than the time
                // gives a negative age, which is also treated as stale.
                long unsavedPlaylistLoadTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                // Unless the user cancelled while we were waiting for the file to load,
                // load the playlist.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistLoadTime = playlistLoader.timestamp;
                    long playlistAge = unsavedPlaylistLoadTime - playlistLoadTime;
                    if (maxAgeMillis > 0) {
                        if (playlistAge < 0L || playlistAge > maxAgeMillis) {
                            // The saved playlist is stale.
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The playlist is read only after the cancel, failure and age checks pass; if
                    // readPlaylist throws an IOException, the status becomes ERROR_LOADING instead
                    // of FRESH.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // If we don't have a playlist or playlist filename specified, immediately indicate an error
        // and return to the caller.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist and stored in the field; with the status at
        // SAVING, onDestroy leaves it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        // Save the playlist.
        try {
            playlistLoader.save(this, playlistFilename);
            // SAVED is committed before the broadcast, so a receiver calling getStatus sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast success.
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(localIntent);
            return;
        }
        catch (IOException ioe) {
            // Control falls through to the error report below.
            ioe.printStackTrace();
        }

        // Couldn't save playlist, indicate an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The status name is always included, while the filename and playlist id are added only when
     * they are not null, so receivers must check which extras are present.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Broadcast an error message with the given information.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Like playlistLoader, it is volatile because the main thread cancels it while the worker
     * thread runs it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Matches the start of the action and broadcast action strings above, but not the extra keys,
     * which lack the "Radio77643." segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.";
    }

    /**
     * Reads the stored status rather than the field, so it works without a service instance; both
     * loading and expanding count as loading.
     */
    static boolean isLoading(ContextWrapper target) {
        PlaylistStatus status = getStatus(target);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving is reported for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper target) {
        PlaylistStatus status = getStatus(target);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper target) {
        return getStatus(target) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a stored name that no PlaylistStatus constant has.
     */
    static PlaylistStatus getStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = app.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is set first for broadcasts from this instance, then the name is committed
     * synchronously on the worker thread, so the stored value is on disk before the next step,
     * such as sending a broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Lets other code seed the playlist that EXPAND expands and SAVE writes, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
