/*
 * Runs a radio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending play, pause, stop, previous and next intents to
 * a bound AudioService. In onCreate the playlist either comes from Radio77590_PlaylistManager,
 * which answers LOAD and EXPAND requests with local broadcasts handled by PlaylistManagerReceiver,
 * or is built at once from the track resource arrays. onStart binds the audio service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them; most service
 * calls are guarded by a null check on audioService. The shared playlist field is handed to the
 * service with playerType 3 whenever playback starts, and the per-track context menu leads to
 * ringtone setting, sharing, cache actions and a track info dialog.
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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's row click
 * and context menu listener, so the adapter only reports positions and this class decides what
 * each one does.
 */
public class Radio77590 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and shown again on
     * restore, and the Stopped and NOW_PLAYING_TEXT_CHANGED paths compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only from onToolbarSwatchReady when it receives a primary color other than -1; that
     * handler then paints the music controls background with it.
     */
    private int toolbarColor;

    private static boolean enabled = true;

    // This is a helper that can tell whether the parent is reachable
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // Local broadcast manager for the service broadcasts
    private LocalBroadcastManager broadcastManager;

    // Event action name for broadcasts
    private static String getEventName() {
        // Lower-cases the literal at run time, so the result is "radio_event". Callers discard the
        // value.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Resource id of the app name; -1 means not looked up yet. onCreate fills it from AppDefaults,
     * and the share paths use it for the fallback "listening to" text when no track text can be
     * built.
     */
    int appLabelRes = -1;

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it, or starts the info fetch, every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll position, both only when it is non-null.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel runs
     * trackInfoDialogHiding. It survives recreation through the bundle, and when set onCreate
     * reloads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track info text fields are filled by setTrackInfo, written to and read from the instance
     * bundle under matching keys, and each one hides its dialog section when null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it from the live view,
     * onPrepareDialog scrolls back to it, and showTrackInfoDialog resets it to 0 for a fresh
     * result.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once showTrackInfoDialog delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress. It is saved as the
     * parcelable "GettingTrackInfo", so after recreation onCreate knows a request was pending and
     * onPrepareDialog can start it again.
     */
    AudioItem trackInfoItem;
    /**
     * A URL equal to this value makes isNewHtml return false, so live stream info skips
     * StreamStatusTask and shows an empty StreamInfo. volatile makes each read see the latest
     * value written by any thread.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the activity title string resource, the same one set on the
        // toolbar in onCreate.
        return getString(R.string.Radio77590_activity_title);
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
        // Parent class names come from an array resource rather than code, so the list can change
        // without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material"; the check itself
        // lives in MivorioActivity.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Permissions request types
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    /**
     * These codes double as permissionType values. They are passed as the request code to
     * requestPermissions, so onRequestPermissionsResult can map each back to a ringtone,
     * notification or alarm sound type.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    // Intent request codes
    private static final int REQUEST_MODIFY_WRITE_PERMISSION = 50;

    /**
     * File name shared by the save, load and expand requests to the playlist manager, and by the
     * load intent packed into cache-and-play.
     */
    private static final String PLAYLIST_CACHE_FILE_NAME = "Radio77590_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product is computed in int and fits below
     * 2^31 before widening to long. A saved playlist older than this is not loaded.
     */
    private static final long MAX_PLAYLIST_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Result of Playlist.isExpandable for the track resources, also restored from the bundle. When
     * true, onStop saves the playlist and onRestart reloads or re-expands it according to the
     * manager's last status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshPlaylistView plays track 0 once and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Pending permission request; -1 in either field means none. They are stored before any
     * asynchronous dialog or system screen so the later callback knows which sound type and which
     * track to apply, and every path that ends the request resets both to -1.
     */
    private int permissionType = -1;
    private int permissionTrackPosition = -1;

    /**
     * Default ARGB colors for the control icons. applyThemeColors replaces them from the toolbar
     * theme or from the swatch text color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;

    // UI controls

    protected RecyclerView recyclerView;
    /**
     * Used by savePreferences to record the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each flag gates both adding its menu item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected, so a stale menu selection still does nothing when the flag is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True pins the toolbar share action as always shown with its icon; false removes it from the
     * menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blink tick; the tick applies the current value and then inverts it.
     */
    private boolean blinkVisible = false;

    /**
     * Found only when the refresh action is kept in onCreateOptionsMenu; null makes
     * startRefreshAnimation defer the spinner instead of showing it.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True records that a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    // Broadcast listeners

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED replace this activity's playlist,
     * with repeat kept and the order taken from getPlaylistMode. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // transferState becomes true only when the service exists and holds no playlist or one
            // that isSamePlaylist with this activity's current one; in that case the new playlist
            // is installed in the service below even when syncServicePlaylist returned early.
            boolean transferState = false;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist has finished loading
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    transferState = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                // The repeat mode is carried over from the playlist being replaced, or OFF when
                // there is none, so a reload does not reset repeat. The order comes from
                // getPlaylistMode, so the stored shuffle preference wins.
                Playlist.RepeatMode updatedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder targetMode = getPlaylistMode();
                Playlist newPlaylist = Radio77590_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Update the playlist and all UI
                    playlist = newPlaylist;
                    playlist.repeatMode = updatedRepeatMode;
                    playlist.playlistOrder = targetMode;

                    // The service is synced before the list is redrawn, so the adapter shows the
                    // playlist with the current index already carried over from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update the saved copy
                    savePlaylist();

                    if (transferState) {
                        // Install the new playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Controls are refreshed after the swap, and a paused track in this playlist
                    // starts the time blink again since the time view shows the paused state that
                    // way.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist could not be loaded, so rebuild it
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist has been rebuilt from the track resources
                if (audioService != null) {
                    // Same transfer test and carry-over as the LOADED branch, but an expanded
                    // playlist is not saved here; the expand request itself asks the manager to
                    // save after expanding.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    transferState = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode updatedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder targetMode = getPlaylistMode();
                Playlist newPlaylist = Radio77590_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Update the playlist and all UI
                    playlist = newPlaylist;
                    playlist.repeatMode = updatedRepeatMode;
                    playlist.playlistOrder = targetMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (transferState) {
                        // Install the new playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // The current playlist has been saved
            } else if ("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Something has gone wrong... Determine whether there's some action to be taken.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored. A present one must be a PlaylistStatus
                // constant name, since valueOf throws on any other string.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error has an effect here: it stops the refresh spinner
                    // that expandPlaylist started. Load and save errors are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new playlist is null. When the service's playlist
        // is a different object from this activity's playlist and is not the same playlist as the
        // new one, it returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service already holds this activity's own playlist object, the index
                // search is skipped and only the playback state is copied over.
                if (!oldPlaylist.isSameInstance((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first by
                    // item and then by URL. Example: old index 2 now holds a different item while
                    // the service plays an item found at 4 in the new list, so 4 is used.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                // Try using the URL
                                currentIndex = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the list rows show the same playing or
                // paused state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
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

    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are set by cacheServiceConnection. A null cacheService makes the
     * context menu cache actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheHelper positionUpdater;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service object from the binder's serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switches to the shared "audio_cache.dat" first, then merges this activity's own
            // cache file into it; merging before the switch would target whichever cache was
            // active before.
            cacheService.switchCache("audio_cache.dat");

            // Load the cache
            cacheService.loadAndMerge("Radio77590_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the bound flag and positionUpdater; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            positionUpdater = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * serviceBound is true while connected. serviceBindRequested stops onStart and playTrack from
     * issuing a second bindService while the first connection is still pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Read from the "AutoPlayTrack" extra only on a fresh start, so a rotation does not replay it;
     * consumed by the service connection or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1; // An index for the auto-playing track in the playlist

    @Override
    public final void onItemClick(int id) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        // Builds nothing for an invalid index. A valid index with a null item still gets a generic
        // title and the allowed action items, but not the info item.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The group ID tells the items apart when the selection is handled
                menu.add(MENU_GROUP_TRACK_INFO, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony; setRingtoneFromItem repeats the
            // telephony check for ringtones in case the request arrives another way.
            if (ringtoneAllowed) {
                // You cannot set a ringtone if there's no telephony
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_SET_AS_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Audio service connection

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Service calls start only after this assignment; before it, the audioService null
            // checks elsewhere skip them.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are updated first, so a paused track in this playlist shows the paused
            // buttons before the blinking starts.
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service has now returned so refresh the current playlist
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist gets this activity's playlist with autoplay
                // off. A service already holding the same playlist keeps its own copy, which this
                // activity adopts so the list reflects the service's index and state. A service
                // playing a different playlist is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // No existing playlist. Apply the one I have
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {

                    // Use the service's copy of the playlist
                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted object so row rendering uses the
                    // service's current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A specific track from the launching intent takes priority over the pending play
                // of track 0; each is consumed once. Both checks sit inside the non-null playlist
                // block, so with no playlist yet they wait for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {

                        // Track 0 is assumed.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles cache records with files on disk and with what the audio service is playing, in
     * the background. doInBackground returns whether any record changed, and onPostExecute then
     * redraws the list. The loop stops early once cancel has been called, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio77590 activity;

        @Override
        protected final Boolean doInBackground(Void... v) {
            Playlist playlist = activity.playlist;
            boolean availableOfflineChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // keepCached reflects storage availability: when storage is unavailable, every
                // downloaded record loses its downloaded flag even if the file exists.
                // queueEnabled gates re-queuing downloads.
                boolean keepCached = CachePrefs.isStorageAvailable();
                boolean queueEnabled = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service holds this playlist does the service's current item
                    // count as the playing track; otherwise AudioItem.empty() is used for the
                    // comparison.
                    boolean thisPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // See if we have it cached
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Two repairs: a record flagged downloaded whose file is missing
                                // or unreachable loses the flag; a record not flagged but in state
                                // DOWNLOADED gets the flag if its file exists, otherwise it drops
                                // to NONE. Both count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.filePath))) {
                                        // Mark it as not downloaded
                                        activity.cacheService.setItemDownloaded(url, false);
                                        availableOfflineChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // See whether the file we downloaded is still present
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    availableOfflineChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record is queued again when downloads are allowed and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record is set to STOPPED unless it is the current item
                                // of the playlist the service is playing.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistIsPlaying || !isCurrentItem)) {

                                    // A Playing or Streaming item that is not being played
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    availableOfflineChanged = true;
                                }
                            }

                            // The service's own state wins for the current track: playing and
                            // streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED. Any other state, such as stopped, leaves the record
                            // unchanged.
                            if (thisPlaylistIsPlaying && isCurrentItem) {
                                // The currently playing track. Update its state according to the
                                // audio service.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue; // Don't update
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, state);
                                availableOfflineChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file repairs run; no playback state is touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // See if we have it cached
                            String url = item.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }

                                    // Mark it as not downloaded
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // See whether the file we downloaded is still present
                                    if (keepCached && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                availableOfflineChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return availableOfflineChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw is skipped after cancellation and when nothing changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * The timer runs this tick repeatedly to make the current time flash while paused; the tick
     * does nothing until timeCurrentView has been found.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // This just makes the current time disappear and reappear
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the time back to VISIBLE, so stopping on an odd tick never leaves it hidden. Nothing
     * happens while timeCurrentView is still null.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar lazily, because onStop nulls the cached reference.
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

    private Playlist playlist;

    private Toast toast = null;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service each time, then sends the
                    // play action with the current index (0 without a playlist) and player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);

                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is playing this playlist.
                // Otherwise they move this playlist's own cursor and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other stored order switches back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    // Menu groups

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids tell the actions apart in onContextItemSelected, while the menu item id carries
     * the track index, so every action can find its track.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_PLAY_FROM_CACHE = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CANCEL = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ONLY = 12;
    private static final int MENU_GROUP_UNCACHE = 13;

    /**
     * Builds the share text for a track. With a title it gives the title plus a bracket of artist,
     * album and year, each present one joined by ", ", then the URL when the item allows sharing
     * it. Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". Without
     * a title it uses the URL alone, and with neither the inner text stays empty. The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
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

                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // The URL is appended after a single space, and only for items whose
                // shouldShareUrl is true.
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API level 23 there is no runtime grant for writing system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write settings screen
     * for this package with request code 50, and onActivityResult resumes the request there;
     * cancel or the negative button clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int trackPosition) {
        permissionType = type;
        permissionTrackPosition = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI scopes the settings screen to this app's own
                                // package.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, REQUEST_MODIFY_WRITE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Three outcomes: with storage already granted it applies the sound at once and clears the
     * pending state; with a rationale needed it shows a dialog before requesting; otherwise it
     * requests straight away. The request code is the sound type, which onRequestPermissionsResult
     * maps back.
     */
    private void applyWithStoragePermission(final int type, final int trackPosition) {
        permissionType = type;
        permissionTrackPosition = trackPosition;

        if (!permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77590.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackPosition = -1;
                            }
                        }
                );
            } else {

                // No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted. Apply.
            switch (type) {
                // Each permission type maps to the matching RingtoneManager sound type; an unknown
                // type applies nothing.
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrackPosition = -1;
        }
    }

    /**
     * The same listener serves both buttons; its switch on the button id tells positive from
     * negative.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, okListener)
               .setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Clears the in-flight task and item first, so a later progress dialog cancel finds nothing to
     * stop. The work is posted to the handler, which was created with the activity on its thread,
     * so the progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. Example: song title "Live
     * Set" gives the item title, two line separators, then "Live Set". A non-zero info status
     * picks the online text. Artist, album and year are always set empty, so those sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastString;
        // This is a reference comparison, so only the exact object returned by StreamInfo.empty()
        // counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }

        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null or for a URL equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the stored path through the cache service before checking the file; a null service,
     * null path or empty path gives false.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.SAVE", null, this, Radio77590_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        Radio77590_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Uses the activity-private preferences, not the shared file from getPrefs. NO_POSITION
     * becomes 0, so restoring never scrolls to -1. commit writes synchronously, which matters
     * because onPause calls this.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Created during field initialization, so it posts to the thread that constructs the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing; it
     * stops on its own once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat runnable in a second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat runnable in a second
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily for the same reason as the seek bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * -1 means derive the icon color from the toolbar theme's primary text color; if the theme
     * attribute does not resolve, the previous iconColor stays. tintColor is then the theme's
     * tinted version of the icon color. Only play, pause, stop, the title and the time are painted
     * here.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // The icon color is derived from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        tintColor = iconColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context colorContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            tintColor = ThemeUtils.getTintedColor(colorContext, iconColor);
        }

        // Set the text color of the track view, time view, and the icon colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reuses one Toast, so repeated toggles replace the text instead of queuing several toasts;
     * empty messages are dropped.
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

    private void setRingtoneFromItem(int trackPosition, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and telephony when the type is a ringtone. Example: a valid live stream
        // item on a mounted device shows the live stream message and starts nothing.
        boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageWritable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // You cannot set a ringtone for a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        // You cannot set a ringtone for a WiFi-only device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type travel in the intent,
                        // so the ringtone service does not depend on this activity's state.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneText = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneText), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE, where getPlaylistMode and later loads read it
     * back.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        if (playlist != null) {
            playlist.playlistOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, and the local playlist and stored preference are
     * updated too, so a reload keeps the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Playlist preference

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Order of precedence: stored preference, then this playlist's order, then the service's, then
     * SEQUENTIAL. Example: with no stored value, no playlist and no service, SEQUENTIAL is
     * returned. A stored name that is not a PlaylistOrder constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
        if (modeName != null) {
            mode = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file, so other activities opening the same name see the same playlist
     * and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    // Playback
    private void expandPlaylist() {

        // Expand the playlist
        Intent intent  = new Intent("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77590_PlaylistManager.class);
        // The expander's empty playlist goes into the manager's static slot before the service
        // starts; the intent then passes the four track resource arrays, the file name and a
        // save-after-expanding flag. The result returns as PLAYLIST_EXPANDED or an ERROR
        // broadcast, and both stop the spinner started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77590/radio_playlist_406940_260045_77590";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio77590_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77590_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77590_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77590_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77590_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A max age of 0 is used when the track info dialog must come back. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.action.LOAD", null, this, Radio77590_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILE_NAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Keeps statusText in step with the view so the text survives recreation through the bundle.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, then scrolls to the
     * saved row. With a service it plays the auto-play track or track 0 when one is pending and
     * the service is stopped, or paused on another playlist. It returns early when neither is
     * pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77590);
            recyclerView.setAdapter(adapter);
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

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {

                    boolean findExistingTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !findExistingTrack). A stopped service always takes the track. A paused one
                    // takes it only when it holds some other playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !findExistingTrack) {
                        playTrack(autoPlayTrack);
                    }

                    // The auto-play track is consumed even when the service was busy and nothing
                    // was started.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    final boolean findExistingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !findExistingTrack) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the local index first, so the list highlights the choice even when no service is bound.
     * Playback starts only when the adapter has an item at that position and the service exists.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", id);
            // The title view reference is dropped because updateControls sets the title only while
            // it is null, so the new track's text is shown.
            startService(intent);

            // Null the text from here on
            trackTitleView = null;

            // Connect to the audio service if not bound
            if (!serviceBound) {
                // The play intent itself is used to bind, and serviceBindRequested stops onStart
                // from binding a second time.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Without a menu item yet, progressActive records the request and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Acts only when the service is playing this playlist; it sets the title, the time and the
     * play or pause button. A playing service also starts the one-second progress refresh.
     */
    private void updateControls() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is read from the service only when the view reference is null,
                    // which playTrack and onStop arrange.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen re-checks the grant, since the result code does not
        // say whether the user allowed it; granted resumes with the storage step, otherwise the
        // pending request is cleared.
        if (requestCode == REQUEST_MODIFY_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrackPosition != -1) {
                    applyWithStoragePermission(permissionType, permissionTrackPosition);
                }
            } else {
                permissionType = -1;
                permissionTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a track, so it goes to the base class. Every group handled here
        // returns true even when its action did nothing.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only shows the progress dialog; onPrepareDialog reads trackInfoItem and starts the
            // fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        trackInfoItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Sound settings need the write settings grant first and then storage permission, so a
            // missing grant detours through the settings screen and resumes in onActivityResult.
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(REQUEST_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            // The empty check falls back to "listening to" with the app name.
                            String sharedText = text.length() == 0
                                    ? getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelRes)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Separate RequestCodes values keep the play and playlist load
                        // PendingIntents from matching each other, since PendingIntents with equal
                        // intents and request codes are reused. The play intent carries the track
                        // index, player type, playlist id and manager prefix for use after the
                        // download.
                        int requestCode = RequestCodes.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio77590_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77590_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILE_NAME);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the URL, autoplay true and the
                            // play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Downloadable non-live items are queued without playing; the unbound fallback
                    // sends autoplay false.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_UNCACHE:
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                return true;
            // Both play choices take the same route through playTrack.
            case MENU_GROUP_PLAY_FROM_CACHE:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_CANCEL:
                // For the current track the service stops playback and the cache size is reset to
                // 0; for any other track only the size is reset. The list is redrawn when either
                // happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Delete goes straight to the bound cache service, or through a DELETE
                        // intent when unbound.
                        if (cacheService != null) {
                            cacheService.deleteItem(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the base class sets the content view before findViewById is used, and the
        // playlist is loaded or built before the ad and theme colors are applied.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77590_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id the inflated layout keeps the id from its own layout
            // file.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // If the layout didn't inflate, hide the stub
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

        // The layout must contain the recycler; the cast and setHasFixedSize run without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppDefaults.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restore data from saved state
        if (savedInstanceState != null) {

            // Keys must match those written in onSaveInstanceState; a saved trackInfoItem marks a
            // fetch that was interrupted and must be restarted.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore progress action availability
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Do we have a saved playlist (which might need expanding)?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {

            // Auto play a specific track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file and the
        // rest arrives via PlaylistManagerReceiver; a non-expandable one is built at once here.
        // When the manager is busy, only the refresh flags and spinner are set, and its broadcast
        // delivers the playlist.
        if (!Radio77590_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77590_track_types, R.array.Radio77590_track_files);
            if (playlistExpandable) {

                // This causes the animation to stay going until the load finishes
                needRefreshAction = true;

                // Always reload the saved playlist if showing track info
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : MAX_PLAYLIST_AGE_IN_MILLISECS);
            } else {

                // Expand the playlist without loading one
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77590/radio_playlist_406940_260045_77590";
                expander = expander.withTrackResources(this, R.array.Radio77590_track_files, R.array.Radio77590_track_titles, R.array.Radio77590_track_descriptions, R.array.Radio77590_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77590_track_types, R.array.Radio77590_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77590_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Always control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the initial screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored here.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the theme-derived color until onToolbarSwatchReady supplies
        // one.
        int primaryColor = -1;
        applyThemeColors(primaryColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are built once per id and cached by the framework; the content is filled in
        // onPrepareDialog each time.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a recreation does
                                // not reopen the dialog.
                                trackInfoDialogHiding();
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                                trackInfoDialogHiding();
                           }
                       })
                       .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog getInfoDialog;
                getInfoDialog = new ProgressDialog(this);
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                // Cancelling only has an effect while a fetch is running; it stops the task,
                // forgets the item and removes the cached progress dialog so the next request
                // builds a new one.
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return getInfoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private void trackInfoDialogHiding() {
        showingTrackInfo = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the blink timer stopped so neither calls back into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar when visible and removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner deferred earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then rebuilds the playlist from resources.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String sharedText = "";
            // Share text precedence: the service's now-playing text with an optional URL, then the
            // playlist's current item, then the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, name);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUrl()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                sharedText = buildListeningText(playlist.getCurrentItem());
            }
            if (sharedText.length() == 0) {
                sharedText = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio77590.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
        } else if (id == R.id.shuffle_mode_on) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Radio77590.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else {
            handled = false;
        }

        // Items left unhandled go to the base class; its answer wins when true.
        if (!handled) {
            // Let the base class handle any others
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Scroll position, playback state and current index are written in onPause, so they are
        // stored before the activity can be stopped or killed.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section, heading, divider and text, is hidden when its field is null or empty
            // and shown with the text otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = false;
                if (trackInfoArtist != null) {
                    hasArtist = trackInfoArtist.length() > 0;
                }
                if (!hasArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = false;
                if (trackInfoAlbum != null) {
                    hasAlbum = trackInfoAlbum.length() > 0;
                }
                if (!hasAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = false;
                if (trackInfoYear != null) {
                    hasYear = trackInfoYear.length() > 0;
                }
                if (!hasYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = false;
                if (trackInfoShoutcast != null) {
                    hasShoutcast = trackInfoShoutcast.length() > 0;
                }
                if (!hasShoutcast) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = false;
                if (trackInfoDescription != null) {
                    hasDescription = trackInfoDescription.length() > 0;
                }
                if (!hasDescription) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll down to the required position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the text has been
                            // measured and the offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch: live streams use StreamStatusTask unless the URL equals
            // lastBadHtml, bundled assets use AssetInfoTask, and other files use
            // StreamInfoTask.
            final AudioItem item = trackInfoItem;
            // A null item posts the failure task instead of starting a fetch.
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // Get info on this URL
                    if (!isNewHtml(item.url)) {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    } else {

                        trackInfoItem = item;
                        // The listener gets the activity and the item, so its result can be shown
                        // for the right track.
                        StreamStatusTask task = new StreamStatusTask(new Radio77590TrackInfoResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {

                    trackInfoItem = item;
                    InfoCallback listener = new Radio77590TrackInfoCallbackListener(this, item);

                    if (item.isLocalAsset()) {
                        // Read the info from the bundled asset file
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileUri = item.url;
                            // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; an empty
                            // or null folder uses the URL alone.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and url "a.mp3" give "music/a.mp3". A
                            // null or empty folder uses the url alone. Without a playlist yet,
                            // the folder counts as null.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                            // An asset that cannot be opened clears the fetch state and posts
                            // ShowTrackInfoTask, so the dialog is shown without file info.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                        // Returns here so the stream fetch below is not started for a bundled
                        // asset.
                        return;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the stored track position for the granted sound type. A denied or empty result
     * applies nothing, and the pending state is cleared for every request code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Handle any permission requests
        switch (requestCode) {

            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Apply.
                    setRingtoneFromItem(permissionTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Apply.
                    setRingtoneFromItem(permissionTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Apply.
                    setRingtoneFromItem(permissionTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionType = -1;
        permissionTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: EXPANDED reruns the expansion and SAVED reloads the
        // file within the one-day age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio77590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_PLAYLIST_AGE_IN_MILLISECS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The info fetch item is saved only while a fetch is pending, so restoring knows whether
        // to restart it.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is taken from the live view at save time; the stored field may
                // be older.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the user's preferred playback mode
        playbackMode = PodcastPreferences.getPlayerMode(this);

        // Binds once per start with the START action and player type 3; serviceBindRequested stops
        // a second bind while the first is pending.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            final Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for notifications from the music service
        if (audioReceiver == null) {
            // The three receivers are registered with the local broadcast manager only when their
            // fields are null, so repeated starts do not register them twice; onStop unregisters
            // them and nulls the fields.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77590.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the state of the controls
        updateControls();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch color, so the control background is left as it is, while the icon
        // colors are still updated.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio77590_PlaylistManager.isSavingOrExpanding(this)) {

            // Implicitly save the playlist
            savePlaylist();
        }

        // Cancels the cache sync, then unbinds the audio service and resets both bind flags, so
        // onStart binds again.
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

        // Cached views are dropped so later lookups find them again and updateControls re-reads
        // the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class, which calls this before onCreate looks up any
        // views.
        setContentView(R.layout.audio_main);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and holds this playlist; play shows in
        // every other case.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    // Receives the playback broadcasts of the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts for another playlist are ignored, so this screen never reflects a
            // different activity's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws on any
                // other value, null included. Every handled state ends with the list redrawn
                // below.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Remove the final track name from the labels
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {

                // Seek broadcasts carry the position in the extra; 0 is used when it is missing.
                int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Get the text and set the current title
                String title = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track. While stopped, a non-empty new title
                // is blanked when the label still shows a real track name, so a finished track's
                // name does not come back.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {

                // Handled by NOW_PLAYING_TEXT_CHANGED

            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {

                // Show the error
                String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                // Errors replace the title with the message; a missing message leaves the title
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
