/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records a status enum both in memory and in private shared preferences, so other components
 * can poll it through the static helpers, and it reports each outcome as a local broadcast. A load
 * stores its result in the static currentPlaylist; expand and save work on that same static
 * playlist, so they have nothing to act on until a load or setCurrentPlaylist has supplied one.
 * Cancel intents are intercepted in onStartCommand on the main thread, which flags the volatile
 * loader and expander fields that the worker thread is using.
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

public class Radio77654_PlaylistManager
    extends IntentService
{
    //region Fields

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.CANCEL";

    /**
     * Extra keys carry the service inputs and reuse the same keys in outgoing broadcasts; unlike
     * the action and broadcast names they lack the Radio77654 segment, so they do not share the
     * prefix returned by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so
     * receivers in this process match on these action strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preference file whose STATUS key holds PlaylistStatus.name(), written by setStatus and
     * parsed back by readStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent and never cleared in this class, so later requests
     * handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives any single service instance; load and expand replace it, and
     * save and expand read it.
     */
    private static Playlist currentPlaylist;

    //endregion

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist)
    {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * Max age 0 makes loadPlaylist accept a playlist of any age; the one-day default in
     * onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context aContext, String aFileName)
    {
        Intent result = new Intent(ACTION_LOAD, null, aContext, Radio77654_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, aFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * EXPANDING is counted as loading here and as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper aContext)
    {
        PlaylistStatus status = Radio77654_PlaylistManager.readStatus(aContext);
        boolean result = (status == PlaylistStatus.LOADING) ||
                         (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(ContextWrapper aContext)
    {
        PlaylistStatus status = Radio77654_PlaylistManager.readStatus(aContext);
        boolean result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(ContextWrapper aContext)
    {
        PlaylistStatus status = Radio77654_PlaylistManager.readStatus(aContext);
        boolean result = (status == PlaylistStatus.SAVING) ||
                         (status == PlaylistStatus.EXPANDING);
        return result;
    }

    public Radio77654_PlaylistManager()
    {
        // The name passed to the superclass names its worker thread.
        super("Radio77654_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through this manager, so it must be set before onHandleIntent sends
        // anything.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked CANCELLED unless the status is SAVING, so a save
        // under way is not flagged; a live expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name ends the load at once; broadcastError leaves out
                // the null file name.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                }
                else
                {
                    final Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns and takes precedence even
                    // over a non-null result.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (result != null)
                    {
                        if (result != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A null result without cancellation keeps the status set inside
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), or LOADING if the
                        // loader reported failure; the status name lets receivers tell these
                        // apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // swap it midway through the expand.
                final Playlist existing = currentPlaylist;

                Playlist expanded = null;
                if (existing != null)
                {
                    final String playlistId = existing.playlistId;
                    // The four resource ids default to 0 when absent, and Resources.getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test; if saving is requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING after EXPANDED.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips the expansion and returns
                    // without touching currentPlaylist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.playlistId);
                        return;
                    }
                    else
                    {
                        if (existing != null)
                        {
                            final Resources resources = this.getResources();
                            if (resources != null)
                            {
                                playlistExpander = new Playlist.PlaylistExpander(existing.playlistId, existing.folder);
                                if (playlistExpander != null)
                                {

                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The four arrays are handed to the expander together, and
                                    // build produces the new playlist that replaces the existing
                                    // one.
                                    expanded = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }


                    // A cancel raised while expand was running wins over any playlist it may have
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the pre-expansion playlist; currentPlaylist is
                        // switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(existing);
                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving runs in the same onHandleIntent call, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is neither a file name nor a playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null playlist or file name is handled inside savePlaylist, which reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here, cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and expander of the request already running instead of waiting
            // behind it; the cancel intent is still passed to super.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void savePlaylist(Playlist aPlaylist, String aFileName)
    {
        // Any rejected argument or IOException falls through to the ERROR_SAVING path at the end.
        if (aPlaylist != null && aFileName != null && !"".equals(aFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onStartCommand and onDestroy can reach the loader while
            // the save runs.
            this.playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, aFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, aFileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                // The exception is only printed; control continues to the error status and
                // broadcast below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFileName, null);
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * playlist is fresh enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // now is taken before load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, aFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long playlistAge = now - playlistLoader.timestamp;
                    // Example: with the max age at 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the limit and the status becomes STALE; a timestamp in
                    // the future gives a negative age, which is also STALE unless the max age is 0
                    // or below.
                    if (aMaxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= aMaxAgeMillisecs))
                    {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus aValue)
    {
        // The in-memory field is updated first, because broadcastError and the NOT_LOADED
        // broadcast read it.
        this.status = aValue;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, aValue.name());
                // commit writes synchronously, so the new status is in the file before the next
                // step or broadcast runs.
                editor.commit();
            }
        }

    }

    private void broadcastError(String aFileName, String aPlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers set it before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Cuts the 11 characters of "action.LOAD" off ACTION_LOAD; the other action and broadcast
     * names share the result, but the extra keys do not.
     */
    public static String getActionPrefix()
    {
        // "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager."
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }
}
