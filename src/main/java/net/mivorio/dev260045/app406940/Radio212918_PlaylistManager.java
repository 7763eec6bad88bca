/*
 * Handles playlist work on the IntentService worker thread: it loads a playlist from a named file,
 * expands the most recent playlist from string-array resources, and saves it back to a file.
 * Results go out as local broadcasts. Each status change is also written to a private
 * SharedPreferences file, so the static query helpers can read progress without a service
 * instance. The static lastPlaylist links the steps: load and expand store their result there, and
 * expand and save read from it. Cancel intents are caught in onStartCommand on the main thread,
 * which sets the volatile flags while onHandleIntent is still busy.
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

public class Radio212918_PlaylistManager extends IntentService {

private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Name of preferences file used to store status for loading, expanding and saving 
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "net.mivorio.dev260045.app406940.Radio212918.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// *** Broadcasts, types and extras ***
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	
	public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Set to true only by a cancel intent in onStartCommand and read on the worker thread, so
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * setStatus mirrors every change into preferences, and the name of the current value travels
	 * in the NOT_LOADED and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and can be set from outside through
	 * setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	public Radio212918_PlaylistManager() {
		super("Radio212918_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null == intent) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
						
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is one day (1000 * 60 * 60 * 24 = 86,400,000 ms);
			// createLoadIntent sends 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		
			// The result is published only if neither the service flag, the loader, nor an
			// expander left from an earlier expand was cancelled; otherwise the result is
			// CANCELLED_LOADING and an error broadcast.
			if (false == cancelled && (null == loader || false == loader.isCancelled()) &&
					(null == expander || false == expander.isCancelled())) {

				if (playlist != null) {
					if (playlist != null) {
                        Intent bCastIntent = new Intent();

						bCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is stored before the broadcast, so receivers that call
						// getLastPlaylist get this playlist.
						lastPlaylist = playlist;
						bCastIntent.putExtra(EXTRA_FILENAME, filename);
						bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					
						broadcastManager.sendBroadcast(bCastIntent);
					}
				} else {
					// Notify that the playlist could not be loaded
					Intent bCastIntent = new Intent();
                    bCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING if the loader reported failure.
					bCastIntent.putExtra(EXTRA_STATUS, status.name());
					bCastIntent.putExtra(EXTRA_FILENAME, filename);
					
                    broadcastManager.sendBroadcast(bCastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);	
			}
		} else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion works on the last loaded or expanded playlist, not on one named in the
			// intent.
			Playlist toExpand = Radio212918_PlaylistManager.getLastPlaylist();

			String playlistId = (toExpand != null) ? toExpand.playlistId : null;
			
			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			
			// A missing id extra reaches getStringArray as 0, which Resources rejects with
			// NotFoundException.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off here; a null filename gets through, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			
			final Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, toExpand.playlistId);
				return;
			} else if (toExpand != null && null != (resources = getResources())) {
				// Kept in a field so that onStartCommand and onDestroy can cancel it while expand
				// is running.
				expander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.folder);
				final String[] titles, descriptions, files, trackTypes;
				if (null != expander) {
					// Get resources
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					files = resources.getStringArray(filesResId);
					trackTypes = resources.getStringArray(trackTypesResId);

					// Expand the playlist
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			// Cancellation is checked after expansion, so a cancel that arrives during expand
			// overrides a playlist that was already built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
			} else if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion object, while lastPlaylist below becomes
				// the newly built playlist.
				AudioService.onPlaylistExpanded(toExpand);
			
				if (playlist != null) {
					Intent bCastIntent = new Intent();
						
					bCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep a reference to the expanded playlist
					lastPlaylist = playlist;
					bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					
					broadcastManager.sendBroadcast(bCastIntent);
				}
			
				// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
			Playlist playlist = Radio212918_PlaylistManager.getLastPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is inside a long load or expand. The intent is still passed to super, so it also
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					// The loader is cancelled by writing its state directly.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A maximum age of 0L skips the staleness check, so a saved playlist loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio212918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IOException, and the
	 * status shows which case occurred. Example: with maxAge 86,400,000 and a timestamp 90,000,000
	 * ms before now, age 90,000,000 exceeds maxAge, giving STALE. A timestamp in the future gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return playlist;
		}
		try {
			// now is taken before the load, so age is measured from when the request started.
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			
			final long age = now - loader.timestamp;
			
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// Playlist is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			} 
			
			playlist = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told only about playlists that passed the age check.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last status written by any instance. The
	 * result is UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		if (null != (prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE))) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Carries the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bCastIntent = new Intent();
		bCastIntent.setAction(BROADCAST_ERROR);
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

        broadcastManager.sendBroadcast(bCastIntent);
	}

	static void setLastPlaylist(final Playlist toPlay) {
		lastPlaylist = toPlay; 
	}
	
	/**
	 * Every path ends in a broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for a
	 * null playlist, a null or empty filename, or an IOException. It replaces the loader field
	 * with a saving loader, so cancel and onDestroy act on that one.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent bCastIntent = new Intent();
			bCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bCastIntent.putExtra(EXTRA_FILENAME, filename);
			
            broadcastManager.sendBroadcast(bCastIntent);
			return;
		} catch (IOException iox) {
			iox.printStackTrace();
		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * commit writes synchronously, so readStatus on another thread sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs;
		if (null != (prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, MODE_PRIVATE))) {
			SharedPreferences.Editor editor;
			if (null != (editor = prefs.edit())) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper parentWrapper) {
		return PlaylistStatus.EXPANDING ==  Radio212918_PlaylistManager.readStatus(parentWrapper);
	}
	
	/**
	 * Both helpers use the persisted status, not the instance field, so they work without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parentWrapper) {
		PlaylistStatus status = Radio212918_PlaylistManager.readStatus(parentWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parentWrapper) {
		PlaylistStatus status = Radio212918_PlaylistManager.readStatus(parentWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get instance to send broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING so that a write in progress is not cut off; otherwise
	 * a pending or running loader is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// if SAVING is in progress, don't cancel loading
        if(status != PlaylistStatus.SAVING) 
        {
            if(loader != null && (loader.isPending() || loader.isRunning())) 
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }						
		// Only an expander that is pending or still expanding is cancelled.
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
