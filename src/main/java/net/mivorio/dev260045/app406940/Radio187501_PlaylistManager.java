/*
 * Runs playlist loading, expansion and saving as an IntentService, so queued requests are handled
 * one at a time on a worker thread. Results go out as local broadcasts. A status is kept both in a
 * field and in private shared preferences, so other components can query it through the static
 * helpers. The current playlist sits in a static field: a load fills it, an expand reads it and
 * replaces it with the expanded result, and a save writes whatever it holds. Cancellation arrives
 * through onStartCommand on the main thread, because onHandleIntent would only see a cancel intent
 * after the running task ends.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187501_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.";

	private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio187501.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a prefix that differs from ACTION_PREFIX, so receivers must read extras through
	 * these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance that is created and destroyed around
	 * each batch of intents, and other components can reach it through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The loader, expander, cancelled flag and status are volatile because the worker thread
	 * writes them while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio187501_PlaylistManager.ACTION_LOAD, null, context, Radio187501_PlaylistManager.class);
		intent.putExtra(Radio187501_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
		// maxAgeMillis > 0.
		intent.putExtra(Radio187501_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio187501_PlaylistManager() {
		super("Radio187501_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// Uses the instance field, not the stored preference. While saving, the loader is the one
		// that writes the file, and it is left running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			int resourceId = 0;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86,400,000 ms) when the extra is absent. createLoadIntent
				// always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getLoadedPlaylist see the new playlist. loadPlaylist has already
								// set FRESH.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
						else {
							// EXTRA_STATUS tells receivers why no playlist came back: NOT_FOUND,
							// STALE or ERROR_LOADING. If the loader only reported failure, the
							// status is still LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// Expansion works on the playlist from an earlier load. With none loaded, it ends
				// in ERROR_EXPANDING with a null playlist id.
				Playlist meta = loadedPlaylist;
				if (meta != null) {
					playlistId = meta.playlistId;
					// Each resource id defaults to 0, which is not a valid resource, so
					// getStringArray would throw NotFoundException. Callers must supply all four
					// ids.
					int filesResId = intent.getIntExtra(Radio187501_PlaylistManager.EXTRA_FILES_RES_ID, resourceId);
					int titlesResId = intent.getIntExtra(Radio187501_PlaylistManager.EXTRA_TITLES_RES_ID, resourceId);
					int descsResId = intent.getIntExtra(Radio187501_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, resourceId);
					int trackTypesResId = intent.getIntExtra(Radio187501_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, resourceId);
					final String filename = intent.getStringExtra(Radio187501_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExp = !"".equals(filename) && intent.getBooleanExtra(Radio187501_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, meta.playlistId);
						return;
					}
					else if (meta != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs on this thread.
							this.expander = new Playlist.PlaylistExpander(meta.playlistId, meta.folder);
							if (this.expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descs = resources.getStringArray(descsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = this.expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a cancel from the main thread can land
					// during expansion.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, before the static
						// field is replaced.
						AudioService.onPlaylistExpanded(meta);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						// Runs after the shared playlist is replaced, so the expanded version is
						// what gets written.
						if (saveAfterExp) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is currently loaded. A null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String  filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file too old, is missing or hits
	 * an IO error. Each of these paths except cancel and reported failure also sets a matching
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Returns without touching the status, so it stays LOADING for the caller's
				// checks.
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return playlist;
				// Compares the time the load began with the loader's timestamp. For example, with
				// a one-day limit, a file stamped two days earlier gives an age of 172,800,000 ms,
				// which is more than 86,400,000, so the result is STALE. A negative age, meaning a
				// timestamp in the future, is also STALE.
				long age = timestamp - this.loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist, so the cancel paths
			// reach the saving loader. onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			boolean didWriteSuccessfully = false;
			try {
				this.loader.save(this, filename);
				// Set only when save returns without throwing. Any IOException skips the SAVED
				// broadcast and leads to the error path below.
				didWriteSuccessfully = true;
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast( broadcastIntent );
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (! didWriteSuccessfully) {
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			return;
		}
		// Reached only on invalid input. Nothing is written.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the status before calling.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Updates the field and the preference together. commit() writes synchronously, so getStatus
	 * in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
}
