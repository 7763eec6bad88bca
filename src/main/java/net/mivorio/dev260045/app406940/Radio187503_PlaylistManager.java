/*
 * Background service that loads a stored playlist, expands the current playlist from string-array
 * resources and saves it, reporting each outcome as a local broadcast. onStartCommand handles
 * CANCEL at once on the main thread by raising flags on the active loader and expander. LOAD,
 * EXPAND and SAVE intents reach onHandleIntent one at a time on the IntentService worker thread.
 * Each step records its PlaylistStatus through updateStatus, in a field used for broadcast extras
 * and in shared preferences, so the static is...() helpers can answer from any ContextWrapper
 * without a service instance. The playlist is kept in a static field that EXPAND and SAVE read, so
 * they report an error unless a LOAD, EXPAND or setCurrentPlaylist call has filled it.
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

public class Radio187503_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; written on LOAD and EXPAND success and by
	 * setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read loader and
	 * expander while the worker thread replaces them; loader holds whichever loader last ran, for
	 * a load or a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio187503_PlaylistManager()
	{
		super("Radio187503_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service; because it always sets the max-age
	 * extra, the one-day default in onHandleIntent applies only to LOAD intents built elsewhere.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load =
			new Intent(
				"net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.LOAD",
				null,
				context,
				Radio187503_PlaylistManager.class);
		load.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
			filename);
		// A max age of 0 accepts a stored playlist of any age.
		load.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return load;
	}

	/**
	 * Shared start of the action strings, e.g. the prefix plus "action.LOAD" gives the LOAD action
	 * that onHandleIntent matches.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.";
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, the file is
	 * stale, missing or unreadable; every case except cancelled or failed also sets a status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds)
	{
		loader = new Playlist.PlaylistLoader();

		Playlist loaded = null;

        if ( loader != null )
        {
	        try
	        {
		        // Taken before load() so time spent loading does not count towards the age.
		        long currentTime = System.currentTimeMillis();
		        loader.load(this, fileName);
                // Returns without a status change, so status stays LOADING as set by
                // onHandleIntent.
                if ( loader.isCancelled() || loader.hasFailed() )
                {
                    return loaded;
                }
		        long age = currentTime - loader.timestamp;
		        // Example: with the default max age of 86400000 and a timestamp 90000000 ms old,
		        // age exceeds the limit and the result is STALE; a timestamp later than now
		        // (negative age) is stale too.
		        if ( maxAgeMilliSeconds > 0 && ( age < 0 || age > maxAgeMilliSeconds ) )
		        {
			        updateStatus(PlaylistStatus.STALE);
			        return null;
		        }
		        else
		        {
			        loaded = loader.readPlaylist(this);
			        updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(loaded);
		        }
	        }
	        catch (FileNotFoundException e1)
	        {
		        updateStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e1)
	        {
		        e1.printStackTrace();
		        updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

		return loaded;
	}

	/**
	 * Reads the persisted status written by updateStatus, returning UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			cw.getSharedPreferences(
				"net.mivorio.dev260045.app406940.Radio187503.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string must name a PlaylistStatus constant, as updateStatus writes it;
			// valueOf throws otherwise.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Puts the current status field into the STATUS extra, so callers run updateStatus first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error =
			new Intent();
		error.setAction("net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			error.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			error.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(
			error);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio187503_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and falls through to the
	 * ERROR_SAVING report.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errSave = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now targets this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null )
            {
				try
				{
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent saved =
						new Intent();
					saved.setAction("net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(
						saved);

					errSave = false;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
            }
            else
            {
                return;
            }
		}

		// Still true for both invalid input and an IOException from save().
		if (errSave)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(
				"net.mivorio.dev260045.app406940.Radio187503.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio187503_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers ask whether background work on the playlist is still running, via the persisted
	 * status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled on destroy, whereas CANCEL in
		// onStartCommand marks it unconditionally.
		if ( status != PlaylistStatus.SAVING )
		{
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}

        // Cancels an expansion still pending or running when the service is destroyed.
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
	}

    /**
     * Dispatches on the action; intents with any other action, and CANCEL, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        if ( intent == null )
        {
            return;
        }

        action = intent.getAction();
        if ( "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.LOAD".equals( action ) )
        {
            // Set before the filename check, so an empty filename moves straight from LOADING to
            // ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra( "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME" );
            // One day in milliseconds when the extra is absent.
            long maxAge = intent.getLongExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

            Playlist loaded = null;

            if (fileName == null || "".equals(fileName))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fileName, null);
            }
            else
            {
                loaded = loadPlaylist(fileName, maxAge);

                // Any of three cancellation sources turns the result into CANCELLED_LOADING, even
                // if a playlist was loaded.
                if ((!cancelled) &&
                    (loader == null || !loader.isCancelled()) &&
                    (this.expander == null || !this.expander.isCancelled()))
                {
                    if (loaded != null)
                    {

                        if (loaded != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.broadcast" +
                                ".PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID",
                                loaded.playlistId);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.broadcast" +
                            ".PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status may be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without throwing.
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                }
            }
        }
        else if ( "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.EXPAND".equals( action ) )
        {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not change
            // it mid-expansion.
            Playlist playlist = currentPlaylist;
            if ( playlist != null )
            {
                String playlistId = playlist.playlistId;

                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for one that doesn't, including the default 0.
                int filesResId = intent.getIntExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", 0);

                int titlesResId = intent.getIntExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", 0);

                int descriptionsResId = intent.getIntExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                int trackTypesResId = intent.getIntExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");

                // Only an empty filename is excluded here; a null filename passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename))
                        && intent.getBooleanExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra" +
                        ".SAVE_AFTER_EXPANDING", false);

                // Checked once before expanding; a cancel during expansion is caught through the
                // expander afterwards.
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else
                {

                    if (playlist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                            if (this.expander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The four arrays are passed in parallel; build() yields the new
                                // Playlist object.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Takes priority over a non-null result, so a cancelled expansion is never
                // published.
                if (this.expander != null && this.expander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist becomes the built result.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.broadcast" +
                            ".PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers read the expanded playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfter)
                    {
                        // Runs after the EXPANDED broadcast, so listeners may see SAVING or an
                        // error status follow EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                } else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // No current playlist to expand, so the error carries neither filename nor
                // playlist id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }
        }
        else if ( "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.SAVE".equals( action ) )
        {
            updateStatus(PlaylistStatus.SAVING);

            // A null current playlist makes savePlaylist report ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            String filename = intent.getStringExtra( "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME" );

            savePlaylist(playlist, filename);
        }
        else if ( "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.CANCEL".equals( action ) )
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while a LOAD or EXPAND is still running on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null && "net.mivorio.dev260045.app406940.Radio187503.PlaylistManager.action.CANCEL".equals( intent.getAction( ) ) )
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

            // Asks the service to stop; work already inside onHandleIntent ends only if it checks
            // the flags set above.
            stopSelf();
        }
        // Still passes CANCEL to IntentService, which queues it to onHandleIntent, where it is a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
