/*
 * Runs a radio and audio playlist screen. It builds or loads a playlist, lists it in a
 * RecyclerView, and controls playback through a bound AudioService, while an AudioCacheService
 * tracks downloaded copies of tracks. Playlist data comes either straight from string-array
 * resources or from the Radio254427_PlaylistManager service. That service loads, expands and saves
 * the list and answers with local broadcasts that put the result into the shared playlist field,
 * which is then handed to the player so both sides share one object where possible. Player events
 * come back as local broadcasts that drive the play/pause buttons, the title, the time text and
 * the pause blink. Services are bound and receivers registered in onStart and released in onStop,
 * so every callback must cope with a null service, a null playlist and cached views that have been
 * reset.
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

/**
 * The class listens to the control buttons itself and is handed to PlaylistAdapter as both row
 * click and context menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with plain row positions.
 */
public class Radio254427 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids used with showDialog. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start a background fetch, and the fetch result later opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups used by the playlist rows.
    private static final class ContextMenuType {
        /**
         * Each value is used as the menu group id, while the menu item id carries the row
         * position, so onContextItemSelected gets both the action and the row from one MenuItem.
         * The menu built in onCreateItemContextMenu adds the TRACK_INFO, RINGTONE, NOTIFICATION,
         * ALARM and SHARE groups.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int CACHE_PLAY = 11;
        static final int CACHE_DOWNLOAD = 12;
        static final int CACHE_CANCEL = 13;
        static final int PLAY = 14;
        static final int PLAY_IMMEDIATELY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int DELETE_FROM_PLAYLIST = 18;
        static final int CACHE_DELETE = 19;
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "radio_event" on each call.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 means the app name resource id has not been looked up yet. onCreate fills it once, and
     * both share fallbacks pass it to AppDefaults.getAppName.
     */
    int appDefault = -1;
    private Playlist playlist;
    /**
     * True when the track list comes from the PlaylistManager (load or expand) rather than being
     * built directly from resources. It decides whether onStop saves the list, whether onRestart
     * reloads it, and whether onCreate asks for the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean shareAllowed = true;

	private static boolean enabled = true;
    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when the field is null, and onStop unregisters it and nulls the field, so repeated
     * onStart calls never register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * audioService is filled by playbackConnection. playbackBinding is set as soon as bindService
     * is called, so onStart does not ask for a second binding before onServiceConnected has run.
     * onStop clears both flags when it unbinds.
     */
    private AudioService audioService;
    private boolean playbackBound;
    private boolean playbackBinding;

    /**
     * Filled by cacheConnection and null until then. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's private preferences; updateList later scrolls back to "listIndex".
     * NO_POSITION (-1) comes back when no row is completely visible, for example a single row
     * taller than the screen, and is stored as 0 so the restore goes to the top. Nothing is
     * written before the layout manager exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause, which
                    // calls this method, returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Separate preferences file that holds the playlist order and the repeat mode, apart from the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences sharedPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the order in this precedence: the local playlist's field, then the player's order,
     * then SEQUENTIAL when neither a playlist nor a service is available.
     */
    private Playlist.PlaylistOrder currentOrder() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playlistOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the order to the local playlist and to the player's playlist, which may be different
     * objects, then stores the enum name under "PLAYLIST_MODE". order must be non-null because
     * name() is called on it. The toast shows only for a non-empty message, so the options menu
     * passes null for a silent change while the shuffle indicator passes text.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String msg) {
        if (this.playlist != null) {
            this.playlist.playlistOrder = order;
        }
        Playlist playerPlaylist = null;
        if (this.audioService != null) {
            playerPlaylist = this.audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.playlistOrder = order;
        }

        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for repeat mode: the player is told through setRepeatMode,
     * the local playlist's field is set directly, and "REPEAT_MODE" stores the enum name. mode
     * must be non-null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = sharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, so quick repeated toggles replace the
     * visible message instead of queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Cached button lookups. Each use runs findViewById again as long as the field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The pause button shows only when playing is true and the player also holds this screen's
     * playlist; otherwise the play button shows. For example, if another screen's playlist is
     * playing, playing is true but isPlayingCurrentPlaylist() is false, so play stays visible
     * here.
     */
    private void updatePlayPause(boolean playing) {
        boolean playingOrPaused = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingOrPaused) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingOrPaused) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path resolved by
     * the service exists on disk. Any missing piece gives false, never an exception.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
            && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Walks the playlist off the main thread and reconciles each cached entry with storage and
     * player state, returning whether anything changed so onPostExecute refreshes the list once.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * at once. Cancellation is checked before each row, so a cancel from onStop stops the loop at
     * the next item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio254427 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When cacheLatest is false, storage is not available, so every row marked
                // downloaded loses its flag below. cacheFuture decides whether queued rows are
                // handed back to the download queue.
                boolean cacheLatest = CachePrefs.isStorageAvailable();
                boolean cacheFuture = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the player holds this playlist is its current item used. Otherwise
                    // the empty item is compared, so isSameTrack matches no row as current.
                    boolean isPlayerPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayerPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isCached(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A row flagged downloaded keeps the flag only while storage is
                                // available and its file exists. A row whose state is DOWNLOADED
                                // without the flag is promoted when the file exists or reset to
                                // NONE when it does not, and both cases count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(cacheLatest && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheLatest && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows are queued again only when downloads are allowed and
                                // the item is a downloadable, non-live track. A row still marked
                                // PLAYING or STREAMING that is not the player's current track is
                                // set to STOPPED.
                                if (cacheFuture && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayerPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row takes STREAMING or PLAYING from the live
                            // player state, or PAUSED. A stopped player leaves that row's status
                            // as it is.
                            if (isPlayerPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the storage reconciliation runs, since no row can
                    // be identified as the current one.
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.isCached(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (!(cacheLatest && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheLatest && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

            }

            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {

            Boolean changed = (Boolean) object;
            // A cancelled task skips the refresh. notifyDataSetChanged is used because any number
            // of rows may have changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service object, so this activity calls
            // AudioService methods directly instead of only sending intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            playbackBound = true;
            refreshPlaybackUi();

            // If the player is already paused on this playlist when the connection arrives, the
            // time text starts blinking at once rather than waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // An empty player is given this playlist without auto play. If the player already
            // holds the same playlist, this screen switches to the player's instance and gives it
            // to the adapter, so the current index and playback state are shared. A different
            // non-empty playlist in the player is left alone.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over playFirstOnConnect. Both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is reset here; the audioService field is left as it is.
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            Radio254427.this.cacheBound = true;
            // switchCache is called before loadAndMerge; the first call names the shared cache
            // file and the second names this screen's own file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio254427_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // The bound flag and cacheHelper are cleared; the cacheService field is left as it is.
            Radio254427.this.cacheBound = false;
            Radio254427.this.cacheHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private TextView currentTimeView;
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Runs once per second while the player is playing. It writes the position into the
            // seek bar when there is one and into the time text, then posts itself again only
            // while isPlaying() holds, so a pause or stop ends the loop on the next tick. A
            // position of -1 shows "0:00". The post goes through the seek bar when present,
            // otherwise through the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio254427.this.progressRunnable, 1000);
                    }
                } else {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio254427.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;

    private Toast toast = null;

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so the time text alternates between
            // VISIBLE and INVISIBLE; the tick timing comes from BlinkTimer. stopBlinking forces
            // VISIBLE, so stopping never leaves the text hidden.
            if (Radio254427.this.currentTimeView != null) {
                if (Radio254427.this.blinkOn) {
                    Radio254427.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio254427.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio254427.this.blinkOn = !Radio254427.this.blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The last text written to the title view. It is saved in onSaveInstanceState and compared
     * with no_track to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can store
     * them and onPrepareDialog can fill a dialog that was recreated after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	private int toolbarColor;
	/**
	 * applyColors overwrites these values. controlColor keeps its initial value only when no
	 * toolbar theme resolves and no explicit colour is passed.
	 */
	private int controlColor = -536870913;
	private int tintedColor = -536870913;

    /**
     * Non-null while track info is being fetched. It is saved as a parcelable so a recreated
     * activity knows a fetch was under way, and it is cleared by showTrackInfo or by cancelling
     * the progress dialog.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared in isNewUrl. A live stream whose URL equals it skips the status query and is
     * shown with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * autoPlayTrack is -1 when nothing is pending. A value from the launch intent plays that row
     * once both the player and the list are ready, in whichever of onServiceConnected or
     * updateList finds both.
     */
    private boolean playFirstOnConnect;
    private int autoPlayTrack = -1;

    /**
     * startProgressWhenReady remembers a refresh animation requested before the options menu
     * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item stays in the menu; both survive rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    private int displayRotation = -1;
    /**
     * The matching context menu entries appear only when these flags are true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean showShareAction = true;

    private CacheHelper cacheHelper;

    /**
     * Wires the player bar, the list and the buttons, restores saved state, then chooses how the
     * playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254427_activity_title);

        // The stub is replaced by the radio_controls layout. NO_ID makes the inflated root keep
        // its own id, and a null inflation result hides the stub.
        ViewStub playerBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerBarStub != null) {
            playerBarStub.setLayoutResource(R.layout.radio_controls);
            playerBarStub.setInflatedId(View.NO_ID);
            View child = playerBarStub.inflate();
            if (child == null) {
                playerBarStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list's own size does not depend on its contents, so RecyclerView can skip a layout
        // pass of its parent when items change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appDefault == -1) {
            this.appDefault = AppDefaults.getAppNameResId(this);
        }

        boolean defaultExpanding = false;
        // State is restored here rather than in onRestoreInstanceState because the playlist choice
        // below needs showingTrackInfo and trackInfoItem. A pending track info fetch sets
        // defaultExpanding, which later forces a zero max age on the load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                defaultExpanding = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a rotation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // Three routes: an idle manager with an expandable list loads it asynchronously; an idle
        // manager with a plain list builds it synchronously from resources; a busy manager means
        // this screen waits for the manager's broadcast.
        if (!Radio254427_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254427_track_types, R.array.Radio254427_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A max age of 0 is passed instead
                // while track info is showing or being fetched.
                long expiry = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || defaultExpanding) {
                    expiry = 0;
                }
                loadPlaylist(expiry);
            } else {
                // Builds the list from the file, title, description and type arrays. The class
                // name is used as playlistId here and in expandPlaylist, so both routes give the
                // list the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio254427/radio_playlist_406940_260045_254427";
                Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(this, R.array.Radio254427_track_files,
                    R.array.Radio254427_track_titles, R.array.Radio254427_track_descriptions,
                    R.array.Radio254427_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceExpander.playlistOrder = currentOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();
                updateList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags, since after a
            // rotation they were restored above. The spinner is restarted if an expansion is
            // running, and the PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio254427_track_types, R.array.Radio254427_track_files);
            }
            if (Radio254427_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A colour of -1 takes the toolbar theme's primary text colour. If that theme attribute does
     * not resolve, controlColor keeps its previous value. tintedColor is derived from
     * controlColor, while the play, pause and stop icons and the two text views all use
     * controlColor.
     */
    private void applyColors(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.tintedColor = this.controlColor;
        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Accepts the ringtone service codes 1, 2 and 4, not the menu codes 1, 2 and 3, so an alarm
	 * arrives here as 4. Any other value throws IllegalArgumentException, so callers must map the
	 * menu code first.
	 */
	private String typeName(int type) {

		int id = 0;
		switch (type) {
			case 1: {
				id = R.string.ringtone;
				break;
			}
			case 2: {
				id = R.string.notification_sound;
				break;
			}
			case 4: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

    /**
     * Registered in onStart for the two SetRingtoneService actions, the success broadcast and the
     * error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced: true when the player has no
                // playlist or holds the same playlist as this screen, which means the new instance
                // must be pushed to it below.
                boolean podcast = Radio254427.this.audioService != null &&
                    (Radio254427.this.audioService.getPlaylist() == null ||
                        Radio254427.this.audioService.getPlaylist().isSamePlaylist(Radio254427.this.playlist));

                Playlist.RepeatMode repeatMode = Radio254427.this.playlist != null ? Radio254427.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio254427.this.currentOrder();

                // The manager hands the finished list over through a static holder, not through
                // the intent.
                Playlist currentPlaylist = Radio254427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // A loaded playlist gets the old repeat mode and the current order, whatever was
                    // stored with it.
                    Radio254427.this.playlist = currentPlaylist;
                    Radio254427.this.playlist.repeatMode = repeatMode;
                    Radio254427.this.playlist.playlistOrder = order;
                    Radio254427.this.syncPlayerPlaylist(Radio254427.this.playlist);

                    Radio254427.this.updateList();
                    // savePlaylist puts this instance back into the manager's holder before
                    // starting the save.
                    Radio254427.this.savePlaylist();
                    if (podcast) {
                        Radio254427.this.audioService.setPlaylist(Radio254427.this.playlist);
                        Radio254427.this.audioService.playerType = 3;
                    }
                    Radio254427.this.refreshPlaybackUi();
                    if (Radio254427.this.audioService != null && Radio254427.this.isPlayingCurrentPlaylist()) {
                        if (Radio254427.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            Radio254427.this.startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy exists, so the list is expanded from resources;
                // expandPlaylist also starts the spinner.
                Radio254427.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since the expand intent already
                // asks the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                boolean podcast = Radio254427.this.audioService != null &&
                    (Radio254427.this.audioService.getPlaylist() == null ||
                        Radio254427.this.audioService.getPlaylist().isSamePlaylist(Radio254427.this.playlist));

                Playlist.RepeatMode repeatMode = Radio254427.this.playlist != null ? Radio254427.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio254427.this.currentOrder();
                Playlist currentPlaylist = Radio254427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio254427.this.playlist = currentPlaylist;
                    Radio254427.this.playlist.repeatMode = repeatMode;
                    Radio254427.this.playlist.playlistOrder = order;
                    Radio254427.this.syncPlayerPlaylist(Radio254427.this.playlist);

                    Radio254427.this.updateList();
                    if (podcast) {
                        Radio254427.this.audioService.setPlaylist(Radio254427.this.playlist);
                        Radio254427.this.audioService.playerType = 3;
                    }
                }
                Radio254427.this.stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws for any other
                // text. Only an expansion error needs the spinner stopped.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio254427.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the player use newPlaylist while keeping its place. If the player's list is the very
     * object this.playlist points to, its index is kept. If it is another object built from a
     * different base playlist, the method returns and the player keeps its list. A null player
     * list is simply replaced. The state copy and install run only while a service exists.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {

        if (this.audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.audioService.getPlaylist();
            if (playerPlaylist != null) {
                if (!playerPlaylist.isSameInstance((Object) this.playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Player playlist and new playlist are different versions of the same base playlist.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(playerPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the player had a list, so the rows show
                // the right play state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Before starting the service, seeds the manager's holder with a base playlist built from the
     * path, the current order and the class name, so the expansion starts from this screen's
     * settings. The resource ids let the service read the arrays itself, and SAVE_AFTER_EXPANDING
     * asks it to write the file when done.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio254427_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio254427/radio_playlist_406940_260045_254427";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio254427_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254427_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254427_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254427_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254427_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254427_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the stored file if it is not older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.action.LOAD", null,
            Radio254427.this, Radio254427_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254427_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

	/**
	 * The holder must be set before startService, because the intent carries only the file name.
	 */
	private void savePlaylist() {

        Intent saveIntent = new Intent("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.action.SAVE", null,
            Radio254427.this, Radio254427_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254427_playlist.json");
        Radio254427_PlaylistManager.setCurrentPlaylist(Radio254427.this.playlist);
        startService(saveIntent);
	}

	/**
	 * The first call creates the adapter; later calls swap its playlist so the RecyclerView keeps
	 * its adapter. The list then scrolls to the saved "listIndex", which is 0 when nothing was
	 * saved.
	 */
	private void updateList() {

        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio254427.this, Radio254427.this, Radio254427.this, Radio254427.this.playlist, R.layout.audio_list_row_radio254427);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }

        // A pending track plays only if the player is stopped, or paused on a different playlist:
        // && binds tighter than ||, so a player paused on this playlist stays paused. The request
        // is cleared either way, so it fires at most once.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayerPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayerPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isPlayerPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayerPlaylist) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
	}

	/**
	 * Does nothing unless the player holds this playlist. With no current track the time shows
	 * "0:00", and the buttons always follow isPlaying().
	 */
	private void refreshPlaybackUi() {

		if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is set only while trackTitleView has not been looked up yet. onStop
                // and playTrack clear that field so the next refresh reads the now-playing text
                // again.
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getCurrentPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the progress loop, which keeps posting itself while playback continues.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPause(this.audioService.isPlaying());
        }
	}

    /**
     * Before the options menu exists there is no refresh item, so the request is kept in
     * startProgressWhenReady and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {

		if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag also cancels a request that was still waiting for the menu.
	 */
	private void stopRefreshAnimation() {

        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

    private void startBlinking() {

        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing while the time view has not been looked up, since there is nothing to make
     * visible again.
     */
    private void stopBlinking() {

        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress() {

        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the player holds a playlist that matches this one by isSamePlaylist. It need not
     * be the same object, and the player need not be playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            // Every player broadcast is dropped unless this playlist is loaded in the player, so
            // playback started by another screen leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
			if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, otherwise
				// valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// The pause button shows as soon as preparing starts and the time resets to
					// zero, before any audio plays.
					case Preparing: {
						if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// The title is blanked on stop unless it already shows the no_track text.
					case Stopped: {
						resetProgress();
						updatePlayPause(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// refreshPlaybackUi restarts the once-per-second progress loop for the new
					// playing state.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPause(true);
						stopBlinking();
						break;
					}
					// The pause button is hidden and the time text blinks until a Preparing,
					// Playing or Stopped state stops it.
					case Paused: {
						updatePlayPause(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the whole list so row play state icons follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the player is stopped, any other incoming text
				// is blanked unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		// Analytics title and type for this screen; the refresh, play and row actions also call
		// the title getter.
		return getString(R.string.Radio254427_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray() {

		// Candidate parent activities come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

    @Override
    protected Dialog onCreateDialog(int id) {

        // Runs once per id until removeDialog drops the dialog; onPrepareDialog runs before each
        // showing, so the content is filled in there.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Radio254427.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio254427.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // item, and removeDialog throws the dialog away so the next request builds
                        // a new one.
                        if (Radio254427.this.trackInfoTask != null) {
                            Radio254427.this.trackInfoTask.cancel(true);
                            Radio254427.this.trackInfoTask = null;
                            Radio254427.this.trackInfoItem = null;
                            Radio254427.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

	    super.onPrepareDialog(id, dialog);
	    // Fills the dialog only while showingTrackInfo is set. The title falls back to
	    // track_has_no_title. Artist, album, year, shoutcast and description each show their
	    // heading, divider and text only when their string is non-empty, and are GONE otherwise.
	    if (id == DIALOG_TRACK_INFO) {
		    if (this.showingTrackInfo && this.trackInfoView != null) {
			    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			    if (tv != null) {
				    String text = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
					    this.trackInfoTitle : getString(R.string.track_has_no_title);
				    tv.setText(text);
			    }
			    View view = this.trackInfoView.findViewById(R.id.artist_heading);
			    View divider = this.trackInfoView.findViewById(R.id.artist_line);
			    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				    if (view != null) {
					    view.setVisibility(View.VISIBLE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.VISIBLE);
				    }
				    if (textView != null) {
					    textView.setText(this.trackInfoArtist);
					    textView.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if (view != null) {
					    view.setVisibility(View.GONE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.GONE);
				    }
				    if (textView != null) {
					    textView.setVisibility(View.GONE);
				    }
			    }
			    view = this.trackInfoView.findViewById(R.id.album_heading);
			    divider = this.trackInfoView.findViewById(R.id.album_line);
			    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				    if (view != null) {
					    view.setVisibility(View.VISIBLE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.VISIBLE);
				    }
				    if (textView != null) {
					    textView.setText(this.trackInfoAlbum);
					    textView.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if (view != null) {
					    view.setVisibility(View.GONE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.GONE);
				    }
				    if (textView != null) {
					    textView.setVisibility(View.GONE);
				    }
			    }
			    view = this.trackInfoView.findViewById(R.id.year_heading);
			    divider = this.trackInfoView.findViewById(R.id.year_line);
			    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				    if (view != null) {
					    view.setVisibility(View.VISIBLE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.VISIBLE);
				    }
				    if (textView != null) {
					    textView.setText(this.trackInfoYear);
					    textView.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if (view != null) {
					    view.setVisibility(View.GONE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.GONE);
				    }
				    if (textView != null) {
					    textView.setVisibility(View.GONE);
				    }
			    }
			    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			    divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				    if (view != null) {
					    view.setVisibility(View.VISIBLE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.VISIBLE);
				    }
				    if (textView != null) {
					    textView.setText(this.trackInfoShoutcast);
					    textView.setVisibility(View.VISIBLE);
				    }
			    } else {
				    if (view != null) {
					    view.setVisibility(View.GONE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.GONE);
				    }
				    if (textView != null) {
					    textView.setVisibility(View.GONE);
				    }
			    }
			    view = this.trackInfoView.findViewById(R.id.description_heading);
			    divider = this.trackInfoView.findViewById(R.id.description_line);
			    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				    if (view != null) {
					    view.setVisibility(View.VISIBLE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.VISIBLE);
				    }
				    if (textView != null) {
					    textView.setText(this.trackInfoDescription);
					    textView.setVisibility(View.VISIBLE);
					    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null) {
						    // Posted so the scroll runs after the text has been laid out, letting
						    // the saved offset apply to the measured content.
						    scrollView.post(new Runnable() {
							    @Override
							    public void run() {
								    scrollView.scrollTo(0, Radio254427.this.trackInfoScrollY);
							    }
						    });
					    }
				    }
			    } else {
				    if (view != null) {
					    view.setVisibility(View.GONE);
				    }
				    if (divider != null) {
					    divider.setVisibility(View.GONE);
				    }
				    if (textView != null) {
					    textView.setVisibility(View.GONE);
				    }
			    }
		    }
	    } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the fetch matching the item type; each branch
            // stores the task so a cancel can stop it.
            final AudioItem item = this.trackInfoItem;
		    if (item != null) {
			    // A live stream is queried for its status unless its URL equals lastBadHtml, in
			    // which case the dialog opens at once with empty stream info.
			    if (item.type.isLiveStream()) {
				    if (isNewUrl(item.url)) {
					    this.trackInfoItem = item;
					    StreamStatusTask task = new StreamStatusTask(new Radio254427ResultListener(this, item));
					    this.trackInfoTask = task;
					    task.execute(new String[]{item.url});
					    return;
				    }
				    showTrackInfo(item, StreamInfo.empty());
				    return;
			    }
			    this.trackInfoItem = item;
			    InfoCallback listener = new Radio254427InfoCallback(this, item);
			    // Local assets are opened relative to the playlist folder; for example folder
			    // "radio" and url "a.mp3" open "radio/a.mp3". If opening throws IOException, the
			    // task and item are cleared and the info dialog is still posted through the
			    // handler.
			    if (item.isLocalAsset()) {
				    AssetInfoTask task = new AssetInfoTask(listener);
				    this.trackInfoTask = task;
				    try {
                        String path = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
					    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				    } catch (IOException e) {
					    e.printStackTrace();
					    this.trackInfoTask = null;
					    this.trackInfoItem = null;
					    if (this.handler != null) {
						    this.handler.post(new Radio254427ShowInfoRunnable(this, item));
					    }
				    }
				    return;
			    }
			    // Any other item is read by StreamInfoTask from its URL.
			    StreamInfoTask task = new StreamInfoTask(listener);
			    this.trackInfoTask = task;
			    task.execute(new String[]{item.url});
		    } else {
			    // Without an item there is nothing to fetch, so an error runnable is posted
			    // instead.
			    if (this.handler != null) {
				    this.handler.post(new Radio254427ErrorRunnable(this));
			    }
		    }
	    }
	}

    /**
     * The same click listener serves OK and Cancel, so each caller's listener switches on the
     * button it receives.
     */
    private void showRationale(String message, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system page for this package and waits in onActivityResult; Cancel or dismissing clears the
     * pending values.
     */
    private void requestWriteSettings(int type, int id) {

        this.pendingType = type;
        this.pendingItemId = id;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default: {
                        Radio254427.this.pendingType = -1;
                        Radio254427.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio254427.this.pendingType = -1;
                Radio254427.this.pendingItemId = -1;
            }
        };
        showRationale(message, listener, cancelListener);
    }

    static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * An empty grantResults array means the request was interrupted, and then no ringtone is set.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the pending ringtone type (1 ringtone, 2 notification, 3 alarm).
        switch (requestCode) {
        	case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingItemId, 1);
				}
				break;
			}
        	case 2: {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingItemId, 2);
				}
				break;
			}
			// Request code 3, the alarm, becomes service code 4.
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingItemId, 4);
				}
                break;
            }
        	default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	}
        }
    	// The pending values are cleared for every request code, granted or not.
    	this.pendingType = -1;
    	this.pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        // The permission is checked again directly rather than read from responseCode. The pending
        // request resumes only if both values are still set.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItemId != -1) {
                    this.setRingtoneOrSound(this.pendingType, this.pendingItemId);
                }
            } else {
                this.pendingType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Before API 23 (M) the system needs no run-time grant here, so the result is always true on
     * those versions.
     */
    private boolean canWriteSettings() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * type uses the menu codes 1 ringtone, 2 notification, 3 alarm. Without storage permission the
     * request code is the type itself, so onRequestPermissionsResult can finish the job with the
     * pending row id.
     */
    private void setRingtoneOrSound(int type, int id) {

        this.pendingType = type;
        this.pendingItemId = id;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, the dialog's OK asks for the
            // permission with pendingType as the request code; Cancel or dismissing clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio254427.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio254427.this.pendingType);
                                break;
                            }
                            default: {
                                Radio254427.this.pendingType = -1;
                                Radio254427.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio254427.this.pendingType = -1;
                        Radio254427.this.pendingItemId = -1;
                    }
                };
                showRationale(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            return;
        }
        // Maps the menu code to the service code; for example the alarm, 3, becomes
        // setRingtone(id, 4). The pending values are cleared only on this direct path.
        switch (type) {
            case 1: {
                setRingtone(id, 1);
                break;
            }
            case 2: {
                setRingtone(id, 2);
                break;
            }
            case 3: {
                setRingtone(id, 4);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItemId = -1;
    }

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and for ringtones a phone. Each failure shows a toast and stops. Success starts
	 * SetRingtoneService with the item, the playlist folder and the service type code.
	 */
	private void setRingtone(int id, int type) {

        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
			String name = typeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
        if (this.playlist.isValidIndex(id)) {
            item = this.playlist.getItem(id);
        }
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

        if (item.type.isLiveStream()) {
			String name = typeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
        } else if (!hasPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent data = new Intent(this, SetRingtoneService.class);
			data.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
			data.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			data.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
			startService(data);
        }
	}

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is refused.
     */
    private boolean hasPhone() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The keys mirror those read in onCreate.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
	       	View view = this.trackInfoView.findViewById(R.id.scrollview);
	       	if (view != null) {
	       		this.trackInfoScrollY = view.getScrollY();
	       		outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	       	}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change; onPause resets the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only manager-backed lists react. An EXPANDED status expands again from resources, and a
        // SAVED status reloads the file with a one-day max age; any other status leaves the list
        // as it is.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio254427_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
	protected void onStart() {

		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds only when neither bound nor already binding, so a second onStart before the
        // connection arrives does not bind twice.
        boolean bindPlayback = !this.playbackBound && !this.playbackBinding;
        if (bindPlayback) {
            this.playbackBinding = true;
            Intent service = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this,
                AudioService.class);
            // Player type 3 matches the playerType this screen sets on the service elsewhere.
            service.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(service, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts from inside this
            // app reach them.
            IntentFilter audioProgressFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            audioProgressFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioProgressFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            audioProgressFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            audioProgressFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            audioProgressFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioProgressFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            downloadFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, downloadFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406940.Radio254427.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistManagerFilter);
            }
        }

		// Redraws the controls from whatever service state is already known; if the service is not
		// connected yet this does nothing, and onServiceConnected redraws later.
		refreshPlaybackUi();
    }

	@Override
	protected void onStop() {

		super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Radio254427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task also makes its onPostExecute skip the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both binding flags so the next onStart binds again.
        if (this.playbackBound) {
            unbindService(this.playbackConnection);
            this.playbackBound = false;
            this.playbackBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next lookups find the current views again.
        this.trackTitleView = null;
		this.seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

        // Saves the scroll position and playback state on every pause, including before a
        // rotation.
        savePosition();
        this.configChanging = false;
	}

    @Override
    protected void onDestroy() {

        // Cancels a running track info fetch so its callback does not post into a destroyed
        // activity, and stops the blink timer.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 leaves the control bar background unchanged. The text colour goes to
        // applyColors, where -1 again means the toolbar theme colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed. The refresh
        // item is kept only for manager-backed lists, and a spinner requested earlier starts now
        // that the item exists.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // handled set to false lets the superclass also see the item; false is returned only when
        // neither this method nor the superclass handled it.
        boolean handled = true;
        Playlist.PlaylistOrder shuffleOrder;
		switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Radio254427.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
			case R.id.share: {
				String shareText = "";
				// Prefers the player's now-playing text, wrapped in listening_to, followed by the
				// item URL when the item allows sharing it. With no current track it uses the
				// playlist's current item, and empty text falls back to listening_to with the app
				// name.
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String titleText = this.audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleText);
					}
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.shouldShareUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem item2 = this.playlist.getCurrentItem();
					shareText = nowPlayingText(item2);
				}
				shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppDefaults.getAppName(this, this.appDefault)) : shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
            // The shuffle choices change the order silently and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_on: {
                shuffleOrder = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistOrder(shuffleOrder, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistOrder(shuffleOrder, null);
                handled = false;
                break;
            }
            // Repeat choices are applied only with a playlist; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because the expanded list replaces the
                // adapter's contents and updateList scrolls back to "listIndex".
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio254427.this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {

        if (view == null) {
            return;
        }
		switch (view.getId()) {
			case R.id.play: {
				// Gives the player this playlist and its current index, or index 0 when there is
				// no playlist, with player type 3.
				if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio254427.this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
				break;
			}
			case R.id.pause: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, Radio254427.this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Radio254427.this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
			case R.id.prev: {
				// When the player holds this playlist the service moves the track; otherwise only
				// the local cursor moves and the list redraws, with a toast when there is no
				// playlist at all.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, Radio254427.this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio254427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
			}
			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, Radio254427.this, this.audioService.getClass());
					startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(Radio254427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; a missing playlist counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE based on currentOrder, with a toast.
                if (currentOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
		}
	}

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as NO_POSITION (-1) from a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no entries. The row position becomes every item id, so
        // onContextItemSelected knows which row was chosen.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            boolean hasTrackInfo = false;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                hasTrackInfo = true;
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (hasTrackInfo) {
                menu.add(ContextMenuType.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            if (this.ringtoneAllowed) {
                // The ringtone entry also needs a phone, matching the check in setRingtone.
                if (hasPhone()) {
                    menu.add(ContextMenuType.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationAllowed) {
                menu.add(ContextMenuType.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(ContextMenuType.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(ContextMenuType.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();
        // Items whose id is NO_POSITION come from elsewhere and go straight to the superclass.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case ContextMenuType.TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog matters, because onPrepareDialog
                        // reads trackInfoItem to start the fetch.
                        this.trackInfoItem = audioItem;
                        Radio254427.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case ContextMenuType.RINGTONE: {
                if (this.ringtoneAllowed) {
                    // Without write-settings access the request goes through the system settings
                    // page first; the menu code (1, 2 or 3) and the row are kept as pending values
                    // until it returns.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            }
            case ContextMenuType.NOTIFICATION: {
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            }
            case ContextMenuType.ALARM: {
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            }
            case ContextMenuType.SHARE: {
                String shareText = "";
                if (this.shareAllowed) {
                    AudioItem audioItem = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = nowPlayingText(audioItem);
                            shareText = shareText.length() == 0 ? getString(R.string.listening_to, AppDefaults.getAppName(this, this.appDefault)) : shareText;
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(Radio254427.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio254427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Downloads the track and plays it when done: the play intent carries the index,
            // playlist id, manager prefix and title, plus a PendingIntent that reloads the
            // playlist. Each PendingIntent gets its own RequestCodes.next() value, so the load
            // intent and the play intent do not replace each other.
            case ContextMenuType.CACHE_PLAY: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio254427_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio254427_PlaylistManager.createLoadIntent(this, "Radio254427_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is started and a toast reports it.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the download goes
                        // through an intent to AudioCacheService with the same autoplay
                        // PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case ContextMenuType.CACHE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem.url);
                        } else {
                            String url = audioItem.url;
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case ContextMenuType.CACHE_CANCEL: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            case ContextMenuType.PLAY:
            case ContextMenuType.PLAY_IMMEDIATELY: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only on the row that is the current track of this playlist inside
            // the player; other rows are ignored but still count as handled.
            case ContextMenuType.PAUSE: {
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, Radio254427.this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case ContextMenuType.STOP: {
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Radio254427.this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case ContextMenuType.DELETE_FROM_PLAYLIST: {
                // If the row is the current track in the player, playback stops first; the cached
                // size of the row's URL is then set to 0 when the cache service is bound, and the
                // list redraws only if something changed.
                boolean updated = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUrl(index), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUrl(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case ContextMenuType.CACHE_DELETE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URL to AudioCacheService.
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.url);
                        } else {
                            String url = audioItem.url;
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

	/**
	 * Moves the local cursor, then takes the item from the adapter; without an adapter, item, or
	 * service, nothing plays. The play intent both starts the service and, when not yet bound, is
	 * used to bind, so the UI refreshes once onServiceConnected runs.
	 */
	private void playTrack(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Radio254427.this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Clearing the cached title view makes the next refreshPlaybackUi read the new track's
            // now-playing text.
            this.trackTitleView = null;
            if (!this.playbackBound) {
                this.playbackBinding = true;
                bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the fetch state at once, then builds the dialog text on the main thread through the
     * handler. It can be called from task callbacks and from onPrepareDialog itself.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // With stream info, the song title follows the item title after two line
                    // breaks, and the shoutcast block lists status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio254427.this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            Radio254427.this.trackInfoTitle = item.title;
                        }
                        int status = streamInfo.status;
                        int resourceId = R.string.metadata_status_offline;
                        // A status of 0 shows the offline text; any other value shows online.
                        if (status != 0) {
                            resourceId = R.string.metadata_status_online;
                        }

                        shoutcast = getString(resourceId) + newLine +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio254427.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for this screen.
                    String artist = "";
                    String album = "";
                    String year = "";
                    Radio254427.this.trackInfoShoutcast = shoutcast;
                    Radio254427.this.trackInfoArtist = artist;
                    Radio254427.this.trackInfoAlbum = album;
                    Radio254427.this.trackInfoYear = year;
                    Radio254427.this.trackInfoDescription = item.description;
                    Radio254427.this.trackInfoScrollY = 0;
                    Radio254427.this.showingTrackInfo = true;
                    Radio254427.this.showDialog(DIALOG_TRACK_INFO);
                    String url = item.url;
                    isNewUrl(url);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, adds the URL
     * when the item allows it, and wraps the result in listening_to. Example: title "Song", artist
     * "A", year "1999", no album gives "Song (A, 1999)". A missing title uses the URL alone, and a
     * null item wraps an empty string.
     */
    private String nowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.shouldShareUrl()) {
                    String linkText = item.url;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += linkText;
                }
                nowPlayingText = text;
            } else {
                String linkText = item.url;
                if (linkText != null && linkText.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        String allow = getString(R.string.listening_to, nowPlayingText);
        return allow;
    }

    /**
     * Also records the text in statusText so it survives rotation and can be compared with
     * no_track.
     */
    private void setTrackTitle(String text) {

        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily, so calls made before the player bar exists do nothing.
     */
    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; a live stream with such a URL gets no
     * status query.
     */
    private boolean isNewUrl(String url) {

        return url != null && !url.equals(this.lastBadHtml);
    }
}
