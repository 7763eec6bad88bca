/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService. The playlist is loaded, expanded and saved by the Radio212916_PlaylistManager
 * service: the activity starts it with intents, passes playlists through its static shared slot,
 * and gets results back as local broadcasts. onStart binds the player service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Each time a playlist
 * arrives it replaces the `playlist` field and is synced with the service's playlist. Context-menu
 * actions start track-info lookups shown in dialogs 3 and 2, cache downloads, and ringtone-style
 * sound settings that wait through permission steps.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

import net.mivorio.dev260045.app406940.CacheItem.CacheState;
import net.mivorio.dev260045.app406940.Playlist.AdvanceReason;
import net.mivorio.dev260045.app406940.Playlist.BuildMode;
import net.mivorio.dev260045.app406940.Playlist.PlaylistOrder;
import net.mivorio.dev260045.app406940.Playlist.RepeatMode;

public class Radio212916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * layoutManager is also used by savePosition and refreshList to store and restore the first
     * fully visible row under the "listIndex" preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when startRefreshAction runs before the menu's refresh item exists, so
     * onCreateOptionsMenu can start the spinner once the item is inflated; it is also kept across
     * recreation through the instance bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only when
     * the playlist is expandable from resources.
     */
    private boolean needRefresh;
    /**
     * When true, onStop saves the playlist and onRestart reloads or re-expands it depending on the
     * manager's last status.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is waiting, track 0 is started once, either when the
     * service connects or when refreshList runs with a bound service.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in every onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; the stop
     * handling compares it with the no_track string before blanking the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background color taken from onToolbarSwatchReady and applied to the music_controls bar.
     */
    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper infoLoader;
    /**
     * Resource id of the app name, looked up in onCreate only while still -1; the share actions
     * use it for the fallback "listening to" text.
     */
    int defaultTitleSource = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry one
     * sound request through the write-settings screen, the storage-permission dialog and the
     * permission callback; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Starting colors for the transport icons and text; applyToolbarTheme replaces them from the
     * theme or from the toolbar swatch.
     */
    private int defaultColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks that bindService was
     * already called, so onStart does not bind twice while a connection is pending. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When the player service connects, the activity takes its playlist if the service holds the
     * same one, or gives the service its own playlist if the service has none, then starts any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // The reference can yield null, so audioService may still be null after this line;
            // every use below checks for that.
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restores the paused-state blinking of the time display when the activity reattaches
            // to a paused session of this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: if the service has no playlist or an empty one, it takes ours; if
                // it holds the same playlist, our field switches to the service's instance so both
                // share one current index and playback state; otherwise both stay as they are.
                Playlist sharedPlaylist = audioService.getPlaylist();
                if (sharedPlaylist == null || sharedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(sharedPlaylist))
                {
                    playlist = sharedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter has to show the service's instance too, or rows would not
                    // reflect index changes made by the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is
                // reset to -1 after one use, so a later reconnect does not restart the track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * When the cache service connects, it loads the common cache file first and then merges the
     * activity-specific file into it; the merge relies on the base file already being loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio212916_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, making the position text blink
     * while playback is paused; stopBlink makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the playback position once a second. It posts itself again only while the service
     * reports playing, so the loop ends by itself on pause or stop and updatePlaybackUi has to
     * restart it.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int positionMs = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the text then falls back
                    // to "0:00".
                    if (positionMs != -1)
                    {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    }
                    else
                    {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar, timeCurrentView's handler is used for the re-post; both
                    // views post to the UI thread.
                    int positionMs = audioService.getCurrentPosition();
                    if (positionMs != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created when the field is initialised on the main thread, so posted runnables such as the
     * one in showTrackInfo run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the launching intent, consumed by the service connection or by refreshList,
     * whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Handles the playlist manager's broadcasts: a load or expansion result replaces the local
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, because afterwards the comparison would
                // use the new object; it is also true when the service has no playlist yet, so the
                // new list is handed to the service in that case too.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode prevRepeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                // Read before the swap because getPlaylistModeValue reads the current playlist
                // field.
                PlaylistOrder prevPlaylistMode = getPlaylistModeValue();

                Playlist loadedPlaylist = Radio212916_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list keeps the old repeat mode and takes the order from
                    // getPlaylistModeValue, not the values stored in the file.
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playlistOrder = prevPlaylistMode;

                    // The field already holds the loaded list here, so syncPlaylist copies the
                    // service's current index and playback state into it and hands it to the
                    // service.
                    syncPlaylist(Radio212916.this, playlist);

                    refreshList();

                    // Writes the freshly loaded list back through the manager, which also puts it
                    // in the manager's shared slot.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as PLAYLIST_LOADED, but without a save, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode prevRepeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                PlaylistOrder prevPlaylistMode = getPlaylistModeValue();

                Playlist loadedPlaylist = Radio212916_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playlistOrder = prevPlaylistMode;

                    syncPlaylist(Radio212916.this, playlist);

                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was returned, so the spinner never stays on after an
                // expansion ends.
                stopRefreshAction();
            }
            else if ("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error has a visible effect: it ends the refresh
                            // spinner that expandPlaylist started.
                            stopRefreshAction();
                            break;

                        case ERROR_SAVING:
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Applies player broadcasts to the transport controls, title and time; every broadcast is
     * ignored unless the service is currently playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the pause button, stops any blinking and zeroes the seek
                        // bar and time, so old position data is not shown while the next track
                        // loads.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused brings back the play button and starts the blinking time display.
                        updateControls(false);
                        startBlink();
                        break;

                    case Stopped:
                        // Stopped clears the title unless it already shows the no_track text, so
                        // that placeholder stays visible.
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are re-bound after each state change so they can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from the broadcast itself, not from the service, and
                    // defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, non-empty text is blanked
                // unless the title currently shows no_track: with statusText "Song A" and new text
                // "Song B" the title becomes "".
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with files on disk and
     * with what the player is doing; it returns whether any entry changed so onPostExecute can
     * redraw the list. `owner` must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio212916 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean wasUpdated = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Both preferences are read once per run: files count as present only if storage
                // is available, and queued items are re-queued only if downloading is allowed.
                boolean keepCached = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentSong;
                    if (isCurrentPlaylist)
                    {
                        // For another playlist a placeholder item is used as the current song, so
                        // no row here is treated as the playing one.
                        currentSong = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentSong = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so cancelling in onStop ends the
                    // loop between items.
                    for (int i = 0; !isCancelled() && i < count; i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.url;
                            boolean isCurrentSong = item.isSameTrack(currentSong);

                            if (owner.audioCacheService.isCached(audioUrl))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
                                // An entry marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses its downloaded flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileOk = keepCached && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileOk)
                                    {
                                        owner.audioCacheService.setItemDownloaded(audioUrl, false);
                                        wasUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileOk = keepCached && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileOk)
                                    {
                                        owner.audioCacheService.setItemDownloaded(audioUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                    wasUpdated = true;
                                }

                                // Try to autodownload partial cache items.
                                CacheState cacheState = cacheItem.state;

                                // Queued entries are only re-sent to the downloader when
                                // auto-download is allowed and the item is downloadable and not a
                                // live stream.
                                if (autoDownload && cacheState == CacheState.QUEUED)
                                {
                                    boolean isCacheable = item.isDownloadable() && !item.type.isLiveStream();
                                    if (isCacheable)
                                    {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    // If not current song, mark as stopped.
                                    if (!isCurrentPlaylist || !isCurrentSong)
                                    {
                                        // Leftover PLAYING or STREAMING marks on any item other
                                        // than the current song of the current playlist become
                                        // STOPPED.
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheState.STOPPED);
                                        wasUpdated = true;
                                    }
                                }
                            }
                            // This runs for every item, cached or not, so the current song is
                            // always marked PLAYING, STREAMING or PAUSED from the live service
                            // state.
                            if (isCurrentPlaylist && isCurrentSong)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    CacheState state = owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                    owner.audioCacheService.setItemStatus(audioUrl, state);
                                    wasUpdated = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(audioUrl, CacheState.PAUSED);
                                    wasUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run; `continue` skips the
                    // update flag for entries that were already consistent or are in any other
                    // state.
                    int count = owner.playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.url;

                            if (owner.audioCacheService.isCached(audioUrl))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioUrl);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileOk = keepCached && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileOk)
                                    {
                                        owner.audioCacheService.setItemDownloaded(audioUrl, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean fileOk = keepCached && owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileOk)
                                    {
                                        owner.audioCacheService.setItemDownloaded(audioUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                wasUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(wasUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The background result is always a Boolean; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean wasUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled() && wasUpdated)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // ===== Track Information Dialog =====
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info text; reset to 0 for new info and restored after
     * recreation.
     */
    int trackInfoScrollY;

    /**
     * Text for each dialog section; a null or empty value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled into the instance bundle, so a recreated
     * activity knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup in progress; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against an item URL by isNewHtml and kept in the bundle under "LastBad7Html";
     * marked volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastHtml;

    /**
     * True while dialog 2 is meant to be shown; onPrepareDialog fills the dialog only when it is
     * set, and both of its buttons clear it.
     */
    boolean showingTrackInfo;

    /**
     * Copies an item and optional stream status into the trackInfo fields. Without status (null,
     * or the same object as StreamInfo.empty()), only the item title and description are used.
     * With status, the song title is added after a blank line, so "Jazz FM" with song "Take Five"
     * becomes "Jazz FM", an empty line, then "Take Five", and online state, listeners, peak, max
     * and bitrate become one line each.
     */
    static void fillTrackInfo(Radio212916 activity, AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if (info == null || info == StreamInfo.empty())
        {
            activity.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");
            activity.trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0)
            {
                activity.trackInfoTitle += newLine + newLine + info.getSongTitle();
            }
            // Any non-zero status counts as online.
            int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = activity.getString(statusId)
                    + newLine + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + activity.getString(R.string.metadata_bitrate, info.bitrate);
        }
        activity.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so those dialog sections are hidden for every
        // item filled here.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * The three sound-setting flags start false, so those context entries are neither added nor
     * acted on unless a flag is turned on; share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next blink tick, then flipped.
     */
    private boolean titleBlinkVisible = false;

    /**
     * True only when a service is bound, a local playlist exists, and the service's playlist
     * counts as the same playlist; a null service playlist gives false.
     */
    private boolean isPlayingThisPlaylist()
    {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist);
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinking only when the time view is known, and makes the view visible again so a
     * blink cannot leave it hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            if (timeCurrentView != null)
            {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; earlier versions are treated as always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canChange = false;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canChange = android.provider.Settings.System.canWrite(this);
        }
        else
        {
            canChange = true;
        }
        return canChange;
    }

    /**
     * Looks up the seek bar if it is not cached yet; layouts without one only have their time text
     * reset.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Caches the time view after the first successful lookup.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Second step of a sound request after write access: it records the request, then asks for
     * external storage write permission, with an explanation dialog first if the system advises
     * one. The answer comes to onRequestPermissionsResult under the same code 1 to 3. With the
     * permission already granted, the code is mapped to ringtone, notification or alarm and
     * applied at once.
     */
    private void applySoundSetting(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the permission callback
                                // sees the same 1, 2 or 3 passed to this method.
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio212916.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // permission result cannot apply a stale track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED. onCreate passes 86400000 ms (24 × 60 × 60 × 1000) as the max age
     * normally, and 0 while a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent service = new Intent("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.action.LOAD", null, this, Radio212916_PlaylistManager.class);
        String fileName = "Radio212916_playlist.json";
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", fileName);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * End point of every track-info lookup and can be called from callbacks. It clears the task
     * state at once, then on the UI thread removes progress dialog 3, fills the fields, resets the
     * scroll and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, StreamInfo info)
    {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    Radio212916.fillTrackInfo(Radio212916.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; with lastHtml null any URL is
     * new, and a null argument always gives false.
     */
    private boolean isNewHtml(String currentHtml)
    {
        boolean result = false;
        if (currentHtml != null)
        {
            if (!currentHtml.equals(lastHtml))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup. Dialog 2
     * is the info dialog, whose OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                return infoDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call, so each showDialog(3) starts a fresh lookup for
     * pendingTrackItem and each showDialog(2) refills the info view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 3:
            {
                final AudioItem infoItem = pendingTrackItem;
                if (infoItem != null)
                {
                    // Live streams get a stream-status query when the URL counts as new; otherwise
                    // the dialog opens at once with empty status, showing only the title and
                    // description.
                    if (infoItem.type.isLiveStream())
                    {
                        if (isNewHtml(infoItem.url))
                        {
                            pendingTrackItem = infoItem;
                            StreamStatusTask streamTask = new StreamStatusTask(new ShowTrackInfoListener(this, infoItem));
                            currentTask = streamTask;
                            streamTask.execute(new String[] { infoItem.url });
                        }
                        else
                        {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingTrackItem = infoItem;
                    InfoCallback listener = new TrackInfoReceiver(this, infoItem);
                    // Bundled assets are read from an asset file descriptor; every other item goes
                    // to StreamInfoTask with its URL.
                    if (infoItem.isLocalAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try
                        {
                            String fileName = infoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is put in front of the file name: folder "music"
                            // and file "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task state is cleared and a
                            // fallback runnable is posted, so the progress dialog is not left
                            // waiting.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new TrackInfoFallback(this, infoItem));
                            }
                        }
                        break;
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(listener);
                    currentTask = urlTask;
                    urlTask.execute(new String[] { infoItem.url });
                }
                else if (uiHandler != null)
                {
                    // With no item to look up, an error toast is posted instead.
                    uiHandler.post(new TrackInfoErrorToast(this));
                }
                break;
            }

            case 2:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text view. All three are shown together for non-empty text
                // and hidden with GONE otherwise, and each view lookup is null-checked.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Play and pause buttons are never visible together: pause shows only when asked for and this
     * activity's playlist is the one in the service; in every other case play shows.
     */
    private void updateControls(boolean useTransportControls)
    {
        boolean showTransportControls = useTransportControls && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showTransportControls)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showTransportControls)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE in the shared audio preferences; commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the order on both the local playlist and the service's playlist, which may be the same
     * object, then stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(PlaylistOrder playlistOrder, String message)
    {
        if (playlist != null)
        {
            playlist.playlistOrder = playlistOrder;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.playlistOrder = playlistOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_PLAYLIST_MODE, playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Static helper that hands otherPlaylist to the service while keeping the current track. If
     * the service has a different playlist it returns without changes. If its list is the same
     * playlist as otherPlaylist but a different instance, the current index is carried over. In
     * both remaining cases the service's playback state is copied in and otherPlaylist becomes the
     * service's playlist.
     */
    static void syncPlaylist(Radio212916 activity, Playlist otherPlaylist)
    {
        if (activity.audioService != null && otherPlaylist != null)
        {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist localPlaylist = activity.playlist;


                // When the service already holds the activity's own instance, no index is copied;
                // only the playback state is copied and otherPlaylist is handed over.
                if (audioServicePlaylist.isSameInstance(localPlaylist))
                {
                    // Do nothing.
                }
                else if (audioServicePlaylist.isSamePlaylist(otherPlaylist))
                {
                    int newIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's index is kept only if its item matches the playing item.
                    // Otherwise the playing item is searched in otherPlaylist, by item and then by
                    // URL. For example, with no service index and the playing URL at position 2 of
                    // otherPlaylist, the new index is 2.
                    if (newIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(newIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = otherPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = otherPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves otherPlaylist's own current
                    // index unchanged.
                    if (otherPlaylist.isValidIndex(newIndex))
                    {
                        otherPlaylist.setCurrentIndex(newIndex);
                    }
                }
                else
                {
                    return;
                }
                otherPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(otherPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than 0
     * (PHONE_TYPE_NONE) does. Ringtone setting and its menu entry depend on this.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != 0;
    }

    private void setTrackTitle(String status)
    {
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * -1 means no color was supplied, so the primary text color of the toolbar theme is used if
     * that attribute resolves. The tinted variant goes to toolbarTextColor, and the base color is
     * applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarTheme(int menuColor)
    {
        if (menuColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                menuColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultColor = menuColor;
            }
        }
        else
        {
            defaultColor = menuColor;
        }
        toolbarTextColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(defaultColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(defaultColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rejects the request when external storage is not mounted, when the item is a live stream, or
     * when a ringtone is asked for on a device that is not a phone. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (currentItem != null)
                {
                    if (currentItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (type != RingtoneManager.TYPE_RINGTONE || isCellularPhone())
                    {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", currentItem);
                        service.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local index, then gives the service the playlist and a play command for the same
     * index. The item comes from the adapter, so nothing starts without an adapter, an item at
     * that row, or a bound service.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
            startService(service);

            // Clearing the cached title view makes the next updatePlaybackUi look it up again and
            // write the service's now-playing text, since it only sets the title while the view
            // reference is null.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // The play intent is reused as the bind intent when no connection exists; the bind
                // callback then runs any pending autoplay.
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws. Every caller here
     * passes one of them.
     */
    private String getSoundName(int type)
    {
        int stringId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * The menu item id holds the playlist row and the group id the action, as added in
     * onCreateItemContextMenu. Groups handled below return true even when their guards stop the
     * action; other groups, and items with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int which = item.getItemId();
        if (which != -1)
        {
            boolean trackEvent = false;
            int group = item.getGroupId();
            switch (group)
            {
                case 1: // Make Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked first; without it requestWriteSettings
                        // opens the system screen, and the storage-permission step follows from
                        // onActivityResult.
                        if (canWriteSettings())
                        {
                            applySoundSetting(1, which);
                        }
                        else
                        {
                            requestWriteSettings(1, which);
                        }
                    }
                    break;

                case 2: // Make notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundSetting(2, which);
                        }
                        else
                        {
                            requestWriteSettings(2, which);
                        }
                    }
                    break;

                case 3: // Make alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundSetting(3, which);
                        }
                        else
                        {
                            requestWriteSettings(3, which);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled)
                    {
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null)
                            {
                                // Share text is built from title, artist, album, year and URL; the
                                // app-name sentence is used only if that gives an empty string.
                                shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String title = AppDefaults.getAppName(this, defaultTitleSource);
                                    shareText = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(which);
                        if (currentItem != null)
                        {
                            boolean isStream = currentItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackItem to start the lookup.
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 14: // Play
                case 15: // Navigate to item
                {
                    playTrack(which);
                    trackEvent = true;
                    break;
                }

                case 16: // Pause
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing; any other row is ignored.
                        if (!samePlaylist || !playlist.isCurrentIndex(which))
                        {
                            break;
                        }
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                }

                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (!samePlaylist || !playlist.isCurrentIndex(which))
                        {
                            break;
                        }
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                }

                case 18: // Unmark From Cache
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean update = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the playing row, playback is stopped before its cache size is set to
                        // 0; for other rows this needs a bound cache service. The list is redrawn
                        // only if something changed.
                        if (samePlaylist && playlist.isCurrentIndex(which))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemUrl(which), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getItemUrl(which), 0);
                            update = true;
                        }
                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 11: // Cache
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The download gets a PendingIntent that plays this row once it
                            // finishes. The intent carries the playlist id, the manager's action
                            // prefix, the title, and a second PendingIntent to reload the playlist
                            // file. Each one takes a separate code from RequestCodes.next, so the
                            // two PendingIntents are not merged.
                            int requestCode = RequestCodes.next();
                            Playlist playlistCopy = playlist;
                            Radio212916 radioActivity = Radio212916.this;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, radioActivity, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", which);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null)
                            {
                                serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", playlistCopy.playlistId);
                            }
                            String actionPrefix = Radio212916_PlaylistManager.getActionPrefix();
                            serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (title != null && !title.isEmpty())
                            {
                                serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                            }

                            String playlistPath = "Radio212916_playlist.json";
                            Intent loadIntent = Radio212916_PlaylistManager.createLoadIntent(radioActivity, playlistPath);
                            int playlistRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(radioActivity, playlistRequestCode, loadIntent, 0);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent service = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                    service.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                    service.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(service);
                                }
                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: // Queue
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Queueing uses the same downloadable, non-live check as caching,
                                // but sends no autoplay intent.
                                audioCacheService.queueDownload(audioItem.url);
                            }
                            else
                            {
                                Intent service =
                                        new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                service.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                }

                case 13: // Cancel
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null)
                        {
                            // Cancelling needs a bound cache service; deleting falls back to a
                            // DELETE intent when none is bound.
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent service =
                                        new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                startService(service);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent)
            {
                String eventName = getEventName();
                String detailText = getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service while it plays this playlist; otherwise they only move the local index and
     * redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                    service.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(service);

                    String eventName = getEventName();
                    String detailText = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Simply toggle from current mode.
                if (getPlaylistModeValue() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    // Reached only from SEQUENTIAL; any other value, SHUFFLE or none, takes the
                    // else branch and resets to SEQUENTIAL.
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle through modes.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                // A missing playlist or null mode counts as OFF, so the first tap then selects
                // ONE_TRACK, and later taps go on to ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order of preference: the local playlist's order, returned even when it is null, then the
     * service's order, then SEQUENTIAL.
     */
    private PlaylistOrder getPlaylistModeValue()
    {
        PlaylistOrder playlistOrder = null;
        if (playlistOrder == null)
        {
            if (playlist != null)
            {
                return playlist.playlistOrder;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistOrder();
            }
            playlistOrder = PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Works only while the service plays this playlist. The position goes into the time text (the
     * local named duration holds the position), the one-second updater starts if playing, and the
     * pause button shows only while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int duration = audioService.getCurrentPosition();
                String timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setCurrentTimeText(timeString);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The share item is forced onto the toolbar with its icon or removed. The refresh item is kept
     * only when needRefresh is set, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the spinner on the refresh item, or sets progressWhenReady so onCreateOptionsMenu
     * shows it later.
     */
    private void startRefreshAction()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a spinner requested before the menu existed will not
     * show.
     */
    private void stopRefreshAction()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.refresh)
        {
            // The scroll position is saved first, because the expanded list arrives later and
            // refreshList scrolls back to the saved row.
            savePosition();
            expandPlaylist();
            String eventName = getEventName();
            String detailText = getActivityTitleForAnalytics();
        }
        else if (id == R.id.share)
        {
            String listeningText = "";
            // Prefers the service's now-playing text, unless it is the no_track string, plus the
            // item's URL when it is shareable. Without a current track it uses the local current
            // item, and the app name as a last resort.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    listeningText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUrl())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += audioItem.url;
                }
            }
            else if (playlist != null && (playlist.getCurrentIndex() != -1))
            {
                AudioItem audioItem = playlist.getCurrentItem();
                listeningText = buildListeningText(audioItem);
            }

            if (listeningText.length() == 0)
            {
                String title = AppDefaults.getAppName(this, defaultTitleSource);
                listeningText = getString(R.string.listening_to, title);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // Both shuffle items leave handled false, so the superclass also receives them after
            // the order is set.
            Playlist.PlaylistOrder playlistOrder = PlaylistOrder.SEQUENTIAL;
            setPlaylistMode(playlistOrder, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            Playlist.PlaylistOrder playlistOrder = PlaylistOrder.SHUFFLE;
            setPlaylistMode(playlistOrder, null);
            handled = false;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else
        {
            handled = false;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A template playlist
     * with this path, the current order, repeat OFF and the class name as id goes into the
     * manager's shared slot before the service starts. The result comes back as PLAYLIST_EXPANDED
     * and is saved under the same file name.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio212916_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio212916/radio_playlist_406940_260045_212916";
        expander.buildMode = BuildMode.AUTOMATIC;
        expander.playlistOrder = getPlaylistModeValue();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist playlistTemplate = expander.build();
        Radio212916_PlaylistManager.setSharedPlaylist(playlistTemplate);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio212916_track_files);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio212916_track_titles);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio212916_track_descriptions);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio212916_track_types);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio212916_playlist.json");
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAction();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences, together with the playlist's playback state name and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores dialog and menu state from the bundle, then obtains
     * a playlist. If the manager is idle, an expandable playlist is loaded from its file and a
     * fixed one is built straight from the resource arrays. If the manager is busy, only the flags
     * and spinner are restored and the result arrives by broadcast once onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio212916_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls stub is inflated with the radio_controls layout; an inflation that
            // returns no view hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleSource == -1)
        {
            defaultTitleSource = AppDefaults.getAppNameResId(this);
        }

        // True when a track info dialog was showing or being loaded.
        boolean restoringTrackInfo;
        // A saved item still waiting for info counts as restoring a dialog even if the dialog was
        // not showing yet; this drives the zero max age passed to loadPlaylist below.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not play
        // the autoplay track again.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio212916_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio212916_track_types, R.array.Radio212916_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio212916/radio_playlist_406940_260045_212916";
                Playlist.PlaylistExpander builder = expander.withTrackResources(this, R.array.Radio212916_track_files,
                        R.array.Radio212916_track_titles, R.array.Radio212916_track_descriptions,
                        R.array.Radio212916_track_types);
                builder.buildMode = BuildMode.AUTOMATIC;
                builder.playlistOrder = getPlaylistModeValue();
                builder.repeatMode = RepeatMode.OFF;
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (bundle == null)
            {
                // The chained assignment sets both flags to the expandability computed from the
                // track type and file arrays.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio212916_track_types,
                        R.array.Radio212916_track_files);
            }
            if (Radio212916_PlaylistManager.isExpanding(this))
            {
                startRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any track-info lookup and the blink timer, and drops the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the saved row and, with a bound service, starts any pending autoplay at most
     * once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        int iconId = R.layout.audio_list_row_radio212916;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio212916.this, this, this, playlist, iconId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(sharedPlaylist);

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A pause on this same playlist therefore does not trigger
                // autoplay.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    // The autoplay request is cleared below whether or not playback started, so it
                    // fires at most once.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(sharedPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences store used for the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Binds the player service with a START intent unless bound or already binding, registers the
     * three local receivers if they are not registered, and refreshes the controls from any
     * session already running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent service = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            service.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ParentChecker whether a parent screen is reachable for this activity
        // under the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio212916_activity_title);
    }

    /**
     * Gives "radio_event": the lowercased type name plus "_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the cache pass, unbinds the player and unregisters every receiver, so no broadcast
     * reaches a stopped activity. The cached title view and seek bar are dropped so the next start
     * looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            boolean saving = Radio212916_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAction();
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE intent is sent, and the
     * save writes it to the same file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("net.mivorio.dev260045.app406940.Radio212916.PlaylistManager.action.SAVE", null, this, Radio212916_PlaylistManager.class);
        service.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio212916_playlist.json");
        Radio212916_PlaylistManager.setSharedPlaylist(playlist);
        startService(service);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * An expandable playlist is refreshed according to the manager's last status: EXPANDED expands
     * again and SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio212916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        String eventName = getEventName();
        String detailText = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The menu is built only for a valid row; the group ids used here are the ones
        // onContextItemSelected switches on.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (ringtoneMenuEnabled && isCellularPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looked up in resetProgress and cleared in onStop; while it is null, position updates only
     * change the time text.
     */
    private SeekBar seekBar;

    /**
     * Keys in the getPrefs store holding the names of the chosen RepeatMode and PlaylistOrder.
     */
    private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_NAME_PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is taken from the live dialog view only
     * while it is showing; otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarTheme, where -1 means a color taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * First step of a sound request when WRITE_SETTINGS is missing: after confirmation it opens
     * the system write-settings page for this package under request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri appUri = Uri.parse("package:net.mivorio.dev260045.app406940");
                        intent.setData(appUri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the settings page continues with the storage-permission step if access
        // is now granted and a request is pending; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    applySoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending track is applied only when the first grant result is PERMISSION_GRANTED; an
     * empty result array from an interrupted request applies nothing. The pending values are
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, adds the URL when the
     * item allows sharing it, and wraps the result in the listening_to string. Title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)". Without a title only the URL is
     * used; with neither, listening_to gets an empty string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                listeningText = title;
            }
            else
            {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                {
                    listeningText = audioItem.url;
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }
}
