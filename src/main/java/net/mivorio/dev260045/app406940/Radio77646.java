/*
 * Runs a radio playlist screen: it lists tracks, drives playback through a bound AudioService, and
 * offers per-track sharing, sound assignment and info lookups. The playlist is built in onCreate
 * from resource arrays or, when its tracks are expandable, loaded or expanded by
 * Radio77646_PlaylistManager, whose broadcasts PlaylistManagerReceiver adopts. The list is handed
 * to the service through setPlaylist with playerType 3, and isServicePlaylistCurrent decides which
 * service events update the controls. onStart binds and registers three local receivers, and
 * onStop saves, unbinds and unregisters them. Track info flows from progress dialog 3 through a
 * background task to info dialog 2.
 */
package net.mivorio.dev260045.app406940;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio77646
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static and shared by every instance; isParentReachable asks it with the string "material".
   */
  private static ParentChecker sMivorioHelper = new ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the first
   * bind completes, so callers check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service connecting and disconnecting.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so a sync does not keep running once the screen is stopped.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog; onSaveInstanceState captures it from the live view
   * and onPrepareDialog reapplies it after recreation.
   */
  int trackInfoScrollY;
  /**
   * Text sections of info dialog 2. showTrackInfo fills them, onPrepareDialog shows each non-empty
   * one, and all of them round-trip through the saved state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup belongs to progress dialog 3. It is saved under "GettingTrackInfo", so
   * a recreated screen still has it.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task; cancelled when dialog 3 is cancelled or the activity is destroyed, and
   * cleared by showTrackInfo.
   */
  TrackInfoTask pendingTask;
  /**
   * URL compared in isDifferentFromLastBad; a live stream whose URL equals it skips the status
   * lookup. volatile makes a write from another thread visible here.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once the service and the playlist are both ready; it is reset
   * after one use.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
   * replays it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while info dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear
   * it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHelper cacheUiHelper;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate resolves the app name resource used when share text falls back to the app
   * name.
   */
  int appNameId = -1;
  /**
   * Pending sound assignment across permission steps. The index holds the context menu group (1
   * ringtone, 2 notification, 3 alarm) and doubles as the permission request code; the type holds
   * the track position. -1 in both means nothing is pending.
   */
  private int pendingRequestIndex = -1;
  private int pendingRequestType = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerMode playbackType = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * Both start from the same fixed value until applyTextColor replaces them; tintedColor is always
   * recomputed from textColor.
   */
  private int textColor = -536870913;
  private int tintedColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Set when a bind is issued and cleared in onStop, so onStart and playTrack do not issue a
   * second bind while one is in flight.
   */
  private boolean serviceBindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareShowAsAction = true;
  /**
   * Blink phase: true means the next tick makes the time view visible.
   */
  private boolean scrollingVisible = false;
  /**
   * Created while the activity is constructed, so it posts onto the main thread's looper;
   * showTrackInfo and onPrepareDialog use it to touch dialogs there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track to auto-play, read from the "AutoPlayTrack" extra only on a fresh start; -1 means none.
   * Whichever of onServiceConnected and updatePlaylistAdapter first finds both the service and the
   * playlist present consumes it.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for AudioService; onStart and playTrack bind with it and onStop unbinds it.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes from the ServiceBinder reference. Every step below checks audioService for
      // null before using it.
      Radio77646.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Radio77646.this.serviceBound = true;
      Radio77646.isRadio();
      Radio77646.this.updatePlayerControls();
      // A service already paused on this playlist brings back the blinking time display after
      // reconnecting.
      if (Radio77646.this.audioService != null && Radio77646.this.isServicePlaylistCurrent()
          && Radio77646.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        Radio77646.this.startBlinking();
      }
      // Reconciles the two playlists. If the service holds a non-empty list that isSamePlaylist
      // matches, this screen adopts the service's object and gives it to the adapter, so both
      // sides share one current index. If the service list is null or empty, the service gets this
      // screen's list instead. A non-empty but different list is left untouched.
      if (Radio77646.this.playlist != null && Radio77646.this.audioService != null) {
        Playlist servicePlaylist = Radio77646.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Radio77646.this.playlist.isSamePlaylist(servicePlaylist)) {
            Radio77646.this.playlist = servicePlaylist;
            Radio77646.this.audioService.playerType = 3;
            Radio77646.this.audioService.setAutoPlay(Radio77646.isCacheEnabled());
            Radio77646.isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Radio77646.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio77646.this.audioService.setPlaylist(Radio77646.this.playlist);
          Radio77646.this.audioService.playerType = 3;
          Radio77646.this.audioService.setAutoPlay(Radio77646.isCacheEnabled());
        }
        Radio77646.isCacheEnabled();
        // A specific auto-play track wins over the generic request: "AutoPlayTrack" 5 plays track
        // 5 and clears both flags, so track 0 is not started afterwards.
        if (Radio77646.this.autoPlayTrack >= 0) {
          Radio77646.this.playTrack(Radio77646.this.autoPlayTrack);
          Radio77646.this.autoPlayTrack = -1;
          Radio77646.this.autoPlayPending = false;
          return;
        }
        if (Radio77646.this.autoPlayPending) {
          Radio77646.this.playTrack(0);
          Radio77646.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Radio77646.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio77646.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Radio77646.this.cacheBound = true;
      // On connect the cache service is pointed at "audio_cache.dat", then loadAndMerge is given
      // this screen's own "Radio77646_cache.dat".
      Radio77646.this.audioCacheService.switchCache("audio_cache.dat");
      Radio77646.this.audioCacheService.loadAndMerge("Radio77646_cache.dat");
      Radio77646.isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio77646.this.cacheBound = false;
      // Losing the cache service also drops the cache UI helper.
      Radio77646.this.cacheUiHelper = null;
      Radio77646.isCacheEnabled();
    }
  };

  // Blinks the elapsed time while playback is paused
  private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
      // controls do not shift on each tick.
      if (Radio77646.this.timeCurrentView != null) {
        int visibility;
        TextView textView;
        if (Radio77646.this.scrollingVisible) {
          textView = Radio77646.this.timeCurrentView;
          visibility = View.VISIBLE;
        } else {
          textView = Radio77646.this.timeCurrentView;
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        Radio77646.this.scrollingVisible = !Radio77646.this.scrollingVisible;
      }
    }
  });

  /**
   * Runs once a second while the service plays. Each run reads the position and reposts itself
   * only if isPlaying is still true, so the chain ends by itself on pause or stop and is started
   * again by updatePlayerControls.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio77646.this.audioService != null) {
        if (Radio77646.this.seekBar != null) {
          int position = Radio77646.this.audioService.getCurrentPosition();
          // A position of -1 is treated as no position: the time falls back to "0:00" and the seek
          // bar gets -1, which ProgressBar clamps to its minimum.
          if (position != -1) {
            Radio77646.this.seekBar.setProgress(position);
            Radio77646.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio77646.this.seekBar.setProgress(position);
            Radio77646.this.setTimeText("0:00");
          }
          if (Radio77646.this.audioService.isPlaying()) {
            Radio77646.this.seekBar.postDelayed(Radio77646.this.progressUpdater, 1000L);
          }
          return;
        }
        Radio77646.isRadio();
        int position = Radio77646.this.audioService.getCurrentPosition();
        if (position != -1) {
          Radio77646.this.setTimeText(TimeFormatter.format(position));
        } else {
          Radio77646.this.setTimeText("0:00");
        }
        if (Radio77646.this.audioService.isPlaying()) {
          Radio77646.this.timeCurrentView.postDelayed(Radio77646.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share line for an item. With a title, any of artist, album and year follow in
   * brackets, comma separated: title "T", artist "A", year "Y" gives "T (A, Y)", and album "B"
   * alone gives "T (B)". If the item says its URL should be shared, the URL follows after one
   * space. Without a title the URL alone is used, and a null item gives empty text. The result
   * always passes through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a track as a system sound once external storage write permission is held. index is the
   * context menu group (1, 2 or 3) and type the track position; both are recorded first so the
   * permission callbacks can finish the job. Without permission it shows a rationale dialog or
   * asks at once, using index as the request code that onRequestPermissionsResult switches on;
   * with permission it maps the group to a sound kind and clears the pending pair.
   */
  private void tryAssignAudioAs(int index, int type) {
    this.pendingRequestIndex = index;
    this.pendingRequestType = type;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // -1 is the dialog's positive button, which asks for the permission; -2, the
              // negative button, and any other value drop the pending request.
              case -1:
                ActivityCompat.requestPermissions(Radio77646.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio77646.this.pendingRequestIndex);
                return;
              case -2:
              default:
                Radio77646.this.pendingRequestIndex = -1;
                Radio77646.this.pendingRequestType = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio77646.this.pendingRequestIndex = -1;
            Radio77646.this.pendingRequestType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, index);
      return;
    }
    // Group to kind: 1 gives 1, 2 gives 2, 3 gives 4, the kinds getRingtoneTypeName accepts.
    // Example: alarm group 3 for track 7 calls setRingtoneFromItem(7, 4).
    switch (index) {
      case 1:
        setRingtoneFromItem(type, 1);
        break;
      case 2:
        setRingtoneFromItem(type, 2);
        break;
      case 3:
        setRingtoneFromItem(type, 4);
        break;
      default:
        break;
    }
    this.pendingRequestIndex = -1;
    this.pendingRequestType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis. The
   * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which
   * falls back to expandPlaylist for the latter.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.action.LOAD", null, this, Radio77646_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77646_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * One listener serves both buttons, so it switches on the button value; a cancel such as the
   * back key goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Ends a lookup. The pending task and item are cleared at once, then the UI work is posted to
   * the handler so it runs on the main thread whatever thread delivered the result. That work
   * removes progress dialog 3, fills the info fields and shows dialog 2. On this path artist,
   * album and year are always blanked and the scroll offset returns to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          String s;
          Radio77646.this.removeDialog(3);
          // StreamInfo.empty() is compared by reference, so only that instance or null counts as
          // no data. With data, the server title follows the item title after a blank line: "T"
          // and "S" give "T", two line separators, then "S".
          if (result == null || result == StreamInfo.empty()) {
            Radio77646.this.trackInfoTitle = item.title;
            s = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              Radio77646.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
              Radio77646.this.trackInfoTitle = item.title;
            }
            // Status lines, one per line: online when status is non-zero, offline otherwise, then
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            s = new StringBuilder()
                .append(Radio77646.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(Radio77646.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                .append(Radio77646.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                .append(Radio77646.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                .append(Radio77646.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
          }
          Radio77646.this.trackInfoShoutcast = s;
          Radio77646.this.trackInfoArtist = "";
          Radio77646.this.trackInfoAlbum = "";
          Radio77646.this.trackInfoYear = "";
          Radio77646.this.trackInfoDescription = item.description;
          Radio77646.this.trackInfoScrollY = 0;
          Radio77646.this.showingTrackInfo = true;
          Radio77646.this.showDialog(2);
          Radio77646.this.isDifferentFromLastBad(item.url);
        }
      });
    }
  }

  /**
   * The order is set separately on this screen's list and on the service's list, as they can be
   * different objects, then saved as the enum name under "PLAYLIST_MODE", where getShuffleMode
   * reads it back. A null or empty message, as the options menu passes, skips the toast.
   */
  private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
    if (playlist != null) {
      playlist.playlistOrder = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playlistOrder = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes before returning, so a getShuffleMode call right after sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode for repeat mode: the service is told through its setter, this
   * list through its field, and the name is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the service is playing and
   * holds this screen's playlist, so playback started elsewhere leaves play showing here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isServicePlaylistCurrent();
    // Buttons are looked up lazily and cached; if the controls are not inflated yet the fields
    // stay null and nothing changes.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isPodcast() {
    return false;
  }

  /**
   * True only for a non-null URL unlike lastBadHtml: url "u" with lastBadHtml null gives true, and
   * a null url gives false.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Needs a bound cache service, a non-empty name, and an existing file at the path the cache
   * service resolves for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
   * this package with request code 50; onActivityResult checks again and, if writing is now
   * allowed, reruns tryAssignAudioAs with the kept pending pair. Cancel or the negative button
   * drops it.
   */
  private void requestWriteSettings(int index, int type) {
    this.pendingRequestIndex = index;
    this.pendingRequestType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -1: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
            Radio77646.this.startActivityForResult(intent, 50);
            return;
          }
          case -2:
          default:
            Radio77646.this.pendingRequestIndex = -1;
            Radio77646.this.pendingRequestType = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio77646.this.pendingRequestIndex = -1;
        Radio77646.this.pendingRequestType = -1;
      }
    });
  }

  /**
   * A single Toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing another. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Moves the current track of the new playlist to the track the service is playing
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service list is this screen's own object, index matching is skipped. If it is another
    // object that isSamePlaylist rejects, the method returns without touching the service.
    // Otherwise the service's current index is kept when its item is the service's current item;
    // else the new list is searched for that item, then by URL. Example: the service index 4 no
    // longer holds the playing item and its URL sits at 2 in the new list, so 2 becomes current. A
    // null service list goes straight to the handoff.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isSameInstance((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(current.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before being handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private static boolean isRadio() {
    return true;
  }

  /**
   * color -1 means derive the primary text colour from the toolbar theme; if that theme attribute
   * is missing, textColor keeps its previous value. The icons use an SRC_IN colour filter, which
   * keeps each icon's shape and replaces its colour, and the title and time texts get the same
   * colour.
   */
  private void applyTextColor(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    tintedColor = textColor;
    int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, theme), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * index is the track position and type is the sound kind (1, 2 or 4). The checks run in order:
   * external storage mounted, a playlist present, a valid item, not a live stream, and telephony
   * for ringtones. Each failure shows a long toast and stops. The assignment
   * itself is done by SetRingtoneService.
   */
  private void setRingtoneFromItem(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          // Live streams cannot be set as a sound; the toast names the requested kind.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone kind (1) needs a phone radio; notification and alarm sounds skip
          // this check.
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, its playlist folder and the kind travel as extras; results come back as
          // RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is registered for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private static boolean hasNowPlayingText() {
    return true;
  }

  /**
   * The current index is set on this list first, so the service receives a list already
   * positioned. Playback starts only if the adapter has an item there and the service is bound;
   * otherwise only the local index moves.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
      startService(intent);
      // updatePlayerControls rewrites the status text only while this field is null, so clearing
      // it makes the next call show the new track's text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        // Not bound yet: the play intent itself is used to bind, with flag 1 (BIND_AUTO_CREATE),
        // and onServiceConnected then refreshes the controls.
        bindService(intent, serviceConnection, 1);
        return;
      }
      updatePlayerControls();
    }
  }

  private void setStatusText(String text) {
    // statusText is kept even when the view is missing, so onSaveInstanceState can restore the
    // text.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  /**
   * Kind to label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value, such as the
   * menu group 3, throws IllegalArgumentException, so callers must pass the mapped kind.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    if (type != 4) {
      switch (type) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  private static String getAnalyticsEventName() {
    // Lowercases "Radio", giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the list from the four resource arrays. A skeleton from
   * Playlist.PlaylistExpander, carrying the asset path, AUTOMATIC mode, the current shuffle order,
   * repeat OFF and this class name as id, is stored with the manager before the EXPAND intent is
   * sent. The manager is told to save after expanding, and the spinner runs until
   * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio77646_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio77646/radio_playlist_406940_260045_77646";
    builder.buildMode = Playlist.BuildMode.AUTOMATIC;
    builder.playlistOrder = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.playlistId = getClass().getName();
    Radio77646_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77646_track_files);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77646_track_titles);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77646_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77646_track_types);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77646_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
   * "listIndex" saved by saveListState, 0 if none. Auto-play is handled only when the playlist and
   * the service both exist; otherwise the request waits for onServiceConnected.
   */
  private void updatePlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77646));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Precedence is isStopped() || (isPaused() && !samePlaylist). Example: the service paused
        // on this same list starts nothing, so the user's pause stands. The request is consumed
        // either way.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named file for shuffle and repeat modes; list position and player state go to getPreferences,
   * which is private to this activity class.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolution order: the saved "PLAYLIST_MODE", then this playlist's order, then the service's,
   * then SEQUENTIAL. A saved name that is not a PlaylistOrder constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.PlaylistOrder getShuffleMode() {
    Playlist.PlaylistOrder shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      shuffleMode = Playlist.PlaylistOrder.valueOf(storedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.playlistOrder;
      }
      if (audioService != null) {
        return audioService.getPlaylistOrder();
      }
      shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, with -1 (no row fully visible, as with an empty list)
   * stored as 0, plus the playback state name and current index when a playlist exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service's list isSamePlaylist as this one. It gates the controls and every
   * AudioServiceReceiver event, so playback of another list does not change this screen.
   */
  private boolean isServicePlaylistCurrent() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The view is forced visible after stopping, since the timer may stop on an invisible phase.
   */
  private void stopBlinking() {
    if (blinkAnimator != null && timeCurrentView != null) {
      blinkAnimator.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; below it there is no such check, so the result
    // is true.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // 0 is PHONE_TYPE_NONE; a null manager counts as having telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * With the menu item present the spinner layout replaces its icon; before onCreateOptionsMenu
   * has run, the flag records the request for later.
   */
  private void startRefreshProgress() {
    boolean pending;
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Seek bar to 0 and time to "0:00"; used on the Stopped state.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Restores the refresh icon and drops any request not yet shown.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service is on this playlist. With a current track it fills the status
   * text while trackTitleView is null, shows the position, and starts the progressUpdater chain if
   * playing; without one the time shows "0:00". Play and pause then follow isPlaying.
   */
  private void updatePlayerControls() {
    if (audioService != null && isServicePlaylistCurrent()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setStatusText(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Stores this playlist with the manager and sends SAVE to the same JSON file loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.action.SAVE", null, this,
        Radio77646_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77646_playlist.json");
    Radio77646_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkAnimator != null) {
      blinkAnimator.start();
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Row taps play the track; negative positions are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Group id encodes the action and item id carries the position, decoded in
    // onContextItemSelected: 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4
    // share, each also gated by its flag. An invalid index or no playlist leaves the menu empty.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio77646_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sMivorioHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen. The pending pair survives the trip, so if
    // writing is now allowed the assignment resumes at the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestIndex != -1 && pendingRequestType != -1) {
          tryAssignAudioAs(pendingRequestIndex, pendingRequestType);
        }
      } else {
        pendingRequestIndex = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play gives the service this list and asks for its current index, or 0 without a list.
          intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // Prev and next go to the service when it plays this list; otherwise only the local
          // selection moves and the rows redraw, and nothing starts playing.
          if (isServicePlaylistCurrent()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isServicePlaylistCurrent()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Toggle: SEQUENTIAL goes to SHUFFLE, and any other order goes to SEQUENTIAL.
          if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Cycle read from this playlist (OFF without one): OFF to ONE_TRACK, ONE_TRACK to
          // ALL_TRACKS, ALL_TRACKS to OFF, each with its toast.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item id is the track position; -1 goes to the base class. Group 6 stores the item and shows
    // progress dialog 3, whose onPrepareDialog starts the lookup. Most groups return true even
    // when nothing happened, so the menu selection is consumed.
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        switch (groupId) {
          case 1:
            // Groups 1 to 3 need write-settings access: if already allowed they go straight to
            // tryAssignAudioAs, otherwise requestWriteSettings comes first. A disabled kind falls
            // through to return true.
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                tryAssignAudioAs(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                tryAssignAudioAs(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                tryAssignAudioAs(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareEnabled) {
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  // Share uses buildNowPlayingText; empty text falls back to listening_to with the
                  // app name. A missing item or playlist shows a toast and sends no intent.
                  String text = buildNowPlayingText(audioItem);
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          case 11:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              // Download-and-play for downloadable, non-live items. The play intent carries the
              // track, player type 3, playlist id, manager prefix, optional title and a
              // PendingIntent for loading the JSON list; it is wrapped in its own PendingIntent
              // and passed with the download request.
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                }
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio77646_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                }
                Intent loadIntent = Radio77646_PlaylistManager.createLoadIntent(this, "Radio77646_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null) {
                  // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                  // URL, AUTOPLAY true and the PendingIntent starts it.
                  if (audioCacheService != null) {
                    audioCacheService.download(audioItem.url, false, true, service);
                  } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            return true;
          case 12:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Queue-only download: same checks, AUTOPLAY false and no play intent.
                if (audioCacheService != null) {
                  audioCacheService.queueDownload(audioItem.url);
                  return true;
                }
                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            return true;
          case 13:
            // Cancel needs a bound cache service; without one nothing is sent.
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.url);
                return true;
              }
            }
            return true;
          case 14:
          // Groups 14 and 15 both play the track.
          case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          case 16:
            // Pause (16) and stop (17) act only when the service plays this list and the position
            // is its current one.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            return true;
          case 17:
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            return true;
          case 18:
            if (audioService != null && playlist != null) {
              // On the current track, playback stops directly and the cached size is reset to 0;
              // other positions only reset the size, which needs a bound cache service. Rows
              // redraw when something changed.
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            return true;
          case 19:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                // Delete goes to a bound cache service directly, or through a DELETE intent with
                // the URL.
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(audioItem.url);
                  return true;
                }
                Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
                return true;
              }
            }
            return true;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio77646_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppDefaults.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (bundle != null) {
      // trackInfoPending is true when the info dialog was showing or a lookup was in flight; it
      // shortens the load max age below.
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // "AutoPlayTrack" is read only without saved state, so a recreated screen does not start
    // playback again.
    if (intent != null && bundle == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is not loading, a playlist with expandable tracks is loaded asynchronously and the
    // refresh action is shown. Otherwise the playlist is built right away from the resource
    // arrays.
    if (!Radio77646_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio77646_track_types, R.array.Radio77646_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is 86400000 ms (24 hours) normally, and 0 when the info dialog was showing or
        // pending; for example a rotation during a lookup passes 0.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77646/radio_playlist_406940_260045_77646";
        Playlist.PlaylistExpander tracksBuilder = builder.withTrackResources(this, R.array.Radio77646_track_files,
            R.array.Radio77646_track_titles, R.array.Radio77646_track_descriptions, R.array.Radio77646_track_types);
        tracksBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        tracksBuilder.playlistOrder = getShuffleMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.playlistId = getClass().getName();
        playlist = tracksBuilder.build();
        updatePlaylistAdapter();
      }
    } else {
      if (bundle == null) {
        // On a fresh start while the manager is still loading, expandability is recomputed; after
        // recreation the restored bundle values stand.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77646_track_types,
            R.array.Radio77646_track_files);
      }
      // An expansion still running from before shows the refresh spinner again.
      if (Radio77646_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies a colour.
    applyTextColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
        // child views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Radio77646.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Radio77646.this.showingTrackInfo = false;
              }
            }).create();
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling aborts the running task and discards the dialog with removeDialog; the
        // removal happens only when a task was running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Radio77646.this.pendingTask != null) {
              Radio77646.this.pendingTask.cancel(true);
              Radio77646.this.pendingTask = null;
              Radio77646.this.pendingItem = null;
              Radio77646.this.removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is pinned to the toolbar with SHOW_AS_ACTION_ALWAYS (2) or removed from the menu.
    if (shareShowAsAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Refresh stays only when needRefreshAction is set; the item is kept so startRefreshProgress
    // can swap in the spinner, and a request recorded earlier is replayed now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The content ad is loaded again into the same container after the base class handles the
    // delayed load.
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels the lookup, stops blinking and drops the service reference; unbinding happens in
    // onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    if (blinkAnimator != null) {
      blinkAnimator.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Scroll position is saved before expanding, so updatePlaylistAdapter scrolls the rebuilt
        // list back to the same rows.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String text = "";
        // While the service has a track, its now-playing text is wrapped in listening_to unless it
        // is empty or the no_track text, then the item's URL follows if it allows sharing.
        // Example: "N" with URL "u" gives listening_to of "N", a space, then "u". Otherwise the
        // local current item is used, and empty text falls back to the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.shouldShareUrl()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // Both shuffle items leave handled false, so the base class also receives them.
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // List position and player state are saved each time the screen pauses.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled only while showingTrackInfo is set and its view exists; an empty title
    // falls back to track_has_no_title.
    if (id == 2) {
      // Each optional section (heading, divider line, text) is shown only when its value is
      // non-empty. Otherwise it is hidden with GONE, so it takes no space.
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll restore is posted so it runs after the dialog lays out; before layout
              // the ScrollView has nothing to scroll.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio77646.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live streams get a status lookup unless their URL equals lastBadHtml; in that case
        // showTrackInfo receives StreamInfo.empty(), which it treats as no data.
        if (item.type.isLiveStream()) {
          if (isDifferentFromLastBad(item.url)) {
            this.pendingItem = item;
            StreamStatusTask metadataTask = new StreamStatusTask(new Radio77646TrackInfoResultListener(this, item));
            pendingTask = metadataTask;
            metadataTask.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingItem = item;
        // Tag results fill the info dialog under the playlist title, and the stream section is
        // emptied.
        InfoCallback tagListener = new Radio77646TrackInfoLoadedCallback(this, item);
        if (item.isLocalAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          pendingTask = assetTask;
          try {
            String url = item.url;
            String folder = playlist != null ? playlist.folder : null;
            // Asset path: folder "a" and url "b.mp3" give "a/b.mp3"; a null or empty folder gives
            // "b.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new DefaultTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        // Other non-live items have their tags read from the URL by StreamInfoTask.
        StreamInfoTask urlTask = new StreamInfoTask(tagListener);
        pendingTask = urlTask;
        urlTask.execute(new String[] { item.url });
        return;
      }
      // There is no item to look up, so the progress dialog is taken down with a toast, again after
      // this call returns.
      if (handler != null) {
        handler.post(new Radio77646TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the groups used by tryAssignAudioAs; a first result of 0 is
    // PERMISSION_GRANTED. pendingRequestType holds the track position and the kinds map to 1, 2
    // and 4. The pending pair is cleared in every case, including denial.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(this.pendingRequestType, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(this.pendingRequestType, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(this.pendingRequestType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestIndex = -1;
    this.pendingRequestType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: EXPANDED status expands again, SAVED reloads with a 24 hour
    // max age, and other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Radio77646_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // pendingItem is written only while a lookup runs. The scroll offset is read from the live
    // dialog only while it is showing; the other fields are always written, nulls included, under
    // the keys onCreate reads.
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playbackType = PodcastPreferences.getPlayerMode(this);
    // Binds once per start with the START action, player type 3 and flag 1 (BIND_AUTO_CREATE).
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, 1);
    }
    // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app process
    // arrive. Each is registered only if null and is unregistered and nulled in onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls for a service that is already connected.
    updatePlayerControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen saves an expandable playlist the manager is not already saving, cancels the cache
    // sync, and unbinds. Both bind flags are reset so onStart binds again.
    if (playlistExpandable && !Radio77646_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next updatePlayerControls look up the title view again
    // and rewrite the status text.
    trackTitleView = null;
    seekBar = null;
    // Removes the spinner and forgets any pending request, so the next menu starts clean.
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means no background colour, and the controls keep theirs; the foreground goes to
    // applyTextColor, where -1 means theme-derived.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyTextColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Handles LOADED, NOT_LOADED, EXPANDED and ERROR from the manager; SAVED does nothing.
      boolean loaded = "net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = false;
      // updateService is decided before this.playlist is replaced, so it compares the service's
      // list with the old screen list; a service with no list also qualifies.
      if (loaded) {
        if (Radio77646.this.audioService != null
            && (Radio77646.this.audioService.getPlaylist() == null
            || Radio77646.this.audioService.getPlaylist().isSamePlaylist(Radio77646.this.playlist))) {
          updateService = true;
        }
        // Repeat mode is taken from the old list before replacement, so the user's choice carries
        // over; shuffle comes from getShuffleMode.
        Playlist.RepeatMode repeatMode = Radio77646.this.playlist != null ? Radio77646.this.playlist.repeatMode : Radio77646.getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = Radio77646.this.getShuffleMode();
        // The loaded list takes the current repeat mode and this screen's shuffle mode.
        // It is then synced with the service, shown, and saved again.
        Playlist loadedPlaylist = Radio77646_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Radio77646.this.playlist = loadedPlaylist;
          Radio77646.this.playlist.repeatMode = repeatMode;
          Radio77646.this.playlist.playlistOrder = shuffleMode;
          Radio77646.this.syncServicePlaylist(Radio77646.this.playlist);
          Radio77646.this.updatePlaylistAdapter();
          // The loaded list is saved straight back after its modes are changed.
          Radio77646.this.savePlaylist();
          if (updateService) {
            Radio77646.this.audioService.setPlaylist(Radio77646.this.playlist);
            Radio77646.this.audioService.playerType = 3;
          }
          Radio77646.isPodcast();
          Radio77646.isRadio();
          Radio77646.this.updatePlayerControls();
          if (Radio77646.this.audioService != null && Radio77646.this.isServicePlaylistCurrent()
              && Radio77646.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Radio77646.this.startBlinking();
          }
          Radio77646.isCacheEnabled();
        }
        return;
      }
      // A list that could not be loaded is rebuilt from the resource arrays instead.
      if ("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio77646.this.expandPlaylist();
        return;
      }
      // Same handling as LOADED, without saving again, and the spinner stops even when no list
      // came back.
      if ("net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Radio77646.this.audioService != null
            && (Radio77646.this.audioService.getPlaylist() == null
            || Radio77646.this.audioService.getPlaylist().isSamePlaylist(Radio77646.this.playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Radio77646.this.playlist != null ? Radio77646.this.playlist.repeatMode : Radio77646.getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = Radio77646.this.getShuffleMode();
        Playlist expandedPlaylist = Radio77646_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null) {
          Radio77646.this.playlist = expandedPlaylist;
          Radio77646.this.playlist.repeatMode = repeatMode;
          Radio77646.this.playlist.playlistOrder = shuffleMode;
          Radio77646.this.syncServicePlaylist(Radio77646.this.playlist);
          Radio77646.this.updatePlaylistAdapter();
          if (updateService) {
            Radio77646.this.audioService.setPlaylist(Radio77646.this.playlist);
            Radio77646.this.audioService.playerType = 3;
          }
          Radio77646.isCacheEnabled();
        }
        Radio77646.this.stopRefreshProgress();
        return;
      }
      if (!"net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "net.mivorio.dev260045.app406940.Radio77646.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, stopping the spinner. A STATUS name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        String status = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio77646.this.stopRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Radio77646.isCacheEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every event is ignored unless the service plays this screen's list.
      if (!Radio77646.this.isServicePlaylistCurrent()) {
        return;
      }
      if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState name; a missing value makes valueOf throw
        // NullPointerException and an unknown one IllegalArgumentException.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            // Preparing shows the pause button, stops blinking and resets progress to zero.
            if (Radio77646.this.audioService != null) {
              Radio77646.this.setStatusText(Radio77646.this.audioService.getNowPlayingText());
            }
            Radio77646.this.updatePlayPauseButtons(true);
            Radio77646.this.stopBlinking();
            if (Radio77646.this.seekBar != null) {
              Radio77646.this.seekBar.setProgress(0);
            }
            Radio77646.this.setTimeText("0:00");
            break;
          case Stopped:
            Radio77646.this.resetProgress();
            Radio77646.this.updatePlayPauseButtons(false);
            Radio77646.this.stopBlinking();
            // Stopped clears the status unless it already shows the no_track text, which is kept.
            if (Radio77646.this.statusText != null
                && !Radio77646.this.statusText.equals(Radio77646.this.getString(R.string.no_track))) {
              Radio77646.this.setStatusText("");
            }
            break;
          case Playing:
            Radio77646.isPodcast();
            Radio77646.isRadio();
            // Playing refreshes the controls, which restarts the once-a-second progress chain.
            Radio77646.this.updatePlayerControls();
            Radio77646.this.updatePlayPauseButtons(true);
            Radio77646.this.stopBlinking();
            break;
          case Paused:
            Radio77646.this.updatePlayPauseButtons(false);
            Radio77646.this.startBlinking();
            break;
          default:
            break;
        }
        // Rows redraw after every state change so they reflect the new state.
        RecyclerView.Adapter adapter = Radio77646.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio77646.this.seekBar != null) {
          // SEEK_POSITION defaults to 0; the seek bar moves only when it is cached.
          int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
          Radio77646.this.seekBar.setProgress(position);
          Radio77646.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        Radio77646.isRadio();
        int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
        Radio77646.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Radio77646.hasNowPlayingText();
        String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text while Stopped is blanked unless the status
        // shows no_track: stopped with status "X", new text "Y" gives "".
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (Radio77646.this.audioService != null && Radio77646.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Radio77646.this.statusText != null
              && !Radio77646.this.statusText.equals(Radio77646.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Radio77646.this.getString(R.string.no_track);
        }
        Radio77646.this.setStatusText(nowPlaying);
        return;
      }
      if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
          && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
        // Error messages replace the status text; TRACK_CHANGED has no effect here.
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio77646.this.setStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it.
     */
    Radio77646 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CachePrefs.isStorageAvailable();
        boolean downloadAllowed = CachePrefs.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the lists differ, currentItem is AudioItem.empty(), and the current-item branch
          // below is skipped anyway because samePlaylist is false.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.audioCacheService.isCached(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  // A downloaded flag with storage unavailable or the file missing is cleared.
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                    activity.audioCacheService.setItemDownloaded(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setItemDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries are queued again when downloads are allowed and the item is
                // downloadable and not live; PLAYING or STREAMING on a non-current item becomes
                // STOPPED.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.url);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; neither leaves its state alone.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState playingStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playingStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    playingStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playingStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(url, playingStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.isCached(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setItemDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // Rows redraw only when the task was not cancelled and something changed.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
