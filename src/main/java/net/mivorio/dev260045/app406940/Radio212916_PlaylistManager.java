/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. Each stage writes a PlaylistStatus both to a field and to SharedPreferences,
 * so other components can query progress through the static readStatus-based helpers. Results go
 * out as local broadcasts, and the latest playlist is kept in the static sharedPlaylist, which
 * expand and save read as their input. A cancel intent is intercepted in onStartCommand on the
 * main thread, so it can flag the running loader or expander instead of waiting in the queue
 * behind them.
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

/*
 * Wrapper class for managing the playlist in its own thread.
 */

public class Radio212916_PlaylistManager extends IntentService {
   
   
   /**
    * Replaced by each load and save. It is volatile because the worker thread assigns it while
    * onStartCommand and onDestroy read it on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   // Shared reference to the most recently loaded or expanded playlist:
   private static Playlist sharedPlaylist = null;
   // expander is an object utility which can perform track expansion on an existing playlist:
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager localBroadcaster;
   /**
    * Set only by a cancel intent. It is checked after a load and before an expansion starts.
    */
   private volatile boolean cancelled;
   /**
    * The last value passed to setStatus. Error and not-loaded broadcasts send its name as the
    * status extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Preferences file holding the persisted status under the key "STATUS". setStatus and
    * readStatus both use it.
    */
   private static final String PREFS_NAME = "net.mivorio.dev260045.app406940.Radio212916.PlaylistManager";
   
   // Intent actions
   private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.";
   
   /**
    * Actions accepted by this service. Intents built with them are matched in onStartCommand and
    * onHandleIntent.
    */
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   
   /**
    * Actions of the local broadcasts sent back to listeners.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   
   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   
   // Extras keys

   static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406940.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Only honoured by the expand action, and only when the filename extra is not empty.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS";
   
   public Radio212916_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Radio212916_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any intent is handled, because every result path broadcasts through it.
      localBroadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Updates the in-memory status, then persists its name with commit. Commit writes
    * synchronously, so a readStatus call made after this returns sees the new value. If the
    * preferences or editor are null, only the field changes.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;

      final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings == null) return;

      final SharedPreferences.Editor editor = settings.edit();
      if (editor == null) return;

      editor.putString("STATUS", status.name());
      editor.commit();
   }

   /**
    * Reads the persisted status, so it reflects the last stage reached even after the service has
    * stopped. It returns UNKNOWN when nothing has been stored yet. valueOf throws
    * IllegalArgumentException if the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings == null) return result;

      if (settings.contains("STATUS")) {
         result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist is accepted
    * however old its timestamp. A load intent without this extra falls back to the one-day
    * default.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Radio212916_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Actions and broadcasts all start with this prefix, so receivers can match them against it.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * The status extra carries the reason for the error. Filename and playlist id are attached only
    * when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      localBroadcaster.sendBroadcast(intent);
   }


    /**
     * Static, so the same playlist is seen by every caller and by later instances of the service.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * All three checks read the persisted status, not the field, so they work from any context,
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Runs on the main thread, before the intent is queued. This is what lets a cancel take effect
    * while onHandleIntent is busy. The cancel intent is still passed to super and queued, but
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(final Intent intent, int flags, int startId) {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // IntentService may deliver a null intent, and there is nothing to do with one.
      if (intent == null) return;

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
         // Load it
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Without the extra, the maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one
         // day.
         final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
         if (filename != null && !"".equals(filename)) {
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals overrides whatever status loadPlaylist set, and is
            // reported as CANCELLED_LOADING.
            if (cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else {
               // A non-null playlist means loadPlaylist already set FRESH. On null, the status it
               // left (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed)
               // is the one sent in the not-loaded broadcast.
               if (playlist != null) {
                  if (playlist != null) {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The shared playlist is replaced before the broadcast is sent, so receivers
                     // that call getSharedPlaylist get the new one.
                     sharedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                     localBroadcaster.sendBroadcast(broadcastIntent);
                  }
               } else {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  localBroadcaster.sendBroadcast(broadcastIntent);
               }
            }
         } else {
            // A missing or empty filename is reported as a load error without touching the loader.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
         }
      } else if (ACTION_EXPAND.equals(action)) {
         // Expand it
         Playlist playlist = null;
         setStatus(PlaylistStatus.EXPANDING);
         // Takes a snapshot, so the whole expansion works on one playlist even if
         // setSharedPlaylist is called meanwhile. existingId is kept for the error broadcasts.
         final Playlist existingPlaylist = sharedPlaylist;
         final String existingId = (existingPlaylist != null) ? existingPlaylist.playlistId : null;
         if (existingPlaylist != null) {
            // Each id defaults to 0 when its extra is absent. getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename disables saving. A null filename passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point stops the work before any expander is
            // created.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, existingPlaylist.playlistId);
               return;
            } else {
               if (existingPlaylist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                     // The expander starts from the existing playlist's id and folder. expand adds
                     // the resource tracks, and build produces a new Playlist object.
                     expander = new Playlist.PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.folder);
                     if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               } else {
                  playlist = null;
               }
            }
            // Catches a cancel that arrived during expand, which onStartCommand passes on through
            // expander.cancel().
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, existingId);
            } else {
               if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist as it was before expansion, while
                  // sharedPlaylist below receives the newly built one.
                  AudioService.onPlaylistExpanded(existingPlaylist);

                  if (playlist != null) {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     sharedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                     localBroadcaster.sendBroadcast(broadcastIntent);
                  }

                  // Saving runs after the expanded broadcast, so the status goes from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, existingId);
               }
            }
         } else {
            // With no shared playlist there is nothing to expand. The error carries neither a
            // filename nor a playlist id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
      } else if (ACTION_SAVE.equals(action)) {
         // Save it
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever playlist was loaded or expanded most recently. If there is none,
         // savePlaylist reports ERROR_SAVING.
         final Playlist playlistToSave = sharedPlaylist;
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)){
         // Handled in onStartCommand
      }
   }

   private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

      // A fresh loader for each call, stored in the field so a cancel or onDestroy can mark it
      // CANCELLED.
      loader = new Playlist.PlaylistLoader();
      Playlist result = null;
      if (loader != null) {
         try {
            // The time is taken before loading, so a slow load does not add to the computed age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
               // Nothing loaded
            } else {
               // If it was successful, check age:
               final long ageMillis = now - loader.timestamp;

               // Example: with a maxAgeMillis of 86400000 and a file stamped 25 hours ago, the age
               // is 90000000, so the file is STALE and null is returned. A timestamp in the future
               // gives a negative age and is also treated as stale.
               if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                  // If it's too old
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // The playlist is read only once it is known to be fresh, and AudioService is
                  // told about it right away.
                  result = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
               }
            }

         } catch (final FileNotFoundException e) {
            // Must come before the IOException catch, because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Checks its inputs first, so a null playlist or an empty filename never reaches the loader. It
    * reports success or failure through its own broadcast.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);

         // Replaces the loader field with one that wraps the playlist, so onDestroy can see this
         // save.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               final Intent intent = new Intent();
               intent.setAction(BROADCAST_PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, filename);
               localBroadcaster.sendBroadcast(intent);
            } catch (final IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }



   @Override
      public void onDestroy(){
      // If status == SAVING, never destroy loader:
      if (status != PlaylistStatus.SAVING) {

         // A save in progress is never cancelled, so that a running write is not flagged. Other
         // pending or running loads are marked cancelled.
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      // The expander is cancelled whatever the status is, as long as it is still pending or
      // running.
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }
}
