/*
 * Runs as a background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, with each request arriving as an Intent carrying an action
 * and extras. The worker thread handles requests one at a time in onHandleIntent. setStatus
 * records progress in a volatile field and also commits it to private SharedPreferences, so the
 * static helpers can read it from any ContextWrapper. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved, error) that carry filename, playlist id or status extras. The
 * loaded or expanded playlist lives in a static field shared with callers, and a cancel intent
 * handled in onStartCommand flags the worker and stops the service.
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

public class Radio254430_PlaylistManager extends IntentService
{
   /**
    * Every action string is this prefix plus a suffix, for example ACTION_LOAD ends in
    * "PlaylistManager.action.LOAD"; getActionPrefix exposes it so callers can match these strings.
    */
   private static final String ACTION_PREFIX =
      "net.mivorio.dev260045.app406940"
      + ".Radio254430"
      + ".PlaylistManager.";
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   /**
    * Broadcast actions add "broadcast." to the action prefix, so a receiver must register the full
    * string, for example the prefix followed by "broadcast.ERROR".
    */
   private static final String BROADCAST_PREFIX =
      ACTION_PREFIX
      + "broadcast.";
   
   /**
    * Name of the preferences file whose single "STATUS" key setStatus writes and readStatus reads.
    */
   private static final String PREFS_NAME =
      "net.mivorio.dev260045.app406940"
      + ".Radio254430"
      + ".PlaylistManager";
   
   // Intent actions
   
   private static final String ACTION_LOAD =
      ACTION_PREFIX
      + "action.LOAD";
   
   private static final String ACTION_EXPAND =
      ACTION_PREFIX
      + "action.EXPAND";
   
   private static final String ACTION_SAVE =
      ACTION_PREFIX
      + "action.SAVE";
   
   private static final String ACTION_CANCEL =
      ACTION_PREFIX
      + "action.CANCEL";
   
   // Intent broadcasts
   
   private static final String BROADCAST_ERROR =
      BROADCAST_PREFIX
      + "ERROR";
   
   private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX
      + "PLAYLIST_LOADED";
   
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX
      + "PLAYLIST_NOT_LOADED";
   
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX
      + "PLAYLIST_EXPANDED";
   
   private static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX
      + "PLAYLIST_SAVED";
   
   // Intent extras (these do not carry the "Radio254430" part)
   
   private static final String EXTRA_PREFIX =
      "net.mivorio.dev260045.app406940"
      + ".PlaylistManager."
      + "extra.";
   
   /**
    * Holds a PlaylistStatus name, so receivers turn it back into the enum with valueOf.
    */
   private static final String EXTRA_STATUS =
      EXTRA_PREFIX
      + "STATUS";
   
   private static final String EXTRA_FILENAME =
      EXTRA_PREFIX
      + "FILENAME";
   
   /**
    * A long in milliseconds; when it is absent, ACTION_LOAD uses DEFAULT_MAX_AGE_MILLISECS, and
    * zero or a negative value turns off the age check in loadPlaylist.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX
      + "MAX_AGE_MILLISECS";
   
   /**
    * This key and the three below carry resource ids of string arrays for an expand request; each
    * is read with getIntExtra and a default of 0.
    */
   private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX
      + "FILES_RES_ID";
   
   private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX
      + "TITLES_RES_ID";
   
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX
      + "DESCRIPTIONS_RES_ID";
   
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX
      + "TRACK_TYPES_RES_ID";
   
   /**
    * Read only when the filename extra is not the empty string; with a null filename it is still
    * read, and savePlaylist then rejects the name.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";
   
   private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX
      + "PLAYLIST_ID";
   
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in int before it is widened to
    * long.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
   
   // DataStore
   
   private static Playlist currentPlaylist = null;
   
   /**
    * Volatile because onDestroy and broadcastError read it; every change goes through setStatus,
    * so it stays in step with the stored preference.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Replaced by each load and save; onStartCommand and onDestroy set its state to CANCELLED from
    * outside the worker thread, so it is volatile.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   
   /**
    * Created per expand request and cancelled from onStartCommand or onDestroy.
    */
   private volatile Playlist.PlaylistExpander expander = null;
   
   private LocalBroadcastManager broadcaster = null;
   
   /**
    * Set only by a cancel intent and never cleared in this class, so it holds for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled = false;
   
   // Constructors
   
   public Radio254430_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super(Radio254430_PlaylistManager.class.getSimpleName());
   }
   
   // Getters and setters
   
   private void setStatus(PlaylistStatus status)
   {
      // The field is set before the preference write; commit writes synchronously, so a readStatus
      // call made after setStatus returns sees the new value.
      this.status = status;
      
      SharedPreferences prefs =
         getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor =
            prefs.edit();
         
         if(prefsEditor != null) {
            prefsEditor.putString(
               "STATUS",
               status.name());
            
            prefsEditor.commit();
         }
      }
   }
   
   /**
    * Returns UNKNOWN when no status was ever stored; otherwise the stored enum name is parsed
    * back, for example "EXPANDING" gives PlaylistStatus.EXPANDING.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs =
         context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            result =
               PlaylistStatus.valueOf(
                  prefs.getString("STATUS",
                     PlaylistStatus.UNKNOWN.name()));
         }
      }
      
      return result;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Radio254430_PlaylistManager.currentPlaylist = currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return
         (readStatus(context)
          ==
          PlaylistStatus.EXPANDING);
   }
   
   /**
    * EXPANDING also counts as loading, so callers treat an expansion as busy with the playlist.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status =
         readStatus(context);
      
      return
         ((status == PlaylistStatus.LOADING)
          ||
          (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * EXPANDING also counts as saving, because an expand request can end by calling savePlaylist.
    */
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status =
         readStatus(context);
      
      return
         ((status == PlaylistStatus.SAVING)
          ||
          (status == PlaylistStatus.EXPANDING));
   }
   
   // Business logic support
   
   private void broadcastError(
      String filename,
      String playlistId)
   {
      // The error broadcast carries the current status so receivers can tell which step failed;
      // filename and playlist id are added only when they are non-null.
      Intent broadcastIntent =
         new Intent();
      
      broadcastIntent.setAction(BROADCAST_ERROR);
      
      broadcastIntent.addCategory(
         Intent.CATEGORY_DEFAULT);
      
      broadcastIntent.putExtra(
         EXTRA_STATUS,
         this.status.name());
      
      if(filename != null) {
         broadcastIntent.putExtra(
            EXTRA_FILENAME,
            filename);
      }
      
      if(playlistId != null) {
         broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID,
            playlistId);
      }
      
      // broadcaster is set in onCreate, so this works only after the service has been created.
      this.broadcaster.sendBroadcast(broadcastIntent);
   }
   
   /**
    * Returns a playlist only when the loader was neither cancelled nor failed and the file's age
    * is within the limit. If the loader was cancelled or failed without throwing, it returns null
    * and leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist result = null;
      
      this.loader =
         new Playlist.PlaylistLoader();
      
      if(this.loader != null) {
         try {
            // Taken before load runs, so the time spent loading is not counted in the age.
            long now = System.currentTimeMillis();
            
            this.loader.load(this, filename);
            
            if(!this.loader.isCancelled()
               && !this.loader.hasFailed())
            {
               // Age is measured from the loader's timestamp; for example, with now = 100,000 and
               // timestamp = 40,000, age is 60,000 ms.
               long age = now - this.loader.timestamp; 
               
               // With the one-day default, that 60,000 ms age is accepted and the playlist is
               // FRESH; a timestamp later than now gives a negative age and counts as STALE.
               if(maxAgeMillis <= 0
                  || (age >= 0
                      && age <= maxAgeMillis)) 
               {
                  result = this.loader.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist here, before onHandleIntent stores it
                  // in currentPlaylist and broadcasts it.
                  AudioService.onPlaylistLoaded(result);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         } catch(FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // give NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return result;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      // Starts as true, so any path that does not reach a successful save, including a null or
      // empty filename or a null playlist, ends in ERROR_SAVING and an error broadcast.
      boolean saveFailed = true;
      
      if((playlist != null)
         && (filename != null)
         && !"".equals(filename))
      {   
         this.setStatus(PlaylistStatus.SAVING);
         
         // The loader is replaced with one that wraps the playlist; while the status is SAVING,
         // onDestroy leaves it alone.
         this.loader =
            new Playlist.PlaylistLoader(playlist);
         
         if(this.loader != null) {
            try {
               this.loader.save(
                  this,
                  filename);
               
               this.setStatus(PlaylistStatus.SAVED);
               
               // Cleared only after save returns without throwing, and before the SAVED broadcast.
               saveFailed = false;
               
               Intent broadcastIntent =
                  new Intent();
               
               broadcastIntent.setAction(
                  BROADCAST_PLAYLIST_SAVED);
               
               broadcastIntent.addCategory(
                  Intent.CATEGORY_DEFAULT);
               
               broadcastIntent.putExtra(
                  EXTRA_FILENAME,
                  filename);
               
               this.broadcaster.sendBroadcast(broadcastIntent);
               
            } catch(IOException e) {
               e.printStackTrace();
               saveFailed = true;
            }
         }
      }
      
      if (saveFailed) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(
            filename,
            null);
      }
   }
   
   // IntentService
   
   @Override public void onCreate()
   {
      super.onCreate();
      
      // Set before any intent is handled, because every broadcast in this class goes through it.
      this.broadcaster =
         LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A pending or running load is marked cancelled when the service is destroyed, but a save in
      // progress is not.
      if((this.status != PlaylistStatus.SAVING)
         && (this.loader != null)
         && (this.loader.isPending()
             ||
             this.loader.isRunning()))
      {
         this.loader.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      // Any pending or running expansion is cancelled whatever the status.
      if((this.expander != null)
         && (this.expander.isPending()
             ||
             this.expander.isRunning()))
      {
         this.expander.cancel();
      }
      
      super.onDestroy();
   }
   
   // IntentService overrides
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null) {
         
         final String action =
            intent.getAction();
         
         if(ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so isLoading reports true for the
            // whole request.
            this.setStatus(PlaylistStatus.LOADING);
            
            String filename =
               intent.getStringExtra(EXTRA_FILENAME);
            
            long maxAgeMilliseconds =
               intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS,
                  DEFAULT_MAX_AGE_MILLISECS);
            
            if((filename == null)
               || ("".equals(filename)))
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist =
                  this.loadPlaylist(filename, maxAgeMilliseconds);
               
               // Cancellation wins over the result: even if a playlist was read, a cancel flag or
               // a cancelled loader turns the outcome into CANCELLED_LOADING and an error
               // broadcast.
               if(this.cancelled
                  || (this.loader != null)
                     && this.loader.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else
               if(this.expander != null
                  && this.expander.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  
                  if(playlist != null) {
                     Intent broadcastIntent =
                        new Intent();
                     
                     broadcastIntent.setAction(
                        Radio254430_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        
                     broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                     
                     // Stored before the broadcast is sent, so receivers that call
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist =
                        playlist;
                     
                     broadcastIntent.putExtra(
                        Radio254430_PlaylistManager.EXTRA_FILENAME,
                        filename);
                     
                     broadcastIntent.putExtra(
                        Radio254430_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.playlistId);
                     
                     this.broadcaster.sendBroadcast(broadcastIntent);
                     
                  } else {
                     Intent broadcastIntent =
                        new Intent();
                     
                     broadcastIntent.setAction(
                        Radio254430_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        
                     broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                     
                     // The status explains the failure, for example STALE when the file is older
                     // than the max age or NOT_FOUND when it is missing.
                     broadcastIntent.putExtra(
                        Radio254430_PlaylistManager.EXTRA_STATUS,
                        this.status.name());
                     
                     broadcastIntent.putExtra(
                        Radio254430_PlaylistManager.EXTRA_FILENAME,
                        filename);
                     
                     this.broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
            }
         } else
         if(ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist already held in currentPlaylist, so a load has to
            // succeed first; otherwise the last branch reports ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist;
            
            if(currentPlaylist != null) {
               playlist = currentPlaylist;
            } else {
               playlist = null;
            }
            
            if(playlist != null) {
               String playlistId =
                  playlist.playlistId;
               
               int filesResId =
                  intent.getIntExtra(
                     EXTRA_FILES_RES_ID,
                     0);
               
               int titlesResId =
                  intent.getIntExtra(
                     EXTRA_TITLES_RES_ID,
                     0);
               
               int descriptionsResId =
                  intent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID,
                     0);
               
               int trackTypesResId =
                  intent.getIntExtra(
                     EXTRA_TRACK_TYPES_RES_ID,
                     0);
               
               String saveFilename =
                  intent.getStringExtra(EXTRA_FILENAME);
               
               boolean saveAfterExpanding = false;
               
               // "".equals(null) is false, so a null filename still reads the flag.
               if(!"".equals(saveFilename)) {
                  saveAfterExpanding =
                     intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);
               }
               
               Playlist expandedPlaylist;
               
               // A cancel that arrived before this point skips the expansion and reports it with
               // the playlist id.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(
                     null,
                     playlist.playlistId);
                  
                  this.expander = null;
                  expandedPlaylist = null;
               } else
               if(playlist != null) {
                  Resources resources =
                     this.getResources();
                  
                  if(resources != null) {
                     // The expander is built from the id and folder of the current playlist and is
                     // kept in a field so that onStartCommand can cancel it while expand runs.
                     this.expander =
                        new Playlist.PlaylistExpander(
                           playlist.playlistId,
                           playlist.folder);
                     
                     if(this.expander != null) {
                        String [] files =
                           resources.getStringArray(filesResId);
                        
                        String [] titles =
                           resources.getStringArray(titlesResId);
                        
                        String [] descriptions =
                           resources.getStringArray(descriptionsResId);
                        
                        String [] trackTypes =
                           resources.getStringArray(trackTypesResId);
                        
                        
                        // expand receives the four string arrays and build produces the new
                        // playlist.
                        expandedPlaylist =
                           this.expander.expand(
                              files,
                              titles,
                              descriptions,
                              trackTypes)
                           .build();
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }
               
               // Checked after expand returns, so a cancel that arrives during the expansion
               // discards its result.
               if(this.expander != null
                  && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  
               } else if(!this.cancelled) {
                  if (expandedPlaylist != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     
                     AudioService.onPlaylistExpanded(playlist);
                     
                     Intent broadcastIntent =
                        new Intent();
                     
                     broadcastIntent.setAction(
                        BROADCAST_PLAYLIST_EXPANDED);
                     
                     broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                     
                     // The expanded playlist replaces the current one before the EXPANDED
                     // broadcast.
                     currentPlaylist = expandedPlaylist;
                     
                     broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID,
                        expandedPlaylist.playlistId);
                     
                     this.broadcaster.sendBroadcast(broadcastIntent);
                     
                     // The save starts only after the EXPANDED broadcast, so receivers get that
                     // broadcast before SAVED or the error.
                     if(saveAfterExpanding) {
                        this.savePlaylist(
                           expandedPlaylist,
                           saveFilename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(
                        null,
                        playlistId);
                  }
               }
            } else {
               // With no current playlist there is no id to report, so both extras are left out.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(
                  null,
                  null);
            }
         } else
         if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports a
            // null playlist as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            
            Playlist playlist =
               currentPlaylist;
            
            String saveFilename =
               intent.getStringExtra(EXTRA_FILENAME);
            
            this.savePlaylist(
               playlist,
               saveFilename);
         } else
         if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * IntentService calls this on the main thread before queuing the intent, so a cancel takes
    * effect at once rather than waiting behind queued requests; the cancel intent is still queued
    * and then ignored by onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null) {
         final String action = intent.getAction();
         
         if(ACTION_CANCEL.equals(action)) {
            this.cancelled =
               true;
            
            if(this.loader != null) {
               this.loader.state =
                  Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(this.expander != null) {
               this.expander.cancel();
            }
            
            // stopSelf without an id stops the service even with requests still queued, and
            // onDestroy then repeats the cancellation checks.
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   // Special methods to build intents
   
   static Intent buildLoadIntent(Context appContext, String filename)
   {
      // An explicit intent aimed at this service.
      Intent result =
         new Intent(
            ACTION_LOAD,
            null,
            appContext,
            Radio254430_PlaylistManager.class);
      
      result.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check, so the file loads whatever its timestamp.
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return result;
   }
}
