/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress as a
 * PlaylistStatus in the instance field and in private SharedPreferences, so the static is…/read
 * helpers can query it without a service instance. The loaded or expanded playlist sits in a
 * static field that carries a LOAD result over to a later EXPAND or SAVE request. Results go out
 * as local broadcasts, and CANCEL is caught in onStartCommand on the main thread so it can flag
 * work already running.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev260045.app406940.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406940.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app406940.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77590_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives one service instance; EXPAND and SAVE only have something to work on
	 * after a LOAD or setLoadedPlaylist has filled it.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so once set it also cancels every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for the STATUS extra in broadcasts; setStatus keeps
	 * it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio77590_PlaylistManager() { super("Radio77590_PlaylistManager"); }
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without the
	 * extra, onHandleIntent would apply its 24 hour default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.LOAD", null, context, Radio77590_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() { return "net.mivorio.dev260045.app406940.Radio77590.PlaylistManager."; }

	/**
	 * Returns null on cancel, loader failure, staleness, missing file or I/O error, otherwise the
	 * read playlist. Example: with maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms
	 * before the load began, the age exceeds the limit and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (null != playlistLoader)
		{
			try
			{
				// Taken before loading so that the time the load itself takes does not count
				// towards the playlist's age.
				long timeBeforeLoad = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Leaves the status at LOADING; onHandleIntent looks at the loader's cancelled
				// flag itself to tell a cancel from a failure.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
				long lastModifiedAgeMillisecs = timeBeforeLoad - playlistLoader.timestamp;
				// A negative age means the timestamp lies after the load started, and that is
				// treated as stale as well.
				if (maxAgeMillisecs > 0L && (lastModifiedAgeMillisecs < 0L || lastModifiedAgeMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			if (settings.contains("STATUS")) status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers tell the kind of error from the current status carried in the STATUS extra; the
	 * filename and playlist ID extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistID) intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; a successful save returns early and skips that error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (null == playlistLoader) return;
			try
			{
				// Save it
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Uses commit rather than apply, so the stored status is written before this returns and a
	 * readStatus call made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left alone so the file write can finish; a pending or running load or
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (PlaylistStatus.SAVING != status)
		{
			if (null != playlistLoader)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (null != playlistExpander)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work that
	 * onHandleIntent is still busy with; the CANCEL intent is still passed on and later reaches
	 * onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (null != playlistLoader) playlistLoader.state = LoaderState.CANCELLED;
				if (null != playlistExpander) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			Playlist playlist = null;
			
			if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
				// The 24 hour default only applies when the intent has no max-age extra;
				// createLoadIntent always sets it to 0.
				long maxAgeMS = intent.getLongExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // Default to 24 hours
				if (null != filename && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMS);
					// Checked after the load returns, because onStartCommand or onDestroy may have
					// cancelled the loader while it was running.
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader failed without an exception.
						if (null == playlist)
						{
							Intent toastIntent = new Intent();
							toastIntent.setAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							toastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							toastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
							toastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(toastIntent);
						}
						else
						{
							if (null != playlist)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Save the loaded playlist for expanding
								loadedPlaylist = playlist;
								broadcast.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so an EXPAND with no earlier LOAD
				// ends in the ERROR_EXPANDING branch below.
				Playlist unexpandedPlaylist = Radio77590_PlaylistManager.loadedPlaylist;
				if (null != unexpandedPlaylist)
				{
					String playlistID = unexpandedPlaylist.playlistId;
					// Each ID defaults to 0 when the extra is missing, and
					// Resources.getStringArray throws Resources.NotFoundException for an ID that
					// does not exist.
					int filenamesId = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savedFilename = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, but savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean save = (!"".equals(savedFilename)) && intent.getBooleanExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrives before expansion starts ends the request here with an
					// error broadcast naming the playlist.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.playlistId);
						playlist = null;
						return;
					}
					else
					{
						if (null == unexpandedPlaylist)
							playlist = null;
						else
						{
							Resources res = getResources();
							if (null != res)
							{
								playlistExpander = new PlaylistExpander(unexpandedPlaylist.playlistId, unexpandedPlaylist.folder);
								if (null != playlistExpander)
								{
									String[] filenames = res.getStringArray(filenamesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									// The four resource arrays are handed to the expander
									// together, and build produces the expanded playlist that
									// replaces the loaded one below.
									playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
							else playlist = null;
						}
					}
					// A cancelled expander wins even if a playlist was built, so a partial result
					// is never published.
					if (null != playlistExpander && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is handed the unexpanded playlist, while receivers of
							// the broadcast get the expanded one's ID.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							if (null != playlist)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Update the loaded playlist to the expanded one
								loadedPlaylist = playlist;
								broadcast.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Runs after the EXPANDED broadcast; savePlaylist then moves the
							// status on to SAVING and then to SAVED or ERROR_SAVING.
							if (save) savePlaylist(playlist, savedFilename);	
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is currently loaded; if none is, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
