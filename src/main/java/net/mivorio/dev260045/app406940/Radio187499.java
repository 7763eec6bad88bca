/*
 * Runs a radio playlist screen on Android: it builds the track list, mirrors an audio service's
 * playback on the controls and rows, and offers per-track actions from a context menu. An
 * expandable playlist is loaded from a saved JSON file or rebuilt by Radio187499_PlaylistManager,
 * which reports back by local broadcast; other playlists are built at once from resource arrays.
 * onStart binds the audio service and registers three local receivers, and onStop saves, unbinds
 * and unregisters them, so all service and broadcast work happens between those calls. Track info
 * is fetched by async tasks started from the wait dialog and shown in a second dialog. Setting a
 * track as a sound first needs write-settings access and then storage permission, with
 * pendingRequestCode and pendingTrackIndex carrying the request across the system screens.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio187499 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // For invoking dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. Choosing track info first shows DIALOG_WAIT, whose
     * onPrepareDialog starts the metadata fetch; when the fetch ends, showTrackInfo removes it and
     * shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_WAIT = 3;

    // Used for asking for permission to write system settings.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Used for asking for permission to write to external storage before setting a sound.
    private static final int REQUEST_SET_AS_RINGTONE   = 1;
    /**
     * Each code names the kind of pending sound request in pendingRequestCode and is also the
     * runtime permission request code, so onRequestPermissionsResult and
     * applyWithStoragePermission can map it back to a RingtoneManager type.
     */
    private static final int REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_AS_ALARM      = 3;

    /**
     * Actions sent to Radio187499_PlaylistManager by savePlaylistFile, loadPlaylist and
     * expandPlaylist.
     */
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.action.EXPAND";

    /**
     * Replies from the playlist manager; PlaylistManagerReceiver is registered for these five
     * actions in onStart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.ERROR";

    /**
     * One file name is used for saving, loading and expanding, and for the load intent handed to
     * the audio service in the download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Radio187499_playlist.json";

    private static boolean restoreEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; it is null until the bind
     * completes, so callers test it before use.
     */
    private AudioService audioService;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks keep a second onStart from registering any of them twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Bound audio service and cache service.
    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind again
     * before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Scroll offset of the info dialog's text, saved across recreation and applied after layout in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    protected LinearLayoutManager playlistLayoutManager;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads a file or builds the list directly, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    private MenuItem refreshItem;
    /**
     * refreshSpinning records a spin request made while the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshSpinning;

    /**
     * The list this screen shows. It is replaced wholesale by load and expansion broadcasts, and
     * may become the same object the audio service holds after onServiceConnected.
     */
    private Playlist playlist;

    // Members for tracking and showing track metadata.
    String trackTitle;
    /**
     * These texts are filled by showTrackInfo, saved and restored across recreation, and read only
     * by onPrepareDialog for the info dialog.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog is up: set by showTrackInfo and cleared by the dialog's OK button
     * and cancel. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    // Item whose metadata is being fetched, and the task fetching it.
    AudioItem pendingItem;
    /**
     * fetchTask is cancelled by the wait dialog's cancel listener and by onDestroy; showTrackInfo
     * and each task's cancel callback clear both fields.
     */
    TrackInfoTask fetchTask;

    // Set when invalid web page is returned for metadata.
    volatile String lastBadHtml;

    // Play the first track once the playlist and the service are ready.
    private boolean autoStartPending;

    // Track to play once the playlist and the service are ready.
    private int autoPlayTrack = -1;

    // Request and track waiting for a permission.
    private int pendingRequestCode = -1;
    /**
     * Both are -1 when no sound request is pending. Every path that finishes or declines a request
     * sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * Set while the framework retains the instance for a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    // A single toast is reused for all short messages.
    private Toast toast = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the posts made by showTrackInfo and onPrepareDialog run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    // For detecting screen rotation change.
    private int displayRotation = -1;

    private CacheHelper cacheHelper;

    // These are cached to set the row view colors properly.
    private int tintColor = 0xdfffffff;
    /**
     * themedTintColor is recomputed from tintColor in applyTint; both keep this default until a
     * toolbar swatch or theme color is applied.
     */
    private int themedTintColor = 0xdfffffff;

    // Controlling access to the context and options menu items.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 until onCreate fills it from AppDefaults.getAppNameResId; share falls back to the app
     * name derived from it when no track text is available.
     */
    int defaultIconRes = -1;
    private boolean timeVisible = false;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean refreshNeeded;

    protected RecyclerView playlistView;

    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached, because the controls come from a view
     * stub inflated in onCreate.
     */
    private ImageButton pauseButton;

    private ImageButton stopButton;

    private int toolbarColor;

    /**
     * seekBar and trackTitleView are set to null in onStop, and trackTitleView also in playTrack,
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * tint -1 means no swatch tint: the primary text color of the toolbar theme is used, and if
     * the theme attribute does not resolve, tintColor keeps its previous value. themedTintColor is
     * then derived from tintColor through the theme, and the play, pause and stop icons and the
     * title and time texts get tintColor.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int themeRes = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
            if (themeRes != 0) {
                tint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                tintColor = tint;
            }
        }
        else {
            tintColor = tint;
        }

        // When the toolbar theme attribute resolves to 0, themedTintColor simply equals tintColor.
        themedTintColor = tintColor;
        int swatch = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
        if (swatch != 0) {
            themedTintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, swatch), tintColor);
        }

        // Each control is optional in the inflated layout, so an absent view is skipped instead of
        // failing.
        ImageView imageView = ((ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.play));
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    // Shows a short toast, reusing a single toast instance.
    private void showMessage(final String message) {
        // Null or empty messages are ignored. Reusing one toast makes a quick second call replace
        // the shown text instead of queuing another toast behind it.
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

    // Builds the "listening to" text for a track.
    private String describeTrack(AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item
        // without a title falls back to its url, and a null item leaves the description empty; in
        // every case the result goes through the listening_to format.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the first part present gets no leading comma, so album and year
                // alone give "Song (B, 1999)".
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // When the item asks for its url to be shared, the url follows the title after one
                // space.
                description = audioItem.shouldShareUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.url
                        : title;
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        return getString(net.mivorio.dev260045.app406940.R.string.listening_to, description);
    }

    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Keeps the service's copy of the playlist in step with a newly loaded one.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Called after the caller has replaced the playlist field. If the service holds a
        // different playlist instance that is not the same playlist, the method returns and the
        // service keeps its own list. If it is the same playlist, the current position is carried
        // over, the playback state is copied, and the new list is handed to the service; a service
        // with no playlist gets the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isSameInstance((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is used only when it points at the item the service
                    // reports as current. Otherwise the position is searched in the new list,
                    // first by item and then by url, and -1 when the service has no current item.
                    if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list show the service's playing or paused state
                // on its rows.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Forcing the time view visible matters because a stop during the invisible phase of the
        // blink would otherwise leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar reference is dropped in onStop, so it is looked up again here before the
        // reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406940.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Turns playlist manager replies into screen state: loaded or expanded playlists replace the
     * field, a failed load starts expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // wasPlaying is true when the service has no playlist or holds one equal to the
                // old field. Only then is the new list forced onto the service below, even when
                // syncPlaylistWithService returned early.
                boolean wasPlaying = false;

                if (audioService != null) {
                    Playlist oldAudioPlaylist = audioService.getPlaylist();
                    if (oldAudioPlaylist == null || oldAudioPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Every load keeps the old repeat mode and takes the order from getPlaylistMode,
                // whatever the loaded playlist held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                // A null result from the manager leaves the current playlist and the view
                // untouched.
                Playlist newPlaylist = Radio187499_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = order;
                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    // The loaded list is saved again through the manager, which also stores it as
                    // the manager's current playlist.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncWithService();
                    // If the service is paused on this playlist, the time display starts blinking
                    // at once, since no state broadcast may follow a reload.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the load fails, the list is rebuilt by expansion, which saves the file
                // itself and then broadcasts PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handover as a load, but with no save here because the expansion intent asks
                // the manager to save, and with no service sync or blink update.
                boolean wasPlaying = false;

                if (audioService != null) {
                    Playlist oldAudioPlaylist = audioService.getPlaylist();
                    if (oldAudioPlaylist == null || oldAudioPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio187499_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = order;
                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    // Only expansion errors change the screen; load and save errors are ignored.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every audio broadcast is ignored unless the service is playing this screen's
            // playlist, so another list's playback never changes these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is absent and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                case Playing:
                    syncWithService();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows the no_track text, so
                    // that text survives a stop.
                    if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the service's now-playing text and the pause button and resets
                // progress to 0:00 before any position broadcast arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Ignore.
                default:
                    break;
                }

                // Rows are redrawn after every state broadcast so their icons follow the playing,
                // paused or stopped state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without the extra resets the display to position 0.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped becomes
                // empty, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(net.mivorio.dev260045.app406940.R.string.no_track);
                }
                else {
                    // Clear the status when playback is stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title as it was.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-url records with files on disk and with the audio
     * service's current playback, off the main thread, and redraws the list only if a record
     * changed. The activity field must be set before execute, since doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Boolean, Boolean> {

        Radio187499 activity;

        @Override
        protected final Boolean doInBackground(Boolean ... params) {
            boolean updated = false;

            // Nothing is checked without a playlist or a bound cache service; the result is then
            // false and the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // fileAvail below can only be true while CachePrefs.isStorageAvailable() returns true.
                // While it is false, every pinned entry is marked not downloaded and every
                // downloaded entry is reset to NONE.
                boolean wifiRequired = CachePrefs.isStorageAvailable();
                boolean cleanupEnabled = CachePrefs.isDownloadAllowed();

                AudioService audioService = activity.audioService;

                if (audioService != null) {
                    // onlyUpdateCurrent is true when the service is playing this playlist; then
                    // its current item is the comparison target, otherwise an empty item is used.
                    boolean onlyUpdateCurrent = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = onlyUpdateCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    // isCancelled is tested before each item, so the cancel from onStop ends the
                    // pass between items rather than mid-update.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded whose file is gone has its downloaded
                                // flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileAvail = wifiRequired && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileAvail) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // when the file exists and is reset to NONE when it does not;
                                    // both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvail = wifiRequired && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (fileAvail) {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued records are queued again when
                                // CachePrefs.isDownloadAllowed is true, but only for downloadable
                                // items that are not live streams.
                                if (cleanupEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this playlist is set to STOPPED, clearing
                                    // states left from earlier playback.
                                    if (!onlyUpdateCurrent || !isCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update current item.
                            if (onlyUpdateCurrent && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

                // Without the audio service, only the download states are checked.
                else {
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;

                            if (activity.cacheService.isCached(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileAvail = wifiRequired && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!fileAvail) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvail = wifiRequired && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (fileAvail) {
                                            activity.cacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is told to redraw only when a record changed and the task was not
            // cancelled.
            if (!isCancelled() && result && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the item id and the action as the
        // group id; id -1 marks an item not built here and goes to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuGroup = item.getGroupId();

        switch (menuGroup) {
        case 6: // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored for onPrepareDialog, which starts the metadata fetch once
                    // the wait dialog is shown.
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT);
                }
            }
            break;

        case 1: // Ringtone.
            // Each sound action first needs write-settings access on API 23 and above;
            // applyWithStoragePermission then asks for storage permission before the sound is set.
            if (ringtoneMenuEnabled) {
                if (hasWriteSettings()) {
                    applyWithStoragePermission(REQUEST_SET_AS_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, trackIndex);
                }
            }
            break;

        case 2: // Notification sound.
            if (notificationMenuEnabled) {
                if (hasWriteSettings()) {
                    applyWithStoragePermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, trackIndex);
                }
            }
            break;

        case 3: // Alarm sound.
            if (alarmMenuEnabled) {
                if (hasWriteSettings()) {
                    applyWithStoragePermission(REQUEST_SET_AS_ALARM, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, trackIndex);
                }
            }
            break;

        case 4: // Share.
            if (shareContextEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The share text comes from describeTrack; if it is empty, the app name is
                        // used in the listening_to text instead.
                        String extraText = describeTrack(track);
                        if (extraText.length() == 0) {
                            extraText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, AppDefaults.getAppName(this, defaultIconRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case 11: // Download to the cache, then play.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Builds a play intent for this track and playlist, wraps it and a playlist
                    // load intent in PendingIntents, and gives it to the cache service as the
                    // autoplay intent for the download. Each PendingIntent gets a new request code
                    // from RequestCodes.next because, with flags 0, a matching earlier
                    // PendingIntent would be returned with its old extras.
                    int cacheRequest = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio187499_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                    }

                    // Lets the service load the playlist again if it has to.
                    Intent loadIntent = Radio187499_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoplayIntent =
                            PendingIntent.getService(this, cacheRequest, playIntent, 0);
                    if (autoplayIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this,
                            net.mivorio.dev260045.app406940.R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    ).show();
                    return true;
                }
            }
            break;

        case 12: // Download to the cache.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A bound service queues the download directly; otherwise the service is
                    // started with autoplay set to false.
                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;

        case 13: // Cancel the download.
            // Cancelling needs a bound cache service; without one the action does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;

        case 14:
        case 15: // Play.
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // Pause.
            // Pause and stop act only when this track is the service's current track on this
            // playlist; for any other row the selection is still consumed.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        case 17: // Stop.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        case 18: // Clear the cached size, stopping the track first if it is playing.
            if (audioService != null && playlist != null) {
                boolean updated = false;
                // When the track is current it is stopped before its cached size is reset, so the
                // row does not keep showing a playing state; otherwise only the size is reset, and
                // only with a bound cache service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
                    }
                    updated = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete from the cache.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // True is returned for every handled group, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index yields an empty menu. Only groups 6, 1, 2, 3 and 4 are added here, each
        // behind its flag; track info also needs a non-null item and ringtone also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(net.mivorio.dev260045.app406940.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, trackIndex, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406940.R.string.Radio187499_activity_title);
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
        return getResources().getStringArray(net.mivorio.dev260045.app406940.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406940.R.layout.audio_main);
    }

    private void savePlaylistFile() {
        // The save intent carries only the file name, so the playlist is handed over through
        // setCurrentPlaylist before the service starts; the manager replies with PLAYLIST_SAVED or
        // ERROR.
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
                null,
                this,
                Radio187499_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio187499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Load serialized playlist from file.  When it broadcasts to report back,
    // if it is not found, start the expansion.
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds: onCreate passes one day on a fresh start and 0 while
        // restoring track info, and onRestart passes one day.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null,
                this,
                Radio187499_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Start the playlist manager to re-expand the playlist. It then saves
    // and broadcasts.
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null,
                this.getApplicationContext(),
                Radio187499_PlaylistManager.class);
        // A skeleton playlist with this class name as its id becomes the manager's current
        // playlist, and the intent names the four resource arrays to expand. The spinner started
        // here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio187499/radio_playlist_406940_260045_187499";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = this.getClass().getName();
        Radio187499_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio187499_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio187499_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio187499_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio187499_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // True if the audio service is playing this activity's playlist.
    private boolean isPlaylistActive() {
        boolean active = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return active;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the row
     * saved by savePosition, then runs a pending auto-play if the service is already bound.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null)  {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    net.mivorio.dev260045.app406940.R.layout.audio_list_row_radio187499));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollPos = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(scrollPos);
            }
        }

        // Auto-play fires only when the service is stopped, or paused on another playlist, so this
        // list's playing or paused track is not restarted. Example: autoPlayTrack 2 with the
        // service paused on this list plays nothing, yet autoPlayTrack still becomes -1. Without a
        // service nothing is consumed, and onServiceConnected handles the request later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * One named preferences file holds the PLAYLIST_MODE and REPEAT_MODE settings.
     */
    private SharedPreferences getAudioPreferences() {
        final String PREFS_NAME = "net.mivorio.dev260045.app406940.AudioActivity";
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }

    /**
     * Order is taken from the stored PLAYLIST_MODE, else from the current playlist, else from the
     * service, else SEQUENTIAL. An unknown stored name makes valueOf throw. Receivers call this
     * before replacing the field, so without a stored value the old list's order carries over.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistOrder sort = modeName != null ? Playlist.PlaylistOrder.valueOf(modeName) : null;
        if (sort== null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            sort= Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return sort;
    }

    /**
     * When the menu item exists, its action view becomes the progress layout; otherwise
     * refreshSpinning asks onCreateOptionsMenu to start it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(net.mivorio.dev260045.app406940.R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // True if the URL differs from the last one that returned an invalid page.
    private boolean isNewBadHtml(String html) {
        // A null url counts as not new, so it starts no fetch.
        boolean isNewBadHtml = html != null && !html.equals(lastBadHtml);
        return isNewBadHtml;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Hands the playlist to the service and starts playing the given track.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, not the playlist. Nothing is sent when the adapter, the
        // item or the service is absent, but the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem =
                adapter != null
                        ? (AudioItem) adapter.getItem(trackIndex)
                        : null;

        if (audioItem != null && audioService != null) {
            // The service gets the playlist before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Release it to force it to find it again and refresh!
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the play intent and
            // onServiceConnected syncs the controls; otherwise they are synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncWithService();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // keeps the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist; if
        // the service is playing another list, the play button stays visible.
        boolean playlistPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Controls are synced before the playlist handover below, so the first display
            // reflects the service's existing state.
            syncWithService();

            boolean updateBlinkTimer =
                    audioService != null
                            && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
            if (updateBlinkTimer) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A non-empty service playlist equal to this one replaces the field, so both sides
                // share one object and the adapter shows it. An empty or absent one is replaced by
                // this list. A different non-empty playlist is left as the service's own.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike updatePlaylistView, this path plays the pending track without checking
                // the service's playback state, and clears both pending markers.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The service switches to the shared cache file first, then merges this screen's own
            // cache file into it.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio187499_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer((new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility; timeVisible holds the state for the next
            // tick.
            if (currentTimeView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    }));

    // Get from the audio service the current progress of the playing song.
    private void syncWithService() {
        // Acts only when the service holds this playlist. The title is refreshed only when its
        // view reference was dropped, by playTrack or onStop, and a position of -1 shows as 0:00.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curr = audioService.getCurrentPosition();
                String s = (curr != -1)
                        ? TimeFormatter.format(curr)
                        : "0:00";
                setTimeText(s);

                // While playing, progressUpdater is scheduled one second ahead; it then
                // reschedules itself while playback continues.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Start updating the progress display stats.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily because it lives in the controls inflated from the
        // view stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Update seek bar progress and current time display every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second while the service plays, rescheduling itself on the seek bar when
            // there is one and otherwise on the time view; it stops when playback stops or the
            // service reference is null after onDestroy. Position -1 is passed to the bar and
            // shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        String s = TimeFormatter.format(i);
                        setTimeText(s);
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        String s = TimeFormatter.format(i);
                        setTimeText(s);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        // The request is stored first because a permission dialog or rationale dialog may sit
        // between this call and the outcome.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            // shouldShowRequestPermissionRationale is false on a first request, so the system
            // dialog appears directly; when it is true, a confirm dialog explains the request
            // first.
            boolean triedBefore = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!triedBefore) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            else {
                // Explain why we need permission to write the file to set the sound.
                showConfirmDialog(getString(net.mivorio.dev260045.app406940.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode because the dialog's click comes
                                    // after this method returned; onRequestPermissionsResult gets
                                    // the outcome under that code.
                                    ActivityCompat.requestPermissions(Radio187499.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        }
        else {
            // With permission already granted, the stored request is applied at once and then
            // cleared.
            switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_AS_NOTIFICATION:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_AS_ALARM:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first grant result is checked because each request asks for one permission. The
        // pending request is cleared afterwards for every code, including codes passed to the base
        // class.
        switch (requestCode) {
        case REQUEST_SET_AS_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_AS_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_AS_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private String getSoundTypeName(int type) {
        String soundTypeName;
        // Any type other than the three RingtoneManager types throws; the callers in this class
        // pass only those three.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:         soundTypeName = getString(net.mivorio.dev260045.app406940.R.string.ringtone);            break;
        case RingtoneManager.TYPE_ALARM:            soundTypeName = getString(net.mivorio.dev260045.app406940.R.string.alarm_sound);         break;
        case RingtoneManager.TYPE_NOTIFICATION:     soundTypeName = getString(net.mivorio.dev260045.app406940.R.string.notification_sound);  break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones. Example: an alarm sound passes on a device without
        // telephony, while a ringtone there gets the wifi message. Passing items go to
        // SetRingtoneService with the item, folder and type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void savePosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, together with the
        // playback state and current index; updatePlaylistView scrolls back to the saved row.
        // Nothing is saved before the layout manager exists.
        if (playlistLayoutManager != null) {
            int firstVisibleIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the playlist and the REPEAT_MODE preference; the message,
        // if not empty, is shown as a toast.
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
            showMessage(message);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        // Both playlist objects get the order, since the service may hold a different instance;
        // the stored PLAYLIST_MODE is what getPlaylistMode reads first.
        if (playlist != null) {
            playlist.playlistOrder = order;
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playlistOrder = order;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Reset the state to anticipate checking status for the next item.
        fetchTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(DIALOG_WAIT);

                    // With no stream info, only the item title is shown and the server section is
                    // hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    // Add the stream server's status to the title and the details.
                    else {
                        // Example: title "Station" with song title "Song" gives "Station", two
                        // line breaks, then "Song". The server section lists the online or offline
                        // status, listeners, peak, maximum and bitrate; a non-zero status means
                        // online.
                        String newLine = System.getProperty("line.separator");
                        String notes = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + streamInfo.getSongTitle()
                                : audioItem.title;
                        trackTitle = notes;

                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(streamInfo.status != 0 ? net.mivorio.dev260045.app406940.R.string.metadata_status_online : net.mivorio.dev260045.app406940.R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(net.mivorio.dev260045.app406940.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newLine)
                                .append(getString(net.mivorio.dev260045.app406940.R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newLine)
                                .append(getString(net.mivorio.dev260045.app406940.R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newLine)
                                .append(getString(net.mivorio.dev260045.app406940.R.string.metadata_bitrate, streamInfo.bitrate));
                        trackShoutcast = builder.toString();
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden in the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Show the dialog box (reload the data).
                    showingTrackInfo = true;
                    // showDialog reuses the created dialog and calls onPrepareDialog on each show,
                    // which reloads these fields.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; OK
            // and cancel both clear showingTrackInfo.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(net.mivorio.dev260045.app406940.R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            break;

        case DIALOG_WAIT:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(net.mivorio.dev260045.app406940.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog cancels the running fetch and removes the dialog, so the
            // next showDialog builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (fetchTask != null) {
                        fetchTask.cancel(true);
                        fetchTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_WAIT);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled only while showingTrackInfo is true. Each section, with its
            // heading and divider, is shown only when its text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.title_text);
                if (textView != null) {
                    String title =
                            trackTitle != null && trackTitle.length() > 0
                                    ? trackTitle
                                    : getString(net.mivorio.dev260045.app406940.R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // otherwise scrollTo would act on the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
            break;

        case DIALOG_WAIT:
            // Preparing the wait dialog starts the fetch for pendingItem. Live streams use
            // StreamStatusTask unless the url equals lastBadHtml, local assets use AssetInfoTask
            // with the asset descriptor, and remote files use StreamInfoTask. Every result goes
            // through showTrackInfo.
            if (pendingItem != null) {
                final AudioItem thisItem = pendingItem;

                // Live streams.
                if (thisItem.type.isLiveStream()) {
                    if (isNewBadHtml(thisItem.url)) {
                        pendingItem = thisItem;
                        StreamStatusTask.Callbacks callbacks = new StreamStatusTask.Callbacks() {
                            @Override
                            public void handleCancel() {
                                fetchTask = null;
                                pendingItem = null;
                            }

                            @Override
                            public void handleStreamInfo(final StreamInfo streamInfo) {
                                showTrackInfo(thisItem, streamInfo);
                            }
                        };
                        StreamStatusTask infoTask = new StreamStatusTask(callbacks);
                        fetchTask = infoTask;
                        infoTask.execute(thisItem.url);
                    }
                    else {
                        showTrackInfo(thisItem, StreamInfo.empty());
                    }
                }

                // Files.
                else {
                    pendingItem = thisItem;

                    StreamInfoTask.Callbacks callbacks = new StreamInfoTask.Callbacks() {
                        @Override
                        public void handleCancel() {
                            fetchTask = null;
                            pendingItem = null;
                        }

                        @Override
                        public void handleStreamInfo(final StreamInfo streamInfo) {
                            showTrackInfo(thisItem, streamInfo);
                        }
                    };

                    // Audio file in the assets folder.
                    if (thisItem.isLocalAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        fetchTask = assetInfoTask;
                        String url = thisItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // A playlist folder is prefixed to the asset path: folder "f" and url
                        // "t.mp3" open "f/t.mp3".
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        try {
                            assetInfoTask.execute(getAssets().openFd(url));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(thisItem, null);
                                    }
                                });
                            }
                        }
                    }

                    // Remote files.
                    else {
                        StreamInfoTask infoTask = new StreamInfoTask(callbacks);
                        fetchTask = infoTask;
                        String url = thisItem.url;
                        infoTask.execute(url);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the wait dialog is removed on
                // the next main-loop turn.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app406940.R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(net.mivorio.dev260045.app406940.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item completely.
            menu.removeItem(net.mivorio.dev260045.app406940.R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a spin requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        // Otherwise, hide the menu item.
        else {
            // Clear the refresh item for future functions.
            refreshItem = null;

            // Remove the menu item completely.
            menu.removeItem(net.mivorio.dev260045.app406940.R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so a pending progressUpdater
        // sees null and stops rescheduling.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Repeat items are handled only when a playlist exists. The shuffle items set the order
        // yet report unhandled, so the base class also sees them.
        switch (item.getItemId()) {
        case net.mivorio.dev260045.app406940.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case net.mivorio.dev260045.app406940.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case net.mivorio.dev260045.app406940.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case net.mivorio.dev260045.app406940.R.id.refresh:
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case net.mivorio.dev260045.app406940.R.id.goto_current_track:
            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;


        case net.mivorio.dev260045.app406940.R.id.share:
            String extraText = "";
            // Sharing prefers the service's now-playing text, plus the url when the item asks for
            // it; without a current track it describes the playlist's current item, and the app
            // name is used last.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                    extraText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUrl()) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }
                    extraText += audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                extraText = describeTrack(playlist.getCurrentItem());
            }
            if (extraText.length() == 0) {
                extraText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, AppDefaults.getAppName(this, defaultIconRes));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(share);
            break;

        case net.mivorio.dev260045.app406940.R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case net.mivorio.dev260045.app406940.R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;

        case net.mivorio.dev260045.app406940.R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            // Unhandled items go to the base class, and its answer is returned.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        else {
            return true;
        }
    }


    @Override protected void onUserLeaveHint() { }


    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and menu state, reads the auto-play
        // extra on a fresh start, then gets the playlist in one of three ways: wait for a busy
        // manager, load the saved file, or build it from the resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406940.R.string.Radio187499_activity_title);

        ViewStub stub = (ViewStub)findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app406940.R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(net.mivorio.dev260045.app406940.R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = AppDefaults.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // The bundle keys here must match those written in onSaveInstanceState, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch also counts as showing the track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // A busy manager is left to finish, and its broadcast fills the list; only an idle manager
        // gets a load request or is bypassed.
        if (!Radio187499_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    net.mivorio.dev260045.app406940.R.array.Radio187499_track_types,
                    net.mivorio.dev260045.app406940.R.array.Radio187499_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a playlist file up to one day old on a fresh start.
                long maxAge =
                        !showingTrackInfo && !restoringTrackInfo
                                ? 86400000L
                                : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio187499/radio_playlist_406940_260045_187499";
                Playlist.PlaylistExpander trackBuilder = builder.withTrackResources(this,
                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_files,
                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_titles,
                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_descriptions,
                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.playlistOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.playlistId = this.getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        }
        // If loading or expanding, just wait for it to finish.
        else {
            // While the manager is busy, the expandable and refresh flags are computed only on a
            // fresh start; recreation keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable =
                        refreshNeeded =
                                Playlist.isExpandable(
                                        this,
                                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_types,
                                        net.mivorio.dev260045.app406940.R.array.Radio187499_track_files);
            }

            if (Radio187499_PlaylistManager.isExpanding(this)) {
                // The receiver updates the view when it gets the broadcast.
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme's default tint until onToolbarSwatchReady supplies the swatch
        // colors.
        applyTint(-1);
    }

    @Override
    protected void onStart() {
        // Binds the audio service once, guarded by serviceBinding, registers the audio, ringtone
        // and playlist receivers, and syncs the controls. onStop undoes each step.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not saving or
        // expanding, so a running save or expansion is not overlapped.
        if (playlistExpandable && !Radio187499_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // A running cache pass is cancelled before the service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner stops
        // with refreshSpinning cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Applies only to expandable playlists: an EXPANDED status starts a new expansion, SAVED
        // reloads a file up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio187499_PlaylistManager.getStatus(this);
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
    protected void onToolbarSwatchReady(int backgroundColor, int tint) {
        // A background of -1 keeps the current control bar color; the tint is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tint);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears the flag.
        retainingInstance = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can treat a fetch in progress as showing track
        // info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause so updatePlaylistView can scroll back to it.
        savePosition();

        retainingInstance = false;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // runs the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean hasWriteSettings() {
        boolean granted = true;
        // Below API 23 no runtime grant exists for system settings, so access is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }


    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Opens the system write-settings screen for this package; onActivityResult resumes the
        // stored request under REQUEST_WRITE_SETTINGS.
        showConfirmDialog(getString(net.mivorio.dev260045.app406940.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Go to permission settings for this app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REQUEST_WRITE_SETTINGS:
            // The permission is checked again instead of reading resultCode. When it is granted
            // and a request is still stored, the storage step follows; otherwise the request is
            // dropped.
            if (hasWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (viewId == net.mivorio.dev260045.app406940.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the order getPlaylistMode
                // reports, and toasts the new state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == net.mivorio.dev260045.app406940.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or no
                // playlist counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app406940.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app406940.R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app406940.R.string.repeating_current_song));
                    break;

                default:
                    break;
                }
            }
            else {
                // Ignore all other button clicks.
            }
        }
    }

    // Event name for analytics.
    private static String getEventName() {
        // Lower-casing the constant gives "radio_event".
        final String appla = "Radio";
        return appla.toLowerCase() + "_event";
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
