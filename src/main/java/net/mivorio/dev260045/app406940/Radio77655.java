/*
 * Drives a radio playlist screen. It shows the playlist in a RecyclerView, binds to AudioService
 * for playback, and mirrors the service state in the play, pause, stop, title and time controls.
 * It also holds per-track flows for track info, sharing, caching and setting a track as a phone
 * sound, each behind a flag. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved through Radio77655_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds the service and registers three receivers; onStop saves, unbinds and
 * unregisters them. In between, the connection callback, the receivers and the click handlers all
 * share the audioService and playlist fields.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the transport buttons and receives row clicks and context
 * menu creation from PlaylistAdapter, which is why setupPlaylistAdapter passes this activity to
 * the adapter three times.
 */
public class Radio77655 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean adsEnabled = true;
    /**
     * One checker instance is shared by every instance of this screen and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, shown again on recreation, and compared with the no_track string to decide
     * whether a stop clears the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in audioConnection. It is null before the first
     * connection and again after onDestroy, and a disconnect does not clear it, so nearly every
     * use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. While it is null, download, queue and delete requests
     * from the context menu go out as startService intents to AudioCacheService instead of direct
     * calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache state with files on disk and with playback; onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2) and refilled by
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is reset to 0 for each new info result and
     * read from the live ScrollView in onSaveInstanceState while the dialog shows. It is applied
     * again only when a description is present.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings feed the sections of the info dialog, and a null or empty string
     * hides its heading, line and text. setTrackInfo fills them, and they survive recreation
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; a non-null value means the progress dialog is waiting
     * for a result. It is saved as GettingTrackInfo so a recreated screen knows a lookup was
     * running, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Url that differsFromLastHtml compares against; a live stream whose url equals it skips the
     * metadata request and shows empty stream info. Being volatile, a write on any thread is seen
     * by later reads on the UI thread. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Radio77655_PlaylistManager for load, expand and save,
     * rather than being built straight from resources. It gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service exist, either in
     * setupPlaylistAdapter or in the connection callback, and whichever starts it clears the flag.
     */
    private boolean autoplayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null until the menu is built and whenever the
     * refresh item was removed, and in that state spinner requests are only remembered in
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should appear as soon as the menu item exists; saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; set only for playlists that can be expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open. It is set when info is shown, cleared
     * by the OK button or a cancel, and saved so the dialog content is filled again after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It can be swapped for the service's own instance when both
     * describe the same playlist, or for the loaded or expanded one published by the playlist
     * manager.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHelper trackLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1, meaning unresolved. onCreate fills it from AppDefaults.getAppNameResId, and
     * the share fallback passes it to AppDefaults.getAppName.
     */
    int colorIndex = -1;
    /**
     * Pending sound request type (1 ringtone, 2 notification, 3 alarm), kept across the permission
     * dialogs and the settings screen; -1 means nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Playlist position the pending sound request applies to, or -1 when none. It is always set
     * and cleared together with requestCode.
     */
    private int pendingPermissionType = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the toast on screen instead
     * of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyToolbarColors replaces it whenever a colour is
     * passed in or the toolbar theme yields one.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Tinted form of toolbarThemeColor, computed in applyToolbarColors from the themed context
     * when the toolbar theme resolves.
     */
    private int resolvedColor = -536870913;
    /**
     * True once audioConnection has connected. onStart binds only when this and serviceBinding are
     * both false, which prevents a second bind, and onStop resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. Each one adds its entry in onCreateItemContextMenu
     * and must also be true for onContextItemSelected to act on that entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies; every tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
     * It is cleared after its single use so reconnections do not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, this stores the service and redraws the controls, and resumes blinking if a
     * track of this playlist is paused. It then settles which playlist instance both sides use
     * before any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be the app's ServiceBinder; any other binder type
            // throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            // updatePlaybackUi writes nothing unless the service plays this screen's playlist, so
            // it is safe to call before the playlists are reconciled below.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that is the same playlist as ours, its
            // instance is adopted so the list shows the service's current index and state. If it
            // holds a different non-empty playlist, nothing is handed over and what it plays is
            // left alone. If it has none, or an empty one, ours is given to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen sends as PLAYER_TYPE in its
                        // intents, and service autoplay is switched off, as everywhere this screen
                        // hands a playlist over.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so its rows follow the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Hand this activity's playlist to a service that has none
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launch intent takes precedence over the generic start
                // of track 0, and both flags are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                    return;
                }
                if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connected flag is dropped; audioService keeps its last value.
            serviceConnected = false;
        }
    };

    /**
     * Stores the cache service, switches it to audio_cache.dat first, and only then merges in this
     * screen's Radio77655_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio77655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops trackLoader.
            cacheBound = false;
            trackLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it, so the time alternates between
            // shown and hidden; because timeVisible starts false, the first tick hides it.
            // stopBlinking makes it visible again.
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only when isPlaying() is
     * true, so polling ends by itself on pause or stop, and a position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                // With a cached seek bar, both progress and time are updated and the next tick is
                // queued on the seek bar. Without one, only the time text changes and the tick is
                // queued on the time view.
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then a bracket of the non-empty album,
     * artist and genre joined by commas, then the url when the item allows sharing it. For title
     * Morning, artist Band and genre Jazz with no album, the text is Morning (Band, Jazz). An item
     * without a title falls back to its url alone, and a null item gives the format with an empty
     * title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The bracket is added only if at least one of the three parts is present, and
                // each later part gets a leading comma only when something precedes it.
                if (hasAlbum || hasArtist || hasGenre) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasGenre) {
                        text += genre;
                    }
                    text += ")";
                }
                // The url is separated from the preceding text by a single space.
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                title = text;
            } else {
                // Without a title the url becomes the whole text, and the url-sharing rule above
                // is not applied.
                text = item.url;
                if (text != null && text.length() > 0) {
                    title = item.url;
                }
            }
        }
        // The result is always the listening_to format string, with the built text as its
        // argument.
        return getString(R.string.listening_to, title);
    }

    // requestType: 1 = ringtone, 2 = notification, 3 = alarm
    private void startSetSoundWithPermission(int requestType, int position) {
        // Records the request so the permission callbacks can finish it later. Without storage
        // write permission, it either explains first through a dialog, when the platform asks for
        // a rationale, or requests the permission directly. The request type doubles as the
        // permission request code. With the permission already granted, it acts at once and clears
        // the pending state.
        this.requestCode = requestType;
        this.pendingPermissionType = position;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value leads to a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type, 1 to 3, becomes the permission request
                                // code, so the answer reaches the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio77655.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio77655.this.requestCode);
                                return;
                            default:
                                // Declining drops the pending request, so neither onActivityResult
                                // nor a later permission result can act on it.
                                Radio77655.this.requestCode = -1;
                                Radio77655.this.pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77655.this.requestCode = -1;
                        Radio77655.this.pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to sound types 1, 2 and 4: type 3 (alarm) becomes sound type 4, the
        // value setAsSound and getSoundTypeName use for alarm.
        switch (requestType) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Radio77655_playlist.json, passing maxAge
     * through as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and NOT_LOADED starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.action.LOAD", null, this,
                Radio77655_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77655_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant.
     * Dismissing with back or an outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The fields are cleared right away so a saved state no longer records a lookup in progress.
     * The dialog work is posted to the handler so it runs on the UI thread whatever thread calls
     * this. There the progress dialog 3 is removed, the info fields are filled, the scroll offset
     * is reset and the info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * The mode is set on our playlist and, separately, on the service's playlist, which can be a
     * different instance. It is then persisted under PLAYLIST_MODE, which getPlaylistMode reads
     * first. A null or empty message makes the change silent, which is how the options menu uses
     * it.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        if (playlist != null) {
            playlist.playlistOrder = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to our playlist's field, then is
     * persisted under REPEAT_MODE; the message rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, because the skip path passes that exact
        // instance; a failed lookup passes null. Both produce the same output.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            // The title joins the item title and the current song title with a blank line, using
            // the platform line separator: item Station and song Tune give Station, an empty line,
            // then Tune. With no song title, only the item title is used.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle()
                    : item.title;
            // The stream block has five lines, each formatted through its string resource: online
            // or offline from status (0 means offline), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so their sections stay hidden in the dialog;
        // the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A playing state counts only when the service plays this screen's playlist, so a track from
     * another playlist still shows the play button here. When both views exist, exactly one of
     * play and pause ends up visible; the views are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null url, so a live stream without a url takes the skip path in
     * onPrepareDialog.
     */
    private boolean differsFromLastHtml(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * resolves for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // The result of the settings screen arrives in onActivityResult
    private void showWriteSettingsDialog(int permissionRequestType, int position) {
        // Stores the request as startSetSoundWithPermission does, because the answer comes back
        // from the settings screen to onActivityResult under request code 50. The intent opens the
        // write-settings page for this app's package. Every other button, and a cancel, drops the
        // pending request.
        this.requestCode = permissionRequestType;
        this.pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio77655.this.requestCode = -1;
                        Radio77655.this.pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77655.this.requestCode = -1;
                Radio77655.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then reused, so
     * rapid messages update the visible toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Carries the current track and state over from the service's playlist
    private void transferPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist, and a service with no playlist
        // simply receives the new one. If the service's playlist is our instance, only the
        // playback state is copied. Otherwise it must be the same playlist, or the method returns
        // and the service keeps playing its own.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isSameInstance((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item is the
                    // track the service is playing. Otherwise the playing item is searched in the
                    // new playlist, first by item and then by url. A playing track at index 4 in
                    // the old list that sits at index 2 after a reload is found by indexOf and
                    // becomes current at 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show the
                // same state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int toolbarTextColor) {
        // -1 means no colour was given, so the primary text colour of the toolbar theme is used.
        // If the theme attribute does not resolve (0), the previous toolbarThemeColor stays.
        if (toolbarTextColor == -1) {
            int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarThemeColor = toolbarTextColor;
            }
        } else {
            toolbarThemeColor = toolbarTextColor;
        }
        // resolvedColor starts as the plain colour and is replaced by the tinted variant when the
        // toolbar theme resolves.
        resolvedColor = toolbarThemeColor;
        int resId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            resolvedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
        }
        // SRC_IN keeps each icon's shape but replaces its colour, so play, pause and stop are
        // drawn in the same colour as the title and time text.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // soundType: 1 = ringtone, 2 = notification, 4 = alarm
    private void setAsSound(int position, int soundType) {
        // Checks run in this order: external storage mounted, a playlist, an item at a valid
        // position, not a live stream, and, for ringtones only, a telephony device. Each failure
        // shows a long toast and stops. When all pass, SetRingtoneService gets the item, the
        // playlist folder and the sound type, and its RINGTONE_SET and ERROR broadcasts go to
        // SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused. The toast names the sound type through
                    // getSoundTypeName, so soundType must be 1, 2 or 4.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", soundType);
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
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily and cached; unlike the title view and the seek bar, onStop
     * does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The index is set on our playlist before the playlist is handed to the service, so the
     * service starts from the chosen track. Nothing starts unless the adapter has an item at that
     * index and a service reference exists. titleView is cleared because updatePlaybackUi writes
     * the title only when titleView is null, which makes the new track's text appear.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the service was never connected, the play intent is also used to bind, and the
            // connection callback redraws the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names. Any other value, request type
     * 3 included, throws IllegalArgumentException, so request types must be converted first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns radio_event: the lower-case activity type with an _event suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. An empty playlist carrying
     * path, build mode, order and id is published through setCurrentPlaylist before the EXPAND
     * request, and the manager is asked to save once expansion finishes. The refresh spinner
     * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77655/radio_playlist_406940_260045_77655";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = getPlaylistMode();
        // Repeat is OFF in this template; PlaylistManagerReceiver applies the previous playlist's
        // repeat mode when the result arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio77655_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77655_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77655_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77655_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77655_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77655_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved under listIndex (0 by default). Autoplay is decided only when both the playlist
     * and the service exist; otherwise the pending flags are left for the connection callback.
     */
    private void setupPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77655));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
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
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !samePlaylist). Autoplay starts
                // while the service is stopped, or when it sits paused on some other playlist. A
                // paused track from this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch track request is spent even when the condition above kept it from
                // playing, so a paused track of this playlist is never replaced by it.
                autoPlayTrack = -1;
            } else {
                if (!autoplayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // autoplayPending is cleared in both branches once the decision has been made.
            autoplayPending = false;
        }
    }

    /**
     * Named preferences file for the playback modes; the list position goes instead to
     * getPreferences, which Android keys by this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the order of our playlist is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
     * is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.PlaylistOrder.valueOf(savedMode);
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
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
     * stores the playlist's playback state name and current index, then commits synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same playlist; playback broadcasts are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, so a blink stopped mid-cycle does not keep it hidden.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeView != null) {
            blinkRunnable.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows the progress action view on the refresh item if the menu exists; otherwise it records
     * the request, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Resets both the seek bar, looked up lazily, and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Writes nothing unless the service plays this playlist. The title is set only when titleView
     * is null, which holds before the first lookup, after playTrack and after onStop. While the
     * service plays, one-second polling is started on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE request goes out; the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.action.SAVE", null, this,
                Radio77655_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77655_playlist.json");
        Radio77655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row position: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, the same groups onContextItemSelected reads. Nothing is
     * added for an invalid position, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same rule setAsSound enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77655_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the permission is now held and a
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 50: returning from the write settings screen
        if (request == 50) {
            if (canWriteSettings()) {
                if (requestCode != -1 && pendingPermissionType != -1) {
                    startSetSoundWithPermission(requestCode, pendingPermissionType);
                }
            } else {
                requestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Pause and stop send the service's own actions. All three do nothing
     * until a service reference exists.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they only move our playlist's cursor and redraw all rows, without
                // starting playback.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective mode
                    // returned by getPlaylistMode.
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or no mode.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes to the superclass. Other items use the group
     * to choose the action: 1 to 4 and 6 come from onCreateItemContextMenu, and 11 to 19 are cache
     * and playback actions. Groups 1 to 4 whose feature is off are consumed without action, and
     * groups above 4 that are not handled go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Group 6 opens the track info flow for the row.
        if (group == 6) {
            // Track info
            if (playlist != null) {
                AudioItem listItem = playlist.getItem(position);
                if (listItem != null) {
                    listItem.type.isLiveStream();
                    // onPrepareDialog(3) reads pendingTrack to start the lookup, so it must be set
                    // before showDialog.
                    pendingTrack = listItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound actions first need permission to write system settings. Without it,
                    // the settings dialog stores the request and onActivityResult finishes it.
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(1, position);
                        return true;
                    }
                    showWriteSettingsDialog(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(2, position);
                        return true;
                    }
                    showWriteSettingsDialog(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(3, position);
                        return true;
                    }
                    showWriteSettingsDialog(3, position);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            // An empty text falls back to listening_to with the app name.
                            String text = buildNowPlayingText(listItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppDefaults.getAppName(this, colorIndex))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // Both PendingIntents target a service, and each gets its own request code
                        // from RequestCodes.next, because Android treats PendingIntents that
                        // differ only in extras as the same one.
                        int playRequestId = RequestCodes.next();
                        Playlist p = playlist;
                        String title = listItem.title;
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the playlist manager prefix, an optional title, and a PendingIntent that
                        // loads Radio77655_playlist.json.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", p.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77655_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77655_PlaylistManager.buildLoadIntent(this, "Radio77655_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, playRequestId, playIntent, 0);
                        // A bound cache service downloads directly with the play PendingIntent.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                        // PendingIntent to AudioCacheService.
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(listItem.url, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", listItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // Items that are missing, not downloadable or live streams are consumed without
                // action.
                return true;
            case 12:
                // Queue download
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    // Queueing uses the same eligibility rules as download-and-play, and sends
                    // AUTOPLAY false when it goes as an intent.
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(listItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", listItem.url);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; unlike downloads, there is no
                    // intent fallback.
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both just play the track at the position.
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only on the current row of the playlist the service
                    // plays; other rows are consumed with no effect.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Remove from cache
                if (audioService != null && playlist != null) {
                    // Removal is recorded by setting the item size to 0 on the cache service, and
                    // if the row is the current track of the played playlist, playback stops
                    // first. Rows are redrawn only when the cache service was there to record it.
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUrl(position), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUrl(position), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        // Deletion goes straight to the bound cache service, or else through a
                        // DELETE intent carrying the item url.
                        if (cacheService != null) {
                            cacheService.deleteItem(listItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", listItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                if (group > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores saved state, and reads the launch extras on a
     * fresh start. Then it obtains the playlist. If the manager is not loading, an expandable
     * playlist is loaded from its saved file, and any other playlist is built from resources at
     * once. If the manager is already loading, only the flags and the spinner are set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77655_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The recycler is dereferenced without checks here and in the click and broadcast
        // handlers, so the layout must provide it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // colorIndex is resolved once; only a new instance still holds -1.
        if (colorIndex == -1) {
            colorIndex = AppDefaults.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was open or a lookup was running
            // before recreation, and it makes the playlist load use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again; setTrackTitle also caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags and the expandable flag are restored, so the menu and onRestart
            // behave as they did before recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Launch extras are read only when there is no saved state, so a rotation does not
            // replay the autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoplayPending = false;
        if (!Radio77655_PlaylistManager.isLoading(this)) {
            // isExpandable decides, from the track type and file arrays, whether this playlist
            // goes through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77655_track_types,
                    R.array.Radio77655_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; a max age of 0 is used when a track info dialog is open
                // or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77655/radio_playlist_406940_260045_77655";
                Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(this, R.array.Radio77655_track_files,
                        R.array.Radio77655_track_titles,
                        R.array.Radio77655_track_descriptions,
                        R.array.Radio77655_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceExpander.playlistOrder = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a load, the expandable flags are computed here; after
                // recreation they were already restored from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77655_track_types,
                        R.array.Radio77655_track_files);
            }
            if (Radio77655_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. Dialog 2 is built once around an empty view, and onPrepareDialog fills it. Its OK
     * button and cancel clear showingTrackInfo, so it is not treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup and removes dialog
                    // 3, so the next showDialog(3) creates a fresh one. With no task running, the
                    // cancel leaves the fields untouched.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progress;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar with an icon, or removed. The refresh item is kept
     * only when needRefresh is true, and keeping its reference lets the spinner be shown. A
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup, stops blinking and drops the service reference; unbinding and receiver
     * removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist and otherwise fall through to the superclass. The shuffle
     * entries change the mode silently and still report the item as unconsumed, so the superclass
     * receives them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist reaches
                // setupPlaylistAdapter, which scrolls back to the saved row.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share:
                {
                    String s = "";
                    // When the service has a current track, its now playing text is used unless it
                    // equals the no_track string, followed by the url when the item allows sharing
                    // it. Otherwise the current item of our playlist is described. An empty result
                    // becomes listening_to with the app name.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String text = audioService.getNowPlayingText();
                        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, text);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.shouldShareUrl()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = s.length() == 0
                            ? getString(R.string.listening_to, AppDefaults.getAppName(this, colorIndex))
                            : s;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    consumed = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so setupPlaylistAdapter can return to it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections shows its heading, divider line and text only when
     * its string is non-empty. For dialog 3, the lookup for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll offset is applied after layout by posting to the ScrollView,
                        // and only in the branch where a description is shown.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the lookup for the pending track. Live streams query stream metadata unless
            // that url failed before, local items read the asset file, and other items use
            // StreamInfoTask. With no pending track, the progress dialog is removed with a message.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.url)) {
                        // Live streams query the stream status for the url, and StreamStatusTask
                        // reports to a listener built from this activity and the item.
                        pendingTrack = item;
                        StreamStatusTask task = new StreamStatusTask(new Radio77655TrackInfoResultListener(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A url equal to lastBadHtml skips the request and shows the info with
                    // StreamInfo.empty(), which setTrackInfo recognises by identity.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrack = item;
                InfoCallback callback = new TrackInfoCallbackImpl(this, item);
                if (item.isLocalAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder music and url track.mp3, the asset opened is
                        // music/track.mp3; with a null or empty folder, the url alone is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // TrackInfoRefreshTask for the item is posted to the UI thread.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRefreshTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Showing dialog 3 without a pending track posts TrackInfoFailureToast instead of
            // starting a lookup.
            if (handler != null) {
                handler.post(new TrackInfoFailureToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound request types sent from startSetSoundWithPermission. A
     * result of 0 is PERMISSION_GRANTED, and type 3 becomes sound type 4. An empty results array,
     * which a cancelled request can give, does nothing. The pending request is cleared for every
     * request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        switch (request) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, results);
                break;
        }
        this.requestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed here. An EXPANDED status restarts the
        // expansion, a SAVED status reloads the file with a max age of 24 hours, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77655_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live ScrollView
     * only while the info dialog is open; otherwise no offset is stored and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, with a START intent and player type 3, and registers each
     * receiver only if it is not already registered. The controls are redrawn at once; before the
     * connection completes updatePlaybackUi writes nothing, and the connection callback redraws
     * them afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Registered on LocalBroadcastManager, so only broadcasts sent within this app's
            // process reach it.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless a save is already running, cancels the cache sync,
     * unbinds if connected, and unregisters the three receivers. The receivers are nulled so
     * onStart registers fresh ones. titleView and seekBar are dropped so the next redraw looks
     * them up again and rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio77655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch colour and leaves the controls background unchanged; the text colour,
        // -1 included, still goes on to applyToolbarColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * checks the action against both names.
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
     * Reacts to playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist, with the current repeat and shuffle modes applied. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playbackTransferred = false;
            if ("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist when
                // it has none, or when it plays the same playlist as the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackTransferred = true;
                }
                // The repeat and shuffle modes are captured from the old playlist and the
                // preferences and applied to the loaded one, so a reload does not reset them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist loaded = Radio77655_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    transferPlaylistState(playlist);
                    setupPlaylistAdapter();
                    // The loaded playlist is saved at once. The expanded branch below does not
                    // save, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playbackTransferred) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking resumes if the service sits paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // An expanded playlist gets the same mode carry-over and service handover as a loaded
            // one, and the spinner stops afterwards, even when no expanded playlist was published.
            if ("net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackTransferred = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist expanded = Radio77655_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = shuffleMode;
                    transferPlaylistState(playlist);
                    setupPlaylistAdapter();
                    if (playbackTransferred) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406940.Radio77655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name, and only ERROR_EXPANDING changes
                // the screen, by stopping the spinner. valueOf throws for a name that is not a
                // constant.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages about a different playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the pause button and resets the time. Stopped resets the seek bar
            // and clears the title unless it reads no_track. Playing redraws through
            // updatePlaybackUi, which restarts the one-second polling, and Paused blinks the time.
            // Every state change then redraws the rows.
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws
                // IllegalArgumentException for any other name.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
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
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates default to 0 when the extra is missing, and they move the seek bar
            // only when it is cached.
            if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // A missing or empty text shows no_track. A non-empty text becomes an empty title
            // while the service is stopped and the title is not already no_track, matching the
            // Stopped case above.
            if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED changes nothing here; an ERROR broadcast shows its message in the
            // title when one is present.
            if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because both doInBackground and onPostExecute
         * dereference it.
         */
        Radio77655 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound cache service, every playlist item that has a cache entry is
            // reconciled. Cache state is read and written only through the service, and the task
            // returns whether anything changed.
            Playlist p = activity.playlist;
            boolean needUpdate = false;
            if (p != null && activity.cacheService != null) {
                // When storage is unavailable, every downloaded file counts as missing.
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean queueEnabled = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the playing item is AudioItem.empty(), so
                    // no row counts as playing.
                    AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needUpdate = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.url;
                            boolean isPlaying = listItem.isSameTrack(playing);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag gets the flag when the file exists, and
                                // falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Items left QUEUED are queued again when downloading is allowed.
                                // A row still marked PLAYING or STREAMING that is not the playing
                                // track becomes STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(listItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlaying)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The playing track is then marked STREAMING or PLAYING, according to
                            // how the service plays it, or PAUSED, so its row matches the service.
                            if (samePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file flags are reconciled and play
                    // states are left untouched.
                    int count = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.url;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filePath);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only after a completed, uncancelled pass that changed
            // something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
