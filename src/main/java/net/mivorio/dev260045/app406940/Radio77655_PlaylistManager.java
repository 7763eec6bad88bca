/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reporting each outcome as a local broadcast and recording progress as a status. The load, expand
 * and save paths each drive a Playlist.PlaylistLoader or PlaylistExpander held in a volatile
 * field, so onStartCommand, running on the main thread, can cancel the one in progress. Each
 * status change goes into a field and into private shared preferences, which readStatus and the
 * isLoading, isExpanding and isSaving helpers read from other components. The static current
 * playlist is shared by all callers: load and expand replace it, while expand and save read it, so
 * they need a prior successful load or setCurrentPlaylist.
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
public class Radio77655_PlaylistManager extends IntentService {

    /**
     * The playlist currently in use.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes the latest loader visible there so it can be marked cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once by a cancel request; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Radio77655_PlaylistManager() {
        super("Radio77655_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist without checking its
     * age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 fails the greater-than-zero test in loadPlaylist, so the file's
        // timestamp is never compared; without this extra, onHandleIntent would default to
        // 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Intent actions this service understands
    private static final String PREFIX = "net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.";

    // Actions
    protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Expands the current playlist from string-array resources, optionally saving the result
     * afterwards.
     */
    protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Intercepted in onStartCommand before queueing; the queued copy does nothing in
     * onHandleIntent.
     */
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcasts when playlist event occurs
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static String getActionPrefix() {
        return PREFIX;
    }

    private LocalBroadcastManager broadcaster;

    // Extra parameters for methods
    protected static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.extra.";
    /**
     * Extras share EXTRA_PREFIX, which differs from the action PREFIX, so receivers must use these
     * constants rather than building keys from the action prefix.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** Resource id of the string array of track files. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Resource id of the string array of track titles. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Resource id of the string array of track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Resource id of the string array of track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only on the expand path; the file name to save to comes from EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sets the {@link Playlist} currently in use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers install a playlist so that expand and save requests have something to work
        // on without a load.
        currentPlaylist = playlist;
    }

    /**
     * Returns the {@link Playlist} currently in use, or null if not set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename
     *            name of the playlist file
     * @param maxAgeMillisecs
     *            maximum age of file to be loaded, 0 or less not to check
     * @return playlist or null
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of this
                // request, not after reading the file.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader returns null without setting a status, so the
                // status stays whatever the caller last set.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // Example: with the default maximum of 86400000 ms, a timestamp 90000000 ms old
                // gives age 90000000, which exceeds the maximum and yields STALE; a timestamp
                // later than now gives a negative age, also STALE.
                long age = now - this.loader.timestamp;
                if ((maxAgeMillisecs) > 0
                        && ((age < 0) || (age > maxAgeMillisecs))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // The playlist is passed to AudioService here, before onHandleIntent checks for
                // cancellation and decides whether to publish it as current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        boolean is_ok = true;
        // Same preferences file and STATUS key that setStatus writes, so this sees statuses
        // recorded by any instance of the service.
        SharedPreferences prefs = activity.getSharedPreferences(
                "net.mivorio.dev260045.app406940.Radio77655.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null)
            is_ok = false;
        if (is_ok) {
            is_ok = prefs.contains("STATUS");
        }
        if (is_ok) {
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from an activity
     * without a handle on the service.
     */
    static boolean isExpanding(ContextWrapper activity) {
        boolean is_busy = false;
        PlaylistStatus stat = Radio77655_PlaylistManager
                .readStatus(activity);
        if (stat == PlaylistStatus.EXPANDING) {
            is_busy = true;
        }
        return is_busy;
    }

    static boolean isLoading(ContextWrapper activity) {
        boolean is_busy = false;
        PlaylistStatus stat = Radio77655_PlaylistManager
                .readStatus(activity);
        // EXPANDING counts as busy for loading too, and isSaving does the same, since an expand
        // can replace the playlist and may end in a save.
        if ((stat == PlaylistStatus.LOADING)
                || (stat == PlaylistStatus.EXPANDING)) {
            is_busy = true;
        }
        return is_busy;
    }

    static boolean isSaving(ContextWrapper activity) {
        boolean is_busy = false;
        PlaylistStatus stat = Radio77655_PlaylistManager
                .readStatus(activity);
        if ((stat == PlaylistStatus.SAVING)
                || (stat == PlaylistStatus.EXPANDING)) {
            is_busy = true;
        }
        return is_busy;
    }

    /**
     * Either identifier may be null, in which case that extra is left out; receivers tell the
     * failure apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist_id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The labeled block lets a bad argument break out to the shared ERROR_SAVING path below,
        // while success returns early; an IOException also falls through to it.
        playlist_saving: {
            if ((playlist == null) || (filename == null)
                    || ("".equals(filename))) {
                break playlist_saving;
            }
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in the field, so a later cancel or onDestroy
            // acts on this save's loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,
                        filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty file name, or a failed save; the error
        // broadcast carries the file name but no playlist id.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, (String) null);
    }

    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        SharedPreferences prefs = this.getSharedPreferences(
                "net.mivorio.dev260045.app406940.Radio77655.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                // commit writes synchronously, so readStatus called right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader in the middle of saving is left alone so the file write is not cut short; an
        // expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so even a rejected request
                // briefly shows as busy.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to a one-day limit, 24 × 60 × 60 × 1000 = 86400000
                // ms.
                long max_age_millisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = this.loadPlaylist(
                            filename, max_age_millisecs);
                    // A cancel can arrive through the flag, the loader or an expander left from an
                    // earlier request; any of them turns the result into CANCELLED_LOADING and
                    // discards the playlist.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist == null) {
                            final Intent loadNotIntent = new Intent();
                            loadNotIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            loadNotIntent.putExtra(EXTRA_STATUS, this.status.name());
                            loadNotIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(loadNotIntent);
                        } else {
                            if (playlist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a load that was not cancelled becomes the shared current
                                // playlist.
                                currentPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                this.broadcaster.sendBroadcast(loadIntent);
                            }
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, (String) null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, (String) null);
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so a concurrent setCurrentPlaylist cannot change which
                // playlist this request expands.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String playlist_id = original.playlistId;
                    // A missing resource id defaults to 0, which getStringArray cannot resolve and
                    // answers with Resources.NotFoundException.
                    int file_resid = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int title_resid = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int desc_resid = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int type_resid = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null file name also passes this test, so the flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    Resources resources = null;
                    // Checks a cancel that arrived before expanding started, so no resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, original.playlistId);
                        return;
                    } else if ((original != null)
                            && ((resources = this.getResources()) != null)) {
                        this.expander = new Playlist.PlaylistExpander(original.playlistId,
                                original.folder);
                        if (this.expander != null) {
                            final String[] files = resources
                                    .getStringArray(file_resid);
                            final String[] titles = resources
                                    .getStringArray(title_resid);
                            final String[] descs = resources
                                    .getStringArray(desc_resid);
                            final String[] types = resources
                                    .getStringArray(type_resid);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            // The expander keeps the original's id and folder; build produces a
                            // new playlist object rather than changing the original.
                            playlist = playlistExpander.expand(files, titles, descs, types)
                                    .build();
                        }
                    }
                    // Cancellation is tested before the result, so a playlist built by a cancelled
                    // expander is discarded.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null,
                                playlist_id);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original, while the new playlist becomes
                        // current just below.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcaster.sendBroadcast(expandIntent);
                        }
                        if (save_after_expanding) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is not the final recorded status.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null,
                                playlist_id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or file name ends as
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests at once instead of queueing them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the request arrives, while onHandleIntent may still be
        // busy on the worker thread, so the cancel reaches the running loader or expander at once
        // instead of waiting in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running or pending.
            stopSelf();
        }
        // The cancel intent is still handed to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
