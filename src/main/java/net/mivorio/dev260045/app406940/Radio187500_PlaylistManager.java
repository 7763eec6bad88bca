/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by intent action, and reports each outcome as a local broadcast with filename,
 * playlist id or status extras. Every step records a PlaylistStatus both in a field and in a
 * private preferences file, so the static status helpers can answer from any context without a
 * service instance. The loaded or expanded playlist is kept in a static field, which a SAVE job
 * writes out and which other code reads or replaces through the static accessors. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the running job and cancels its
 * loader or expander.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187500_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by static callers; it is replaced after a successful load or
	 * expand and is the source for SAVE jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the loader or expander the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Holds the last value passed to setStatus; error and NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio187500_PlaylistManager() {
		super("Radio187500_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age
	 * is read.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(Radio187500_PlaylistManager.getPrefix()
				+ "action.LOAD", null, 
				context, Radio187500_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPrefix()
	{
		return "net.mivorio.dev260045.app406940.Radio187500.PlaylistManager.";
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. Otherwise it returns null and sets status to STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status the caller set when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from the moment the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					long age = now - playlistLoader.timestamp;
					// A max age of zero or less skips the check. Example: with the one-day default
					// and a timestamp 30 hours old, age exceeds 86,400,000 ms and the result is
					// STALE. A timestamp in the future gives age < 0 and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {	
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent stores and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Reads what setStatus wrote, so callers outside the service can check a running job; UNKNOWN
	 * when nothing is stored yet. Only setStatus writes the key, always with an enum name, so
	 * valueOf matches.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"net.mivorio.dev260045.app406940.Radio187500.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status name so that receivers can tell, for example, CANCELLED_LOADING
	 * from ERROR_EXPANDING; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio187500_PlaylistManager.getPrefix() + 
				"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio187500_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio187500_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made straight afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status in a shared preferences file
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev260045.app406940.Radio187500.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// an expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// IntentService hands queued intents over one at a time, so these jobs never overlap.
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if ((Radio187500_PlaylistManager.getPrefix() + 
					"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFile = workIntent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
				// When the extra is absent, a one-day limit applies.
				long maxAgeMillisecs = workIntent.getLongExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
					// Checked after the load returns, and covers cancellation from a CANCEL intent
					// as well as from onDestroy marking the loader.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio187500_PlaylistManager.getPrefix() + 
									"broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", 
									playlistFile);
							broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", 
									loadedPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result with no cancellation sends NOT_LOADED carrying the status
						// that loadPlaylist left, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio187500_PlaylistManager.getPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", 
								playlistFile);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((Radio187500_PlaylistManager.getPrefix() + 
					"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				String playlistId = null;
				// Expansion works on the playlist from the last load or expand. With none, the job
				// ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String saveFilename;
				boolean saveAfterExpanding;
				if (playlist != null) {
					playlistId = playlist.playlistId;
						
					filesResId = workIntent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = workIntent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = workIntent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = workIntent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = workIntent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(saveFilename) && workIntent.getBooleanExtra(
							"net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, 
								playlist.folder);
						if (playlistExpander != null) {
							// The four resource ids name string arrays, which are passed to the
							// expander in this order.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							newPlaylist = playlistExpander.expand(files, titles, descriptions, 
									trackTypes).build();
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast that the playlist was expanded
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio187500_PlaylistManager.getPrefix() + 
									"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", 
									newPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Radio187500_PlaylistManager.getPrefix() + 
					"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME"));
			} else if ((Radio187500_PlaylistManager.getPrefix() + 
					"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because the worker thread is busy with the job being cancelled. The intent
		// still goes to super and is ignored when onHandleIntent reaches it.
		if (intent != null && (Radio187500_PlaylistManager.getPrefix() + 
				"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which repeats the cancellation for any job other than a
			// save.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

};
