/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest resulting playlist in a static field that other code reads and replaces.
 * onHandleIntent dispatches on the action: load reads a file through a PlaylistLoader and checks
 * its age, expand builds a new playlist from four string-array resources through a
 * PlaylistExpander, and save writes the current playlist through a new PlaylistLoader. Every step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so getStatus can
 * report progress from any context. Results and failures go out as local broadcasts carrying a
 * filename, playlist id or status name. Cancel requests are handled in onStartCommand on the main
 * thread, so they can reach a load or expand that is still running.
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
 * Sends local broadcasts to indicate status changes.
 * Maintains a simple "status" and saves it to the shared preferences of the
 * application.
 */
public class Radio254428_PlaylistManager extends IntentService {
    // Constants used in the Intent that starts the service
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras under this prefix name both the inputs of request intents and the data in outgoing
     * broadcasts, such as the filename, status and playlist id.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the private preferences file that setStatus writes and getStatus reads, with the
     * status stored under PREFERENCE_STATUS.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static so that it outlives this service instance, which stops once its queue is empty;
     * getCurrentPlaylist and setCurrentPlaylist give other code access to it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    // Status is updated on every change and stored in private Preferences
    // of this application
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because these are assigned on the worker thread and read by onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by load and expand once their work returns.
     */
    private volatile boolean cancelled;

    public Radio254428_PlaylistManager() {
        super("Radio254428_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sends a max age of 0, so a playlist loaded through this intent is accepted whatever its
     * saved timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio254428_PlaylistManager.class);
        load.putExtra(Radio254428_PlaylistManager.EXTRA_FILENAME, filename);
        load.putExtra(Radio254428_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return load;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a save in progress from being marked cancelled when the service
        // is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24 * 3600 * 1000 = 86,400,000 ms, one day, when the caller sets no
                // max age.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // A cancel that arrived during loading wins over the result: a playlist already
                // read is dropped and currentPlaylist stays as it was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status sent here is whatever loadPlaylist left, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());     // Copy latest status to broadcast
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(bcastIntent);
                } else if (playlist!= null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcaster.sendBroadcast(bcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so a call to setCurrentPlaylist during expansion
                // cannot change the source part way through.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.playlistId;
                Playlist expandedPlaylist = null;
                // All four ids must be supplied: getStringArray throws Resources.NotFoundException
                // for an id that does not exist, such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.folder);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] types = res.getStringArray(typesResId);

                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, before currentPlaylist is replaced by
                    // the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel can stop a long load or expand. The cancel intent itself is later queued and does
        // nothing in onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Returning null here leaves the status at LOADING; onHandleIntent reports a
                // cancel as CANCELLED_LOADING, and a failure as not loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Age is measured from the moment loading began. For example, with max age
                // 86,400,000 a file saved 90,000,000 ms earlier is STALE. A timestamp later than
                // the start time gives a negative age and is also STALE.
                long age = startTime - loader.timestamp;
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // If any of these checks fails, control falls through to the ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the field so that onDestroy sees this loader; status SAVING stops onDestroy
            // from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bcastIntent);

                    // Returns early so the error report after the if block runs only when saving
                    // did not succeed.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Reads the persisted status rather than the instance field, so callers get a value even when
     * the service is not running. A stored name must match a PlaylistStatus constant, or valueOf
     * throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //filename - Name of playlist file that was being loaded or saved
    //playlistId - Name of playlist that was being expanded
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so setStatus must be called before this method for
        // receivers to see the reason.
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit writes to disk synchronously, so the new status is stored before any
                // broadcast that follows; callers reach this method from onHandleIntent on the
                // worker thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read one stored status, so the result reflects a single moment.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets other code replace the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio254428_PlaylistManager.currentPlaylist = playlist;
    }
}
