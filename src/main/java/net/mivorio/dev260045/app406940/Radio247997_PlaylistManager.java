package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlists.
 * <p/>
 * Results are sent as local broadcasts using the {@code BROADCAST_} actions of this class. The
 * last status is also kept in shared preferences, see {@link #readStatus(ContextWrapper)}.
 * <p/>
 * <h3>Accessing the current playlist</h3>
 * <p/>
 * Use the static getCurrentPlaylist() method.
 */
public class Radio247997_PlaylistManager extends IntentService {

	/**
	 * Broadcast names are built from this prefix and getActionPrefix() returns it, so renaming it
	 * changes every action and broadcast name that receivers match on.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.";
	/**
	 * Action sent to PlaylistManager service: load a playlist file. Must be accompanied by:
	 * <ul>
	 * <li>EXTRA_FILENAME: name of file to load from</li>
	 * </ul>
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action sent to PlaylistManager service: save the current playlist to file. Must be
	 * accompanied by:
	 * <ul>
	 * <li>EXTRA_FILENAME for name of file to save to</li>
	 * </ul>
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action sent to PlaylistManager service: expand an already-loaded playlist. Must be
	 * accompanied by:
	 * <ul>
	 * <li>EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
	 * EXTRA_TRACK_TYPES_RES_ID: ids of the string array resources to expand from</li>
	 * <li>optionally EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING to save the result</li>
	 * </ul>
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action sent to PlaylistManager service: cancel any outstanding activities and stop the
	 * service.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras use a different prefix from actions, without the "Radio247997." segment. Receivers
	 * must use these constants rather than build extra names from getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.";
	/**
	 * Name of the file to load from or save to
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Playlist status code
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Playlist unique id
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * ID of the string array resource containing the track files
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * ID of the string array resource containing the track titles
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * ID of the string array resource containing the track descriptions
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether to save the playlist once expansion is complete
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of a loaded playlist file; older files are treated as stale. Zero or less
	 * means no limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast sent once playlist is loaded. Use {@link #getCurrentPlaylist()} to access playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Broadcast sent once playlist is expanded. Use {@link #getCurrentPlaylist()} to access
	 * playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcast sent once playlist is saved. Use {@link #getCurrentPlaylist()} to access playlist.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance and is what getCurrentPlaylist() hands to
	 * broadcast receivers.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;





	/**
	 * Convenience method to set up an intent for loading of a playlist file.
	 * @param context context for launching service
	 * @param filename name of file to load
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio247997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra, onHandleIntent falls back to 1000 * 60 * 60 *
		// 24 = 86,400,000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns the prefix of the action and broadcast names used by this service.
	 * @return a string
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets the current status as last saved in shared preferences.
	 * @return current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus value breaks reading a status saved earlier.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the persisted status, which keeps whatever the last setStatus wrote, including a
	 * value saved by an earlier run.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// cancel activity
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// Skipped while saving, so a save in progress is left to finish when the service is
			// destroyed.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Radio247997_PlaylistManager() {
		super("Radio247997_PlaylistManager");
	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename never reaches the loader and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// check for cancellation request
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Checked after loading returns because load blocks this thread. A cancel
						// flag set on the service, loader or expander counts.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling
								// getCurrentPlaylist() already see the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported failure.
							localIntent.putExtra(Radio247997_PlaylistManager.EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist loadedPlaylist = Radio247997_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.playlistId;
					// ids of the string array resources:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is rejected here. A null one can still request
					// saving, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, loadedPlaylist.playlistId);
						return;
					} else if (loadedPlaylist!=null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Blocks until expansion finishes. A null result ends in
								// ERROR_EXPANDING.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, for the same reason as after loading.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Saving overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// saves current playlist to file
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Every path ends either in SAVED plus a saved broadcast or in ERROR_SAVING plus an error
	 * broadcast. An IOException is only logged before the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean statusSet = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and a cancel request can reach the running save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					statusSet = true;
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!statusSet) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the status name at the time of the call. Filename and playlist id are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Returns null when cancelled, failed, stale, not found or on an IO error. Only a fresh file
	 * yields a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long beforeTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				// Example: started at 10,000 and file stamped 4,000 gives 6,000 ms old. A negative
				// age means a timestamp in the future and is treated as stale.
				long elapsedTime = beforeTime - playlistLoader.timestamp;
				// A limit of 0 or less accepts any age.
				if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled on the main thread because queued intents reach onHandleIntent only after
			// the current one finishes. The volatile flags make the cancel visible to the worker.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancellation is handled here, not queued for onHandleIntent
				cancelled = true;
				// cancel activity
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// save to shared preferences so the static status readers can see it
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
