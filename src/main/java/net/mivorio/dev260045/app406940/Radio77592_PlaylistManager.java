/*
 * Runs playlist work on a background queue. LOAD reads a saved playlist and checks its age. EXPAND
 * fills the current playlist from string-array resources and may save it. SAVE writes the current
 * playlist to a file, and CANCEL marks any active loader or expander cancelled. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus
 * helpers can report progress without a reference to the service. Results go out as local
 * broadcasts whose actions start with sPrefix and whose extras start with sExtraPrefix, and the
 * loaded or expanded playlist is held in the static currentPlaylist.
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

public class Radio77592_PlaylistManager extends IntentService {

    // ====================================================================================================
    // Private Constants
    // ====================================================================================================

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio77592" +
            ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio77592" +
            ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio77592" +
            ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio77592" +
            ".PlaylistManager.action.CANCEL";

    // ====================================================================================================
    // Private Members
    // ====================================================================================================

    private static String                sPrefix = "net.mivorio.dev260045.app406940.Radio77592" +
            ".PlaylistManager.";
    // Intent extras use a prefix without the "Radio77592" part
    private static String                sExtraPrefix = "net.mivorio.dev260045.app406940" +
            ".PlaylistManager.";
    // ====================================================================================================
    // Public Static Methods
    // ====================================================================================================

    /**
     * prefix method
     * @return "net.mivorio.dev260045.app406940.Radio77592.PlaylistManager."
     */
    public static String getPrefix()
    {
        // Gives the same text that sPrefix starts with, so this prefix plus
        // broadcast.PLAYLIST_LOADED is the action sent after a successful load.
        return "net.mivorio.dev260045.app406940.Radio77592.PlaylistManager.";
    }

    // ====================================================================================================
    // Constructor
    // ====================================================================================================

    public Radio77592_PlaylistManager()
    {
        // IntentService gives this name to its worker thread, which runs onHandleIntent for one
        // queued intent at a time.
        super( "Radio77592_PlaylistManager" );
    }

    // ====================================================================================================
    // Instance-Specific Members
    // ====================================================================================================

    private volatile Playlist.PlaylistLoader     loader;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it keeps the last expander created, so while this instance lives a cancelled
     * one also makes a later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander   expander;
    /**
     * Holds the same value setStatus last stored in preferences; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus              status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset in this class, so once true it holds
     * for the rest of this instance's work.
     */
    private volatile boolean                     cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent; result broadcasts
     * stay within this process.
     */
    private LocalBroadcastManager broadcasts;

    // ====================================================================================================
    // Protected Instance Methods
    // ====================================================================================================

    /**
     * onHandleIntent
     * @param intent intent
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Runs on the worker thread, after the main thread has already seen the same intent in
        // onStartCommand.
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( sExtraPrefix + "extra.FILENAME" );
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent sends 0,
                // which loadPlaylist treats as no limit.
                long maxAge = intent.getLongExtra( sExtraPrefix + "extra.MAX_AGE_MILLISECS",
                                                   86400000L );

                // Null or empty names fail before any loader is created; broadcastError then
                // leaves out a null filename but sends an empty one.
                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    // A non-null result comes only with status FRESH; otherwise the status is
                    // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or
                    // failed load.
                    Playlist playlist = loadPlaylist( filename, maxAge );

                    // Cancellation outranks any result, because a CANCEL may reach the main thread
                    // during the load or an expander from an earlier EXPAND may already be
                    // cancelled.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null )
                    {
                        if ( playlist != null )
                        {
                            Intent loaded_intent = new Intent();
                            loaded_intent
                                    .setAction( sPrefix + "broadcast.PLAYLIST_LOADED" );
                            loaded_intent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            loaded_intent.putExtra( sExtraPrefix + "extra.FILENAME",
                                                    filename );
                            loaded_intent.putExtra( sExtraPrefix + "extra.PLAYLIST_ID",
                                                    playlist.playlistId );
                            broadcasts.sendBroadcast( loaded_intent );
                        }
                    }
                    else
                    {
                        // Sent when no playlist came back and nothing was cancelled; for example,
                        // maxAge 86400000 with an older stored timestamp gives STALE, and the
                        // status extra carries that reason.
                        Intent loaded_intent = new Intent();
                        loaded_intent.setAction( sPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
                        loaded_intent.addCategory( Intent.CATEGORY_DEFAULT );
                        loaded_intent.putExtra( sExtraPrefix + "extra.STATUS", status.name() );
                        loaded_intent.putExtra( sExtraPrefix + "extra.FILENAME", filename );
                        broadcasts.sendBroadcast( loaded_intent );
                    }
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
                // come first; without one it ends in ERROR_EXPANDING with neither filename nor id
                // in the broadcast.
                Playlist incomplete = currentPlaylist;

                if ( incomplete == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                else
                {
                    String playlistId = incomplete.playlistId;
                    Playlist expanded = null;
                    boolean save = false;

                    // Each array id must be supplied, because the default 0 names no resource and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent
                            .getIntExtra( sExtraPrefix + "extra.FILES_RES_ID", 0 );
                    int titlesResId = intent
                            .getIntExtra( sExtraPrefix + "extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent
                            .getIntExtra( sExtraPrefix + "extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent
                            .getIntExtra( sExtraPrefix + "extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( sExtraPrefix + "extra.FILENAME" );

                    // A missing filename is null and passes this test, so the save flag is still
                    // read; savePlaylist then rejects the null name with ERROR_SAVING.
                    if ( !"".equals( filename ) )
                    {
                        save = intent.getBooleanExtra( sExtraPrefix +
                                                               "extra.SAVE_AFTER_EXPANDING",
                                                       false );
                    }

                    // A CANCEL that arrived earlier stops the work before any resources are read.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, incomplete.playlistId );
                        return;
                    }
                    else if ( incomplete != null )
                    {
                        Resources resources = getResources();

                        if ( resources != null )
                        {
                            // Stored in the field before expanding, so a CANCEL on the main thread
                            // can call cancel() on it while expand runs.
                            expander = new Playlist.PlaylistExpander( incomplete.playlistId,
                                                                      incomplete.folder );
                            if ( expander != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray
                                        ( descriptionsResId );
                                String[] trackTypes = resources.getStringArray
                                        ( trackTypesResId );

                                expanded = expander.expand( files,
                                                               titles,
                                                               descriptions,
                                                               trackTypes ).build();
                            }
                        }
                    }

                    // Checked again after expand returns, since a cancel can land during it; a
                    // cancelled expansion reports CANCELLED_EXPANDING even when a playlist was
                    // built.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( expanded != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded( incomplete );

                        if ( expanded != null )
                        {
                            Intent expanded_intent = new Intent();
                            expanded_intent
                                    .setAction( sPrefix + "broadcast.PLAYLIST_EXPANDED" );
                            expanded_intent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = expanded;
                            expanded_intent.putExtra( sExtraPrefix + "extra.PLAYLIST_ID",
                                                      expanded.playlistId );
                            broadcasts.sendBroadcast( expanded_intent );
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the saving error.
                        if ( save )
                        {
                            savePlaylist( expanded, filename );
                        }
                    }
                    else
                    {
                        // expanded is still null when getResources returned null, so that case
                        // ends here.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( sExtraPrefix + "extra.FILENAME" );
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the one built by savePlaylist, so it is not marked
        // cancelled; a pending or running expander is cancelled in either case.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( loader != null )
            {
                if ( loader.isPending() || loader.isRunning() )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ( expander != null )
        {
            if ( expander.isPending() || expander.isRunning() )
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread before the intent joins the worker queue, so a CANCEL acts while
        // a LOAD or EXPAND is in progress instead of waiting behind it.
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if ( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand( intent, flags, startId );
    }

    // ====================================================================================================
    // Package-Private Static Methods
    // ====================================================================================================

    /**
     * createLoadIntent
     * @param context   context
     * @param filename  filename
     * @return an intent that loads the playlist from the given file
     */
    static Intent createLoadIntent( Context context,
                                    String filename )
    {
        // MAX_AGE_MILLISECS is 0 here, so a load started with this intent never reports STALE.
        Intent rslt = new Intent( ACTION_LOAD, null, context, Radio77592_PlaylistManager.class );
        rslt.putExtra( sExtraPrefix + "extra.FILENAME", filename );
        rslt.putExtra( sExtraPrefix + "extra.MAX_AGE_MILLISECS", 0L );
        return rslt;
    }

    /**
     * getStatus
     * @param context the context
     * @return the playlist status
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        // Reads the value setStatus stores and gives UNKNOWN when none is stored; valueOf throws
        // IllegalArgumentException if the stored text names no PlaylistStatus constant.
        PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
        // This is the same file name that setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences( sPrefix.substring
                                                                        ( 0, sPrefix.length() -
                                                                                1 ),
                                                                Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            String temp = prefs.getString
                    ( "STATUS", PlaylistStatus.UNKNOWN.name() );
            rslt = PlaylistStatus.valueOf( temp );
        }
        return rslt;
    }

    /**
     * isLoading
     * @param context the context
     * @return true if the playlist is loading or expanding
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        // EXPANDING also counts as loading here.
        return ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING );
    }

    /**
     * isExpanding
     * @param context the context
     * @return true if the playlist is expanding
     */
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * isSavingOrExpanding
     * @param context the context
     * @return true if the playlist is saving or expanding
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }

    /**
     * setCurrentPlaylist
     * @param playlist  playlist
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it, and LOAD, EXPAND
     * and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    // ====================================================================================================
    // Private Instance Methods
    // ====================================================================================================

    /**
     * loadPlaylist
     * @param filename  filename
     * @param max_age   maximum age in milliseconds, or 0 for no limit
     */
    private Playlist loadPlaylist( String filename, long max_age )
    {
        Playlist rslt = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // The time is taken before the load, so the time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                // On cancel or failure the result stays null and the status is left as the caller
                // set it, LOADING.
                if ( loader.isCancelled() || loader.hasFailed() )
                {
                    // Cancelled or failed
                }
                else
                {
                    long age = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which also counts as stale;
                    // with max_age 86400000, a timestamp 90000000 ms old gives STALE and a null
                    // result.
                    if ( max_age > 0 && ( age < 0 || age > max_age ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        rslt = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( rslt );
                    }
                }
            }
            catch ( FileNotFoundException fnf )
            {
                // FileNotFoundException is a kind of IOException, so this catch must come first
                // for NOT_FOUND to be reported.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException io )
            {
                io.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return rslt;
    }

    /**
     * savePlaylist
     * @param playlist  playlist
     * @param filename  filename
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        boolean saved = false;
        if ( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // Kept in the loader field while the status is SAVING, which stops onDestroy from
            // marking it cancelled.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );

                    setStatus( PlaylistStatus.SAVED );
                    saved = true;

                    Intent intent = new Intent();
                    intent.setAction( sPrefix + "broadcast.PLAYLIST_SAVED" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( sExtraPrefix + "extra.FILENAME", filename );
                    broadcasts.sendBroadcast( intent );
                }
                catch ( IOException io )
                {
                    io.printStackTrace();
                }
            }
        }

        // Any path that did not reach SAVED ends here: a null playlist, a null or empty filename,
        // or an IOException.
        if ( ! saved )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * broadcastError
     * @param filename      filename
     * @param playlistId    playlist id
     */
    private void broadcastError( String filename, String playlistId )
    {
        // The status name is always added, so this one ERROR action covers the loading, expanding,
        // saving and cancelled cases.
        Intent intent = new Intent();
        intent.setAction( sPrefix + "broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( sExtraPrefix + "extra.STATUS", status.name() );
        if ( filename != null )
        {
            intent.putExtra( sExtraPrefix + "extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
            intent.putExtra( sExtraPrefix + "extra.PLAYLIST_ID", playlistId );
        }
        broadcasts.sendBroadcast( intent );
    }

    /**
     * setStatus
     * @param new_start_status  status
     */
    private void setStatus( PlaylistStatus new_start_status )
    {
        // The field and the preferences change together, and commit writes synchronously, so the
        // stored value is current before any broadcast that follows.
        status = new_start_status;
        SharedPreferences prefs = getSharedPreferences( sPrefix.substring( 0,
                                                                           sPrefix.length() - 1 ),
                                                        Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

}   // class Radio77592_PlaylistManager
