/*
 * Runs a radio playlist screen. It builds a playlist from resource arrays, or loads or expands one
 * through Radio247997_PlaylistManager, shows it in a RecyclerView, and drives playback by sending
 * action intents to a bound AudioService. Local broadcasts from the service and the playlist
 * manager come back into the inner receivers, which update the title, time text, seek bar,
 * play/pause buttons and list rows. The activity and the service share one Playlist object, and
 * isPlaylistActive (both hold the same playlist) gates most of the UI updates. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the receivers only react while
 * the activity is started.
 */
package net.mivorio.dev260045.app406940;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. refreshAdapter passes this activity to the adapter constructor in all
 * three roles.
 */
public class Radio247997 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker instance is held in a static field, so every instance of this activity shares
     * it. isParentReachable passes it this activity together with a fixed key string.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Returns the class names from the activity_000_classes string array resource for the base
     * class to use.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app406940.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    private static boolean initialized = true;

    private LocalBroadcastManager localBroadcast;
    /**
     * Starts at -1 as a "not set yet" marker. onCreate fills it from AppDefaults.getAppNameResId,
     * and the share paths pass it back to AppDefaults.getAppName to build the fallback share
     * message.
     */
    int defaultColor = -1;
    /**
     * Holds the request code (PERMISSION_SET_RINGTONE, _NOTIFICATION or _ALARM) while a permission
     * dialog or the system write-settings screen is open, so the choice survives the round trip. A
     * value of -1 means nothing is pending, and every outcome path resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist index of the track to set as a sound, kept alongside pendingPermissionCode and
     * reset with it. onActivityResult only resumes when both values are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved and restored with the instance state and compared with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * current toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view's offset while the dialog is showing.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it, onPrepareDialog consumes it
     * to start a task, and showTrackInfo or a cancel clears it. It is also saved as a parcelable
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a value written on another thread is visible to the UI thread.
     * isNewTrack compares a URL against it, and it is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Null until onServiceConnected runs, so nearly every use in this class is guarded by a null
     * check. onServiceDisconnected does not clear it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only by cacheServiceConnection. The context-menu download and delete paths fall back to
     * explicit AudioCacheService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a background sync does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private int toolbarColor;

    /**
     * The list shown in the adapter. After connect, a load or a play request, the same instance is
     * usually also handed to AudioService through setPlaylist, so changes to its index or modes
     * are seen by both sides.
     */
    private Playlist playlist;
    /**
     * Decides the startup path in onCreate (load or expand through the manager, or build from
     * resources). It also controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true while a configuration-change instance is being retained, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh animation request that arrived before the options menu existed.
     * onCreateOptionsMenu starts the animation once the refresh item is available, and the flag
     * survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * autoPlayTrack (an index, or -1) and autoPlayPending (play from index 0) are consumed either
     * when the service connects or in refreshAdapter, whichever first finds both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * These views are cached lazily through findViewById. onStop and playTrack set some of them
     * back to null so that the next lookup finds the current view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both colors start as ARGB 0xdfffffff (partly transparent white) until applyTheme replaces
     * them.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound turns true only in the connection callback. serviceBindRequested is set as soon
     * as bindService is called, so onStart and playTrack do not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which group
     * handlers in onContextItemSelected act. With these starting values, only the share entry is
     * added.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
     * so a recreated activity can restore the dialog.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the looper of the thread
     * that built the activity. showTrackInfo uses it to move results from background callbacks
     * onto that thread.
     */
    private final Handler handler = new Handler();

    private CacheHelper cacheHelper;

    /**
     * Each tick sets the time text to the current blinkVisible state and then flips the flag.
     * Starting from false, the first tick hides the time, the second shows it, and so on, which
     * makes a paused position blink. Nothing happens while timeCurrentView is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds the display rotation read in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Receives the AudioService binding. On connect it syncs the playlist between activity and
     * service and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced. The
            // code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the title, time and buttons first, so the UI reflects what the service is
            // already doing before the playlist is reconciled.
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The sync needs both a local playlist and a service. If the local playlist is still
            // loading, the PLAYLIST_LOADED receiver does this work instead through
            // cleanupPlaylist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Started a new service, make sure it's initialized
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // A track given in the launch intent wins over the generic pending flag. For
                // example, AutoPlayTrack 2 plays index 2 and then clears both values, so a later
                // refreshAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here. serviceBindRequested stays set until onStop resets
        // it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding and loads the cache data for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache is switched to the shared data file before this activity's own file is
            // merged into it. The merge depends on the switch having run first.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio247997_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears cacheHelper together with the bound flag when the cache service goes away.
            cacheHelper = null;
        }
    };

    /**
     * Handles results from Radio247997_PlaylistManager. For a loaded or expanded playlist it swaps
     * it in, keeping the user's repeat and shuffle modes, and hands it to the service when the
     * service was free or already on this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean keepPlaying = false;

            // keepPlaying is true when the service has no playlist or holds one matching the
            // current one. Only then is the new list pushed to the service again after
            // cleanupPlaylist.
            if ("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    keepPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                // The repeat and shuffle modes are read before the field is replaced, so the
                // freshly loaded list inherits the current settings. currentShuffleMode reads the
                // old playlist first, then the service, then defaults to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio247997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    // Carries the service's current track over to the new list before the adapter
                    // and the save see it.
                    cleanupPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back through the manager. The EXPANDED branch
                    // below skips this because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // The new playlist may be the one the service has paused, so the time text
                    // starts blinking to match.
                    if (audioService != null && isPlaylistActive()) {
                        switch (audioService.getPlaybackState()) {
                            case Paused:
                                startBlinking();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    keepPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio247997_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    cleanupPlaylist(playlist);
                    refreshAdapter();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. PlaylistStatus.valueOf throws on a name the
                // enum does not define, so the sender must use PlaylistStatus names.
                final String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure has visible state to undo here, namely the
                            // refresh spinner started by expandPlaylist.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the player controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped while the service plays some other playlist, so another
            // screen's player cannot change this screen's controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The state name is turned back into the enum. Enum.valueOf throws if the extra is
                // missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    // While preparing, the title comes straight from the service, the pause button
                    // shows, and the time resets to zero until position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the progress is reset and the title is blanked. The title is left
                    // alone if it already shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // On pause, the play button shows again and the time text starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row can reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playbackText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track, which matches the
                // Stopped handling above.
                if (playbackText == null
                    || playbackText.length() == 0) {
                    playbackText = getString(net.mivorio.dev260045.app406940.R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track)))
                            playbackText = "";
                    }
                }
                setTrackTitle(playbackText);
            } else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message. Without a message, the
                // title is left as it was.
                final String reason = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitle(reason);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service position once a second. It sets the seek bar and time text and posts
     * itself again through whichever view exists, only while the service is playing, so the loop
     * ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "radio_event" by lowercasing the literal and appending the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Plays the tapped row. A negative index, as a RecyclerView gives for a row no longer bound,
     * is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index, and
     * onContextItemSelected dispatches on both. Group 6 is track info, 1 ringtone (which also
     * needs telephony), 2 notification sound, 3 alarm sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(net.mivorio.dev260045.app406940.R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, index, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, index, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, index, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one item from its metadata. For title "Song", album "A", no artist
     * and year "1999" it makes "Song (A, 1999)", and appends " " plus the URL when shouldShareUrl
     * is true. An item without a title uses its URL instead, and a null item gives an empty title.
     * The result is formatted through the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String baseTitle = audioItem.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                title = baseTitle;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one of album, artist and year is
                // present. The parts are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }
            } else {
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                    title = audioItem.url;
            }
        }
        return getString(net.mivorio.dev260045.app406940.R.string.listening_to, title);
    }

    /**
     * Marks the position as current on the playlist, then looks up the same position in the
     * adapter. Playback starts only if both the item and the service exist: the playlist is handed
     * to the service, auto-play is turned off, and a play intent with TRACK_INDEX is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            // updateNowPlaying only sets the title while this field is null.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is reused to bind it.
            // onServiceConnected then refreshes the UI, and the else branch does that directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406940.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Only starts the blink timer. Making the time text visible again is left to stopBlinking.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both the timer and the view must exist. Stopping leaves the time text visible, because the
     * timer may have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause only when the service is playing and is on this activity's playlist, and shows
     * play otherwise. For example, while another playlist plays, this screen still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean ourPlaylistPlaying = (isPlaying
            && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(ourPlaylistPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(ourPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dispatches the transport and mode buttons by view id. Prev and next go through the service
     * when it plays this playlist, or otherwise only move the local playlist's current index.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            if (buttonId == net.mivorio.dev260045.app406940.R.id.play) {
                // The playlist is handed to the service before the play intent, so the service
                // plays this list from its current index. Without a local playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.prev) {
                // If the service plays another list or is not bound, only the highlighted current
                // track moves locally and no audio is started.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.next) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.indicator_shuffle) {
                // Toggles between the two orders. SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL.
                final Playlist.PlaylistOrder shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == net.mivorio.dev260045.app406940.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // starting mode is OFF.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app406940.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app406940.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app406940.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter once with this activity as its listeners, and afterwards only swaps the
     * playlist into it. It then scrolls to the row saved by savePosition under "listIndex" and
     * handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev260045.app406940.R.layout.audio_list_row_radio247997);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play only starts when the service is stopped, or is paused on a different playlist,
        // so a paused session of this playlist is not restarted. autoPlayTrack is cleared even if
        // it did not play. The return leaves autoPlayPending untouched when nothing was pending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean keepPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !keepPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean keepPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !keepPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu replays it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(net.mivorio.dev260045.app406940.R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * The preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    // Repeat is off while there is no playlist
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * order is null on entry, so the result comes from the local playlist, else the service, else
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder currentShuffleMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null)
                return playlist.playlistOrder;
            if (audioService != null)
                return audioService.getPlaylistOrder();
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Null or empty messages are skipped. The one toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist (which may be the same object), then
     * stores its enum name under REPEAT_MODE with a synchronous commit. A toast appears only when
     * a message is given, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be the same
     * object, and then persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.playlistOrder = order;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.playlistOrder = order;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request before asking. OK opens the system write-settings screen for this
     * package, and the answer comes back in onActivityResult under PERMISSION_WRITE_SETTINGS.
     * Cancel or back clears the pending request.
     */
    private void showWriteSettingsRationale(int type, int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(net.mivorio.dev260045.app406940.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * True only when a service is bound, a local playlist exists, and the service holds a matching
     * playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A device without a TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same click listener serves both buttons, and callers tell OK from cancel by the which
     * argument. Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onActionListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onActionListener)
            .setNegativeButton(android.R.string.cancel, onActionListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Does nothing unless the service plays this playlist. The title is only taken from the
     * service while the cached title view is null. The one-second progress loop starts only when
     * the time view exists and the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                final String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * A color of -1 means the text color comes from the primary text color of the toolbar theme.
     * If no toolbar theme resolves, textColor keeps its previous value. tintColor starts as
     * textColor and is recomputed through the theme when one resolves. The buttons and texts below
     * are colored with textColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView playView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid item at the
     * index, not a live stream, and telephony for ringtones. Each failure shows its own toast.
     * Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAs(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_no_external_storage, getSetAsName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_live_stream, getSetAsName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException. Listing default first in the switch is legal and does not change
     * the matching.
     */
    private String getSetAsName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                id = net.mivorio.dev260045.app406940.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = net.mivorio.dev260045.app406940.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = net.mivorio.dev260045.app406940.R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    /**
     * Loads a content ad into contentAdLayout after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout));
    }

    /**
     * Binds to AudioService unless it is already bound or a bind is pending. Each receiver is
     * registered only while its field is null, and onStop unregisters it and sets the field back
     * to null, so registrations cannot pile up across start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // This START intent is only used to bind. The player type extra travels with it.
            Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date right away when the service connection already exists.
        updateNowPlaying();
    }

    /**
     * The scroll offset of the track info dialog is captured only while that dialog is showing.
     * The other track info strings, the refresh flags, the expandable flag and the status text are
     * saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406940.R.string.Radio247997_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406940.R.layout.audio_main);
    }

    /**
     * Publishes this playlist through the manager's static setter before starting the SAVE action,
     * and names the JSON file to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.action.SAVE", null, this, Radio247997_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio247997_playlist.json");
        Radio247997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. When a playlist
     * exists it also stores the playback state name and the current index. Everything is committed
     * together.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPos == RecyclerView.NO_POSITION) {
                firstItemPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPos);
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
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, and unregisters the three receivers. stopBlinking runs
     * after the cached views are cleared but still works, because timeCurrentView is not among
     * them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio247997_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * A header color other than -1 colors the control strip, and the body color goes to
     * applyTheme, where -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout podcastControls = (LinearLayout) findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
            if (podcastControls != null)
                podcastControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(bodyColor);
    }

    /**
     * Marks the instance as retained for the configuration change. onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the radio controls into the view stub and wires the buttons and list. It restores
     * saved state, and then chooses how to get a playlist: wait for a manager that is busy, load
     * or expand through the manager for expandable lists, or build one directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app406940.R.string.Radio247997_activity_title);

        // The stub is replaced with the radio_controls layout. With setInflatedId(View.NO_ID) the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(net.mivorio.dev260045.app406940.R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406940.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppDefaults.getAppNameResId(this);
        }

        // haveTrackInfo is true when the track info dialog was showing or an info fetch was
        // pending. In that case the saved playlist is loaded with a maximum age of 0.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If autoPlayTrack >= 0, we autoPlay track autoPlayTrack when the
        // audio service connects. Otherwise, we look for autoPlayPending
        // when the audio service connects. When autoPlayTrack is played
        // autoPlayPending will be reset to false.
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start. A recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made, because its
        // broadcast will deliver the playlist. On a fresh start the expandable flags are computed
        // here, and on a recreation they come from the bundle.
        if (Radio247997_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_types,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio247997_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_types,
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int
                // before widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || haveTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the class name as its id, repeat OFF and the current shuffle order. It is
                // then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio247997/radio_playlist_406940_260045_247997";
                Playlist.PlaylistExpander expander = builder.withTrackResources(this,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_files,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_titles,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_descriptions,
                    net.mivorio.dev260045.app406940.R.array.Radio247997_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistOrder = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad when the activity is created, in addition to onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Records the current display rotation in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme
        applyTheme(-1);
    }

    /**
     * Pins the share item as an action with its icon, or removes it. The refresh item is kept only
     * for expandable playlists, and a spinner request deferred by startRefreshAnimation is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app406940.R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(net.mivorio.dev260045.app406940.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app406940.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(net.mivorio.dev260045.app406940.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items here. Anything not consumed goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            default:
                break;
            case net.mivorio.dev260045.app406940.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventConsumed = true;
                break;
            // The list position is saved before the playlist is rebuilt, so refreshAdapter scrolls
            // back to the same row.
            case net.mivorio.dev260045.app406940.R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventConsumed = true;
                break;
            // The share text is taken from the service's now-playing text, unless that text is
            // empty or the no_track string, plus the URL when the item allows it. Without a
            // current service track, the playlist's current item is used. An empty result falls
            // back to "listening to" plus the app name.
            case net.mivorio.dev260045.app406940.R.id.share:
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String baseTitle = audioService.getNowPlayingText();
                    if (baseTitle != null && baseTitle.length() > 0
                        && !baseTitle.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track)))
                    {
                        message = getString(net.mivorio.dev260045.app406940.R.string.listening_to, baseTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                        && currentItem.shouldShareUrl())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(net.mivorio.dev260045.app406940.R.string.listening_to,
                        AppDefaults.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                eventConsumed = true;
                break;
            case net.mivorio.dev260045.app406940.R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventConsumed = true;
                break;
            // The repeat items change the mode only when a playlist exists. Otherwise
            // eventConsumed stays false and the base class receives the item.
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    eventConsumed = true;
                }
                break;
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    eventConsumed = true;
                }
                break;
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    eventConsumed = true;
                }
                break;
            // The shuffle items change the order without setting eventConsumed, so the item is
            // also passed to the base class.
            case net.mivorio.dev260045.app406940.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,null);
                break;
            case net.mivorio.dev260045.app406940.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,null);
                break;
        }

        if (eventConsumed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context item id is the track index and the group id selects the action. The ids come
     * from onCreateItemContextMenu, and groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item and shows the progress dialog. onPrepareDialog for that
            // dialog starts the matching fetch task for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(AUDIO_DIALOG_PROGRESS_CONTEXT);
                    }
                }
                return true;
            // Setting a sound needs the write-settings grant first and then the storage
            // permission. Each step may leave the screen and resume through onActivityResult or
            // onRequestPermissionsResult.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_SET_RINGTONE, index);
                    } else {
                        showWriteSettingsRationale(PERMISSION_SET_RINGTONE, index);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_SET_NOTIFICATION, index);
                    } else {
                        showWriteSettingsRationale(PERMISSION_SET_NOTIFICATION, index);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_SET_ALARM, index);
                    } else {
                        showWriteSettingsRationale(PERMISSION_SET_ALARM, index);
                    }
                }
                return true;
            // Shares the selected item's text built by getNowPlayingText. A missing playlist or
            // item shows a toast instead.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = getNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(net.mivorio.dev260045.app406940.R.string.listening_to,
                                        AppDefaults.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a downloadable non-stream track and has playback started afterwards
            // through a PendingIntent. That intent carries the index, playlist id, manager prefix,
            // title and a nested load intent, so the service can rebuild the playlist. Each
            // PendingIntent gets a fresh request code from RequestCodes.next, so they do not
            // replace each other.
            case 11:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream())
                    {
                        final int intentId = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String trackTitle = selectedItem.title;
                        final Intent onClickIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                        onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                        onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", playlist.playlistId);
                        onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio247997_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", trackTitle);
                        final Intent loadIntent = Radio247997_PlaylistManager.createLoadIntent(this, "Radio247997_playlist.json");
                        onClickIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startIntent = PendingIntent.getService(this, intentId, onClickIntent, 0);
                        if (startIntent == null) {
                            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly. Otherwise
                        // the same request is sent as a DOWNLOAD intent.
                        if (audioCacheService != null)
                            audioCacheService.download(selectedItem.url, false, true, startIntent);
                        else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", startIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without auto-play, directly or by a DOWNLOAD intent, for
            // downloadable tracks that are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.url);
                        } else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service. Otherwise the item is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (group 17 below) act only when the service plays this playlist and
            // the index is its current track.
            case 16:
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // If the item is the track now playing from this playlist, playback is stopped first.
            // When a cache service is bound, the item's cached size is set to 0, and the rows are
            // redrawn only if something changed.
            case 18:
                if (audioService != null
                    && playlist != null)
                {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(selectedItem.url);
                        else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service maps that name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with the files on disk on a background thread, and reports whether
     * any record changed. The radio field is dereferenced in doInBackground and onPostExecute, so
     * it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio247997 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needUpdate = false;
            if (radio.playlist != null
                && radio.audioCacheService != null)
            {
                boolean cachingEnabled = CachePrefs.isStorageAvailable();
                boolean autoResume = CachePrefs.isDownloadAllowed();
                // With a service, the track it is playing from this playlist keeps its live
                // status. On another playlist, currentItem is an empty item that no track matches.
                if (radio.audioService != null) {
                    boolean keepPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (keepPlaying)
                        currentItem = radio.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    final int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean keepCached = item.isSameTrack(currentItem);
                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose caching
                                // is disabled, loses the downloaded mark.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && radio.cachedFileExists(cacheItem.filePath))) {
                                        radio.audioCacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && radio.cachedFileExists(cacheItem.filePath))
                                        radio.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items are queued again only when downloads are allowed.
                                // PLAYING or STREAMING left on any track other than the active one
                                // becomes STOPPED.
                                if (autoResume && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!keepPlaying || !keepCached))
                                {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The active track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (keepPlaying && keepCached) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. Every record that reaches the end of the loop body was changed.
                    final int itemCount = radio.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (radio.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && radio.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && radio.cachedFileExists(cacheItem.filePath))
                                        radio.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Boolean needUpdate) {
            if (!isCancelled() && needUpdate && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes a skeleton playlist with this activity's path, id and modes, and passes the four
     * resource array ids to the manager's EXPAND action. The manager is asked to save after
     * expanding, and the spinner starts until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247997_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio247997/radio_playlist_406940_260045_247997";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio247997_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app406940.R.array.Radio247997_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio247997_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio247997.PlaylistManager.action.LOAD", null, this, Radio247997_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio247997_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Carries the service's current track and state over to the new playlist and hands it to the service
    private void cleanupPlaylist(Playlist playlist) {
        // Nothing happens without a service or a playlist.
        if (audioService == null || playlist == null)
            return;

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            // When the service holds this.playlist itself, the index is not reconciled and only
            // the state is copied. A different instance must be a matching playlist, or the method
            // returns without handing anything over.
            if (!audioPlaylist.isSameInstance(this.playlist)) {
                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = audioPlaylist.getCurrentIndex();
                // If the service's index does not point at its current item, the current item is
                // searched for in the new list, first by item and then by URL. For example, a
                // track that moved from index 3 to 5 in the new list is found at 5 and becomes
                // current.
                if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            index = playlist.indexOfUrl(audioItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * These codes serve both as pendingPermissionCode values and as runtime permission request
     * codes. 50 marks the return from the system write-settings screen.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * A granted storage permission resumes setAs for the pending track with the matching sound
     * type. The pending values are cleared whatever the result, including for request codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    index = pendingTrackIndex;
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    index = pendingTrackIndex;
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    index = pendingTrackIndex;
                    setAs(index, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks for storage permission if it is missing, with a rationale
     * dialog first when the platform suggests one. The dialog's OK reuses the pending code as the
     * request code. With permission already held it calls setAs at once and clears the pending
     * values.
     */
    private void setAsWithPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(net.mivorio.dev260045.app406940.R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio247997.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            default:
                break;
            case PERMISSION_SET_RINGTONE:
                setAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_SET_NOTIFICATION:
                setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_SET_ALARM:
                setAs(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * May be called from task callbacks, so the fetch state is cleared at once and the dialog work
     * is posted to the handler. A non-empty stream info adds the song title and a status block.
     * The block has one line each for online state, current and unique listeners, peak, maximum
     * and bitrate, separated by the system line separator.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(AUDIO_DIALOG_PROGRESS_CONTEXT);

                String status;
                // The reference comparison with StreamInfo.empty() relies on that method returning
                // the same shared instance.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // A status of 0 reads as offline, and any other value as online.
                    status = getString(streamInfo.status != 0
                            ? net.mivorio.dev260045.app406940.R.string.metadata_status_online
                            : net.mivorio.dev260045.app406940.R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(net.mivorio.dev260045.app406940.R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + lineSeparator
                            + getString(net.mivorio.dev260045.app406940.R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + lineSeparator
                            + getString(net.mivorio.dev260045.app406940.R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + lineSeparator
                            + getString(net.mivorio.dev260045.app406940.R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    status = "";
                }
                // Artist, album and year are cleared, so only the title, status and description
                // sections can show. The scroll resets to the top.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(AUDIO_DIALOG_TRACK_INFO);
                isNewTrack(audioItem.url);
            }
        });
    }

    /**
     * On return from the write-settings screen, the pending set-as request resumes if the grant
     * now holds, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    setAsWithPermission(pendingPermissionCode, pendingTrackIndex);
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * When an expandable playlist's last manager status was EXPANDED, it is expanded again. When
     * it was SAVED, it is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Radio247997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Ids for the managed dialogs, used with showDialog and removeDialog.
     */
    private static final int AUDIO_DIALOG_PROGRESS_CONTEXT = 3;
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;

    /**
     * Builds the track info dialog around a freshly inflated trackInfoView, whose OK and cancel
     * handlers clear showingTrackInfo. Also builds the indeterminate progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            default:
                return super.onCreateDialog(id);
            case (AUDIO_DIALOG_TRACK_INFO):
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev260045.app406940.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app406940.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case (AUDIO_DIALOG_PROGRESS_CONTEXT): {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(net.mivorio.dev260045.app406940.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds it anew. With no task running, only the default
                // dismissal happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio247997.this.removeDialog(AUDIO_DIALOG_PROGRESS_CONTEXT);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    /**
     * For the info dialog, each section (artist, album, year, the trackInfoShoutcast status,
     * description) is shown only when its string is non-empty. For the progress dialog, this is
     * where the fetch for pendingItem starts, because showDialog calls it each time the dialog
     * appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_DIALOG_TRACK_INFO
            && showingTrackInfo)
        {
            if (trackInfoView != null) {
                TextView txtView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.title_text);
                if (txtView != null) {
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(net.mivorio.dev260045.app406940.R.string.track_has_no_title);
                    txtView.setText(title);
                }
                View heading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_heading);
                View line = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_heading);
                line = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_heading);
                line = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_heading);
                line = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_DIALOG_PROGRESS_CONTEXT) {
            // Live streams with a URL other than lastBadHtml get a StreamStatusTask. A live stream
            // whose URL equals it goes straight to an empty info result.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrack(audioItem.url)) {
                        pendingItem = audioItem;
                        StreamStatusTask streamTask = new StreamStatusTask(new Radio247997StreamInfoListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                InfoCallback callback = new TrackInfoResultCallback(this, audioItem);
                // Local assets are opened from the playlist folder joined with the item's URL. For
                // example, folder "radio" and URL "a.mp3" open "radio/a.mp3". If opening fails,
                // the fetch state is cleared and a fallback runnable is posted.
                if (audioItem.isLocalAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String playlistDir = playlist != null ? playlist.folder : null;
                        String playlistFile = audioItem.url;
                        if (playlistDir != null && !"".equals(playlistDir)) {
                            playlistFile = playlistDir + "/" + playlistFile;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlistFile)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowFallbackInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                // Any other item is handed to StreamInfoTask with its URL.
                StreamInfoTask infoTask = new StreamInfoTask(callback);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, for example after it was cleared, an error runnable is posted
            // instead of starting a task.
            if (handler != null) {
                handler.post(new Radio247997TrackInfoErrorRunnable(this));
            }
        }
    }

}
