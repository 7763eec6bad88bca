/*
 * Runs a radio screen that lists a playlist, offers play, pause and stop controls, and drives a
 * bound audio service by sending it action intents. The playlist comes in one of two ways: it is
 * built straight from array resources, or the playlist manager service loads or expands it and
 * announces the result by local broadcast. The receiver then replaces the `playlist` field and
 * hands the new list to the audio service. The audio service reports its state, position, title
 * and errors by local broadcast, and those broadcasts drive the buttons, the title, the time text
 * and the list rows. The service is bound in onStart and unbound in onStop. The receivers are
 * registered and unregistered in the same two methods, so all service-driven updates happen only
 * while the activity is started. Two further flows keep state across dialogs and screens: the
 * track info fetch runs between dialog ids 3 and 2, and ringtone setting carries
 * `pendingSoundType` and `pendingTrackIndex` across permission requests.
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
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener that refreshPlaylistView hands to the PlaylistAdapter, passing `this` for all three
 * roles.
 */
public class Radio77658 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. The same numbers serve as context menu group ids and as permission request codes.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the track that a pending ringtone, notification or alarm request applies
     * to, or -1. It is set and cleared together with pendingSoundType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in the instance state, and the
     * stopped-state handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Keeps this initial value until applyToolbarColors runs at the end of onCreate, and again
     * whenever the toolbar swatch is ready.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor in applyToolbarColors through the toolbar theme. The control icons
     * and labels are tinted with textColor, not with this value.
     */
    private int tintColor = -536870913;
    /**
     * Set to true when a non-configuration instance is retained, and reset to false on each
     * onPause.
     */
    private boolean retainedOnRotation;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. It keeps
     * onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request that has been sent but not yet released. onStart and playTrack set it,
     * and only onStop clears it, so onStart will not bind again while a bind is outstanding.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private CacheHelper cacheHandle;
    /**
     * Set in the cache connection callbacks; tells whether audioCacheService may be used.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop. The task loop checks isCancelled, so cancelling stops the
     * cache sync between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Holds the refresh menu item only while needRefreshAction kept it in the options menu. When
     * it is null, showRefreshAction records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu shows the spinner and clears the flag, and it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * With the defaults below, the context menu offers only track info and share. The three sound
     * entries appear only when their flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the playlist must be expanded or loaded through the playlist manager instead of
     * built directly. It decides whether onStop saves the playlist file and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * String resource id of the app name. It is resolved once in onCreate and used as the share
     * text when a track cannot be described.
     */
    int appTitleKey = -1;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text sections for dialog 2. An empty or null value hides that section's heading, divider
     * line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is kept in the saved state as a Parcelable, so a
     * recreated activity can start the fetch again when the dialog is restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL in isDifferentFromLastBad; when they are equal, dialog 3 skips
     * the remote status fetch. The volatile modifier makes a value written on another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen. The dialog's OK button and its cancel listener
     * reset it, and it is saved so that a restored activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's sections and scroll view.
     */
    private View trackInfoView;
    /**
     * Keeps the refresh menu entry. It is set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track starts once both the playlist and the service are ready.
     * Whichever of onServiceConnected or refreshPlaylistView acts on it clears it.
     */
    private boolean playFirstPending;
    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity, which
     * is the main thread. showTrackInfo relies on this to touch dialogs from fetch callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once the
     * service and the playlist are both present, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When the audio service binds, stores it, refreshes the controls and reconciles playlists
     * before handling any pending auto-play. If the service already holds an equivalent list, the
     * activity adopts the service's instance so both sides share one index and state. If the
     * service holds nothing, or an empty list, it receives this activity's list. If it holds a
     * different list, neither side changes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();
            refreshPlaybackUi();
            // A service that is already paused on this playlist when the activity binds gets the
            // same blinking time display as a Paused broadcast would start.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Replaces the local playlist object with the service's own, so moves made by
                    // the service are visible to the list adapter without copying.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's list as
                    // its player type 3 playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // An explicit auto-play index wins over playFirstPending. Both are cleared here so
                // that a later refreshPlaylistView does not start playback a second time.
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

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On binding, switches the cache service to "audio_cache.dat" and then calls loadAndMerge with
     * this activity's own cache file. The order means the merge is applied after the switch.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77658_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, which makes the time blink
     * while playback is paused. stopBlinking leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service's position, and schedules itself again
     * 1000 ms later only while the service reports playing. Pausing or stopping therefore ends the
     * loop on its next tick. A position of -1 means the service has none, and the time shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        // ProgressBar clamps a negative progress to its minimum, so -1 moves the
                        // bar back to the start.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar view so that the callback runs on the UI thread.
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated, and the runnable is reposted on
                // the time view.
                hasTimeDisplay();
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when the service's playlist counts as the same as this activity's. The broadcast
     * receiver, the prev and next buttons, and refreshPlaybackUi all require it, so the screen
     * ignores a service that is playing some other list.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the special WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports. On earlier versions the permission is given at install, so
     * the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as telephony present. A false result hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fixed feature switch: this screen shows no artwork.
     */
    private static boolean hasArtwork() {
        return false;
    }

    /**
     * Fixed feature switch: this screen shows the elapsed time.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTitleDisplay() {
        return true;
    }

    /**
     * Fixed to false. The service is therefore told to auto-play only through setAutoPlay(false),
     * and nothing starts by itself.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False for a null or empty name or an unbound cache service. Otherwise the name is turned
     * into a path by the cache service, and the result is whether that file exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Both the timer and the time view must exist. The view is then forced visible, so a timer
        // stopped in the middle of a blink does not leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // onStop drops the seek bar reference, so it is looked up again here before the progress
        // is reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Hands the given playlist to the audio service, keeping the track it is
     * currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's track selected. If the
        // service holds a different instance that stands for the same list, the track index is
        // found in one of three ways: from the service's own index while it still matches the
        // current item, otherwise by item equality, and otherwise by URL. For example, if the
        // service's index 2 no longer matches the playing item, and that item sits at position 5
        // of the new list, the new list gets index 5. A service holding an unrelated list is left
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's playback state over to the new list even when the
                // instances are the same, so the list rows show the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Player type 3 is the same value that every play intent in this activity sends.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings the cache state of every track in line with the files on disk
     * and with the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the playlist and both services through
         * this reference on a background thread.
         */
        Radio77658 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is not available, no file can count, so every downloaded flag is
                // cleared and every DOWNLOADED state falls back to NONE.
                boolean keepDownloads = CachePrefs.isStorageAvailable();
                boolean downloadQueued = CachePrefs.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceIsPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When the service plays another list, isCurrentTrack is only ever used
                    // together with serviceIsPlayingPlaylist, so its value cannot mark a track as
                    // current.
                    AudioItem current = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Checking isCancelled on each pass lets the cancel in onStop end the sync
                    // between tracks.
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(current);

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A flagged download whose file is gone is unflagged. An unflagged
                                // DOWNLOADED entry is either confirmed or reset. Both paths set
                                // changed so that the list redraws.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState lastItemState = cacheItem.state;

                                // A QUEUED entry is queued again only if downloads are allowed and
                                // the item is downloadable and not a live stream. A live stream is
                                // never queued.
                                if (downloadQueued && lastItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((lastItemState == CacheItem.CacheState.PLAYING ||
                                        lastItemState == CacheItem.CacheState.STREAMING) &&
                                        (!serviceIsPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track shows STREAMING or PLAYING according to the
                            // service's mode, or PAUSED. A current track that is stopped keeps
                            // whatever state it had.
                            if (serviceIsPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the downloaded-flag pass runs. Entries that
                    // are already consistent hit continue and do not set changed.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (keepDownloads && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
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
            // Boxed so that onPostExecute can read the result from the untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the intent so that the service plays from
                // this list at the index in the extra.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL, including SHUFFLE, switches to SEQUENTIAL.
            // SEQUENTIAL switches to SHUFFLE.
            if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or repeat
            // mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                // Track info is offered only when the playlist returns an item at that position.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the feature flag and telephony, because hasTelephony false
            // means a device without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        Intent shareIntent;
        switch (groupId) {

            case 1:
                // A sound request whose flag is off is consumed silently. Without WRITE_SETTINGS,
                // the system settings screen comes first, and its result leads back into the
                // storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSound(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSound(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSound(3, itemId);
                    }
                }
                return true;
            case 4: {
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeTrack already wraps the text in the listening_to string, and
                            // the chooser receives it as plain text.
                            String trackDescription = describeTrack(audioItem);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appTitleKey));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6: {
                // trackInfoItem must be set before showDialog(3), because onPrepareDialog for id 3
                // reads it to start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11:
                // Downloads the item and plays it afterwards. The play intent for the service
                // carries the index, player type 3, the playlist id, the manager prefix, the title
                // when present, and a pending intent that reloads the playlist file. It is wrapped
                // in a PendingIntent for the cache service to fire once the download is done. Each
                // PendingIntent gets a fresh RequestCodes value, so two downloads do not share one
                // pending intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);

                        if (pl != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", pl.playlistId);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77658_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }

                        Intent loadPlaylist
                                = Radio77658_PlaylistManager.createLoadIntent(this, "Radio77658_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same request
                        // goes as a DOWNLOAD intent whose extras carry the URL, the auto-play flag
                        // and the pending play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent download = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(download);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Queues the download without auto-play. The same downloadable and not-live checks
                // apply, and the same intent fallback is used when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            Intent download = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service. There is no intent fallback here, so the
                // entry does nothing while the cache service is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Acts only when the row is the service's current track of this same list.
                // Auto-play is turned off first so that the service does not move on by itself.
                if (audioService != null && playlist != null) {
                    boolean pauseActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (pauseActiveItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        shareIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                // Same guard as the pause entry: only the service's current track of this list is
                // stopped.
                if (audioService != null && playlist != null) {
                    boolean stopActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (stopActiveItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        shareIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                return true;
            case 18:
                // Resets the cached size of the row's URL to 0. For the row that is playing now,
                // playback is stopped first. The rows redraw only when something was done.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean pauseActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (pauseActiveItem) {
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
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy of the item, directly through the bound cache service or
                // by a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent download = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            startService(download);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request and then checks the storage permission. If the permission is missing, it
     * either explains why in a dialog before asking or asks at once. The request code equals
     * soundType (1 to 3), so onRequestPermissionsResult can tell which sound was wanted. If the
     * permission is granted, the sound type is mapped to the RingtoneManager constant, the service
     * is started, and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType when OK is
                                // pressed, which is the value stored at the top of the method.
                                ActivityCompat.requestPermissions(Radio77658.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String msg = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts SetRingtoneService for the track at the index. The soundType here is already a
     * RingtoneManager constant, not the 1 to 3 menu value. Each failed check ends in its own
     * toast: storage not mounted, no playlist, invalid index, a live stream, or a ringtone on a
     * device without telephony. The service receives the item, the playlist folder and the sound
     * type.
     */
    private void startSetSoundService(int index, int soundType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                // An out-of-range index produces a null item and the could-not-get-item toast
                // instead of an exception.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetch callbacks end here. The fetch state is cleared at once, and the dialog swap is posted
     * to uiHandler so that it runs on the main thread whichever thread calls. The posted step
     * removes progress dialog 3, fills the track info fields, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String remoteInfo;
                    // A missing or empty status result leaves only the item's title and no remote
                    // section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        remoteInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed after one blank line. For example,
                        // title "Jazz" and song "Tune" give "Jazz", an empty line, then "Tune".
                        trackInfoTitle = (0 < info.getSongTitle().length()) ?
                                item.title + separator + separator + info.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        String description = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        remoteInfo = description;
                    }
                    trackInfoShoutcast = remoteInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top. Only a restored dialog scrolls to a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog is created once, and onPrepareDialog refills its sections
                    // on each showDialog call.
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        // Sets the order on this list and on the service's list, which may be the same object. It
        // then stores the enum name under "PLAYLIST_MODE", where commit writes synchronously. The
        // options menu passes a null message, so no toast is shown for it.
        if (playlist != null) {
            playlist.playlistOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = order;
        }
        SharedPreferences prefs = getPrefs();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service through its setter and to this list directly. It then
        // stores the enum name under "REPEAT_MODE" in the same preferences file as the shuffle
        // order.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so that its callback cannot post a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The service was already unbound in onStop. This only drops the last reference.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and playback index on each pause. A configuration change
        // sets retainedOnRotation again later in the teardown.
        super.onPause();
        savePlaylistPosition();
        retainedOnRotation = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2, fills the track info sections. The heading, divider line and text of each
        // section show only when its value is non-empty and are GONE otherwise, and the title
        // falls back to track_has_no_title. For id 3, starts the fetch whose callback later shows
        // dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView pt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (pt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        pt.setText(trackInfoTitle);
                    } else {
                        pt.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (haveArtist) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (haveAlbum) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (haveYear) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (haveShoutcast) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (haveDescription) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog lays out its text.
                        // Before layout the view has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses how to fetch the info. A live stream gets a status fetch, unless its URL
            // equals lastBadHtml, in which case the item's own fields show at once. A local asset
            // is read through an asset file descriptor, and any other item is read from its URL.
            // The task is stored so that cancelling the dialog can abort it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.url)) {
                        trackInfoItem = item;
                        StreamStatusTask streamTask = new StreamStatusTask(new Radio77658ResultListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback listener = new Radio77658InfoCallback(this, item);

                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is joined with the item's URL; for example folder
                            // "radio" and URL "a.mp3" give the asset path "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio77658ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, for example after a restore without a pending fetch, the
                // progress dialog is removed by a posted runnable that also reports the failure.
                if (uiHandler != null) {
                    // Radio77658ErrorRunnable is built with this activity and posted to uiHandler.
                    uiHandler.post(new Radio77658ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog infoDialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                infoDialog = new ProgressDialog(this);
                infoDialog
                        .setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(
                                    DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // The dialog is removed rather than dismissed, so it is not
                                    // kept as a managed dialog to be restored after recreation.
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                break;
        }
        if (infoDialog != null) {
            return infoDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * A null URL counts as not different, so an item without a URL never starts a status fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void updatePlayButtons(boolean delayed) {
        // Pause shows only when the caller reports playing and the service is playing this list;
        // play shows in every other case. Exactly one of the two buttons is visible whenever both
        // exist.
        boolean isPlaying = delayed && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist.
     * STATE_CHANGED sets the buttons, blinking, seek bar and title, then redraws the rows.
     * POSITION_CHANGED moves the time display. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. A missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button and resets the time to "0:00" before
                        // the new track reports any position.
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
                    case Stopped:
                        // A title that is not already the no_track text is blanked when playback
                        // stops.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasArtwork();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows as the start of the track.
                    position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title shows something other than no_track, new text is blanked, which keeps a
                // stopped screen empty.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the two SetRingtoneService result actions between onStart and onStop.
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
     * Takes the playlist manager's results. LOADED and EXPANDED both replace the local list with
     * the manager's current playlist, keep the repeat mode and shuffle order, reconcile the
     * service, and redraw. LOADED also saves the file and refreshes the controls. EXPANDED hides
     * the refresh spinner instead. NOT_LOADED starts an expansion from resources. ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old list before it is replaced. The service takes the new
                // instance when it held no list or held the same one.
                boolean startPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded or expanded playlist keeps the current repeat mode and takes the
                // current shuffle order.
                Playlist.RepeatMode savedMode = playlist != null ? playlist.repeatMode : RepeatModeOff();
                // Read before the playlist field is replaced, because getPlaylistMode takes the
                // order from the current list first.
                Playlist.PlaylistOrder savedOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio77658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.playlistOrder = savedOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded list back to its file through the manager.
                    savePlaylistFile();

                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasArtwork();
                    hasTimeDisplay();
                    refreshPlaybackUi();

                    // Restarts the blink when the service is paused on the new list, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isAutoPlayEnabled();
                }
            } else if ("net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the array resources,
                // which later ends in an EXPANDED broadcast.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedMode = playlist != null ? playlist.repeatMode : RepeatModeOff();
                Playlist.PlaylistOrder savedOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio77658_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.playlistOrder = savedOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoPlayEnabled();
                }
                hideRefreshAction();
            } else if (!"net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus statusObj = PlaylistStatus.valueOf(status);
                    switch (statusObj) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsThenSound(int soundType, int index) {
        // Stores the request and shows a dialog. OK opens the system write-settings screen for
        // this package with request code 50, and onActivityResult picks up from there. The
        // negative button and cancel drop the pending request.
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(
                R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener dialogButtonListener, DialogInterface.OnCancelListener dialogCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, dialogButtonListener)
                .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the decision rests on canWriteSettings rather
        // than resultCode. A grant with a request still pending continues into the storage
        // permission step, which stores the pending values again. Without a grant the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time, with this activity as all three listeners. Later
        // calls only swap in the current list. It then scrolls to the saved "listIndex" (0 by
        // default) and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio77658));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean startPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list.
                // For example, a service paused on this same list keeps its place, and the flags
                // are still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !startPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean startPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !startPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the list file if its copy is no older than
        // maxAgeMillis; the manager answers by a LOADED or NOT_LOADED broadcast. For example,
        // 86,400,000 ms allows a copy up to one day old, and onCreate passes 0 while restoring
        // track info.
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.action.LOAD",
                null, this,
                Radio77658_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77658_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", using only the parts that are present, and appends
        // the URL when the item allows it. For example, title "Song", artist "A", no album and
        // year "1999" give "Song (A, 1999)". With no title, the URL alone is used. The text is
        // always wrapped in the listening_to string, even when it is empty.
        String trackDesc = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artistName = item.artist;
            String albumName = item.album;
            String trackYear = item.year;

            boolean haveArtist = (artistName != null && artistName.length() > 0);
            boolean haveAlbum = (albumName != null && albumName.length() > 0);
            boolean haveYear = (trackYear != null && trackYear.length() > 0);

            trackDesc = item.title;
            if (haveArtist || haveAlbum || haveYear) {
                trackDesc += " (";
                if (haveArtist) {
                    trackDesc += artistName;
                    if (haveAlbum) {
                        trackDesc += ", " + albumName;
                    }
                    if (haveYear) {
                        trackDesc += ", " + trackYear;
                    }
                } else if (haveAlbum) {
                    trackDesc += albumName;
                    if (haveYear) {
                        trackDesc += ", " + trackYear;
                    }
                } else if (haveYear) {
                    trackDesc += trackYear;
                }
                trackDesc += ")";
            }
            if (item.shouldShareUrl()) {
                if (trackDesc.length() > 0) {
                    trackDesc += " ";
                }
                trackDesc += item.url;
            }
        } else if (item != null && item.url != null &&
                item.url.length() > 0) {
            trackDesc = item.url;
        }

        return getString(R.string.listening_to, trackDesc);
    }

    private String getSoundTypeName(int soundType) {
        // Accepts only the three RingtoneManager constants and throws for any other value. The
        // callers pass those constants, not the 1 to 3 menu types.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void showToast(String msg) {
        // An empty or null message shows nothing. The toast object is created once and reused.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String trackPath) {
        // Despite its parameter name, the value is display text. It is kept in statusText so that
        // it survives recreation, and the title view is looked up again whenever onStop or
        // playTrack dropped it.
        statusText = trackPath;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackPath);
        }
    }

    private void playTrack(int index) {
        // Sets the index on the playlist and reads the item through the adapter, so the adapter
        // must already be set. Only with an item and a service does it hand the list over, turn
        // auto-play off and send the play intent with the index. Without a service binding it
        // binds with the same intent, and with a binding it refreshes the controls.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the title view makes refreshPlaybackUi fetch the now-playing text from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Hook that the base activity uses to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean savedShowingTrackInfo;

        setToolbarTitle(R.string.Radio77658_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's root with its own id instead of the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleKey == -1) {
            appTitleKey = AppDefaults.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch means the info dialog is in use, so it also counts as showing for
            // the load age decision below.
            if (trackInfoItem != null) {
                savedShowingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreating the activity after rotation does not start
            // the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Radio77658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77658_track_types,
                    R.array.Radio77658_track_files);

            if (playlistExpandable) {
                // When track info is showing or being restored, the load age is 0.
                needRefreshAction = true;
                // Reload when the cached copy is older than 24 hours
                loadPlaylist((!showingTrackInfo && !savedShowingTrackInfo) ?
                        24 * 60 * 60 * 1000L : 0L);
            } else {
                // Builds the list directly from the four arrays. At this point the playlist and
                // the service are both still null, so getPlaylistMode gives SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77658/radio_playlist_406940_260045_77658";
                Playlist.PlaylistExpander loaded = expander.withTrackResources(this,
                        R.array.Radio77658_track_files,
                        R.array.Radio77658_track_titles,
                        R.array.Radio77658_track_descriptions,
                        R.array.Radio77658_track_types);
                loaded.buildMode = Playlist.BuildMode.AUTOMATIC;
                loaded.playlistOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; expandPlaylist sets the same id.
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager loads or expands it, the playlist field is not set here, and
            // after a restore the saved flags are kept.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable flags are computed
                // here. After a restore, the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77658_track_types,
                        R.array.Radio77658_track_files);
            }
            if (Radio77658_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the method take the text color from the toolbar theme.
        applyToolbarColors(-1);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tints the music controls; -1 takes the text color from the toolbar theme.
     */
    private void applyToolbarColors(int toolbarText) {
        // -1 takes the primary text color of the toolbar theme. If the theme attribute is missing
        // (0), textColor keeps its previous value. The play, pause and stop icons and the title
        // and time text are then tinted with textColor.
        if (toolbarText == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarText = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = toolbarText;
            }
        } else {
            textColor = toolbarText;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base activity's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        Playlist.PlaylistOrder playlistOrder;
        Playlist.RepeatMode repeatMode;

        boolean handled;

        switch (itemId) {
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(playlistOrder, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(playlistOrder, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                // Prefers the service's now-playing text unless it is the no_track string, with
                // the item URL appended when the item allows it. Otherwise it describes the
                // playlist's current item. If nothing is found, it shares the app name.
                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appTitleKey));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        retainedOnRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "net.mivorio.dev260045.app406940.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding it.
        if (playlistExpandable && !Radio77658_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelling with interruption stops the cache sync between tracks, and onPostExecute will
        // not redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void refreshPlaybackUi() {
        // Acts only when the service plays this list. The title is read from the service only when
        // the title view is not cached. While playing, the progress loop is started after 1000 ms,
        // and the buttons follow the service's playing state.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String timeString = (position != -1) ?
                        TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77658_activity_title);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Seeds the manager with a list built from the resource path and the same settings that
        // onCreate uses. It then sends EXPAND with the four array resource ids, the file name and
        // save-after-expanding set, and shows the refresh spinner until an EXPANDED or ERROR
        // broadcast arrives.
        Intent i = new Intent("net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio77658_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio77658/radio_playlist_406940_260045_77658";
        playlistExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistExpander.playlistOrder = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = getClass().getName();
        Radio77658_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Send array resources to loader to be processed in background.
        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77658_track_files);
        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77658_track_titles);
        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77658_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77658_track_types);

        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77658_playlist.json");

        i.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }

    private void savePlaylistFile() {
        // The manager's current playlist is set to this activity's list before SAVE is sent,
        // because the save request names only the file.
        Intent savePlaylistIntent = new Intent(
                "net.mivorio.dev260045.app406940.Radio77658.PlaylistManager.action.SAVE",
                null, this,
                Radio77658_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77658_playlist.json");
        Radio77658_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void savePlaylistPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores
        // the playback state name and the current index. These go to the activity's private
        // preferences, which are separate from the getPrefs file.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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

    private void showRefreshAction() {
        // Before the options menu exists, the request is remembered in progressWhenReady instead
        // of being lost.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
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

    private void setTimeText(String timeString) {
        // The time view is looked up lazily, so calls made before the controls exist do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad reloads into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // Takes the order from the local list first, then from the service, and falls back to
        // SEQUENTIAL.
        Playlist.PlaylistOrder playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistMode;
    }

    private SharedPreferences getPrefs() {
        // The named file that holds the shuffle and repeat choices. It is separate from the
        // activity preferences that hold the list position.
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", Context.MODE_PRIVATE);
    }

    private static Playlist.RepeatMode RepeatModeOff() {
        // Fallback repeat mode when there is no playlist to keep a mode from.
        return Playlist.RepeatMode.OFF;
    }


}
