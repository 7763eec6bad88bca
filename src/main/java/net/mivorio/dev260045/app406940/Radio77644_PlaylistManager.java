/*
 * Runs playlist work for the app in an IntentService: LOAD reads a saved playlist file with an age
 * limit, EXPAND builds a new playlist from four string-array resources, and SAVE writes a playlist
 * to a file. Requests are handled one at a time on the worker thread through onHandleIntent, while
 * CANCEL is acted on at once in onStartCommand by setting a volatile flag and cancelling the
 * active loader or expander. Every status change goes through setStatus, which also commits it to
 * private shared preferences so the static readStatus helpers can query progress without a service
 * instance. Results go out as local broadcasts, and the static currentPlaylist carries a loaded or
 * expanded playlist between intents, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist.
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

public class Radio77644_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than actions; senders and receivers must use these constants
     * rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process see it.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * A value of zero or less accepts a file of any age; when the extra is absent, LOAD uses one
     * day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Shared-preferences file holding the last status as an enum name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio77644.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistFile = null;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77644_PlaylistManager() {
        super("Radio77644_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes LOAD accept the file however old it is, instead of the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio77644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Captures the time before reading, then computes age = now - file timestamp; with a max age
     * of 86,400,000 and a file written 3,600,000 ms earlier, age 3,600,000 fits and the playlist
     * is FRESH. A negative age means a future timestamp and counts as STALE unless the limit is
     * zero or less. Returns null when stale, cancelled, failed, missing or unreadable; for
     * cancelled or failed loads the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        // Kept in a field so a CANCEL or onDestroy can mark this load cancelled while it runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        result = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the LOADED broadcast is
						// sent by the caller.
						AudioService.onPlaylistLoaded(result);
                    } else {
						setStatus(PlaylistStatus.STALE);
					}
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the committed preference on every call, so it reflects the latest setStatus from any
     * service instance; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Callers set the status first, because the broadcast carries the current status name; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and falls through to the error
     * path, as does an IOException, giving ERROR_SAVING plus an error broadcast; only a completed
     * save sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            // do nothing
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field holding the loader, so onDestroy sees this saver and leaves it
            // alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference so broadcasts built right after use the new value;
     * commit writes synchronously, so readStatus sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not an instance field, so they can be called from
     * any Context whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasting depends on this manager, so no intent can be handled before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader object is not marked cancelled; otherwise a pending or
     * running load is marked cancelled, and a pending or running expansion is cancelled in both
     * cases.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load;
                // the default limit of 86,400,000 ms is 24 × 60 × 60 × 1000.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked in order: the service flag, then the loader, then
					// the expander; any of them yields CANCELLED_LOADING and an error broadcast
					// instead of a result.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if ((playlistFile == null) || !playlistFile.isCancelled()) {
							if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
								// The NOT_LOADED broadcast carries the status as the reason:
								// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
								// failed without an exception.
								if (playlist == null) {
									final Intent response = new Intent();
									response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									response.addCategory(Intent.CATEGORY_DEFAULT);
									response.putExtra(EXTRA_STATUS, status.name());
									response.putExtra(EXTRA_FILENAME, fileName);
									broadcastManager.sendBroadcast(response);
								} else {
									final Intent response = new Intent();
									response.setAction(BROADCAST_PLAYLIST_LOADED);
									response.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist changes only on a successful load, so a
									// failed load keeps the previous playlist for EXPAND or SAVE.
									currentPlaylist = playlist;
									response.putExtra(EXTRA_FILENAME, fileName);
									response.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
									broadcastManager.sendBroadcast(response);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(fileName, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on whatever currentPlaylist holds; with none, it reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                boolean saveAfterExpanding = false;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.playlistId;
                    // All four array resource ids must be supplied, since the default 0 is never a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check when the flag is set, and savePlaylist
					// then reports ERROR_SAVING for it.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
                    }
                    final Playlist playlistToBeExpanded = playlist;
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before expansion starts ends the request here without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        if (playlistToBeExpanded != null) {
                            final Resources res = getResources();
                            if (res != null) {
								// Stored in the field before expand runs so a CANCEL on the main
								// thread can stop it mid-expansion; it starts from the current
								// playlist's id and folder.
								playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expandedPlaylist = playlistExpander.expand(files,
                                            titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand so a cancel that arrived during expansion discards its
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist read before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_EXPANDED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast so receivers
								// calling getCurrentPlaylist get the expanded one.
								currentPlaylist = expandedPlaylist;
								response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
								broadcastManager.sendBroadcast(response);
							}
                            // Saving afterwards moves the status on from EXPANDED to SAVED or
                            // ERROR_SAVING and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
     * running on the worker thread. The CANCEL intent is still queued by super, and onHandleIntent
     * ignores it; other actions are only queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance, so requests it has already
                // queued also end as cancelled when they check it.
                cancelled = true;
                if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
