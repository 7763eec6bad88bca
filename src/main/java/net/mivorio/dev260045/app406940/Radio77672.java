/*
 * Drives a radio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and mirrors the service's state in a small control bar. Play, pause, stop, skip,
 * shuffle and repeat go to that service, or, when the service is on another playlist, to the local
 * Playlist. The playlist is either built straight from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio77672_PlaylistManager, whose local broadcasts replace it
 * while keeping the repeat and order settings. Binding and receiver registration happen in onStart
 * and are undone in onStop, so many calls check audioService for null. Per-track context actions
 * set ringtones after permission prompts, share text, manage cached downloads and fetch track info
 * in AsyncTasks shown through managed dialogs 2 and 3.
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
 * Acts as its own click, item-click and context-menu listener, so the control buttons and the
 * PlaylistAdapter call straight back into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio77672 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Resource id passed to AppDefaults.getAppName for the fallback share text; -1 means onCreate
     * has not resolved it yet.
     */
    int listenerArtId = -1;
    /**
     * Last text put in the title view. It is saved under StatusText so a recreated activity shows
     * it again, and it is compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * Ringtone-type request code, 1 to 3, waiting for a permission answer, or -1 when nothing is
     * pending. It is set and cleared together with pendingPermissionType.
     */
    private int pendingRequestCode = -1;
    /**
     * List index of the track waiting for a permission answer; it becomes the first argument of
     * setAsRingtone when the grant arrives.
     */
    private int pendingPermissionType = -1;
    /**
     * Read from PodcastPreferences in onStart; the service calls in this class pass the player
     * type 3 regardless of this value.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Reused by showToast, so a new message replaces the visible one instead of stacking.
     */
    private Toast toast = null;
    private int toolbarColorSource = -536870913;
    private int toolbarColorTint = -536870913;
    /**
     * Bound in onStart and in playTrack. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists and serves any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio77672.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio77672.this.audioServiceBound = true;

            // Updates the title, time and buttons first; refreshPlaybackState returns early when
            // the service is on another playlist.
            Radio77672.this.refreshPlaybackState();

            // A service paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if( Radio77672.this.audioService != null) {
                if(Radio77672.this.isPlayingThisPlaylist()) {
                    if (Radio77672.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio77672.this.progressTimer != null) {
                            Radio77672.this.progressTimer.start();
                        }
                    }
                }
            }

            if( Radio77672.this.playlist != null) {
                if (Radio77672.this.audioService != null) {
                    Playlist serviceList = Radio77672.this.audioService.getPlaylist();

                    // An empty service takes this activity's playlist with autoplay off. A service
                    // already on the same playlist keeps its list, and this activity adopts that
                    // instance so the index and playback state come from the service; the adapter
                    // is pointed at it too. A different playlist in the service is left alone.
                    if (serviceList == null || serviceList.size() == 0) {
                        Radio77672.this.audioService.setPlaylist(Radio77672.this.playlist);
                        Radio77672.this.audioService.playerType = 3;
                        Radio77672.this.audioService.setAutoPlay(false);
                    } else {
                        if (Radio77672.this.playlist.isSamePlaylist(serviceList)) {
                            Radio77672.this.playlist = serviceList;
                            Radio77672.this.audioService.playerType = 3;
                            Radio77672.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio77672.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // An explicit AutoPlayTrack index from the launch intent wins over
                    // pendingAutoPlay. Both are cleared once used, so a later reconnect does not
                    // start playback again.
                    if( Radio77672.this.autoPlayTrackIndex >= 0) {
                        Radio77672.this.playTrack( Radio77672.this.autoPlayTrackIndex);
                        Radio77672.this.autoPlayTrackIndex = -1;
                        Radio77672.this.pendingAutoPlay = false;
                    } else if( Radio77672.this.pendingAutoPlay) {
                        Radio77672.this.playTrack(0);
                        Radio77672.this.pendingAutoPlay = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            Radio77672.this.audioServiceBound = false;
        }
    };
    /**
     * As soon as it connects, the cache service is pointed at audio_cache.dat and this screen's
     * own cache file is merged into it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio77672.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio77672.this.cacheServiceBound = true;
            Radio77672.this.audioCacheService.switchCache("audio_cache.dat");
            Radio77672.this.audioCacheService.loadAndMerge("Radio77672_cache.dat");
        }

        // Resets the bound flag and audioServiceHolder; audioCacheService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            Radio77672.this.cacheServiceBound = false;
            Radio77672.this.audioServiceHolder = null;
        }
    };
    /**
     * Each tick flips progressBlinkState and shows or hides the elapsed time, so the time blinks
     * while paused. Code that stops the timer sets the view VISIBLE, so the time does not stay
     * hidden.
     */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Radio77672.this.timeCurrentView != null) {
                if(Radio77672.this.progressBlinkState)
                    Radio77672.this.timeCurrentView.setVisibility(View.VISIBLE);
                else
                    Radio77672.this.timeCurrentView.setVisibility(View.INVISIBLE);

                Radio77672.this.progressBlinkState = !Radio77672.this.progressBlinkState;
            }
        }
    });
    /**
     * Reads the service position and writes it to the seek bar, when there is one, and to the time
     * text. It then reposts itself after 1000 ms while the service is still playing, so the loop
     * ends by itself once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio77672.this.audioService != null) {
                if (Radio77672.this.seekBar != null) {
                    final int position = Radio77672.this.audioService.getCurrentPosition();

                    if (position != -1) {
                        Radio77672.this.seekBar.setProgress(position);
                        Radio77672.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77672.this.seekBar.setProgress(position);
                        Radio77672.this.setTimeText("0:00");
                    }

                    if (Radio77672.this.audioService.isPlaying()) {
                        Radio77672.this.seekBar.postDelayed(Radio77672.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio77672.this.audioService.getCurrentPosition();

                    if (position != -1) {
                        Radio77672.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77672.this.setTimeText("0:00");
                    }

                    // Without a seek bar the next tick is posted on the time view instead.
                    if (Radio77672.this.audioService.isPlaying()) {
                        Radio77672.this.timeCurrentView.postDelayed(Radio77672.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheHelper audioServiceHolder;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True between onServiceConnected and onStop or a disconnect; bindRequested stops onStart from
     * binding twice while a bind is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private boolean progressBlinkState = false;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so posted runnables run where dialogs can be
     * shown.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track-info dialog; it is saved with the instance state and reapplied
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. A null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means dialog 3 is in progress, and it is saved
     * as a Parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose URL equals this value skips the status lookup in onPrepareDialog.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when Radio77672_PlaylistManager can expand the track list; it turns on saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the AutoPlayTrack extra, used by onServiceConnected or setupAdapter; -1
     * means none.
     */
    private int autoPlayTrackIndex = -1;
    private boolean retainedInstance;
    /**
     * Refresh item from the options menu; null until the menu is created, or when the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can attach it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }

        this.playTrack(listIndex);

        Radio77672.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id picks the action and the item id carries
     * the list index, which onContextItemSelected reads back. An invalid index, or no playlist,
     * adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if(playlist == null) {
            return;
        }

        if(!playlist.isValidIndex(itemId)) {
            return;
        }

        AudioItem item = playlist.getItem(itemId);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog and is offered only when the item exists.
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Groups 1 to 3 set the ringtone, notification and alarm sounds. The ringtone entry also
        // needs telephony, as reported by hasPhone.
        if(ringtoneAllowed && hasPhone()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Group 4 shares the row's formatted text.
        if(shareAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77672_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio77672.sharedActivityState.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the saved type and index resume
     * the ringtone flow; otherwise the pending pair is dropped. Every code, 50 included, is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingPermissionType != -1)
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionType);
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the indicators by view id. Play, pause and stop do nothing until
     * the service is bound.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        final int viewId = v.getId();
        if(viewId == R.id.play) {
            // Hands the whole playlist to the service before sending the play intent, so the
            // TRACK_INDEX extra refers to that list. The index is the playlist's current index, or
            // 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                final Intent player = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int extra = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                player.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", extra);
                player.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                this.startService(player);

                Radio77672.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if(viewId == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        }
        else if(viewId == R.id.prev) {
            // When the service is playing this playlist, the service moves the track. Otherwise
            // only the local current index moves and the list redraws to show it, without starting
            // playback.
            if (this.isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no mode set
            // it counts as OFF, so the first tap picks ONE_TRACK.
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the list index as item id. Groups 1 to 3 need
     * write-settings access on Android M and later: without it the system settings screen is
     * requested first, otherwise the storage permission is requested. A disallowed action breaks
     * out of the switch and still reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        final int itemId = item.getItemId();
        // -1 means no specific row, so the superclass handles the item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (!this.ringtoneAllowed)
                    break;
                if (this.canWriteSettings())
                    this.requestRingtonePermission(1, itemId);
                else
                    this.requestWriteSettingsPermission(1, itemId);

                return true;
            }
            case 2: {
                if (!this.notificationAllowed)
                    break;
                if (this.canWriteSettings())
                    this.requestRingtonePermission(2, itemId);
                else
                    this.requestWriteSettingsPermission(2, itemId);

                return true;
            }
            case 3: {
                if (!this.alarmAllowed)
                    break;
                if (this.canWriteSettings())
                    this.requestRingtonePermission(3, itemId);
                else
                    this.requestWriteSettingsPermission(3, itemId);

                return true;
            }
            case 4: {
                if (!this.shareAllowed)
                    break;
                // Builds a plain-text ACTION_SEND intent from the row's text. A missing playlist
                // or item shows an error toast and leaves intent null, so no activity is started.
                AudioItem audioItem = null;
                intent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null) {
                        String listeningTo = this.getListeningToText(audioItem);
                        if (listeningTo.length() == 0)
                            listeningTo = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.listenerArtId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);

                    return true;
                }

                break;
            }
            default: {
                // Groups not offered by onCreateItemContextMenu are matched here. Each returns
                // true whether or not it could act; unknown groups go to the superclass.
                switch (item.getGroupId()) {
                    // Resets the cached size of the row's URL to 0. If the row is the service's
                    // current track on this same playlist, playback is stopped first with autoplay
                    // off. The list redraws when something changed.
                    case 18: {
                        boolean playlistChanged = false;

                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();

                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getItemUrl(itemId), 0);
                                }

                                playlistChanged = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUrl(itemId), 0);

                                playlistChanged = true;
                            }

                            if (playlistChanged) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();

                                    return true;
                                }
                            }
                        }

                        return true;
                    }

                    // Downloads the row and plays it when done. The play intent carries the track
                    // index, playlist id, manager prefix, optional title, and a second
                    // PendingIntent that runs a manager load of Radio77672_playlist.json. Each
                    // PendingIntent gets a fresh code from RequestCodes.next().
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            // Live streams and non-downloadable items are skipped, still returning
                            // true.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final String audioTitle = audioItem.title;
                                intent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", itemId);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                                if (this.playlist != null)
                                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", this.playlist.playlistId);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio77672_PlaylistManager.getActionPrefix());
                                if (audioTitle != null && !audioTitle.isEmpty())
                                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", audioTitle);

                                final Intent loadIntent = Radio77672_PlaylistManager.createLoadIntent(this, "Radio77672_playlist.json");
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                final PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pending != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent is sent to AudioCacheService.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.url, false, true, pending);
                                    } else {
                                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pending);
                                        this.startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                    return true;
                                }

                                Radio77672.getEventName();
                                this.getActivityTitleForAnalytics();

                                return true;
                            }

                            return true;
                        }

                        return true;
                    }

                    // Cancels a download only when the cache service is bound; this group has no
                    // intent fallback.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);

                                return true;
                            }
                        }

                        return true;
                    }

                    // Queues a download without autoplay, through the bound service or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(audioItem.url);

                                    return true;
                                }

                                intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }

                            return true;
                        }

                        return true;
                    }

                    // Deletes the row's cached file through the bound service or through a DELETE
                    // intent.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(audioItem.url);

                                    return true;
                                }

                                intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                this.startService(intent);

                                return true;
                            }

                            return true;
                        }

                        return true;
                    }

                    // Groups 14 and 15 both play the row.
                    case 15:
                    case 14:
                        this.playTrack(itemId);

                        Radio77672.getEventName();
                        this.getActivityTitleForAnalytics();

                        return true;
                    // Pause and stop, groups 16 and 17, act only when the row is the service's
                    // current track on this playlist; for any other row they do nothing.
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(intent);

                                return true;
                            }

                            return true;
                        }

                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(intent);

                                return true;
                            }

                            return true;
                        }

                        return true;
                    // Stores the row and shows dialog 3, whose onPrepareDialog starts the info
                    // lookup.
                    case 6: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);

                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                this.pendingTrackItem = audioItem;
                                this.showDialog(3);
                            }
                        }

                        return true;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }

        return true;
    }

    /**
     * Sets up the controls, the list and the saved state, then obtains the playlist. A
     * non-expandable playlist is built at once from resources; otherwise it is requested from
     * Radio77672_PlaylistManager, whose broadcast later fills the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio77672_activity_title);

        // Inflates radio_controls into the music_controls stub; NO_ID keeps the inflated root's
        // own id.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button gets this activity as its click listener; a missing view is tolerated.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null)
        {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here and in playTrack without
        // a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; a value kept from before is not looked up again.
        if(this.listenerArtId == -1)
            this.listenerArtId = AppDefaults.getAppNameResId(this);

        boolean backgroundLoading = false;
        // On restore, a visible info dialog or an unfinished lookup counts as background loading,
        // which later makes loadPlaylist get 0 instead of the 24-hour limit.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            backgroundLoading = this.showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(this.pendingTrackItem != null)
                backgroundLoading = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back in statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not repeat the autoplay
        // request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, whether the playlist is expandable is decided from the track
        // type and file arrays.
        if(!Radio77672_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77672_track_types, R.array.Radio77672_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // 86400000 ms is 24 hours, sent as MAX_AGE_MILLISECS. It drops to 0 when the info
                // dialog was showing or a lookup was pending before recreation.
                long expireTimeMS;
                if(!this.showingTrackInfo && !backgroundLoading)
                    expireTimeMS = 86400000L;
                else
                    expireTimeMS = 0L;

                this.loadPlaylist(expireTimeMS);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio77672/radio_playlist_406940_260045_77672";

                expander = expander.withTrackResources(this,
                        R.array.Radio77672_track_files,
                        R.array.Radio77672_track_titles,
                        R.array.Radio77672_track_descriptions,
                        R.array.Radio77672_track_types
                );

                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = this.getClass().getName();

                this.playlist = expander.build();
                this.setupAdapter();
            }
        }
        else {
            // The manager is already busy. A fresh start recomputes the two flags while a
            // recreation keeps the restored ones, and the spinner is shown if an expansion is
            // running.
            if(savedInstanceState == null) {
                this.playlistIsExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio77672_track_types, R.array.Radio77672_track_files);
            }

            if(Radio77672_PlaylistManager.isExpanding(this))
                this.showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            this.lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Creates managed dialog 2, the track info view kept in trackInfoView for onPrepareDialog to
     * fill, and dialog 3, an indeterminate progress box. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Both ways of dismissing the dialog clear showingTrackInfo,
                                    // so the dialog is not restored after rotation.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Radio77672.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Radio77672.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .create()
                ;

                return dialog;
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        // Cancelling the progress box cancels the lookup and removes the dialog,
                        // so the next showDialog(3) builds it anew. With no running task nothing
                        // happens.
                        public void onCancel(DialogInterface dialog)
                        {
                            if(Radio77672.this.pendingTask != null) {
                                Radio77672.this.pendingTask.cancel(true);
                                Radio77672.this.pendingTask = null;

                                Radio77672.this.pendingTrackItem = null;

                                Radio77672.this.removeDialog(3);
                            }
                        }
                    }
                );

                return dialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items, then lets the superclass finish through its
     * three-argument form.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(Radio77672.this.shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so the spinner can be attached later; a spinner requested
        // before the menu existed is attached now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
                this.showRefreshAction();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any lookup and stops the blink timer. The service reference is dropped here, while
     * the unbind itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;

        if(this.progressTimer != null) {
            this.progressTimer.stop();
        }

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. done stays false for the shuffle items and for the repeat items
     * when there is no playlist, so the superclass also sees them and decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean done = false;

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                done = true;
                break;
            }

            // Saves the scroll position before asking the manager to rebuild the list.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();

                Radio77672.getEventName();
                this.getActivityTitleForAnalytics();

                done = true;
                break;
            }

            // With a current service track, the text is the now-playing line plus the URL when
            // shouldShareUrl allows: a title T and URL U give the listening_to text for T, a
            // space, then U. Otherwise the playlist's current item is formatted, and an empty
            // result falls back to the app name.
            case R.id.share: {
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.url;
                    }
                } else if (this.playlist != null) {
                    int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        listeningTo = this.getListeningToText(audioItem);
                    }
                }

                if (listeningTo.length() == 0)
                    listeningTo = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.listenerArtId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(shareIntent);

                done = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                done = true;
                break;
            }

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                done = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else
                    done = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else
                    done = false;
                break;

            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                else
                    done = false;
                break;
        }

        if(!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and clears retainedInstance, which
     * onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.saveListState();

        this.retainedInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the sections from the trackInfo
     * fields; for 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                // Skipped unless the dialog is meant to be shown and onCreateDialog has inflated
                // its view.
                if(!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A null or empty title falls back to track_has_no_title.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                TextView text;

                // Each section (artist, album, year, the trackInfoShoutcast text and the
                // description) is shown with its heading and line when its text is non-empty, and
                // hidden with GONE otherwise.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description is laid out.
                        // trackInfoScrollY holds the value saved across recreation, or 0 for a new
                        // dialog.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio77672.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                break;
            }

            case 3: {
                AudioItem audioItem = this.pendingTrackItem;
                // With no item, failure is reported through a posted runnable instead of showing
                // info.
                if(audioItem == null) {
                    if(this.handler != null) {
                        this.handler.post(new UnableToGetTrackInfoRunnable(this));
                    }

                    break;
                }

                // Live streams fetch their status with StreamStatusTask unless the URL equals
                // lastBadHtml; in that case the info is shown with StreamInfo.empty().
                if(audioItem.type.isLiveStream()) {
                    if(this.isNewHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;

                        final AudioItem trackItem = audioItem;

                        StreamStatusTask pendingAsyncTask = new StreamStatusTask(new Radio77672TrackInfoResultListener(this, trackItem));
                        this.pendingTask = pendingAsyncTask;
                        pendingAsyncTask.execute(audioItem.url);
                    }
                    else
                        this.showTrackInfo(audioItem, StreamInfo.empty());
                }
                else {
                    this.pendingTrackItem = audioItem;

                    final AudioItem trackItem = audioItem;

                    InfoCallback listener = new ShowTrackInfoCallback(this, trackItem);

                    // Bundled assets are opened as a file descriptor for AssetInfoTask. The
                    // playlist folder is prefixed when set, so folder radio and URL a.mp3 open
                    // radio/a.mp3.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask pendingAsyncTask = new AssetInfoTask(listener);
                        this.pendingTask = pendingAsyncTask;

                        AssetFileDescriptor afd;
                        try {
                            String trackPath = trackItem.url;

                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !assetFolder.equals(""))
                                trackPath = assetFolder + "/" + trackPath;

                            afd = this.getAssets().openFd(trackPath);

                            pendingAsyncTask.execute(afd);
                        } catch (IOException e){
                            e.printStackTrace();

                            this.pendingTask = null;
                            this.pendingTrackItem = null;

                            if(this.handler != null) {
                                this.handler.post(new Radio77672ShowTrackInfoRunnable(this, trackItem));
                            }
                        }

                        break;
                    }

                    // Other items are probed by URL with StreamInfoTask.
                    StreamInfoTask pendingAsyncTask = new StreamInfoTask(listener);
                    this.pendingTask = pendingAsyncTask;
                    pendingAsyncTask.execute(audioItem.url);
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4, the values getRingtoneTypeName
     * accepts; a denial or an empty result does nothing. The pending pair is cleared in every
     * case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionType, 1);
                }

                break;
            }

            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionType, 2);
                }

                break;
            }

            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionType, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's last status: EXPANDED starts another
     * expansion and SAVED reloads the file with the 24-hour limit. Other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistIsExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio77672_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
     * dialog shows, so the dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        if(this.pendingTrackItem != null)
        {
            saveInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        saveInstanceState.putString("LastBad7Html", this.lastBadHtml);

        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

        saveInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player mode, binds to AudioService, and registers the three local receivers. Each
     * registration is guarded by a null field, so repeated onStart calls do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerMode(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if(!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            stateFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            stateFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            stateFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once in case the service is already connected; the refresh returns early
        // when it is not.
        this.refreshPlaybackState();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, and unregisters and nulls the receivers so onStart registers fresh
     * ones. Clearing trackTitleView and seekBar makes the next refresh look them up and set the
     * title again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistIsExpandable) {
            if(!Radio77672_PlaylistManager.isSaving(this))
                this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 means none, so only the text color changes; otherwise the control bar takes
     * the swatch as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the recycler, the music_controls stub and the ad layout that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Formats a row for sharing: the title, then album, genre and year in parentheses joined by
     * commas, then the URL when shouldShareUrl allows. For example, title Song, album A, year 1999
     * and no genre give Song (A, 1999). Without a title the URL alone is used. The result always
     * passes through the listening_to format, so a null item still yields that format with an
     * empty argument.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if(item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String genre = item.genre;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasGenre || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasGenre)
                            name += ", " + genre;
                        if (hasYear)
                            name += ", " + year;
                    } else if (hasGenre) {
                        name += genre;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                if (item.shouldShareUrl())
                    listeningTo = ((name.length() > 0) ? name + " " : name) + item.url;
                else
                    listeningTo = name;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }

        listeningTo = this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL passes.
     */
    private boolean isNewHtml(String content) {
        return content != null && !content.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service turns the name into a path
     * before the file is checked.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A textColor of -1 means the primary text color of the toolbar theme; if that theme is
     * missing, toolbarColorSource keeps its previous value. The play, pause and stop icons and the
     * title and time texts then take the source color.
     */
    private void applyToolbarColor(int textColor) {
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                this.toolbarColorSource = textColor;
            }
        }
        else {
            this.toolbarColorSource = textColor;
        }

        // The tint defaults to the source color unless the toolbar theme provides one.
        this.toolbarColorTint = this.toolbarColorSource;

        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarColorTint = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColorSource);
        }

        final ImageView playActionView = (ImageView)this.findViewById(R.id.play);
        if(playActionView != null)
            playActionView.setColorFilter(this.toolbarColorSource, PorterDuff.Mode.SRC_IN);

        final ImageView pauseActionView = (ImageView)this.findViewById(R.id.pause);
        if(pauseActionView != null)
            pauseActionView.setColorFilter(this.toolbarColorSource, PorterDuff.Mode.SRC_IN);

        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.toolbarColorSource);
        }

        final TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.toolbarColorSource);
        }

        final ImageView stopActionView = (ImageView)this.findViewById(R.id.stop);
        if(stopActionView != null)
            stopActionView.setColorFilter(this.toolbarColorSource, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must translate menu group 3 to type 4 first.
     */
    private String getRingtoneTypeName(int type) {
        final int key;
        switch(type) {
            case 1: {
                key = R.string.ringtone;
                break;
            }

            case 2: {
                key = R.string.notification_sound;
                break;
            }

            case 4: {
                key = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(key);
    }

    /**
     * Reports a phone when no TelephonyManager is available or when its phone type is anything but
     * PHONE_TYPE_NONE; only a device that reports no phone type counts as phoneless.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    /**
     * Before Android M there is no separate write-settings grant, so access is treated as held.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending type and index, then asks the user. OK opens the system write-settings
     * screen for this app's package with request code 50; the other button or a cancel drops the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int listIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionType = listIndex;

        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                Radio77672.this.startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                Radio77672.this.pendingRequestCode = -1;
                                Radio77672.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio77672.this.pendingRequestCode = -1;
                        Radio77672.this.pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Continues once settings can be written. If storage permission is already granted, the sound
     * is set at once, with type 3 mapped to 4, and the pending pair is cleared. Otherwise
     * WRITE_EXTERNAL_STORAGE is requested with the ringtone type as request code, after a
     * rationale dialog when the system suggests one.
     */
    private void requestRingtonePermission(final int ringtoneType, final int listIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionType = listIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why storage access is needed before asking for it.
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the ringtone type, so
                                        // onRequestPermissionsResult can map it.
                                        ActivityCompat.requestPermissions(
                                                Radio77672.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio77672.this.pendingRequestCode
                                        );
                                        break;
                                    }

                                    default: {
                                        Radio77672.this.pendingRequestCode = -1;
                                        Radio77672.this.pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio77672.this.pendingRequestCode = -1;
                                Radio77672.this.pendingPermissionType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            switch(ringtoneType) {
                case 1: {
                    this.setAsRingtone(listIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(listIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(listIndex, 4);
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showPermissionDialog(final String permissionRequest, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a phone exists when type 1 is asked;
     * each failure shows its own toast. On success the item, the playlist folder and the type go
     * to SetRingtoneService.
     */
    private void setAsRingtone(final int listIndex, final int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(extState))
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if(this.playlist != null) {
            AudioItem audioItem = null;

            if (this.playlist.isValidIndex(listIndex)) {
                audioItem = this.playlist.getItem(listIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists REPEAT_MODE with
     * commit, which writes synchronously. The toast is skipped when the message is null or empty,
     * as the menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if(this.playlist != null)
            this.playlist.repeatMode = mode;

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            this.showToast(toastMessage);
    }

    /**
     * Prefers the local playlist's order, then the service's, then SEQUENTIAL; order starts null,
     * so this branch always runs.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;

        if(order == null) {
            if (this.playlist != null)
                order = this.playlist.playlistOrder;
            else if (this.audioService != null)
                order = this.audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be a different
     * object, then persists PLAYLIST_MODE.
     */
    private void setPlaylistMode(final Playlist.PlaylistOrder order, String toastMessage) {
        if(this.playlist != null)
            this.playlist.playlistOrder = order;

        Playlist serviceList = null;
        if(this.audioService != null)
            serviceList = this.audioService.getPlaylist();
        if(serviceList != null)
            serviceList.playlistOrder = order;

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            this.showToast(toastMessage);
    }

    /**
     * Creates one short toast on first use and changes its text on later calls.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Creates the PlaylistAdapter or repoints it, scrolls to the position saved by saveListState
     * (0 if none), and then serves a pending autoplay. Autoplay starts only when the service is
     * stopped, or paused on a different playlist, so a track already playing here is not
     * restarted; the request is cleared either way.
     */
    private void setupAdapter() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77672));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch))
                    this.playTrack(this.autoPlayTrackIndex);

                this.autoPlayTrackIndex = -1;
            } else if(this.pendingAutoPlay) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch))
                    this.playTrack(0);
            }
            else
                return;

            this.pendingAutoPlay = false;
        }
    }

    /**
     * The time view is looked up on first use because the controls come from a ViewStub.
     */
    private void setTimeText(String time) {
        if(this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the index current, reads the row through the adapter, and when the row exists and the
     * service is known, gives the service the playlist and a play intent for that index. Clearing
     * trackTitleView lets refreshPlaybackState write the new title; when the service is not bound,
     * the same intent is used to bind again.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            final Intent player = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            player.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);

            this.startService(player);

            this.trackTitleView = null;

            if(!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(player, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                this.refreshPlaybackState();
        }
    }

    /**
     * Saves the first fully visible row, which becomes 0 when the layout manager returns -1
     * because none is, together with the playlist's playback state and current index, using
     * commit.
     */
    private void saveListState() {
        if(this.layoutManager == null) {
            return;
        }

        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1)
            index = 0;

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", index);

                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Stores the text as statusText for saving, even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is known and its playlist is the same playlist as this one; this
     * check keeps the controls from showing another screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Puts a playlist built from the path and settings, without track arrays, into the manager's
     * shared slot. It then sends an EXPAND request with the resource array ids and the file name
     * and asks the manager to save afterwards. The spinner is hidden again by PLAYLIST_EXPANDED,
     * an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77672_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio77672/radio_playlist_406940_260045_77672";

        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Radio77672_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77672_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77672_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77672_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77672_track_types);

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77672_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshAction();
    }

    /**
     * Asks the manager to read Radio77672_playlist.json with the given maximum age; the reply is
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expireTimeMS) {
        final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.action.LOAD", null, this, Radio77672_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77672_playlist.json");

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMS);

        this.startService(intent);
    }

    /**
     * The playlist is handed over through the manager's shared slot, so it must be set before the
     * SAVE request is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.action.SAVE", null, this, Radio77672_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77672_playlist.json");

        Radio77672_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Attaches the spinner to the refresh item, or remembers the request until onCreateOptionsMenu
     * supplies the item.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);

            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. With a current track it sets the title if
     * the view was cleared, shows the position or 0:00, and starts the one-second update loop
     * while playing. The play and pause buttons then follow isPlaying.
     */
    private void refreshPlaybackState() {
        if(this.audioService == null) {
            return;
        }

        if(!this.isPlayingThisPlaylist()) {
            return;
        }

        if(this.audioService.hasCurrentTrack()) {
            if(this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            final int position = this.audioService.getCurrentPosition();

            this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
            }
        }
        else {
            this.setTimeText("0:00");
        }

        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    // Keeps the service's playlist in step with a newly loaded one, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new list.
        if(this.audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = this.audioService.getPlaylist();
        if(serviceList != null) {

            // When the service holds a different object, the new list inherits the current track
            // only if it is the same playlist. The service's own index is kept while it still
            // points at the service's current item; otherwise that item is looked up in the new
            // list by identity, then by URL. Example: index 4 matching getCurrentItem gives 4; a
            // mismatch with the item found at row 7 by URL gives 7. An invalid result leaves the
            // new index unchanged.
            if(!serviceList.isSameInstance((Object) this.playlist)) {
                if(!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = serviceList.getCurrentIndex();
                if(index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null) {
                        index = newPlaylist.indexOf(current);
                        if(index == -1)
                            index = newPlaylist.indexOfUrl(current.url);
                    }
                    else {
                        index = -1;
                    }
                }

                if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The playback state is copied whenever the service had a playlist, before the service
            // is given the new one.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }

        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * Called by the lookup callbacks. It clears the pending state at once and posts the dialog
     * work to the main thread, where artist, album and year are blanked and the scroll is reset
     * before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio77672.this.removeDialog(3);

                    // StreamInfo.empty() is compared by identity, so only that shared instance, or
                    // null, means no stream info.
                    if(streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio77672.this.trackInfoTitle = audioItem.title;
                        Radio77672.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String line = System.getProperty("line.separator");

                        Radio77672.this.trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? audioItem.title + line + line + streamInfo.getSongTitle() : audioItem.title;

                        // A non-zero status picks metadata_status_online. The song title, when
                        // present, follows the item title after a blank line, and each metadata
                        // line ends with the platform line separator.
                        String description = Radio77672.this.getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        description += Radio77672.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line;
                        description += Radio77672.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line;
                        description += Radio77672.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line;
                        description += Radio77672.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        Radio77672.this.trackInfoShoutcast = description;
                    }

                    Radio77672.this.trackInfoArtist = "";
                    Radio77672.this.trackInfoAlbum = "";
                    Radio77672.this.trackInfoYear = "";
                    Radio77672.this.trackInfoDescription = audioItem.description;
                    Radio77672.this.trackInfoScrollY = 0;
                    Radio77672.this.showingTrackInfo = true;
                    Radio77672.this.showDialog(2);

                    Radio77672.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * The pause button shows and play hides only when the caller asks for pause and the service is
     * on this playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if(showPause && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        else {
            showPause = false;
        }

        if(this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null)
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * Receives SetRingtoneService outcomes; both actions are accepted without further handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the current one, is synced
     * to the service and bound to the adapter; a missing file starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it has none or is on the same playlist as the old one.
                final boolean shouldPlay = Radio77672.this.audioService != null && (Radio77672.this.audioService.getPlaylist() == null || Radio77672.this.audioService.getPlaylist().isSamePlaylist(Radio77672.this.playlist));
                // The user's repeat mode and order survive the reload because they are copied onto
                // the loaded list.
                final Playlist.RepeatMode oldRepeatMode = Radio77672.this.playlist != null ? Radio77672.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder oldPlaylistMode = Radio77672.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio77672_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio77672.this.playlist = loadedPlaylist;
                    Radio77672.this.playlist.repeatMode = oldRepeatMode;
                    Radio77672.this.playlist.playlistOrder = oldPlaylistMode;

                    // The reloaded list is synced, shown and saved so the file stays current;
                    // afterwards the controls are refreshed and the blink resumes when the service
                    // is paused on this playlist.
                    Radio77672.this.syncServicePlaylist(Radio77672.this.playlist);

                    Radio77672.this.setupAdapter();

                    Radio77672.this.savePlaylist();

                    if(shouldPlay) {
                        Radio77672.this.audioService.setPlaylist(Radio77672.this.playlist);
                        Radio77672.this.audioService.playerType = 3;
                    }

                    Radio77672.this.refreshPlaybackState();

                    if( Radio77672.this.audioService != null) {
                        if(Radio77672.this.isPlayingThisPlaylist()) {
                            if (Radio77672.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Radio77672.this.progressTimer != null) {
                                    Radio77672.this.progressTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from scratch; expandPlaylist also
                // shows the spinner.
                Radio77672.this.expandPlaylist();
            }
            else if("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for PLAYLIST_LOADED but without saving, since the manager
                // was asked to save after expanding. The spinner hides even when no list came
                // back.
                final boolean shouldPlay = Radio77672.this.audioService != null && (Radio77672.this.audioService.getPlaylist() == null || Radio77672.this.audioService.getPlaylist().isSamePlaylist(Radio77672.this.playlist));
                final Playlist.RepeatMode oldRepeatMode = Radio77672.this.playlist != null ? Radio77672.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder oldPlaylistMode = Radio77672.this.getPlaylistMode();

                Playlist intentPlaylist = Radio77672_PlaylistManager.getLoadedPlaylist();
                if (intentPlaylist != null) {
                    Radio77672.this.playlist = intentPlaylist;
                    Radio77672.this.playlist.repeatMode = oldRepeatMode;
                    Radio77672.this.playlist.playlistOrder = oldPlaylistMode;

                    Radio77672.this.syncServicePlaylist(Radio77672.this.playlist);

                    Radio77672.this.setupAdapter();

                    if (shouldPlay) {
                        Radio77672.this.audioService.setPlaylist(Radio77672.this.playlist);
                        Radio77672.this.audioService.playerType = 3;
                    }
                }

                Radio77672.this.hideRefreshAction();
            }
            else if("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("net.mivorio.dev260045.app406940.Radio77672.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING changes the screen, by hiding the spinner.
                final String status = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING: {
                            Radio77672.this.hideRefreshAction();

                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls and drops them all while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio77672.this.isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name an AudioService.PlaybackState constant; valueOf throws on a
                // missing or unknown name.
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the position and buttons, ends the blink with the time
                    // visible, and blanks a real title while leaving the no_track text alone.
                    case Stopped: {
                        if (Radio77672.this.seekBar == null)
                            Radio77672.this.seekBar = (SeekBar) Radio77672.this.findViewById(R.id.seekbar);

                        if (Radio77672.this.seekBar != null) {
                            Radio77672.this.seekBar.setProgress(0);
                        }

                        Radio77672.this.setTimeText("0:00");
                        Radio77672.this.updatePlayPauseButtons(false);

                        if (Radio77672.this.progressTimer != null && Radio77672.this.timeCurrentView != null) {
                            Radio77672.this.progressTimer.stop();

                            Radio77672.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio77672.this.statusText != null && !Radio77672.this.statusText.equals(Radio77672.this.getString(R.string.no_track))) {
                            Radio77672.this.setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the new now-playing text and the pause button early, and
                    // resets the position to 0:00.
                    case Preparing: {
                        if (Radio77672.this.audioService != null) {
                            Radio77672.this.setTrackTitle(Radio77672.this.audioService.getNowPlayingText());
                        }

                        Radio77672.this.updatePlayPauseButtons(true);

                        if (Radio77672.this.progressTimer != null && Radio77672.this.timeCurrentView != null) {
                            Radio77672.this.progressTimer.stop();

                            Radio77672.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio77672.this.seekBar != null) {
                            Radio77672.this.seekBar.setProgress(0);
                        }

                        Radio77672.this.setTimeText("0:00");
                        break;
                    }

                    // Playing restarts the position loop through refreshPlaybackState and stops
                    // the blink.
                    case Playing: {
                        Radio77672.this.refreshPlaybackState();
                        Radio77672.this.updatePlayPauseButtons(true);

                        if (Radio77672.this.progressTimer != null && Radio77672.this.timeCurrentView != null) {
                            Radio77672.this.progressTimer.stop();

                            Radio77672.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        Radio77672.this.updatePlayPauseButtons(false);

                        if (Radio77672.this.progressTimer != null) {
                            Radio77672.this.progressTimer.start();
                        }

                        break;
                    }
                }

                // The list redraws after each state change so the rows can reflect the new state.
                final RecyclerView.Adapter adapter = Radio77672.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio77672.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    Radio77672.this.seekBar.setProgress(seekPosition);
                    Radio77672.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    Radio77672.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped with a real title already showing, new
                // text blanks the title instead.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = Radio77672.this.getString(R.string.no_track);
                else {
                    if (Radio77672.this.audioService != null && Radio77672.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio77672.this.statusText != null && !Radio77672.this.statusText.equals(Radio77672.this.getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                Radio77672.this.setTrackTitle(nowPlayingText);
            }
            else if("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                final String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (message != null)
                    Radio77672.this.setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. activity must be set before
     * execute, since doInBackground reads it without a null check. The result is true when any
     * record changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77672 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // When isStorageAvailable returns false, hasCacheFile below is always false, so
                // downloaded records are marked not downloaded.
                final boolean removeUnplayed = CachePrefs.isStorageAvailable();
                final boolean populateQueue = CachePrefs.isDownloadAllowed();

                if(this.activity.audioService != null) {
                    boolean playlistsMatch = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // nowPlaying is the service's current item only when the playlists match;
                    // otherwise AudioItem.empty() is compared instead.
                    final AudioItem nowPlaying = playlistsMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked on each row, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0, count = this.activity.playlist.size(); index < count && !this.isCancelled(); ++index) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        final String uri = audioItem.url;
                        final boolean isCurrent = audioItem.isSameTrack(nowPlaying);

                        if (this.activity.audioCacheService.isCached(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A record flagged downloaded whose file is gone is unflagged. A
                            // DOWNLOADED state without the flag is flagged when the file exists,
                            // and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean hasCacheFile = removeUnplayed && this.activity.cacheFileExists(cacheItem.filePath);

                                if (!hasCacheFile) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCacheFile = removeUnplayed && this.activity.cacheFileExists(cacheItem.filePath);

                                if (hasCacheFile) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED downloadable, non-live rows are queued again when downloads
                            // are allowed. PLAYING or STREAMING on a row that is not the current
                            // one becomes STOPPED.
                            if (populateQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    this.activity.audioCacheService.queueDownload(audioItem.url);
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistsMatch || !isCurrent) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // The current row then takes STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves it as set above.
                        if (playlistsMatch && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming())
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled. The index is
                    // increased before each continue because continue skips the increment at the
                    // end of the while body.
                    int index = 0;
                    int count = this.activity.playlist.size();

                    while(index < count && !this.isCancelled()) {
                        final AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            ++index;
                            continue;
                        }

                        final String uri = audioItem.url;

                        if (this.activity.audioCacheService.isCached(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasCacheFile = removeUnplayed && this.activity.cacheFileExists(cacheItem.filePath);

                                if (hasCacheFile) {
                                    ++index;
                                    continue;
                                }

                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCacheFile = removeUnplayed && this.activity.cacheFileExists(cacheItem.filePath);

                                if (hasCacheFile) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                ++index;
                                continue;
                            }

                            changed = true;
                        }

                        ++index;
                    }
                }
            }
            else if(this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;

            // Redraws only when the task was not cancelled and something changed.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }
}
