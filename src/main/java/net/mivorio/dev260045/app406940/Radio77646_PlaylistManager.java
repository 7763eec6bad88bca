/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. LOAD, EXPAND and SAVE intents are queued and handled one at a time by
 * onHandleIntent. CANCEL is acted on first in onStartCommand on the main thread, so it can flag
 * the running job. The current playlist is kept in a static field: a successful load or expand
 * replaces it, and expand and save read it, so both need an earlier load. Each status change is
 * written to private SharedPreferences, which the static query methods read back.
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

public class Radio77646_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later load and expand jobs in the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio77646_PlaylistManager() {
		super("Radio77646_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * doLoadPlaylist falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio77646_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not flag a write
		// in progress; an unfinished expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so the flags reach a job that is running now on
			// the worker thread.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				doLoadPlaylist(intent);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				doExpandPlaylist(intent);
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if nothing was loaded, doSavePlaylist receives null
				// and ends in ERROR_SAVING.
				doSavePlaylist(loadedPlaylist,
							   intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void doExpandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = loadedPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// No load has happened, so the error broadcast carries only the status.
			broadcastError(null, null);
		}
		else {
			String playlistId = playlist.playlistId;
			// Each id should name a string-array resource, and the four arrays are read in
			// parallel by the expander.
			int expanded_files_res = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", 0);
			int expanded_titles_res = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", 0);
			int expanded_descriptions_res = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int expanded_track_types_res = intent.getIntExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
			// A missing (null) filename passes this test, and then doSavePlaylist reports
			// ERROR_SAVING after a successful expansion.
			boolean doSave = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Resources resources;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;

			Playlist expandedPlaylist = null;

			// Checked before any resources are read, so a CANCEL that arrived while this job
			// waited in the queue skips the work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.playlistId);
				return;
			}
			else {
				if (playlist != null && (resources = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
					if (playlistExpander != null) {
						files = resources.getStringArray(expanded_files_res);
						titles = resources.getStringArray(expanded_titles_res);
						descriptions = resources.getStringArray(expanded_descriptions_res);
						trackTypes = resources.getStringArray(expanded_track_types_res);


						// Runs on the worker thread; a CANCEL from the main thread can stop it
						// through playlistExpander.cancel().
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation wins even when expand returned a playlist, and that result is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getLoadedPlaylist get the expanded one.
					loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

					broadcastManager.sendBroadcast(expandedIntent);
				}

				// The expanded playlist is saved under the same filename that came with the EXPAND
				// intent.
				if (doSave) {
					doSavePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}

	private void doSavePlaylist(Playlist playlist, String filename) {
		// Success broadcasts PLAYLIST_SAVED and returns; a null playlist, an empty filename or an
		// IOException falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, where the SAVING status stops it from
			// being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException iox) {
					iox.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	private void doLoadPlaylist(Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME");
		final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		// An empty filename is rejected before the loader is created.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
		else {
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Any cancellation flag overrides the load result, so a playlist that was read is not
			// published.
			if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				// The STATUS extra says why nothing was returned: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
				loadedIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(loadedIntent);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Read before loading, so the age is counted from when the request began and not
				// from when the read ended.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				long age = now - playlistLoader.timestamp;
				// With maxAge at one day (86,400,000 ms) and age 90,000,000 ms, the file is STALE
				// and null is returned. A timestamp later than now gives a negative age, which
				// counts as stale unless maxAge is 0 or less.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about fresh loads; stale, missing and failed loads
					// do not notify it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The STATUS extra is always set from the current status; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so the playlist outlives this instance, which stops itself once its queue is empty,
	 * and other classes reach it through the getter and setter.
	 */
	private static Playlist loadedPlaylist = null;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call straight after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Counts EXPANDING as saving as well, since an expansion may be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
