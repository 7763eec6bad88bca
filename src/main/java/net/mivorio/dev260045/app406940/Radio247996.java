/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService and keeps the
 * controls, title line and list rows in step with the service's local broadcasts. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio247996_PlaylistManager, which hands the result over through its static current playlist and
 * a broadcast handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers; onStop unbinds, unregisters and saves the playlist. The context menu routes per-track
 * actions: a track-info dialog filled by background tasks, setting a ringtone, notification or
 * alarm sound after a permission chain, sharing, and cache downloads. CacheSyncTask reconciles
 * cache entries with files on disk and with the service's playback state.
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

public class Radio247996 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the app style has not been resolved yet; onCreate fills it once from AppDefaults,
     * and the share actions pass it to AppDefaults.getAppName for their fallback text.
     */
    int appStyleId = -1;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /* Analytics helpers */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the player type and appends a suffix, so the result is "radio" + "_event" =
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A no-argument Handler attaches to the looper of the thread that constructs the activity, so
     * runnables posted by showTrackInfo and onPrepareDialog run on that thread and may touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * These three values serve as context-menu group ids, as values of pendingType and as
     * permission request codes, so onRequestPermissionsResult can tell from the request code alone
     * which kind of sound to set.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int ALARM_SOUND_PERMISSION = 3;

    /**
     * Remember a requested sound action across the permission dialogs and the write-settings
     * screen; -1 in either means nothing is pending, and each outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; GETTING_TRACK_INFO is the
     * progress dialog whose preparation starts the lookup, SHOWING_TRACK_INFO the result dialog.
     */
    private static final int SHOWING_TRACK_INFO =2;
    private static final int GETTING_TRACK_INFO =3;

    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling, and
     * saved in the instance state so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
    /**
     * The strings shown by the info dialog; onPrepareDialog hides the heading, divider and text of
     * any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog(GETTING_TRACK_INFO) and cleared when
     * results arrive, the lookup fails or the progress dialog is cancelled; it is parceled into
     * the saved state so onCreate treats a lookup in progress as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Saved and restored with the instance state; isNewBadUrl compares a live stream's URL against
     * it to decide whether to run a stream status query.
     */
    volatile String lastBadUrl;
    /**
     * The running info task, kept so onDestroy or cancelling the progress dialog can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and AudioServiceReceiver can compare it with the no-track
     * text.
     */
    private String statusText;
    
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, and the manager broadcasts replace it with a freshly
     * loaded or expanded one.
     */
    private Playlist playlist;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; until the service
     * connects it is null, which is why nearly every use is guarded.
     */
    private AudioService audioService;

    /**
     * The refresh menu item, or null before the menu is built or when the refresh action is
     * removed; startRefreshAnimation records a deferred request in refreshPending while it is
     * null.
     */
    private MenuItem refreshItem;

    /**
     * View references are looked up lazily by resetProgress, setTimeText and setTrackTitle; onStop
     * clears seekBar and trackTitleView so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * 0xdfffffff is white with alpha 0xdf (223 of 255, roughly 87 percent opaque); applyThemeColor
     * overwrites iconColor from the toolbar theme or the swatch text color.
     */
    private int iconColor = 0xdfffffff;
    private int tintedColor = 0xdfffffff;
    /**
     * Background color for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchIconColor;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so the null check guards against registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so its loop, which checks isCancelled between tracks, stops
     * once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerMode mediaType = PlayerMode.STREAM;
    /**
     * Reused by showToast, so successive messages update one Toast object instead of creating a
     * new one each time.
     */
    private Toast toast = null;

    // Used for onSaveInstanceState
    private static final String GETTING_TRACK_INFO_NAME = "GettingTrackInfo";
    /**
     * Keys for the instance-state bundle; onCreate reads each back under the same key, so a rename
     * has to change both places at once.
     */
    private static final String LAST_BAD_URL_NAME = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_NAME = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * statusText goes into the bundle under this key and is shown again through setTrackTitle in
     * onCreate.
     */
    private static final String STATUS_TEXT_NAME = "StatusText";

    /**
     * Keys in the activity's private preferences written by savePlaybackState; refreshTrackList
     * reads LIST_INDEX_NAME back to restore the list scroll position.
     */
    private static final String LIST_INDEX_NAME = "listIndex";
    private static final String CURRENT_TRACK_NAME = "currentTrack";

    /**
     * Sent to AudioService in the bind and play intents and also assigned to
     * audioService.playerType each time this activity hands the service a playlist.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the framework asks for a non-configuration instance during a configuration change
     * and reset in onPause.
     */
    private boolean configChanging = false;

    /**
     * Gate the context-menu entries; onContextItemSelected checks the same flags again before
     * acting, and the ringtone entry additionally needs hasCellularPhone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the share item is pinned to the action bar with a share icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * True when the playlist is built by Radio247996_PlaylistManager (load, expand, save) rather
     * than directly from resource arrays; decided in onCreate and kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 if the service is
     * idle, then clears the flag; onCreate starts it as false.
     */
    private boolean playFirstPending;

    /**
     * A refresh spinner was requested while no menu item existed; onCreateOptionsMenu starts it
     * once the item is there, and the flag survives recreation through the bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;


    /**
     * Toggled by the blink runnable on every tick so the time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    /**
     * While paused the time label blinks: each tick of the timer flips the label's visibility;
     * stopBlinking stops the timer and forces the label back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar and time label, and reposts itself one
     * second later while the service reports playing, so the loop ends by itself when playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows "0:00" and the
                    // seek bar receives the -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the label's own post
                    // queue carries the repeating update.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Intent extra holding the index of a track to start playing when the activity opens.
     */
    private final static String EXTRA_KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Index taken from the launch intent; -1 means none. It is consumed once, by refreshTrackList
     * or onServiceConnected, whichever runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Keys in getAudioPreferences under which setPlaylistOrder and setRepeatMode store the enum
     * names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * File the manager saves to and loads from; savePlaylist and loadPlaylist pass the same name
     * as a literal, so all three must agree.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Radio247996_playlist.json";
    private static final String EXTRA_KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Name of the shared preferences file for order and repeat mode; a named file is shared by
     * every component that opens the same name.
     */
    private static final String PREFERENCES_ID = "net.mivorio.dev260045.app406940.AudioActivity";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes the superclass may treat as parents of this screen, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched before anything else because onStart registers
        // receivers through it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247996_activity_title);

        // The controls area is a ViewStub replaced by the radio_controls layout; with NO_ID as the
        // inflated id the inflated root keeps the id its own layout assigns.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already set, and the activity itself handles their
        // clicks in onClick.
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

        // The layout manager is kept in a field because savePlaybackState reads the first fully
        // visible row from it and refreshTrackList scrolls it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appStyleId == -1) {
            appStyleId = AppDefaults.getAppNameResId(this);
        }

        // True when the saved state shows the info dialog open or an info lookup in progress; it
        // chooses the maximum age passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_NAME);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_NAME);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_NAME);
            // A parceled pending item means a lookup was running when the old instance was
            // destroyed, which counts as restoring track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_NAME);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            // Restores the title line text the previous instance displayed.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh launch; on recreation the same intent would
        // otherwise start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_KEY_FROM_NOTIFICATION, false);
        }
        playFirstPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file and a plain
        // one is built here from resources; if the manager is still loading or expanding, its
        // broadcast will deliver the playlist later.
        if (!Radio247996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247996_track_types, R.array.Radio247996_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to 86,400,000 ms old (24 × 60 × 60 ×
                // 1000, one day); when track info is being restored it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Plain playlist: built from the four resource arrays in automatic mode, with the
                // current order, repeat off and the class name as id, then shown at once by
                // refreshTrackList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio247996/radio_playlist_406940_260045_247996";
                Playlist.PlaylistExpander resourceBuilder = builder.withTrackResources(this, R.array.Radio247996_track_files,
                        R.array.Radio247996_track_titles,
                        R.array.Radio247996_track_descriptions,
                        R.array.Radio247996_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playlistOrder = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation the expandable flags came from the bundle; only a fresh start while
            // the manager is busy recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247996_track_types,
                        R.array.Radio247996_track_files);
            }
            // While the manager is expanding, the refresh spinner is requested; it is deferred
            // through refreshPending until the menu exists.
            if (Radio247996_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the audio stream passed here while this activity
        // is in front.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the icon color from the toolbar theme rather than from
        // a swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries loading the content ad into the same layout after the superclass's delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist travels to the manager through its static current playlist, not through the
     * intent, so it has to be set before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.action.SAVE", null, this, Radio247996_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio247996_playlist.json");
        Radio247996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * True only when a service is bound, a local playlist exists and the service holds the same
     * playlist; most updates coming from the service are filtered through this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* LifeCycle stuff */

    @Override
    protected void onPause() {
        // Persists the list position and playback state every time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first completely visible row, the playlist's playback state name and its current
     * index in the activity's private preferences; commit writes synchronously before onPause
     * returns.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible (for
            // example an empty list), so 0 is stored instead.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_NAME, listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup so its result is not delivered to a destroyed activity;
        // pendingItem was already written to the bundle by onSaveInstanceState.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingItem = null;
        // Stopping the blink timer keeps its runnable from toggling the time label after
        // destruction.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finishing.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when showWriteSettingsPermission opens the system
        // write-settings screen; the decision rests on canWriteSettings, not on resultCode, and a
        // grant continues to the storage-permission step with the remembered type and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setMediaWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every outcome, including codes handed to the
        // superclass.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same click listener receives both buttons and tells them apart by the button value; the
     * cancel listener covers dismissal by back press or touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the sound-setting chain: callers have already checked write-settings, and
     * this checks external-storage write permission. pendingType and pendingItemIndex are stored
     * first so the dialog and permission callbacks can find them. Example: type 2 with item 5 and
     * permission already granted calls setMediaFromItem(5, TYPE_NOTIFICATION) at once and clears
     * the pending values.
     */
    private void setMediaWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and only its OK button issues the request, using pendingType as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio247996.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                /* Request the permission. It will result in a dialog prompting the user
                   for permission.
                 */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION:
                    setMediaFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION:
                    setMediaFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION:
                    setMediaFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from Android M on; below that the method returns true
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A null telephony manager is treated as having a phone; only PHONE_TYPE_NONE yields false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when write-settings is missing: remembers the request and, on OK, opens the
     * system screen for this package with request code 50, whose return is handled in
     * onActivityResult.
     */
    private void showWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
     * and a phone present when setting a ringtone; each failure shows a toast and returns. Success
     * hands the item, the playlist folder and the type to SetRingtoneService, whose outcome
     * arrives at SetRingtoneReceiver.
     */
    private void setMediaFromItem(int itemIndex, int type) {

        // If there's no SD card, we can't do anything.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        /* Don't allow setting a ringtone if there isn't a phone.
                         */
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages; any other value
     * throws IllegalArgumentException, and setMediaFromItem passes only these three.
     */
    private String ringtoneTypeName(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned to the action bar or removed, depending on
        // showShareAction.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started here now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text: if the service has a current track, its now-playing text formatted with
            // listening_to (skipped when empty or equal to the no-track text) plus the item's URL
            // when shouldShareUrl allows; otherwise the playlist's current item via
            // buildNowPlayingText; if still empty, listening_to with the app name.
            case R.id.share:
            {
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            s = buildNowPlayingText(item1);
                        }
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppDefaults.getAppName(this, appStyleId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the list position, then asks the manager to rebuild the playlist; the spinner
            // started by expandPlaylist is stopped by the EXPANDED or ERROR broadcast.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so these ids are also passed to the
            // superclass below.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu pass no toast text, so they apply silently, and need a
            // playlist to count as handled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URL
     * when shouldShareUrl allows, and wraps the result in listening_to. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)"; with no title only the URL is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;

                if (item.shouldShareUrl()) {
                    if (result.length() > 0) result += " ";
                    result += item.url;
                }

            } else { // Just show url
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Ignores null and empty messages; a single Toast is created lazily and its text replaced for
     * later messages.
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

    /**
     * Applies the mode to the service and to the local playlist, then stores its name in the
     * shared audio preferences; the indicator button passes a toast message, the options menu
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the order to the local playlist and to whatever playlist the service holds, which
     * may be a different one, then stores the order's name in the shared audio preferences.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.playlistOrder = order;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playlistOrder = order;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A named preferences file, unlike getPreferences in savePlaybackState, which is private to
     * this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
    }

    /**
     * Sends an EXPAND request: a shell playlist with path, automatic mode, current order, repeat
     * off and the class name as id goes through the manager's static current playlist, and the
     * intent carries the resource ids, the file name and a request to save after expanding. The
     * spinner starts now and stops on the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247996_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio247996/radio_playlist_406940_260045_247996";

        builder.buildMode = Playlist.BuildMode.AUTOMATIC;

        builder.playlistOrder = getPlaylistOrder();

        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.playlistId = getClass().getName();

        Radio247996_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247996_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247996_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247996_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247996_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Order precedence: the local playlist's order, then the service's, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }


    /**
     * Creates the adapter on the first call (this activity serving as click and context-menu
     * listener) and otherwise swaps in the current playlist, then scrolls to the row stored by
     * savePlaybackState, defaulting to 0.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                int style = R.layout.audio_list_row_radio247996;
                adapter = new PlaylistAdapter(this, this, this, playlist, style);
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter a = (PlaylistAdapter) adapter;
                a.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt(LIST_INDEX_NAME, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            // Auto-play runs only once both a playlist and a service exist; until then
            // autoPlayTrack and playFirstPending are left for onServiceConnected.
            if (playlist != null && audioService != null) {
                // The track starts only if the service is stopped, or paused on a different
                // playlist; example: autoPlayTrack 2 while the service is paused on this same
                // playlist plays nothing, yet the index is still reset to -1 so the user's paused
                // track is not replaced later.
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!playFirstPending) {
                    return;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio247996_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = 86400 * 1000;
                loadPlaylist(age);
            }
        }
    }

    /**
     * The file name and maximum age travel as intent extras; the manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.action.LOAD", null, this, Radio247996_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio247996_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is under way, so onCreate can treat its
        // presence as a lookup to resume.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_NAME, pendingItem);
        }
        outState.putString(LAST_BAD_URL_NAME, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_NAME, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_NAME, trackInfoScrollY);
				}
			}
		}
        outState.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_NAME, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_NAME, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_NAME, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_NAME, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT_NAME, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode preference is reread on every start, since it can change while the
        // activity is stopped.
        mediaType = PodcastPreferences.getPlayerMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the flags prevent a second
        // bind while a connection is pending or already established.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they see only broadcasts sent inside this
        // app's process.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start this has no effect because audioService is still null; after a
        // restart with a live connection it refreshes the controls at once.
        updateNowPlayingUi();
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * trackTitleView is null, which onStop and playTrack arrange; the time comes from the service
     * position ("0:00" for -1), and the one-second progress loop is started while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTimeText(text);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts a progress view into the refresh item; without an item the request is remembered in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a spinner requested earlier is not restarted
     * by the next menu creation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts when the time label exists; forcing it VISIBLE matters because the blink may have
     * stopped with the label hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time label.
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
     * Needs a bound cache service and a non-empty path; the service maps the stored path to a file
     * path, which is checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio247996_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound keeps unbindService from being called for a connection that
        // never completed.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next start look the views up again and lets
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.swatchIconColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchIconColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist;
     * otherwise the play button shows. Example: the service playing another screen's playlist
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With -1 the color comes from the toolbar theme's primary text color; if the theme attribute
     * resolves to 0, iconColor keeps its previous value. tintedColor is then derived from
     * iconColor through the toolbar theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        tintedColor = iconColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            Intent intent;
            int id = button.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = PLAYER_TYPE;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // the local cursor moves and the list is redrawn without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective order from
                // getPlaylistOrder.
                Playlist.PlaylistOrder order = getPlaylistOrder();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even when the
     * view is not available.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Moves the local cursor first, then reads the item through the adapter, so the index has to
     * be valid for the adapter. With a service, the playlist is installed with auto-play off and a
     * play intent for the index is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the view reference makes updateNowPlayingUi rewrite the title for the
                // new track; if no connection exists yet, the play intent is also used to bind.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its serviceReference; once connected, the
            // controls are refreshed and the time label blinks if this playlist is paused.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service receives the local playlist; if the service already holds
                    // the same playlist, the activity adopts the service's instance so both share
                    // the current index and state, and the adapter shows that instance.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A pending launch index takes priority over playing the first track; both
                    // flags are cleared so neither fires twice.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; CacheSyncTask and the download actions use it, and the context-menu
     * actions fall back to intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHelper cacheLoader;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switches the service to the shared cache file first and then merges this screen's
            // own cache file into it.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio247996_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The state extra must hold an exact PlaybackState name: valueOf throws
                // IllegalArgumentException for other text and NullPointerException for a missing
                // extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the progress and buttons and blanks the title unless it
                    // already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button and zeroes the
                    // progress before any position arrives.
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
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; non-empty text while the service is
                // stopped blanks the title unless it shows the no-track text. Example: "Tune"
                // arriving after a stop with the title "Tune" yields an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service counts as ours when it holds no playlist
                // or the same playlist as the old local one.
                boolean isSameService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist keeps the old repeat mode and takes the order from
                // getPlaylistOrder; any stored repeat or order in the list is overwritten.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                // The loaded playlist is fetched from the manager's static current playlist,
                // reconciled with the service's position, shown, saved, and handed to the service.
                Playlist newList = Radio247996_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = order;

                    setCurrentPlaylistFrom(playlist);

                    refreshTrackList();
                    savePlaylist();

                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateNowPlayingUi();

                    // After a reload the blink is restarted if this playlist is paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from scratch.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here (the EXPAND request
                // asked the manager to save after expanding) and the spinner stops even when no
                // list was delivered.
                boolean isSameService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist newList = Radio247996_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = order;

                    setCurrentPlaylistFrom(playlist);

                    refreshTrackList();

                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.Radio247996.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be an exact PlaylistStatus name; only an expanding
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign the new list to playlist first, so the instance check below asks whether the
     * service already holds this very list. If not, and the service holds a different playlist,
     * the service is left alone.
     */
    private void setCurrentPlaylistFrom(Playlist newList) {
        if (audioService != null) {
            if (newList != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    int listIndex;
                    if (!serviceList.isSameInstance((Object) playlist)) {
                        if (!serviceList.isSamePlaylist(newList)) {
                            return;
                        }
                        // The service list's index is kept if it still points at the service's
                        // current item; otherwise the item is searched in the new list, first with
                        // indexOf, then by URL. Example: index 3 no longer matching, URL found at
                        // 5, so the new list's current index becomes 5.
                        listIndex = serviceList.getCurrentIndex();
                        if (listIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(listIndex),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                listIndex = newList.indexOf(item);
                                if (listIndex == -1) {
                                    listIndex = newList.indexOfUrl(item.url);
                                }
                            } else {
                                listIndex = -1;
                            }
                        }
                        if (newList.isValidIndex(listIndex)) {
                            newList.setCurrentIndex(listIndex);
                        }
                    }
                    // The new list takes the service's playback state before the service is given
                    // the new list.
                    newList.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newList);
                audioService.playerType = PLAYER_TYPE;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(RINGTONE_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_PERMISSION, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL gives false.
     */
    private boolean isNewBadUrl(String bad) {
        return bad != null && !bad.equals(lastBadUrl);
    }

    /**
     * Clears the task and pending item at once, then does the dialog work through the handler so
     * it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo stream) {
        trackInfoTaskRef = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // Stream details count only when present and not the shared empty instance.
                    boolean haveExtra = stream != null && stream != StreamInfo.empty();
                    String newLine = System.getProperty("line.separator");
                    // Example: item title "Station" with song "Tune" gives "Station", two line
                    // separators, then "Tune"; with no song title only "Station".
                    trackInfoTitle =
                            haveExtra && stream.getSongTitle().length() > 0 ?
                                    audioItem.title + newLine + newLine + stream.getSongTitle() :
                                    audioItem.title;
                    // Joins status (online or offline), current and unique listeners, peak,
                    // maximum and bitrate with line separators; without stream details the section
                    // stays empty and is hidden.
                    trackInfoShoutcast = haveExtra ? getString(stream.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, stream.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, stream.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, stream.bitrate) :
                            "";

                    // Artist, album and year are cleared so those dialog sections are hidden for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO);

                    isNewBadUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused, so content is filled in onPrepareDialog;
     * removeDialog discards the instance so the next showDialog builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOWING_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task, forgets the pending item
                // and discards the dialog; with no task running, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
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
            case SHOWING_TRACK_INFO:
                // Each section is shown only when its string is non-empty; otherwise its heading,
                // divider and text are set to GONE. The title falls back to the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

								// The scroll position is restored in a posted runnable so it runs
								// after the dialog's layout; it is inside the description branch,
								// so it only happens when a description is shown.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null)
								{
									scroll.post(new Runnable()
									{
										@Override
										public void run()
										{
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO:
            {
                // Preparing the progress dialog starts the lookup, so each
                // showDialog(GETTING_TRACK_INFO) launches a new task for pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams a status query runs only when the URL differs from
                    // lastBadUrl; otherwise the info dialog opens at once with empty stream
                    // details.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.url)) {
                            pendingItem = item;
                            StreamStatusTask task = new StreamStatusTask(new Radio247996StreamInfoListener(this, item));
                            trackInfoTaskRef = task;
                            task.execute(item.url);
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    InfoCallback listener = new TrackInfoListener(this, item);
                    // Local assets are opened from the playlist folder joined with the URL, or the
                    // URL alone when the folder is empty; example: folder "music" and URL "a.mp3"
                    // open "music/a.mp3". If opening fails, the info is shown without metadata.
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTaskRef = task;
                        try {
                            String filePath;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder))
                                filePath = item.url;
                            else
                                filePath = folder + "/" + item.url;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio247996ShowTrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }
                    // Any other item is looked up by URL in the background.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTaskRef = task;
                    task.execute(item.url);
                    return;
                }
                // Without a pending item the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio247996TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menu entries use the track's playlist index as the item id and the action as the
        // group id (see onCreateItemContextMenu). An item id of -1 marks an entry that did not come from
        // a track row, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Info: records the item and shows the progress dialog, whose preparation starts the
            // lookup.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Sound actions re-check their allowed flag, then ask for write-settings access first
            // and storage permission second.
            case RINGTONE_PERMISSION:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_PERMISSION, index);
                    } else {
                        showWriteSettingsPermission(RINGTONE_PERMISSION, index);
                    }
                }
                return true;
            case NOTIFICATION_SOUND_PERMISSION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(NOTIFICATION_SOUND_PERMISSION, index);
                    } else {
                        showWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION, index);
                    }
                }
                return true;
            case ALARM_SOUND_PERMISSION:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(ALARM_SOUND_PERMISSION, index);
                    } else {
                        showWriteSettingsPermission(ALARM_SOUND_PERMISSION, index);
                    }
                }
                return true;
            // Share builds the text for the selected row with buildNowPlayingText; a missing item
            // or playlist shows a toast instead.
            case 4:
                // share
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String s = buildNowPlayingText(item2);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppDefaults.getAppName(this, appStyleId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            // Download and play: a play intent for this index, playlist id, manager prefix, title
            // and a pending load intent for the saved playlist file is wrapped in a PendingIntent
            // with its own request code; the cache service receives it, directly or through a
            // DOWNLOAD intent with autoplay on.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int taskId = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (list != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", list.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247996_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio247996_PlaylistManager.createLoadIntent(this, "Radio247996_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, taskId, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, true, autoplayIntent);
                        } else {
                            Intent startIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
                            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queue download uses the bound cache service if any, otherwise a DOWNLOAD intent with
            // autoplay off; live streams and non-downloadable items are skipped.
            case 12:
                // queue download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.url);
                            return true;
                        }
                        Intent startIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
                        startIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the selected row is the current track of this playlist
            // in the service.
            case 16:
                // pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Remove stops playback if the row is the track playing now, zeroes the cached size
            // for its URL when the cache service is bound, and redraws the list.
            case 18:
                // remove
                if (audioService != null && playlist != null) {
                    boolean checkForRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUrl(index), 0);
                        }
                        checkForRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUrl(index), 0);
                        checkForRefresh = true;
                    }
                    if (checkForRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete uses the bound cache service if any, otherwise a DELETE intent for the item's
            // URL.
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, off the main thread, and
     * redraws the list when anything changed; the activity field is dereferenced in
     * doInBackground, so it has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247996 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel from onStop ends the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone, or whose storage is
                                    // unavailable, is cleared; a DOWNLOADED state without the flag
                                    // is confirmed if the file exists, otherwise reset to NONE.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are re-queued when downloads are allowed; PLAYING
                                // or STREAMING marks on anything other than the service's current
                                // track of this playlist become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: missing files clear the
                    // downloaded flag, and DOWNLOADED entries are confirmed or reset to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled task that reported a change while the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
