/*
 * Runs playlist work (load, expand, save, cancel) on an IntentService worker thread and reports
 * each outcome through in-process local broadcasts. onHandleIntent takes one queued intent at a
 * time and dispatches it to loadPlaylist, expandPlaylist or savePlaylist. The finished playlist is
 * kept in a static field that later EXPAND and SAVE intents read, so a load or setCurrentPlaylist
 * call must come first. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can ask about progress through the static query methods.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * the volatile fields.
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

public class Radio77652_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names all start with the string returned by getActionPrefix. The
     * EXTRA_ keys use a shorter prefix without the class segment, so they do not match it.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one playlist is shared by every instance of the service and by its static
     * callers. It is replaced after each successful load and each successful expansion.
     */
    private static Playlist currentPlaylist;

    public Radio77652_PlaylistManager() {
        super("Radio77652_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist. The one-day
     * default in onHandleIntent applies only when the extra is absent altogether.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77652_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left running, so destroying the service does not cut a save
        // short. A loader that is loading is marked cancelled, and the expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in the queue, because the worker thread may be
            // busy with the very job being cancelled. Flagging the running loader or expander lets
            // it stop early. The intent is still passed on to super, so it is queued too, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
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

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name stops the load before any loader is created. The
                // error broadcast then carries ERROR_LOADING and no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Checked after the load returns, because a cancel can land while loadPlaylist is
                // still running. The cancelled result is dropped and the current playlist is left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader that failed
                // quietly. The not-loaded broadcast passes on whatever status loadPlaylist last
                // set.
                if (playlist == null)
                    broadcastPlaylistNotLoaded(fileName);
                else {
                    Intent receiverIntent = new Intent();
                    receiverIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    receiverIntent.addCategory("android.intent.category.DEFAULT");
                    setCurrentPlaylist(playlist);
                    receiverIntent.putExtra(EXTRA_FILENAME, fileName);
                    receiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(receiverIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlistToExpand.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the extra flag is set and the file name is not
                    // the empty string. A null file name still passes this test, and savePlaylist
                    // then refuses it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        expandedPlaylist = playlistToExpand != null ? expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    }
                    // The expander's own flag is checked as well, since a cancel arriving during
                    // expand() sets it without the expanded result being null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist, and this happens before the
                        // current playlist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent receiverIntent = new Intent();
                            receiverIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            receiverIntent.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(expandedPlaylist);
                            receiverIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(receiverIntent);
                        }
                        // The save happens after the EXPANDED broadcast has gone out, so receivers
                        // see the expansion first and the SAVED or error broadcast later.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment. If no load or expansion has
                // set one, savePlaylist gets null and broadcasts ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist expandPlaylist(final Playlist playlistToExpand, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            // The new expander goes into the shared field before expand() runs, so a cancel coming
            // from onStartCommand or onDestroy can reach it.
            expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.folder);
            if (expander != null) {
                // Each resource ID defaults to 0 when its extra is missing. getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, and nothing here
                // catches it.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the repeat mode of the source.
                expander.repeatMode = playlistToExpand.repeatMode;
                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
            }
        }
        return expandedPlaylist;
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load() runs. So age is measured from the request,
                // not from when the load finished.
                final long then = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = then - loader.timestamp;
                    // A maximum age of 0 or less skips this check. With the one-day default of
                    // 86400000 and a timestamp two days old, age is 172800000, which is larger, so
                    // the status becomes STALE and the result stays null. A timestamp in the
                    // future gives a negative age, which is also treated as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // readPlaylist runs only on the fresh path. A stale file is loaded but
                        // never turned into a Playlist.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist p, final String fileName) {
        boolean saved = false;
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The shared loader field is replaced by one that wraps the playlist being saved. The
            // cancel paths therefore act on this saving loader while it is current.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent receiverIntent = new Intent();
                    receiverIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    receiverIntent.addCategory("android.intent.category.DEFAULT");
                    receiverIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(receiverIntent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // One flag covers both refused input (null playlist, null or empty name) and an
        // IOException during save(). Either way the caller sees ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Every broadcast reads the status field for its EXTRA_STATUS value. setStatus must therefore
     * run before a broadcast, or the broadcast carries the previous state.
     */
    private void setStatus(PlaylistStatus pStatus) {

        status = pStatus;
        // Stored by enum name. commit() writes synchronously, so
        // getStoredStatus sees the value as soon as this returns.
        final SharedPreferences pm = getSharedPreferences("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager", MODE_PRIVATE);
        if (pm != null) {
            final SharedPreferences.Editor pme = pm.edit();
            if (pme != null) {
                pme.putString("STATUS", pStatus.name());
                pme.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences pm = ctx.getSharedPreferences("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager", Context.MODE_PRIVATE);
        if (pm != null)
            if (pm.contains("STATUS"))
                pStatus = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return pStatus;
    }

    /**
     * These checks read the stored value rather than the field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus pStatus = getStoredStatus(ctx);
        return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus pStatus = getStoredStatus(ctx);

        return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus pStatus = getStoredStatus(ctx);

        return pStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sent only from the load path when no playlist was produced. EXTRA_STATUS tells receivers
     * which of the failure statuses applied.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        receiverIntent.addCategory("android.intent.category.DEFAULT");
        receiverIntent.putExtra(EXTRA_STATUS, status.name());
        receiverIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(receiverIntent);
    }

    /**
     * The file name and playlist id extras are added only when they are not null. Receivers must
     * therefore allow for either or both being absent, as in the expand path where neither is
     * known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction(BROADCAST_ERROR);
        receiverIntent.addCategory("android.intent.category.DEFAULT");
        receiverIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            receiverIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            receiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(receiverIntent);
    }

}
