/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL intent is caught earlier in onStartCommand on the main thread to flag
 * cancellation, cancel the active loader or expander and stop the service. Each step records a
 * PlaylistStatus both in a volatile field and, through setStatus, in private SharedPreferences, so
 * the static is… helpers can read progress from any Context. Results are reported as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field that callers read with
 * getCurrentPlaylist.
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

public class Radio77649_PlaylistManager
  extends IntentService
{
  /**
   * PREFS_NAME is both the SharedPreferences file name and, with a trailing dot, the prefix for
   * actions and broadcasts; extras use EXTRA_PREFIX, which lacks the class-name segment, so the
   * two prefixes differ.
   */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio77649" + "." + "PlaylistManager";
  private static final String PREFIX = PREFS_NAME + ".";
  private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  /**
   * Static, so the playlist outlives this service instance; it is written on the worker thread and
   * read through the static getters.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
   * touch them on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Per-instance copy of the status; the persisted copy read by getStatus is kept in step by
   * setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio77649_PlaylistManager()
  {
    super("Radio77649_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
   * maxAgeMillis > 0; an intent without this extra would get the one-day default in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio77649_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  /**
   * Returns null on cancel, failure, staleness or I/O error; on cancel or hasFailed it returns
   * without touching the status, so it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load so the time spent loading does not count toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return playlist;
        }
        // a stored playlist older than maxAgeMillis (or dated in the future) is not used
        long age = now - this.loader.timestamp;
        // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age 90000000
        // > 86400000, so STALE and null.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted name, falling back to UNKNOWN when the key is absent; Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * Carries the current status so receivers can tell which failure occurred; filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING; an IOException
   * falls through to the same path, and success returns early after the SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing this.loader means onDestroy sees the save loader, which it leaves alone while
      // the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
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
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is stored before the following broadcast or
        // step.
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, so they work from any ContextWrapper without a
   * running service.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = getStatus(wrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is marked cancelled only when no save is in progress; a pending or running expander
    // is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms, one day, when the extra is absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation wins even if loadPlaylist returned a playlist, giving CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            this.broadcastManager.sendBroadcast(i);
          }
        }
        else
        {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory("android.intent.category.DEFAULT");
          // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
          // still LOADING when the loader failed or was cancelled without an exception.
          i.putExtra(EXTRA_STATUS, this.status.name());
          i.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(i);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.playlistId;
        // Each resource id defaults to 0 when its extra is missing, and Resources.getStringArray
        // throws NotFoundException for an id that does not exist.
        int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfter = false;
        // Null filename passes this test because "".equals(null) is false; savePlaylist then
        // reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          saveAfter = true;
        }
        Playlist expanded = null;
        // The cancelled flag is never reset, so any EXPAND handled after a CANCEL by this instance
        // ends here.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander is keyed by the current playlist's id and folder, and the four resource
            // arrays are passed to it together; build produces a new Playlist rather than changing
            // the current one.
            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesId);
              String[] filetitles = resources.getStringArray(titlesId);
              String[] filedescriptions = resources.getStringArray(descriptionsId);
              String[] filetypes = resources.getStringArray(trackTypesId);
              Playlist.PlaylistExpander ex = this.expander;
              expanded = ex.expand(files, filetitles, filedescriptions, filetypes).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expanded != null)
          {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one before the broadcast, and it is
            // passed directly to savePlaylist when saveAfter is set.
            currentPlaylist = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
            this.broadcastManager.sendBroadcast(i);
          }
          if (saveAfter) {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current; if nothing has been loaded or expanded, savePlaylist gets
        // null and reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while the worker is still busy; the CANCEL intent is then still passed to super and later
    // reaches the empty branch in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf without a start id stops the service, and onDestroy then cancels any loader or
      // expander still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
