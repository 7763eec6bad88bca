/*
 * Background service that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome through in-process local broadcasts. Callers send LOAD, EXPAND, SAVE or
 * CANCEL intents, and onHandleIntent runs LOAD, EXPAND and SAVE one at a time. CANCEL is acted on
 * at once in onStartCommand, which flags the request and cancels the active loader or expander.
 * Each step records a PlaylistStatus both in a volatile field and in a private preferences file,
 * so the static is...Expanding queries can read progress from any context. The loaded or expanded
 * result is kept in the static currentPlaylist, which EXPAND and SAVE then work on.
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

public class Radio77648_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied is used to name the worker thread, which is important only for debugging.
	 */
	public Radio77648_PlaylistManager() {
		super("Radio77648_PlaylistManager");
	}

	/**
	 * Extra keys share one fixed namespace, while actions and broadcasts are built from
	 * getActionPrefix(). Calling that method works during static initialization because it only
	 * returns a literal and reads no field.
	 */
	static final String
		INTENT_DATA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
		INTENT_DATA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
		INTENT_DATA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
		INTENT_DATA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		INTENT_DATA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		INTENT_DATA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID",
		INTENT_DATA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		INTENT_DATA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
		INTENT_DATA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS",
		INTENT_ACTION_LOAD = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "action.LOAD",
		INTENT_ACTION_CANCEL = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "action.CANCEL",
		INTENT_ACTION_EXPAND = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "action.EXPAND",
		INTENT_ACTION_SAVE = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "action.SAVE",
		INTENT_BROADCAST_PLAYLIST_LOADED = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		INTENT_BROADCAST_PLAYLIST_NOT_LOADED = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		INTENT_BROADCAST_PLAYLIST_EXPANDED = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		INTENT_BROADCAST_PLAYLIST_SAVED = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		INTENT_BROADCAST_ERROR = net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so the file is accepted however old it is; without the extra, the 24-hour
	 * default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD,
				null, context, Radio77648_PlaylistManager.class);
		intent.putExtra(INTENT_DATA_FILENAME, filename);
		intent.putExtra(INTENT_DATA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so the latest loaded or expanded playlist outlives each service instance, which
	 * stops itself once its queue is empty; EXPAND and SAVE read it rather than taking a playlist
	 * in the intent.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loader = null;
	volatile private Playlist.PlaylistExpander expander = null;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled = false;
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * Also names the preferences file: readStatus and writeStatus drop the trailing dot from this
	 * prefix.
	 */
	static public String getActionPrefix() {
		return "net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last persisted by any instance and returns UNKNOWN when the file has no
	 * STATUS key; the stored string must be a PlaylistStatus name, because valueOf rejects
	 * anything else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix().substring(0, net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * True only for EXPANDING; every other status, UNKNOWN included, falls through the switch and
	 * returns false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case EXPANDING:
			retVal = true;
			break;
		}
		return retVal;
	}

	/**
	 * Same persisted-status test, widened to also accept SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case SAVING:
		case EXPANDING:
			retVal = true;
			break;
		}
		return retVal;
	}

	/**
	 * Accepts LOADING instead of SAVING alongside EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case LOADING:
		case EXPANDING:
			retVal = true;
			break;
		}
		return retVal;
	}

	/**
	 * Updates the in-memory copy that the broadcasts read, then commits synchronously so that a
	 * readStatus call made right afterwards sees the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix().substring(0, net.mivorio.dev260045.app406940.Radio77648_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status, so receivers can tell which stage failed; the filename
	 * and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_DATA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_DATA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(INTENT_DATA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough, and otherwise returns
	 * null with the reason in status. The early returns on cancel or failure skip writeStatus, so
	 * the status the caller wrote (LOADING) stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return retVal;
				}
				if (loader.hasFailed()) {
					return retVal;
				}
				// Age is measured from just before loading began. Example: with a max age of
				// 86,400,000 and an age of 90,000,000 the result is STALE, and a negative age
				// (timestamp later than start) is STALE too. A max age of 0 or less skips both
				// tests.
				long ageInMilliseconds = (start - loader.timestamp);
				if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
					status = PlaylistStatus.STALE;
				} else {
					retVal = loader.readPlaylist(this);
					status = PlaylistStatus.FRESH;
					// readPlaylist is called, and AudioService told, only for a fresh file.
					AudioService.onPlaylistLoaded(retVal);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			writeStatus(status);
		}
		return retVal;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while a LOAD or EXPAND is still running on the worker thread. The intent still goes to super
	 * and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued request at a time on the worker thread; each branch writes a starting
	 * status and then a final one, and reports the result by broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_DATA_FILENAME);
				// Defaults to 24 hours (86,400,000 ms) when the extra is absent, while
				// createLoadIntent always sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(INTENT_DATA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and falls through to ERROR_LOADING below.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading because loadPlaylist also returns null on cancel. Any
					// of the three flags, including one left on an expander from an earlier
					// EXPAND, turns the result into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// leaves the previous one in place for EXPAND and SAVE.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(INTENT_DATA_FILENAME, filename);
							intentBroadcast.putExtra(INTENT_DATA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is what loadPlaylist wrote (STALE, NOT_FOUND or
						// ERROR_LOADING), or LOADING if it returned early.
						intentBroadcast.putExtra(INTENT_DATA_STATUS, status.name());
						intentBroadcast.putExtra(INTENT_DATA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					return;
				}
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				// Works on the shared playlist and needs all four string-array resource ids in the
				// extras; the arrays are passed to the expander in this order.
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String id = playlist.playlistId;
					Playlist result = null;
					int filesId = intent.getIntExtra(INTENT_DATA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(INTENT_DATA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(INTENT_DATA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(INTENT_DATA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_DATA_FILENAME);
					// Saving after expansion is off for an empty filename. A null filename still
					// reads the flag and then ends in savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(INTENT_DATA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Keeping the expander in the field lets onStartCommand and onDestroy
							// cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(typesId);
								result = expander.expand(fileNames, titles, descriptions, types)
									.build();
							}
						}
					}
					// A cancel that arrived during expand() overrides any result it produced.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (result != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist becomes the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if (result != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							intentBroadcast.putExtra(INTENT_DATA_PLAYLIST_ID, result.playlistId); 
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// Runs on this same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				// Reached only when there is no current playlist, so no id can be reported.
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// savePlaylist writes the status again on valid input and sends the broadcast.
				writeStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(INTENT_DATA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * A pending or running loader is marked cancelled unless the status is SAVING, so a save in
	 * progress keeps its loader state; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Puts a loader built from the playlist into the loader field, so a later cancel or onDestroy
	 * reaches it too. Success writes SAVED and broadcasts the filename; invalid input or an
	 * IOException writes ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(INTENT_DATA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentBroadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
