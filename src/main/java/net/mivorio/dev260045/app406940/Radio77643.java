/*
 * Runs an Android radio playlist screen: tracks sit in a RecyclerView, playback goes through a
 * bound AudioService, and the buttons, title and elapsed time mirror the service's state. The
 * playlist is either built at once from resource arrays or requested from
 * Radio77643_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new list
 * for the adapter and, when it matches, for the service. onStart binds the service and registers
 * the receivers, and onStop undoes both, so broadcast updates arrive only between those calls.
 * Track context menus lead to sharing, a track-info dialog, cache actions and setting a sound
 * after permission checks.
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
import java.util.concurrent.TimeUnit;

public class Radio77643 extends MivorioActivity

        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;

    /**
     * Path given to every PlaylistExpander built here, both for the list built straight from
     * resources in onCreate and for the shell that expandPlaylist hands to the playlist manager.
     */
    private static final String PLAYLIST_ID = "Radio77643/radio_playlist_406940_260045_77643";

    /**
     * Bundle key under which onSaveInstanceState stores lastBadHtml, so a recreated activity still
     * has the URL that isNewPage compares against.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Bundle keys for the track-info dialog: whether it is showing, the item whose info is being
     * fetched (stored as a Parcelable under the "getting" key), each text section and the scroll
     * offset; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh menu state (a pending progress view, whether the refresh item is
     * kept, whether the list needs expansion) and for the last title text.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the activity's private preferences written by savePlaylistState; setupList reads the
     * list index back to scroll the list to where it was.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Ids of the managed dialogs; showDialog builds them through onCreateDialog and fills them in
     * onPrepareDialog each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Compared with a context menu item's id, which onCreateItemContextMenu sets to the track
     * index, so -1 means no track.
     */
    private static final int NO_POSITION = -1;

    /**
     * Menu group ids; the ringtone, notification and alarm ones also serve as runtime permission
     * request codes, which lets checkStoragePermission and onRequestPermissionsResult map a code
     * straight back to a RingtoneManager sound type.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    /**
     * Cache and playback group ids handled in the inner switch of onContextItemSelected, each
     * acting on the track whose index is the menu item's id.
     */
    private static final int ADD_CONTEXT_MENU_GROUP_ID = 11;
    private static final int GET_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int STREAM_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESET_CONTEXT_MENU_GROUP_ID = 18;
    private static final int REMOVE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy; every
     * use is guarded by a null check because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null check in onStart keeps one registration per receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a refresh pass never outlives the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Track-info dialog contents, filled by setTrackInfo, read by onPrepareDialog and carried
     * through instance state; trackInfoScrollY restores the dialog's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before showDialog(DIALOG_INFO_PROGRESS)
     * because onPrepareDialog starts the fetch for it, and it is cleared once the content arrives
     * or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelling the progress dialog or destroying the activity cancels it with
     * interruption and drops the reference.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewPage compares against: a live stream whose URL equals it gets an empty info
     * dialog instead of a new status fetch. volatile makes a write on any thread visible to the UI
     * thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager; it decides between
     * loading and building in onCreate, and enables the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, setupList or the service connection starts track 0 once both the playlist and the
     * service exist; onCreate starts it as false and each such start clears it.
     */
    private boolean playFirstPending;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh options item, or null before the menu exists or when the menu drops it;
     * hideRefreshButton replaces its icon with a progress layout while the manager works.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can apply
     * it as soon as refreshItem appears.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for playlists that need expansion.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * Activity's playlist; when the service already holds a matching list, this field is pointed
     * at the service's instance so the adapter, the service and this class share one object and
     * its current index.
     */
    private Playlist playlist;
    private CacheHelper dataListener;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name, -1 until onCreate resolves it; share actions fall back
     * to a message built from it when a track gives no text.
     */
    int stationName = -1;
    /**
     * Sound assignment waiting on a dialog, the settings screen or the permission callback: the
     * menu group id and the track index. Both return to -1 once that chain ends, whatever its
     * outcome, and onActivityResult continues only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created once by showToast and reused, with only its text replaced before each show.
     */
    private Toast toast = null;
    /**
     * Starting colour values, kept only until applyToolbarColors resolves a colour and overwrites
     * them.
     */
    private int filterColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested stops onStart
     * from binding again while a bind is still pending, and onStop resets both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu: each decides whether the matching entry is added in
     * onCreateItemContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick to alternate the elapsed-time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; background fetches go
     * through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; it is consumed
     * once, by setupList or by the service connection, whichever finds both playlist and service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService: on connect it merges the activity's playlist with whatever the
     * service already holds and then honours any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; later checks allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            // Brings title, time and buttons up to date now that the service can be queried.
            refreshPlaybackUi();

            // Resumes the blinking time display when the service was already paused on this
            // playlist before the activity connected.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service that already holds tracks keeps its list, and the activity adopts it
                // only when it matches this one. A service with no list or an empty one receives
                // the activity's playlist instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // Adopting the service's object keeps its current index and playback
                        // state, so the list shows what the service is doing; the adapter is
                        // switched to the same object.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet, so it gets this activity's playlist; auto
                    // play follows isCacheEnabled, which returns false here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit track from the launch intent wins over playFirstPending; both are
                // cleared so neither start runs again here or in setupList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }

                if (playFirstPending)
                {
                    // Starts from the first track when only playFirstPending was set.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy, and onStop
            // skips unbinding while the flag is false.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService that points the service at the cache files this activity
     * uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // switchCache runs before loadAndMerge, so the merge of this activity's cache file
            // happens after the active cache file has been selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77643_cache.dat");

            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the data listener when the cache service goes away.
            cacheBound = false;
            dataListener = null;

            isCacheEnabled();
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks do nothing until setTimeText has found the time view.
            if (timeCurrentView != null)
            {
                int visibility;

                // With blinkVisible false at the start, the first tick hides the text, the next
                // shows it, and so on; stopBlinking forces it visible at the end.
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and writes the position to the seek bar,
     * when one was found, and to the time text.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // No service means nothing to poll, and the loop ends here without reposting.
            if (audioService == null)
            {
                return;
            }

            if (progressBar != null)
            {
                int position = audioService.getCurrentPosition();

                // The service reports -1 when it has no position; the time then reads 0:00 rather
                // than a formatted value.
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposts itself only while playing, so the loop stops on its own after pause or
                // stop; refreshPlaybackUi starts it again when playback resumes.
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(Radio77643.this.progressRunnable, 1000L);
                }

                return;
            }

            isTimeDisplayEnabled();

            int position = audioService.getCurrentPosition();

            if (position != -1)
            {
                setTimeText(formatTime(position));
            }
            else
            {
                setTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                timeCurrentView.postDelayed(Radio77643.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to Radio77643_PlaylistManager broadcasts: a loaded or expanded list replaces the
     * current one, a failed load triggers expansion, and an expansion error restores the refresh
     * item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Computed before the playlist field changes: the service is repointed only when it
            // has no list or already plays this one, never when it is playing another playlist.
            boolean isSameService = false;

            if ("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isSameService = true;
                }

                // Repeat mode and order are read before the field is replaced, because
                // getPlaylistMode reads playlist; the loaded list then keeps the user's settings.
                // Without a playlist the repeat mode falls back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistOrder order = Radio77643.this.getPlaylistMode();
                // The manager hands the result over through a static holder rather than the
                // broadcast; null means nothing usable was loaded, and the current list stays.
                Playlist loadedPlaylist = Radio77643_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = order;

                    // syncServicePlaylist runs after the field already refers to the new list;
                    // then the adapter is updated and the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    if (isSameService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same UI refresh as on connection: time, title and buttons, plus blinking
                    // when the service is paused on this list.
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    isCacheEnabled();
                }

                return;
            }

            // No saved list could be loaded, so the list is rebuilt from the resource arrays.
            if ("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Handled like a load, except that nothing is saved here, since expandPlaylist already
            // asked the manager to save after expanding, and no playback UI is refreshed.
            if ("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isSameService = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.PlaylistOrder order = Radio77643.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio77643_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = order;

                    syncServicePlaylist(playlist);
                    setupList();

                    if (isSameService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // Runs even when no expanded list came back, so the refresh item returns whenever
                // an expansion ends.
                showRefreshButton();
                return;
            }

            // Only the ERROR action reaches this block; PLAYLIST_SAVED and any other action end
            // here with no effect.
            if (!"net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");

                if (text != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only an expansion failure changes the UI, by restoring the refresh item that
                    // expandPlaylist hid; save and load errors change nothing.
                    case ERROR_EXPANDING:
                        showRefreshButton();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls; each broadcast is dropped unless the
     * service is playing this activity's playlist.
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
                String name = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);

                // The state extra is read as an AudioService.PlaybackState name; Enum.valueOf
                // throws on a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(name))
                {
                // A new track is being prepared: its title is shown, the pause button appears at
                // once and the position restarts at 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (progressBar != null)
                    {
                        progressBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clears the title on stop, except while it shows the "no track" text or has
                    // never been set. Example: a title naming a track becomes empty, while "no
                    // track" is left alone.
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;

                // refreshPlaybackUi restarts the one-second position poll, which ended when
                // playback last paused or stopped.
                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // While paused the play button returns and the elapsed time blinks.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Any state change can alter how the rows draw, so the whole list is redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Seek positions arrive in the SEEK_POSITION extra, defaulting to 0 when it is absent.
            if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                if (progressBar != null)
                {
                    position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }

                isTimeDisplayEnabled();

                position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);

                setTimeText(formatTime(position));
                return;
            }

            if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();

                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");

                // Null or empty text becomes the "no track" string. Non-empty text is blanked
                // while the service is stopped, unless the title currently shows "no track",
                // matching the Stopped case above.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);
                return;
            }

            // Only ERROR is acted on, by showing its message as the title; TRACK_CHANGED is
            // received but changes nothing here.
            if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTitleText(text);
                }
            }
        }
    }

    // Updates the cache state of every playlist item in the background.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute: doInBackground reads every value through it without a null
         * check.
         */
        Radio77643 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Works only with a playlist and a bound cache service; the pass walks the list by
            // index and stops early once the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();

                // With a service, cache states are also brought in line with what the service is
                // playing; without one, only the downloaded flags are checked against the files.
                if (activity.audioService != null)
                {
                    // playingThisPlaylist is fixed once per pass; when false the current item is
                    // AudioItem.empty() and the service-state update below is skipped for every
                    // row.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String source = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isCached(source))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);

                                // A record flagged downloaded loses the flag when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(source, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is settled against the
                                    // disk: the flag is set when the file exists, otherwise the
                                    // state returns to NONE; either way the row counts as changed.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // state comes from the cacheItem fetched above, read after the
                                // setItemDownloaded or setItemStatus calls on the service.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED record goes back to the download queue only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Neither playing nor paused: the current track's record
                                        // is left as it is.
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(source, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String source = audioItem.url;

                            if (activity.audioCacheService.isCached(source))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);

                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        // File still present, so nothing changes for this row.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(source, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Only DOWNLOADED records without the flag need settling;
                                        // every other state is left alone.
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(source, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached after either fix-up, so any touched row marks the pass
                                // as changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result goes to onPostExecute as a boxed Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so the adapter is redrawn here, and only
            // after a pass that changed something and was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fixed feature switches of this activity.
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        // Passed to setAutoPlay whenever the service receives this playlist on connection, so auto
        // play stays off there.
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Repeat mode used when there is no playlist to take it from.
        return Playlist.RepeatMode.OFF;
    }

    private static String getEventName()
    {
        // Builds "radio_event": "Radio" lower-cased, then "_event" appended.
        String name = "Radio".toLowerCase();

        return name + "_event";
    }

    private static String formatTime(int position)
    {
        // Delegates to TimeFormatter for every elapsed-time text shown here.
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share text for one track; the result always passes through the listening_to
     * string, even when no text could be built.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String text = "";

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

                // Details in parentheses follow the title: artist first, then album, then year,
                // comma separated. Examples: artist "A" and year "1999" give "Song (A, 1999)";
                // album "B" alone gives "Song (B)"; no details leave "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The URL is appended after a space when the item asks for it to be shared.
                text = audioItem.shouldShareUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            }
            else
            {
                // Without a title the URL alone is used, and with neither the text stays empty.
                String source = audioItem.url;

                if (source != null && source.length() > 0)
                {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a sound assignment once the storage permission is held, or starts getting it. The
     * pending fields are set first because the rationale dialog and the permission callback read
     * them later.
     */
    private void checkStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, the request waits until the user accepts the
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, not the parameter, so the request code is
                            // whatever is pending when the user taps.
                            ActivityCompat.requestPermissions(
                                    Radio77643.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing ends the chain and clears both pending
                            // fields.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code, a menu group id, maps straight to its
            // sound type, and the pending fields are cleared.
            switch (requestCode)
            {
            case RINGTONE_CONTEXT_MENU_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_CONTEXT_MENU_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMS is passed through unchanged; 24
     * hours is 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.LOAD",
                null, this, Radio77643_PlaylistManager.class);

        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77643_playlist.json");
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);

        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives fetched info for an item. The task fields are cleared at once on the calling
     * thread, while the dialog swap is posted to the handler so it runs on the main thread;
     * audioItem must not be null.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one; showingTrackInfo is set before showDialog because
                    // onPrepareDialog fills the view only while it is true, and scrolling starts
                    // at the top.
                    removeDialog(DIALOG_INFO_PROGRESS);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPage(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be the same
     * object, stores its name under "PLAYLIST_MODE" with a synchronous commit, and shows the
     * message only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistOrder = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistOrder = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is changed through setRepeatMode
     * and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info; artist, album and year are
     * always empty here, so those dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo info)
    {
        String shoutcast;

        // The comparison is by reference, so only an object identical to what StreamInfo.empty()
        // returns counts as no info.
        if (info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            // A non-empty song title goes under the item title after two line separators:
            // "Station" and "Tune" give "Station", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            // Five lines: online or offline status (any nonzero status reads as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service plays this playlist;
     * the buttons are looked up lazily and kept in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false.
     */
    private boolean isNewPage(String source)
    {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * The stored path is resolved to a full file path by the cache service; no service or an empty
     * path counts as missing.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen; onActivityResult
     * continues the chain when the user comes back, using the pending fields set here.
     */
    private void showWriteSettingsDialog(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the settings page for
                    // this one app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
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

    // Hands the given playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {

                // Both callers have already set the playlist field to newPlaylist, so this tests
                // whether the service holds that very object; if so only the playback state is
                // copied.
                if (!oldPlaylist.isSameInstance(playlist))
                {
                    // A service playing a different playlist is left untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The current position carries over by index when the old list's item there is
                    // still the service's current track: old index 3 matches, so the new list also
                    // gets index 3. Otherwise the current track is looked up in the new list,
                    // first as an item and then by URL; found at 5, the index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so it reports the state the
                // service is actually in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Colours the playback controls to match the toolbar. -1 means no colour was given: the
     * primary text colour of the toolbar theme is used, and if that theme attribute does not
     * resolve, filterColor keeps its previous value.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int resolvedId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

            if (resolvedId != 0)
            {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resolvedId));
                filterColor = textColor;
            }
        }
        else
        {
            filterColor = textColor;
        }

        // tintColor starts equal to filterColor and is then derived from it through the toolbar
        // theme when that theme resolves.
        tintColor = filterColor;

        int resolvedId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

        if (resolvedId != 0)
        {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, resolvedId), filterColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shape and
        // replaces their colour; the title and time text take the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(filterColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(filterColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. Each failed
     * check shows its own toast and stops: external storage mounted, a playlist, an item at the
     * index, not a live stream, and telephony for ringtones.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Passes the item, the playlist folder and the sound type; the service reports
                    // back through the actions SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra(
                            "net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra(
                            "net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(
                            "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text)
    {
        // Looks up the time view once and reuses it; without that view in the layout the call does
        // nothing.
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
     * Starts a track by index through the service. The playlist's current index is set first, even
     * when no service is connected, so the list still marks the chosen row.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        // Proceeds only when the adapter has an item at that index and a service is connected.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto play is switched off here; the explicit play action below starts the track.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi, which writes the title only
            // while this field is null, show the new track's text.
            trackTitleView = null;

            // When not bound yet, the same play intent binds the service; the UI then refreshes
            // from onServiceConnected instead.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setTitleText(String text)
    {
        // statusText is kept even when the title view is missing, so the Stopped and now-playing
        // handlers and the saved state see the current title.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77643_PlaylistManager.class);

        // An empty playlist carrying the path, order, repeat mode and id is built and put in the
        // manager's static holder before the service is started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = PLAYLIST_ID;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();

        Radio77643_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77643_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77643_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77643_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77643_track_types);
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77643_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh item turns into a progress view until the EXPANDED or ERROR broadcast
        // restores it.
        hideRefreshButton();
    }

    /**
     * Connects the playlist to the list view: the adapter is created once and afterwards only
     * given the new playlist, the saved scroll position is restored, and a pending auto-play
     * request is carried out.
     */
    protected void setupList()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio77643));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position saved by savePlaylistState; 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play needs both a playlist and a service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameService =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // This parses as isStopped() || (isPaused() && !sameService). A track starts
                // only while the service is stopped, or when it is paused on a different
                // playlist. In every other case the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !sameService)
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not a track was started.
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending, so there is nothing more to do.
                if (!playFirstPending)
                {
                    return;
                }

                boolean sameService =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameService)
                {
                    playTrack(0);
                }
            }

            // Cleared after both branches so the first track is not started twice.
            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preference file that holds the stored playlist order and repeat mode.
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        // The order comes from this playlist first, then from the service, and only then defaults;
        // the stored PLAYLIST_MODE preference is not read here.
        Playlist.PlaylistOrder order = null;

        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.playlistOrder;
            }

            if (audioService != null)
            {
                return audioService.getPlaylistOrder();
            }

            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Saves the list's scroll position and the playlist's state and current index with a
     * synchronous commit.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, so 0 is stored.
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, position);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service is connected and its playlist counts as the same one under
        // isSamePlaylist.
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        // Stops the timer and forces the time visible, so it cannot stay hidden after a blink
        // tick.
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) writing settings needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        // A device counts as a phone unless its phone type is NONE; a missing TelephonyManager
        // also counts as a phone.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void hideRefreshButton()
    {
        // If the menu is not built yet, the request is remembered in progressWhenReady and applied
        // by onCreateOptionsMenu.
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

    private void resetProgress()
    {
        // Looks up the seek bar lazily; the time text returns to 0:00 even without one.
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void showRefreshButton()
    {
        // Removing the action view brings the normal item back, and any remembered progress
        // request is dropped.
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Pulls the current state from the service into title, time and buttons, and only while the
     * service plays this playlist.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is written only while the view is not cached yet; playTrack and onStop
                // clear the field to force a rewrite.
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second position poll while playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.action.SAVE",
                null, this, Radio77643_PlaylistManager.class);

        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77643_playlist.json");
        Radio77643_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Tapping a row plays that track; negative indexes are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu: each item carries the track index as its id and the action as
     * its group, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                // Track info is offered only when an item exists at the index.
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both its switch and a phone radio.
            if (allowRingtone && hasTelephony())
            {
                menu.add(
                        RINGTONE_CONTEXT_MENU_GROUP_ID,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification)
            {
                menu.add(
                        NOTIFICATION_CONTEXT_MENU_GROUP_ID,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm)
            {
                menu.add(
                        ALARM_CONTEXT_MENU_GROUP_ID,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                menu.add(
                        SHARE_CONTEXT_MENU_GROUP_ID,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type reported for analytics.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77643_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back from the write-settings screen: with the grant and a pending choice the chain moves
        // on to the storage permission; without the grant the pending choice is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1
                        && pendingItemIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service before starting, so it switches the
                // service to this list; the current index, or 0 without a playlist, picks the
                // track.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it plays this list; otherwise
                // just the playlist's position moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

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
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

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
                // Toggles between sequential and shuffle and announces which one is now on.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // mode falls back to OFF without a playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each new mode.
                switch (mode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateItemContextMenu. Items with a valid index
        // always return true, except groups this class does not know, which go to super.
        int index = item.getItemId();

        if (index != NO_POSITION)
        {
            int groupId = item.getGroupId();

            // Track info takes the branch after this switch; every other group is handled here.
            if (groupId != TRACK_INFO_CONTEXT_MENU_GROUP_ID)
            {
                groupSwitch:
                switch (groupId)
                {
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    // Sound actions first need write-settings access and then the storage
                    // permission; each step can pass through a dialog, and the pending fields keep
                    // the choice in between.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(RINGTONE_CONTEXT_MENU_GROUP_ID, index);
                            return true;
                        }

                        showWriteSettingsDialog(RINGTONE_CONTEXT_MENU_GROUP_ID, index);
                        return true;
                    }
                    break;

                case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(NOTIFICATION_CONTEXT_MENU_GROUP_ID, index);
                            return true;
                        }

                        showWriteSettingsDialog(NOTIFICATION_CONTEXT_MENU_GROUP_ID, index);
                        return true;
                    }
                    break;

                case ALARM_CONTEXT_MENU_GROUP_ID:
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(ALARM_CONTEXT_MENU_GROUP_ID, index);
                            return true;
                        }

                        showWriteSettingsDialog(ALARM_CONTEXT_MENU_GROUP_ID, index);
                        return true;
                    }
                    break;

                case SHARE_CONTEXT_MENU_GROUP_ID:
                    if (allowShare)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);
                                // describeTrack always wraps its text in listening_to; the
                                // app-name message is used only when that leaves nothing.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                                AppDefaults.getAppName(this, stationName))
                                        : text;

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Cache and playback groups. A plain break in this inner switch runs the
                    // analytics calls below before returning true, while break groupSwitch skips
                    // them; both paths end in true.
                    switch (groupId)
                    {
                    case ADD_CONTEXT_MENU_GROUP_ID:
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), since Android matches pending intents that
                                // differ only in extras and would hand back the existing one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item1.title;
                                // The play intent carries what the service needs to play the track
                                // after the download: index, player type, playlist id, the
                                // manager's action prefix and the title when there is one.
                                Intent playIntent = new Intent(
                                        "net.mivorio.dev260045.app406940.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }

                                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio77643_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio77643_PlaylistManager.createLoadIntent(
                                        this, "Radio77643_playlist.json");

                                // A nested pending intent lets the service reload the saved
                                // playlist file.
                                playIntent.putExtra(
                                        "net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pending = PendingIntent.getService(
                                        this, requestCode, playIntent, 0);

                                if (pending != null)
                                {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise the same download goes through an intent
                                    // to AudioCacheService with autoplay on.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(item1.url, false, true, pending);
                                        break;
                                    }

                                    Intent cacheIntent = new Intent(
                                            "net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI",
                                            item1.url);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT",
                                            pending);

                                    startService(cacheIntent);
                                    break;
                                }

                                // PendingIntent.getService gave null, so playback after the
                                // download could not be arranged.
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groupSwitch;

                    case GET_CONTEXT_MENU_GROUP_ID:
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                            {
                                // Adds the track to the download queue without autoplay, directly
                                // or through an intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.queueDownload(item1.url);
                                    return true;
                                }

                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item1.url);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groupSwitch;

                    case CANCEL_CONTEXT_MENU_GROUP_ID:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null)
                            {
                                audioCacheService.cancelDownload(item1.url);
                                return true;
                            }
                        }
                        break groupSwitch;

                    case PLAY_CONTEXT_MENU_GROUP_ID:
                    case STREAM_CONTEXT_MENU_GROUP_ID:
                        playTrack(index);
                        break;

                    case PAUSE_CONTEXT_MENU_GROUP_ID:
                        // Pause and stop act only on the service's current track of this playlist.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                        break groupSwitch;

                    case STOP_CONTEXT_MENU_GROUP_ID:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                        break groupSwitch;

                    case RESET_CONTEXT_MENU_GROUP_ID:
                        if (audioService != null && playlist != null)
                        {
                            boolean handle = false;

                            // Resetting the current track stops playback first; the track's cached
                            // size is set to 0 when the cache service is bound, and the list is
                            // redrawn.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                                }

                                handle = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                                handle = true;
                            }

                            if (handle)
                            {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groupSwitch;

                    case REMOVE_CONTEXT_MENU_GROUP_ID:
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null)
                            {
                                // Deletes the cached copy, through the bound service or an intent
                                // with the DELETE action.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(item1.url);
                                    return true;
                                }

                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item1.url);

                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groupSwitch;

                    default:
                        return super.onContextItemSelected(item);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            else if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    // trackInfoItem is set before showDialog because onPrepareDialog reads it to
                    // start the fetch.
                    trackInfoItem = audioItem;

                    showDialog(DIALOG_INFO_PROGRESS);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state, and either builds the playlist or
        // starts loading it; binding to the service waits for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77643_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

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

        // The RecyclerView must exist in the layout; it is used without a null check here and in
        // many handlers.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationName == -1)
        {
            stationName = AppDefaults.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            // gettingTrackInfo starts as the saved showing flag and becomes true when an item was
            // still being fetched, and either case changes the load age below.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // Restores the title text that was visible before recreation.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so no
        // load is started here.
        if (!Radio77643_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio77643_track_types,
                    R.array.Radio77643_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Loads a list no older than 24 hours (86,400,000 ms); while a track-info dialog
                // is shown or being fetched the age passed is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? TimeUnit.HOURS.toMillis(24) : 0L);
            }
            else
            {
                // A list that needs no expansion is built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = PLAYLIST_ID;

                Playlist.PlaylistExpander resourceBuilder = builder.withTrackResources(
                        this,
                        R.array.Radio77643_track_files,
                        R.array.Radio77643_track_titles,
                        R.array.Radio77643_track_descriptions,
                        R.array.Radio77643_track_types);

                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playlistOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                setupList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Fresh start during a load: the flags are worked out here, while after recreation
                // they came from the Bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio77643_track_types,
                        R.array.Radio77643_track_files);
            }

            // An expansion in progress keeps the refresh item showing progress.
            if (Radio77643_PlaylistManager.isExpanding(this))
            {
                hideRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 resolves colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs; the info view is inflated here and filled later by
        // onPrepareDialog.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is not restored after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).create();

        case DIALOG_INFO_PROGRESS:
        {
            ProgressDialog p = new ProgressDialog(this);

            p.setMessage(getString(R.string.getting_track_info));
            p.setIndeterminate(true);
            p.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes the dialog so the next request builds
                    // it fresh; with no task running the cancel does nothing more.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_INFO_PROGRESS);
                    }
                }
            });

            return p;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins share as an action and keeps refresh only when the list
        // can be refreshed.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // refreshItem is captured here so hideRefreshButton and showRefreshButton can swap its
            // view; a remembered progress request is applied now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                hideRefreshButton();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again after the base class's delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops background work tied to the activity before it goes; the service reference is
        // dropped so later calls find null.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here, or unavailable without a playlist, go to the base class.
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track)
        {
            // Always answers with a "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.refresh)
        {
            // Saves the scroll position first, then rebuilds the list from resources.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (itemId == R.id.share)
        {
            String text = "";

            // Sharing prefers the service's current track, even when it belongs to another
            // playlist: its now-playing text in the listening_to message unless it is the "no
            // track" text, plus the URL when the item shares it. Without one, the playlist's
            // current item is described.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item1 = audioService.getCurrentItem();

                if (item1 != null && item1.shouldShareUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item1.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }

            // Nothing to describe falls back to a message built with the app name.
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppDefaults.getAppName(this, stationName))
                    : text;

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            // handled is reset so the base class also sees the shuffle items after the mode is
            // set.
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else
        {
            handled = false;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playlist state each time the activity leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills a managed dialog before each show: the info dialog gets its sections, and the
        // progress dialog starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A missing or empty title shows a fallback string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows its heading, rule and text only when its value is non-empty,
                // otherwise all three are GONE; the same pattern repeats for album, year, stream
                // status and description.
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

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

        case DIALOG_INFO_PROGRESS:
        {
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                // Live streams: the status is fetched unless the URL matches lastBadHtml, in which
                // case the dialog opens at once with empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewPage(item.url))
                    {
                        trackInfoItem = item;

                        Radio77643ResultListener callback = new Radio77643ResultListener(this, item);
                        StreamStatusTask task = new StreamStatusTask(callback);

                        infoTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        loadTrackInfo(item, StreamInfo.empty());
                    }
                    break;
                }

                trackInfoItem = item;

                Radio77643InfoCallback callback = new Radio77643InfoCallback(this, item);

                // Local assets are read through an asset file descriptor, with a playlist folder
                // joined by "/": folder "tracks" and "a.mp3" give "tracks/a.mp3".
                if (item.isLocalAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);

                    infoTask = task;

                    try
                    {
                        String source = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;

                        task.execute(getAssets().openFd(path));
                    }
                    catch (IOException e)
                    {
                        // Opening the asset failed: the fetch state is cleared and a reset
                        // runnable is posted for the item.
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio77643ResetInfoRunnable(this, item));
                        }
                    }
                    break;
                }

                // Any other item has its info read from its URL by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(callback);

                infoTask = task;
                task.execute(item.url);
                break;
            }

            // No item to fetch, so an error runnable is posted instead.
            if (handler != null)
            {
                handler.post(new Radio77643ErrorRunnable(this));
            }
            break;
        }

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group id, which maps back to the sound type; the track
        // index comes from pendingItemIndex. Both pending fields are cleared afterwards, granted
        // or not.
        switch (requestCode)
        {
        case RINGTONE_CONTEXT_MENU_GROUP_ID:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case ALARM_CONTEXT_MENU_GROUP_ID:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, refreshes from the manager's status on return: EXPANDED expands
        // again, SAVED reloads with the 24-hour age limit.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio77643_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.HOURS.toMillis(24));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // trackInfoItem is saved only while a fetch is pending, and the scroll offset is read from
        // the dialog only while it is showing.
        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the player once and registers the three receivers through LocalBroadcastManager,
        // so only broadcasts sent inside this app arrive.
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action is bound with BIND_AUTO_CREATE, which creates the service if it is
            // not running.
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app406940.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses audioService if one is already set; otherwise nothing happens until
        // onServiceConnected refreshes the controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart: saves an expandable list unless a save is already running, cancels the
        // cache pass, unbinds, unregisters the receivers, and drops cached views so the next start
        // finds them again.
        super.onStop();

        if (playlistExpandable && !Radio77643_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        progressBar = null;
        // Any progress view on the refresh item is removed.
        showRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch colour, so the controls keep their background; a -1 text colour
        // resolves through the theme in applyToolbarColors.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override protected void setContentView()
    {
        // Main layout that holds the controls stub, the list and the ad container.
        setContentView(R.layout.audio_main);
    }
}
