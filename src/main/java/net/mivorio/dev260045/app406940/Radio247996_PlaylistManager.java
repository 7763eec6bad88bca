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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. The
 * current status is kept in SharedPreferences, so the static queries below can read it from any
 * context without a service instance.
 */
public class Radio247996_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Fields marked volatile are written on the worker thread in onHandleIntent and read or
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio247996_PlaylistManager() {
		super("Radio247996_PlaylistManager");
	}

	/**
	 * Broadcast actions. These are used for sending status updates about the
	 * PlaylistManager via broadcasts.
	 *
	 * PLAYLIST_LOADED - sent when a playlist is loaded.
	 *
	 * PLAYLIST_NOT_LOADED - sent when a playlist couldn't be loaded.
	 *
	 * PLAYLIST_EXPANDED - sent when the current playlist has been expanded.
	 *
	 * PLAYLIST_SAVED - sent when a playlist has been saved.
	 *
	 * ERROR - sent when loading, expanding or saving a playlist fails or is
	 * cancelled.
	 */
	private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager"
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager"
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager"
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager"
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager"
			+ ".broadcast.ERROR";

	/**
	 * Action - load a playlist. This action takes the name of a playlist file
	 * (extra: FILENAME) and loads it to be the current playlist.
	 *
	 * Extras: FILENAME - the name of the playlist file. MAX_AGE_MILLISECS - an
	 * optional parameter to indicate how old the playlist file can be. If
	 * greater than 0, the playlist will be loaded only if it is newer than this
	 * value.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406940.Radio247996"
			+ ".PlaylistManager.action.LOAD";

	/**
	 * Action - expand the current playlist from string array resources.
	 *
	 * Extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
	 * TRACK_TYPES_RES_ID - the array resources. FILENAME and
	 * SAVE_AFTER_EXPANDING - an optional file to save the expanded playlist to.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406940.Radio247996"
			+ ".PlaylistManager.action.EXPAND";

	/**
	 * Action - save the current playlist to the file given by FILENAME.
	 */
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406940.Radio247996"
			+ ".PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action - cancel any long task that may be running.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406940.Radio247996"
			+ ".PlaylistManager.action.CANCEL";

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.";
	}

	/**
	 * Gets the intent to initiate a playlist load, without a limit on the age
	 * of the playlist file.
	 *
	 * @param context
	 *            - the playlist manager context.
	 * @param playlistFilename
	 *            - the name of the playlist file to load.
	 * @return the playlist load intent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Radio247996_PlaylistManager.ACTION_LOAD, null,
				context, Radio247996_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the age check. Without this extra, onHandleIntent would default
		// to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filename
	 *            the path to the playlist file.
	 * @param maxAgeMillis
	 *            how old the playlist file can be in order to use it. If > 0
	 *            and the file was last modified longer ago than this (or in the
	 *            future), the playlist is marked stale and not loaded. Otherwise
	 *            the age is not checked.
	 *
	 * @return the playlist that was loaded, or null if it was stale, if loading
	 *         the playlist was cancelled or finished early, or if an error
	 *         occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before start(), so the age is measured from when the load
				// began.
				long currTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed loader returns null without changing the status.
				// onHandleIntent then reports CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				// A negative delta means the file is dated in the future. With a max age set, that
				// also counts as stale.
				long filesDelta = currTime - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (filesDelta < 0 || filesDelta > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistMgrPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (playlistMgrPrefs != null && playlistMgrPrefs.contains(PREF_STATUS)) {
			String savedStatus = playlistMgrPrefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	/**
	 * The status is always attached. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Radio247996_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(Radio247996_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, before the
		// status becomes SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent resultIntent = new Intent();
			resultIntent.setAction(Radio247996_PlaylistManager.PLAYLIST_SAVED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(Radio247996_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(resultIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the stored preference are updated together. commit() writes synchronously on
	 * the calling thread, and its result is not checked.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistMgrPrefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (playlistMgrPrefs != null) {
			SharedPreferences.Editor editor = playlistMgrPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a save already under way is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true from the start of the request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result. A cancelled load is reported as
				// an ERROR broadcast with CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
					return;
				}

				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcaster.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.playlistId;

				// All four array ids must be supplied. The default 0 is not a valid resource id,
				// and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename (null) still passes this test. If SAVE_AFTER_EXPANDING is
				// true, savePlaylist then ends in ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
						if (null != this.expander) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander's cancel flag is checked after expand() returns, because cancel()
				// may be called from the main thread while it is running.
				if (null != this.expander && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the load path.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						broadcaster.sendBroadcast(resultIntent);
					}

					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it can flag a running load or expand before the
				// worker thread reaches this intent.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
