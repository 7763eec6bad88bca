/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every status change goes through setStatus, which keeps the
 * status field and a SharedPreferences copy in step, so readStatus and its helpers can check
 * progress from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call has to come
 * first. Cancel requests are caught in onStartCommand on the main thread, which sets a flag and
 * cancels the loader and expander that the worker thread checks after each step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio77659_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent uses them on the worker thread; the same loader field is reused for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its name
     * so receivers can tell which outcome happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true here, so once a cancel arrives, every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio77659.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public Radio77659_PlaylistManager() {
        super("Radio77659_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is read
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77659_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when it was read as FRESH; otherwise returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or with status left unchanged when the loader was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed;
                    return playlist;
                }

                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds
                // the limit and the status becomes STALE with null returned; a negative age
                // (timestamp in the future) is also stale, and maxAgeMillis of 0 or less skips the
                // check.
                long age = currentTime - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist only on a fresh read, not on stale or
                    // failed loads.
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Check the playlist status that is saved in SharedPreferences.
     *
     * @param context context used to open the preferences
     * @return the saved status, or UNKNOWN if none is saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName =
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the field, so other components can query progress
     * without a reference to the service; the result is the last committed value.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Radio77659_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = Radio77659_PlaylistManager.readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio77659_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Extras for a null fileName or playlistId are left out, so receivers should test hasExtra
     * before reading them.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null or empty input is rejected up front with ERROR_SAVING and an error broadcast; otherwise
     * a fresh loader wraps the playlist and writes it, ending in SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus s) {

        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, s.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast path needs this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is still writing is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a cancel request as soon as it arrives: sets the "cancel" flag,
     * cancels the running loader and expander, and stops the service.
     *
     * @return the result of the superclass implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService queues intents one at a time, so a CANCEL would otherwise wait behind the
        // job it is meant to stop; handling it here reaches the running loader and expander at
        // once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue is drained; onDestroy then cancels anything
            // still pending or running.
            stopSelf();
        }

        // The cancel intent still goes to the superclass, so it is queued and reaches the empty
        // CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default "worker thread" (NOT the "main thread") with
     * the Intent to dispatch. Operations (such as playlist loading) may take a while and shouldn't be
     * dispatched to the "main thread".
     *
     * @param intent the Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
            // true from the moment the request is handled.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // one day
            long maxAgeMillis = 86400000L;

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
                maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked before the result, so a playlist read just before a cancel
            // is dropped; an expander cancelled by an earlier EXPAND also counts here.
            if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (playlist != null) {

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {

                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                // failed without being cancelled.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the shared compact playlist, so it needs a prior LOAD or
            // setCurrentPlaylist; with none the request ends in ERROR_EXPANDING.
            Playlist compactPlaylist = currentPlaylist;

            Playlist expandedPlaylist = null;
            String playlistId = null;
            int filesResID = 0;
            int titlesResID = 0;
            int descriptionsResID = 0;
            int trackTypesResID = 0;
            boolean saveAfterExpanding = false;
            String fileName = null;

            if (compactPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }

            playlistId = compactPlaylist.playlistId;

            // A missing extra leaves the ID at 0; the four IDs are read as string-array resources
            // and passed to expand together.
            filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off; a null name with the flag set passes this test
            // and is then rejected by savePlaylist with ERROR_SAVING.
            saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, compactPlaylist.playlistId);
                return;

            } else if (compactPlaylist != null) {

                Resources res = getResources();
                if (res != null) {
                    // The expander is built from the compact playlist's ID and folder, so the
                    // expanded result keeps the same playlistId.
                    expander = new Playlist.PlaylistExpander(compactPlaylist.playlistId, compactPlaylist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);

                        // expand fills the expander from the four arrays, and build produces the
                        // expanded Playlist.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);

            } else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the compact playlist, before currentPlaylist is replaced by
                // the expanded one.
                AudioService.onPlaylistExpanded(compactPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, so receivers reading getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread, moving status from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING, with a second broadcast for the save.
                    savePlaylist(expandedPlaylist, fileName);
                } else {
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // SAVING is set here and again inside savePlaylist; a null currentPlaylist or missing
            // file name ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

}
