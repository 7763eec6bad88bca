/*
 * Shows a radio-style list of audio tracks and drives their playback through a bound AudioService,
 * keeping the list, buttons, title and elapsed time in step with it. The playlist is either built
 * at once from the track resource arrays or, when those arrays call for expansion, obtained from
 * Radio77659_PlaylistManager, which loads, expands and saves it in Radio77659_playlist.json and
 * answers through local broadcasts. The playlist field is shared with the service: on connection
 * the activity either hands its list over or adopts the service's equal instance, and every play
 * request sends it again. onCreate builds or requests the list, onStart binds the service and
 * registers three local receivers, and onStop saves an expandable list, unbinds and unregisters
 * them. Context-menu actions cover playing, track info, downloads and cache entries, sharing, and
 * setting a track as ringtone, notification or alarm sound once the needed permissions are in
 * place.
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
 * Displays a list of audio tracks to be played by AudioService.
 * <p>
 * This activity binds to AudioService. The tracks are held in a Playlist built
 * from the track arrays in the resources. If the playlist is expandable, it is
 * loaded, expanded and saved through Radio77659_PlaylistManager.
 * <p>
 * A BroadcastReceiver updates the UI when the playback state changes.
 */
public class Radio77659 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Vertical scroll offset of the track-info dialog's description; read from the ScrollView in
     * onSaveInstanceState and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track-info dialog (id 2). showTrackInfo fills them and
     * onSaveInstanceState stores each one, so the dialog can be refilled after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved under
     * "GettingTrackInfo" only while non-null, which lets onCreate tell that a fetch was in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind the progress dialog; it is cancelled when that dialog is cancelled
     * and in onDestroy, and reset to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml with a live stream's url: a differing url starts a new
     * StreamStatusTask, an equal one shows the stored info at once. It is kept across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * List of tracks; its adapter is created by updateList and later only given a new playlist,
     * never replaced.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour last reported by onToolbarSwatchReady and applied to the controls layout.
     */
    private int toolbarColor;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; most code
     * null-checks it because a bind may still be pending.
     */
    private AudioService audioService;
    /**
     * Each receiver field also acts as a registration flag: onStart registers only when it is null
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection; the context-menu handlers fall back to starting AudioCacheService
     * with an intent whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with files and playback state; onStop cancels
     * it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True when the track resource arrays need the playlist manager; it decides whether onStop
     * saves the list and whether onRestart reloads or expands it, and it survives recreation in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both playlist and service are ready;
     * onServiceConnected and updateList consume it and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Refresh menu item, or null before the menu exists or when the menu has no refresh entry;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it later; it is also kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set for expandable playlists only.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's equal instance in
     * onServiceConnected or by the manager's loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheHelper pendingLoader;
    /**
     * Looked up lazily by resetProgress and set to null in onStop, so the progress code keeps a
     * branch for a missing seek bar.
     */
    private SeekBar seekBar;
    /**
     * Cached views found on first use by setTimeText and setTrackTitle; trackTitleView is also set
     * to null by playTrack and onStop so the next update fetches it again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Found in onCreate, or later by updatePlayButtons; exactly one of play and pause is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starting colours for the control icons until applyToolbarColor replaces them.
     */
    private int iconColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * bindRequested stops onStart from issuing a second bindService while a bind is outstanding;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with these
     * starting values only the share entry appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from other threads (track-info results,
     * errors) run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Each tick of the BlinkTimer shows or hides the elapsed-time text, producing the blinking
     * used while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily, so a tick before the first setTimeText does
            // nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the position display once per second while AudioService is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while a service reference exists; it is first posted by updatePlaybackUi
            // and then reposts itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then reads "0:00"
                    // while the seek bar still receives the raw -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is scheduled one second later only while playing, so pausing
                    // or stopping ends the loop; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated and the next tick is posted
                    // through the time view instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Last title passed to setTrackTitle; it is saved and restored, and compared with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * -1 means unset; onCreate fills it from AppDefaults and it feeds the app-name fallback used
     * when shared text would be empty.
     */
    private int themeColor = -1;
    /**
     * Pending ringtone request: permissionRequestCode holds the menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingRingtoneType holds the track index, both -1 when nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Builds "title (artist, album, year)" leaving out empty parts and then wraps it in the
     * listening_to string. Example: title "Morning", empty artist, album "Live", year "1999" gives
     * "Morning (Live, 1999)"; title only gives "Morning".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so no empty "()" appears.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // The url is appended after a space when the item asks for it, but only on this
                // titled path.
                if (item.shouldShareUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                // Without a title the url alone is used and the share flag is not consulted.
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        // A null item or empty text still yields the listening_to wording, formatted with an empty
        // string.
        return getString(R.string.listening_to, nowPlayingText);
    }
    /**
     * Links this screen to the AudioService once binding completes, then settles which playlist
     * instance both sides use and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service only through serviceReference.get(), which can yield
            // null, hence the null checks that follow.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Called before the playlist hand-over below; it does nothing unless the service
            // already plays an equal playlist.
            updatePlaybackUi();
            // A service left paused on this playlist gets the blinking time display back.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this list without starting
                // playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // An equal playlist in the service is adopted instance and all, so the current
                    // index and state shown here are the service's own; a different playlist is
                    // left untouched until a track is played from this list.
                    boolean sameOrder = playlist.isSamePlaylist(audioPlaylist);
                    if (sameOrder) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track index from the launching intent wins over the generic pending flag; each
                // is used once and then cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects it first switches to the shared audio_cache.dat store and
     * then merges this screen's Radio77659_cache.dat entries into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and the pending loader.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Chooses the playlist order by precedence: the PLAYLIST_MODE preference, then the activity's
     * playlist, then the service's playlist, then SEQUENTIAL. The preference holds an enum name
     * written by setPlaylistMode, and Enum.valueOf throws for a name matching no constant.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) order = Playlist.PlaylistOrder.valueOf(savedOrder);
        if (order == null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            } else if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            return Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Asks the playlist manager service to load Radio77659_playlist.json with the given maximum
     * age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long max_age) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.action.LOAD", null, this, Radio77659_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77659_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the track index and its
     * group id names the action that onContextItemSelected dispatches on (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Out-of-range rows get no entries at all; a row whose item is null gets a generic header
        // and no track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since hasPhoneService rejects devices
            // whose phone type is NONE.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77659_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If writing is
     * now allowed the pending ringtone request resumes with the stored group and track index;
     * otherwise both pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play sends the activity's playlist to the service first and then a play intent for
            // the playlist's current index, or index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // just move the local cursor and redraw the list without playing anything.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the same precedence as
            // getShuffleMode to read the present state.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
            // repeating_all_songs toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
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
            }
        }
    }

    /**
     * Dispatches a context-menu selection by group id, with the item id carrying the track index.
     * Groups that break out of the switch reach the final return true, so the selection is
     * consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no track index, so the base class handles it.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int index = item.getItemId();
        AudioItem audioItem;
        boolean handled = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 14:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Setting a sound needs two grants: write access to system settings first, then
            // external storage via setRingtoneWithPermission; without the first,
            // requestWriteSettings stores the request and asks for it.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            // Share builds text from the chosen row, not from what is playing, and sends it as
            // plain text through ACTION_SEND.
            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Track info stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for dialog 3.
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; other rows fall to the final return true with no effect.
            case 16: // Pause
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                break;
            // Resets the cached size of the row's url to 0, first stopping playback if the row is
            // the service's current track; the list is redrawn only when something was handled and
            // an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(index), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Download-and-play wraps a play intent for this track in a PendingIntent for the
            // cache service to fire once the download finishes. A second PendingIntent carries a
            // load intent for the playlist file so the service can rebuild the playlist, and each
            // PendingIntent gets its own request code from RequestCodes.next().
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams qualify; others fall to
                    // the final return true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", list.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio77659_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadDataIntent = Radio77659_PlaylistManager.createLoadIntent(this, "Radio77659_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadDataIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise AudioCacheService is started with the DOWNLOAD action and the
                        // same autoplay PendingIntent.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download without playback: queued on the bound cache service, or sent as a DOWNLOAD
            // intent with autoplay false.
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback for
            // it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Deletes the cached file for the row's url, through the bound service or a DELETE
            // intent.
            case 19: // Delete file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the playback controls, wires the buttons, prepares the list,
     * restores saved state, and then either builds the playlist or leaves that to the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77659_activity_title);
        // The stub receives the radio controls layout; inflating with id -1 (View.NO_ID) keeps the
        // inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);    // Playback controls
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // RecyclerView layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) themeColor = AppDefaults.getAppNameResId(this);

        // Set when the saved state held an item whose info was still being fetched.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity never starts the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the playlist manager is loading or expanding, an expandable list is loaded from
        // its file and any other list is built straight from the resource arrays.
        if (!Radio77659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77659_track_types, R.array.Radio77659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved file up to one day old (86,400,000 ms), but passes 0
                // when a track-info dialog or fetch is being restored.
                long delay = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(delay);
            } else {
                // Non-expandable lists are built at once from the four track resource arrays, with
                // the saved shuffle order, repeat off and the class name as playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77659/radio_playlist_406940_260045_77659";
                Playlist.PlaylistExpander expander =
                        builder.withTrackResources(this, R.array.Radio77659_track_files, R.array.Radio77659_track_titles, R.array.Radio77659_track_descriptions, R.array.Radio77659_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistOrder = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            // While the manager is busy only the flags are set on a fresh start, since recreation
            // restored them already; the result will arrive by broadcast.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77659_track_types, R.array.Radio77659_track_files);
            if (Radio77659_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        // Records the current display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 2, the track-info alert, and dialog 3, the indeterminate progress dialog
     * shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Create the dialog to be presented as an Alert
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo so a later recreation does
                            // not show the dialog again.
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and removes the
                                // dialog, so the next showDialog(3) builds a new one; with no task
                                // running the cancel only dismisses it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu: share is forced into the toolbar with its icon, and refresh stays
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed begins animating now.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels a running info fetch, stops blinking and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle entries leave handled false, so the base class also sees
     * them through the final call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the base class gets the item.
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
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first stores the list position, then asks the manager to rebuild and expand
            // the playlist.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share intent
                message = "";
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the current item's url when allowed; otherwise it uses the
                // local current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback info each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. This runs each
     * time a dialog is shown, including when the system shows it again after recreation, so a
     * pending fetch restarts then.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;
                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        // A missing title is replaced by the track_has_no_title text; every other
                        // field hides its heading, divider and text when empty.
                        if (tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (artist != null) artist.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (album != null) album.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (year != null) year.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling earlier would have no content height to scroll within.
                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (description != null) description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied into a local so the posted runnables and tasks keep this item even if
                // trackInfoItem changes.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams query stream status only when the url differs from lastHtml;
                    // otherwise the info is shown at once through a posted runnable.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            infoTask = new StreamStatusTask(new Radio77659ResultListener(this, audioItem));
                            infoTask.execute(new String[]{audioItem.url});
                        } else
                            if (handler != null) handler.post(new Radio77659ShowInfoRunnable(this, audioItem));
                    } else {
                        trackInfoItem = audioItem;
                        InfoCallback receiver = new Radio77659InfoCallback(this, audioItem);
                        // A bundled asset is read through a file descriptor whose path is prefixed
                        // with the playlist folder when one is set. Example: folder "radio" and
                        // url "a.mp3" open "radio/a.mp3".
                        if (audioItem.isLocalAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            infoTask = assetInfoTask;
                            try {
                                String assetFileName = audioItem.url;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath))
                                    assetFileName = assetPath + "/" + assetFileName;
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Radio77659ErrorRunnable(this));
                            }
                        } else {
                            // Any other item is examined from its url by a StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else if (handler != null) handler.post(new Radio77659ErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed to requestPermissions; on a grant
     * pendingRingtoneType, which holds the track index, goes to setRingtone with the matching
     * ringtone type. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On returning to an expandable list the manager's last status decides: EXPANDED triggers a
     * fresh expansion and SAVED a reload accepting a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info and refresh state read back in onCreate. The scroll offset is read
     * from the live dialog only while it is showing, and the pending item only while a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, registers the three local receivers, and brings the
     * controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3, the same type every play
            // request here sends.
            Intent i = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Specify the actions to receive with the receiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            // Specify the actions to receive with the receiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // Specify the actions to receive with the receiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds, unregisters the receivers and
     * stops the refresh animation. Cached title and seek bar views are dropped so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable list is saved on stop unless the manager is saving or expanding.
            if (!Radio77659_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the controls background alone; the text colour is always passed on for
     * the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist instance goes through the manager's static setCurrentPlaylist rather than the
     * intent; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.action.SAVE", null, this, Radio77659_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77659_playlist.json");
        Radio77659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the current settings, hands it to the manager together with
     * the four track resource array ids, and requests an expansion that is saved afterwards. The
     * result returns as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one stops the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77659_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio77659/radio_playlist_406940_260045_77659";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist cleanPlaylist = expander.build();
        Radio77659_PlaylistManager.setCurrentPlaylist(cleanPlaylist);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77659_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77659_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77659_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77659_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77659_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Attaches the playlist to the list, scrolls back to the stored position, and performs a
     * pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item-click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77659));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scroll back to previous position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameOrder = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so playback already under way is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrder)) {
                    playTrack(autoPlayIndex);
                }
                // The requested index is used up even when playback was not started.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameOrder = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrder)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Shared store for the PLAYLIST_MODE and REPEAT_MODE settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Records the first fully visible row (0 when none is) and, with a playlist, its playback
     * state name and current index; commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only for a non-null id that differs from lastHtml.
     */
    private boolean hasNewHtml(String id) {
        return id != null && !id.equals(lastHtml);
    }
    /**
     * True when the service holds a playlist equal to this one by isSamePlaylist; most UI updates
     * depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Resolves the name through the cache service and checks that the file exists; false without
     * the service or with an empty name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
    /**
     * Applies the order to the local playlist and to the service's, since they can be distinct
     * instances, then persists it. The options menu passes a null message and so shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistOrder = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) audioPlaylist.playlistOrder = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Sets the repeat mode on the service and the local playlist and persists it, with the same
     * toast rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Second step of setting a sound: makes sure external storage may be written, then starts
     * setRingtone. The index parameter is the track index and is stored in pendingRingtoneType.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK requests the permission
            // with the group as request code, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio77659.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio77659.this.permissionRequestCode = -1;
                                        Radio77659.this.pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio77659.this.permissionRequestCode = -1;
                                Radio77659.this.pendingRingtoneType = -1;
                            }
                        }
                );
                return;
            } else {
                // The permission result arrives in onRequestPermissionsResult, which completes or
                // drops the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                return;
            }
        }
        // Already granted: the group maps to a RingtoneManager type. Example: group 2 with track 5
        // calls setRingtone(5, TYPE_NOTIFICATION).
        switch (permissionRequestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }
    /**
     * First step of setting a sound when writing system settings is not yet allowed: stores the
     * request and asks the user in a dialog, whose OK opens the system write-settings screen for
     * this package under request 50.
     */
    private void requestWriteSettings(int permissionRequestCode, int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                explanation,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio77659.this.permissionRequestCode = -1;
                                Radio77659.this.pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio77659.this.permissionRequestCode = -1;
                        Radio77659.this.pendingRingtoneType = -1;
                    }
                }
        );
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Sends the track to SetRingtoneService after checking, in order, that external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and the
     * device has telephony when a ringtone is asked for.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A missing TelephonyManager counts as having phone service, so only phone type NONE blocks
     * the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers here only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
    /**
     * Refreshes title, elapsed time and buttons only when the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive()) return;
        if (audioService.hasCurrentTrack()) {
            // The title is rewritten only when no cached title view exists; playTrack and onStop
            // clear that cache to force it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Get and set the current time
            int time = audioService.getCurrentPosition();
            if (time != -1) {
                setTimeText(TimeFormatter.format(time));
            } else {
                setTimeText("0:00");
            }
            // Starts the one-second progress loop, which keeps running only while playing.
            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressUpdater, 1000L);

        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());

    }
    /**
     * Chooses the icon colour, taking the primary text colour of the toolbar theme when -1 is
     * passed and the attribute resolves, then tints play, pause, stop and both texts with it. If
     * the attribute does not resolve, -1 keeps the previous colour.
     */
    private void applyToolbarColor(int defaultIconColor) {
        if (defaultIconColor == -1) {
            int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context context = ThemeUtils.getThemedContext(this, attr);
                defaultIconColor = ThemeUtils.getPrimaryTextColor(context);
                iconColor = defaultIconColor;
            }
        } else {
            iconColor = defaultIconColor;
        }
        toolbarIconColor = iconColor;
        int attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context context = ThemeUtils.getThemedContext(this, attr);
            toolbarIconColor = ThemeUtils.getTintedColor(context, iconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(iconColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Shows pause and hides play only when the flag is true and the service plays this playlist;
     * otherwise play is shown. Example: the Preparing state passes true, so pause appears.
     */
    private void updatePlayButtons(boolean hideDirPlay) {
        boolean hidePlay = hideDirPlay && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else pauseButton.setVisibility(View.GONE);
        }
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Stopping also forces the time text visible so it is not left hidden mid-blink; without the
     * view nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }
    /**
     * Gives "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_" + "event";
    }
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayIndex = -1;
    /**
     * Moves the local cursor to the index, then has the service play that index from this
     * playlist; the item is read from the adapter, and nothing is sent without it or without a
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
            startService(i);
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent;
            // otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                // Bind to service
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Remembers the text even when no title view exists, so it can be saved and compared later.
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
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Called with a fetch result, possibly off the main thread, so the dialog work is posted to
     * the handler. It clears the fetch state, removes the progress dialog and fills the dialog 2
     * fields.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // An empty result is recognised by identity with StreamInfo.empty(). Example:
                    // item "Jazz FM" with song "Blue" gets the title "Jazz FM", two line
                    // separators, then "Blue".
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        boolean titleOK = info.getSongTitle().length() > 0;
                        if (titleOK) trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
                        else trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }
    // Applies the service's current track and state to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Syncing is skipped when the service has no playlist, except for the hand-over at the
        // end; a different playlist in the service stops it entirely.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service already holds this instance its index is kept; otherwise the
                // service's index is reused if it still points at the service's current item, else
                // that item is looked up in the new list by item and then by url.
                if (!audioPlaylist.isSameInstance((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so row icons match what is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Shows the spinner in the refresh item, or remembers the request when the menu item does not
     * exist yet.
     */
    private void startRefreshAnimation() {
        boolean needShowProgress = false;
        if (refreshItem != null) refreshItem.setActionView(R.layout.refresh_progress);
        else needShowProgress = true;
        startProgressWhenReady = needShowProgress;
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressWhenReady = false;
    }
    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
     * a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameOrder = false;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // one equal to the old list, and it forces the hand-over below.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameOrder = true;
                }
                // Repeat mode comes from the old list and order from getShuffleMode, then both are
                // applied to the new list.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist testPlaylist = Radio77659_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (sameOrder) {
                        // audioService is non-null here, since sameOrder can only be true with a
                        // bound service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as a load but without a save request, because the expansion asked
            // for SAVE_AFTER_EXPANDING; the spinner stops whether or not a list arrived.
            if ("net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameOrder = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist testPlaylist = Radio77659_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    if (sameOrder) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action is acted on; its status extra holds a PlaylistStatus name, and
            // only ERROR_EXPANDING changes the UI.
            if (!"net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406940.Radio77659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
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
            if (!"net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                // Get state
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name, parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        // Set time indicator to 0
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        // Change button
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Change button
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playback indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position, defaulting to 0, updates the seek bar when one exists and
                // always the time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String formattedTime = TimeFormatter.format(progress);
                    setTimeText(formattedTime);
                } else {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(progress);
                    setTimeText(formattedTime);
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is blanked unless the
                // no_track text is showing, so a stopped player shows no title.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    str = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(str);
            } else if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String str = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (str != null) {
                    setTrackTitle(str);
                }
            }

        }
    }
    /**
     * Background pass that brings the cache entries of every playlist row in line with files on
     * storage and with the service's playback, returning whether anything changed. The activity
     * field must be set before execute; the loops check isCancelled so onStop's cancel ends them
     * early.
     */
    @SuppressWarnings("unchecked")
    final class CacheRefreshTask extends AsyncTask {
        Radio77659 activity;
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isExternalReadable = CachePrefs.isStorageAvailable();
                boolean isCachingEnabled = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameOrder = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise an empty item is used so no row counts as current.
                    AudioItem currentItem = sameOrder
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int i = 0;
                    int count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // An entry marked DOWNLOADED but not flagged downloaded is
                                // confirmed when its file is readable and reset to NONE when not;
                                // a flagged entry whose file is gone loses the flag.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canUse = isExternalReadable
                                                && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (canUse) {
                                            activity.audioCacheService.setItemDownloaded(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean canUse = isExternalReadable
                                            && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!canUse) {
                                        activity.audioCacheService.setItemDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                                // With downloads allowed, queued downloadable non-live items are
                                // queued again; otherwise PLAYING or STREAMING marks on rows that
                                // are not the service's current track become STOPPED.
                                if (isCachingEnabled && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!sameOrder || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its mark as it is.
                            if (sameOrder && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(filename, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(filename, state);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the service only the file checks run, with no playback states.
                    int i = 0;
                    int count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.url;
                            boolean cached = activity.audioCacheService.isCached(filename);
                            if (cached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canUse = isExternalReadable
                                                && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (canUse) {
                                            activity.audioCacheService.setItemDownloaded(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean canUse = isExternalReadable
                                            && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!canUse) {
                                        activity.audioCacheService.setItemDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
