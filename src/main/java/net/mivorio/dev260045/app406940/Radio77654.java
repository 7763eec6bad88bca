/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService rather than playing audio itself. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Radio77654_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers three local receivers,
 * and onStop unbinds and unregisters them. The activity and the service can share one Playlist
 * object, and most paths check isSamePlaylist before acting on the service. Long-press menus set
 * ringtones through permission dialogs, share text, show track info in managed dialogs and manage
 * cached downloads.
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

public class Radio77654 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;
    /**
     * Static, so every instance of this activity uses the same checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color passed to onToolbarSwatchReady; it is also used as the controls
     * background.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy; nearly every user checks
     * it for null before calling it.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; several context-menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager from onCreate; all three receivers go through it, so they only see
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop if one is running.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved and restored so a recreated dialog
     * returns to the same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by setTrackInfo and kept in the instance state; a null or
     * empty value hides that section of dialog 2 in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 is up, and saved as a
     * Parcelable so a recreated activity can start the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch for gettingTrackInfo; it is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL compared in isNewStream: a live stream whose URL equals it is shown with empty
     * stream info instead of being queried. It is saved and restored under the key LastBad7Html,
     * and volatile makes writes from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; then onStop saves
     * the list to file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service and the playlist are both ready, and the flag
     * is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null before the menu exists or when refresh is removed;
     * while null, startRefreshAnimation only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The activity's list; when the service already holds the same playlist, onServiceConnected
     * replaces this with the service's own instance, so later edits then reach the service
     * directly.
     */
    private Playlist playlist;
    private CacheHelper pendingBinding;
    /**
     * Views looked up lazily on first use; onStop nulls trackTitleView and progressBar so they are
     * found again after a restart.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppDefaults.getAppNameResId, and it is passed
     * to AppDefaults.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * A ringtone request waiting on a permission: the mode is 1 ringtone, 2 notification or 3
     * alarm, the same numbers as the context-menu groups and the permission request codes, and
     * pendingTrackIndex is the playlist row; -1 in both means nothing is pending.
     */
    private int pendingMode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, which only changes its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyToolbarColor resolves one from the theme or the toolbar swatch.
     */
    private int themedColor = 0xdfffffff;
    private int defaultTextColor = 0xdfffffff;
    /**
     * serviceBindRequested keeps onStart from calling bindService again while a connection is
     * still on its way; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu, shown as a toolbar action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker on each run so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread, so posted runnables run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1; whichever of onServiceConnected and
     * setupRecycler first finds both the service and the playlist ready consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the player service: on connect it stores the service, refreshes the controls,
     * reconciles the two playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through a reference held by the binder, so audioService may
            // still be null here; the checks below allow for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused session of this playlist is shown by blinking the time text.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list that is the same playlist, the activity adopts
            // the service's instance so both share one object; if the service holds none or an
            // empty one, it is handed ours. A different non-empty playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A launch-requested row wins over autoPlayPending; the early return skips the
                // second check after clearing both flags.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: on connect it first switches the service to one cache file
     * and then merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77654_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending binding is dropped together with the connection.
            pendingBinding = null;
        }
    };
    /**
     * Each run flips the time text between visible and invisible, giving the blinking paused
     * display; stopBlinking leaves it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position in seconds, shows it on the seek bar and as formatted time, and
     * reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
     * once playback stops. A position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int timeInSecs = audioService.getCurrentPosition();
                    if (timeInSecs != -1) {
                        progressBar.setProgress(timeInSecs);
                        setTimeText(TimeFormatter.format(timeInSecs));
                    } else {
                        progressBar.setProgress(timeInSecs);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int timeInSecs = audioService.getCurrentPosition();
                    if (timeInSecs != -1) {
                        setTimeText(TimeFormatter.format(timeInSecs));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // The repeat mode used when there is no playlist.
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the lowercase event name radio_event from a fixed word.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence from an item and places it in the listening_to string. With a
     * title, any non-empty artist, album and year follow in parentheses, comma-separated: title T,
     * artist A, no album and year Y give T (A, Y). The URL is appended after a space when the item
     * asks for it; a null item inserts an empty string.
     */
    private String listeningToText(AudioItem item) {
        String listeningTo = "";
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
                    listeningTo = title + " (";
                    // Artist comes first when present, so the commas always sit between present
                    // values and never lead.
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningTo += album;
                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listeningTo += year;
                            }
                        }
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }
                // The URL is added only on the titled path and only when the item allows sharing
                // it.
                if (item.shouldShareUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Records the request, then sets the sound at once if storage write permission is already
     * granted, or asks for it using the mode number as request code so onRequestPermissionsResult
     * can map the answer back to the sound type. When Android says a rationale should be shown, a
     * confirm dialog comes first and OK sends the request; Cancel or back clears the pending pair.
     */
    private void setAudioWithPermission(int mode, int index) {
        pendingMode = mode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingMode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio77654.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMode);
                                break;
                            }
                            default: {
                                pendingMode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // Modes 1, 2 and 3 map to ringtone, notification and alarm; any other mode does
            // nothing, and the pending pair is cleared either way.
            switch (mode) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingMode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day, and onCreate passes 0 when restoring
     * state. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.LOAD", null, this, Radio77654_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77654_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers a back press and leaves the pending request cleared.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears infoTask and gettingTrackInfo first, so a state save no longer records a fetch in
     * progress and recreation will not start it again. The dialog work is posted to the handler:
     * progress dialog 3 is destroyed, the texts are set, the scroll is reset and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStream(item.url);
                }
            });
        }
    }

    /**
     * With real stream info, compared by reference against the StreamInfo.empty() instance, the
     * title gains the current song after a blank line and a block lists online status, current and
     * unique listeners, peak, max and bitrate, one per line. Otherwise only the item title is
     * used. Artist, album and year are always blanked, so those sections stay hidden; the
     * description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String metadata;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            // A non-zero status is reported as online and zero as offline.
            metadata = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the order to both the activity's and the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE in the shared preferences and toasts the message
     * if there is one. commit writes synchronously on the calling thread.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.playlistOrder = playlistOrder;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = playlistOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode rather
     * than by changing its playlist's field; the value is stored under REPEAT_MODE.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Play and pause swap visibility. Pause shows only when playing is true and the service holds
     * this playlist, so playback started from another playlist leaves Play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null every non-null
     * URL counts as new.
     */
    private boolean isNewStream(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves the path through the cache service and checks the file on disk; false when the
     * service is missing or the path is null or empty. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use with an empty
     * text and then given each message.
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
     * Used when canWriteSettings is false, which only happens on Android 6.0 and later. It stores
     * the request, and OK opens the system write-settings page for this package with request code
     * 50; onActivityResult then resumes the request if the permission was granted.
     */
    private void requestWriteSettings(int mode, int index) {
        pendingMode = mode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package so the settings page opens
                        // for it.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingMode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingMode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playing position. If the
     * service holds a different object that is not the same playlist, nothing changes. If it holds
     * another object of the same playlist, the current index is carried over, or re-derived from
     * the playing item, first by item and then by URL, when the stored index is -1 or points at a
     * different track. An index invalid for the loaded list is not applied.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, no index
                // needs carrying over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = loaded.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUrl(playingItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied in whenever the service had a list,
                // before the loaded list replaces it.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 means use the primary text color of the toolbar_theme attribute; if that
     * attribute is missing, themedColor keeps its previous value. defaultTextColor is themedColor
     * tinted in that theme. The play, pause and stop icons and the title and time texts all take
     * themedColor; SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int textTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, textTheme));
                themedColor = color;
            }
        } else {
            themedColor = color;
        }
        defaultTextColor = themedColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), themedColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themedColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, that the device has a phone radio;
     * each failure shows a long toast naming the reason. On success SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type, and reports back by local
     * broadcast.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                // An invalid index leaves item null, which is reported as a selection error.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The time view is looked up on first use; calls made before the layout has it do nothing.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that row and the
     * service exists, gives the service the playlist and starts a play intent carrying the index.
     * With no service, only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
            startService(play);
            // Clearing the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text, since it only does that while the field is null.
            trackTitleView = null;

            // If not yet bound, it binds with the same intent and returns, and onServiceConnected
            // refreshes the controls instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(nameResId);
    }

    /**
     * Builds a template playlist with the current order, repeat off and the class name as id,
     * hands it to the manager through its static current-playlist setter, then asks it to expand
     * the track resource arrays and save the result to the JSON file. The spinner starts now and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77654_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77654/radio_playlist_406940_260045_77654";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio77654_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77654_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77654_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77654_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77654_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio77654_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist, and
     * scrolls to the saved listIndex row.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77654));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, separate from the shared file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play starts the requested row, or row 0 for autoPlayPending, only when the
        // service is stopped or paused on a different playlist, so a running session is never
        // interrupted. The flags are cleared only when both playlist and service exist; otherwise
        // they wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A file opened by name, so any code using the same name reads the order and repeat values
     * stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order used for new playlists and the shuffle toggle.
     */
    private Playlist.PlaylistOrder currentPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            // The activity's own playlist wins, then the service's order, and SEQUENTIAL when
            // neither exists.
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
     * Stores the first fully visible row, 0 when none is, and with a playlist also its playback
     * state name and current index, in this activity's preferences; setupRecycler reads listIndex
     * back. Called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise the result of comparing with the service's
     * list, which may itself be null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * After the blinker stops, the time text is made visible again because the last tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 the permission is granted at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone; otherwise any phone type other than NONE
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner action view when the refresh item exists; otherwise sets progressPending
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Removes the spinner and clears the pending request, so a later menu rebuild does not start
     * it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Acts only when the service holds this playlist. With a current track it sets the title if
     * the title view is not cached, shows the position or 0:00, and starts the one-second progress
     * loop if playing; the play and pause buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeInSecs = audioService.getCurrentPosition();
                setTimeText(timeInSecs != -1 ? TimeFormatter.format(timeInSecs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the current playlist through the manager's static setter and asks it to save to the
     * JSON file; completion comes back as PLAYLIST_SAVED, on which the receiver takes no action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.action.SAVE", null, this,
                Radio77654_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77654_playlist.json");
        Radio77654_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row
     * starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, so onContextItemSelected reads the
     * row back from getItemId: group 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The ringtone entry also needs telephony, and an invalid row adds nothing.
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
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77654_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
     * Request code 50 is the write-settings page opened by requestWriteSettings. If the permission
     * is now granted and a request is pending, it continues to the storage-permission step;
     * otherwise the pending pair is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingMode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingMode, pendingTrackIndex);
                }
            } else {
                pendingMode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play, pause and stop send intents to the service and need it bound.
     * Previous and next go through the service only while it holds this playlist; otherwise they
     * move the local list's current index and redraw the rows. Shuffle toggles the order, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, and the intent carries
                // its current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                startService(play);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL is switched back to SEQUENTIAL.
            if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setPlaylistMode(
                        Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }

        } else if (id == R.id.indicator_repeat) {
            // With no playlist the OFF fallback applies, so the first press selects ONE_TRACK;
            // setRepeatMode still updates the service and the stored preference.
            switch (playlist != null ? playlist.repeatMode : currentRepeatMode()) {
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id the action; id -1 goes to the superclass.
     * Groups 1 to 3 check WRITE_SETTINGS before storage. A disallowed or failed action breaks out
     * of the switch and still returns true through the final return; only unknown groups reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        String text;
        int group = menuItem.getGroupId();
        switch (group) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing the item and showing progress dialog 3 is all that happens here;
                        // onPrepareDialog starts the fetch and showTrackInfo replaces the progress
                        // with dialog 2.
                        gettingTrackInfo = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Mode 1 matches setAudioWithPermission's ringtone case and its permission request
            // code.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            text = listeningToText(item);
                            // An empty share text falls back to listening_to with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                            }
                        } else {
                            text = null;
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        text = null;
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (text != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);

                        return true;
                    }
                }
                break;
            }
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate RequestCodes.next values are used because PendingIntents
                        // with equal intents and the same request code are matched to an existing
                        // one, whose old extras would then be kept with flags 0.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent carries the row, player type, playlist id, manager
                        // prefix, title and a PendingIntent that reloads the playlist file; it is
                        // wrapped in a PendingIntent and handed to the cache service as its
                        // autoplay intent.
                        Intent play = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
                        play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77654_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77654_PlaylistManager.createLoadIntent(this, "Radio77654_playlist.json");
                        play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
                        // Without the bound cache service the download is requested by starting
                        // AudioCacheService with an intent carrying the same URL and autoplay
                        // intent; a null PendingIntent shows the service error toast instead.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item.url);
                                download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        ).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A plain download without autoplay, queued directly when the cache
                        // service is bound or started by intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.url);
                            return true;
                        }
                        Intent download = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item.url);
                        download.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                    return true;
                }
                break;
            }
            case 18: {
                // reset
                boolean deleteStreams = false;
                // Playback is stopped only when the row is the service's current track; the cached
                // size for the row's URL is zeroed whenever the cache service is bound. The rows
                // are redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
                        }
                        deleteStreams = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
                        deleteStreams = true;
                    }
                    if (deleteStreams) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.url);
                            return true;
                        }
                        Intent delete = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item.url);
                        startService(delete);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler and layout manager exist before any setupRecycler call, and saved state is restored
     * before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77654_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppDefaults.getAppNameResId(this);
        }

        boolean restoredState;
        if (savedInstanceState != null) {
            // restoredState also turns true when a fetch was in progress, which later selects the
            // 0 max age for loading.
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoredState = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }

        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the requested row.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from file and a fixed one is
        // built synchronously from the resource arrays. When it is busy, its broadcast will
        // deliver the list.
        if (!Radio77654_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77654_track_types,
                    R.array.Radio77654_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start passes one day, 86400000 ms; showing or fetching track info, or
                // any restored state, passes 0.
                loadPlaylist(!showingTrackInfo && !restoredState ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77654/radio_playlist_406940_260045_77654";
                Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(this,
                        R.array.Radio77654_track_files,
                        R.array.Radio77654_track_titles,
                        R.array.Radio77654_track_descriptions,
                        R.array.Radio77654_track_types);
                resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceExpander.playlistOrder = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();

                // The fixed list exists at once, so setupRecycler runs now; if the service is not
                // bound yet, auto-play waits for onServiceConnected.
                playlist = resourceExpander.build();
                setupRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77654_track_types,
                        R.array.Radio77654_track_files);
                // The refresh item follows expandability only on a fresh start; after recreation
                // the restored value stands.
                refreshNeeded = playlistExpandable;
            }
            if (Radio77654_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows fetch progress. Both listeners on dialog 2
     * clear showingTrackInfo, so it is not shown again after recreation. Cancelling dialog 3
     * cancels the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                return
                        new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only when
     * refreshNeeded and then receives any pending spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load also fills this screen's content ad slot.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and the blinker and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set handled return true without the superclass; the shuffle items, and repeat
     * items when there is no playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so setupRecycler can restore it once the expanded
                // list arrives.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";

                // When the service has a track, its now-playing text is used unless it equals
                // no_track, plus the URL if the item allows it; otherwise this playlist's current
                // item is described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = listeningToText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Runs on every pause, so the scroll row and playback state are stored even if the process is
     * later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Called each time a managed dialog is shown. For dialog 2 the title shows track_has_no_title
     * when empty, and each of artist, album, year, stream status and description shows its
     * heading, divider and text only when its value is non-empty. For dialog 3 it starts the
     * matching fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the new text is laid out,
                            // since scrollTo clamps to the content size known at the time.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            // Live streams query stream status unless their URL matches lastBadHtml, in which case
            // empty info is shown at once; local assets are read from the app's assets; anything
            // else is queried as a stream. Each path sets infoTask so cancelling the dialog can
            // stop it.
            case 3: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStream(item.url)) {
                            gettingTrackInfo = item;
                            StreamStatusTask streamTask = new StreamStatusTask(new Radio77654ResultListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    gettingTrackInfo = item;

                    InfoCallback listener = new Radio77654InfoCallback(this, item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder f and URL a.mp3 the asset path is f/a.mp3; a null or
                            // empty folder uses the URL as it stands.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Radio77654ShowInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.url});
                    return;
                }
                // With no item to query, the progress dialog is removed, with a message, on the
                // next loop pass rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Radio77654ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the modes sent by setAudioWithPermission; a grant sets the sound
     * for pendingTrackIndex, while a denial or an empty result, as from an interrupted request,
     * does nothing. The pending pair is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingMode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED runs a new expansion,
     * SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77654_PlaylistManager.readStatus(this);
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog and
     * written only while the dialog is showing and has its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, since serviceBindRequested blocks repeats until onStop resets
     * it, and BIND_AUTO_CREATE creates the service if needed. Each of the three local receivers is
     * registered only while its field is null, so a repeated onStart does not register twice. The
     * controls are then refreshed from the service if it is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent start = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
            start.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(start, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving,
     * cancels cacheTask, unbinds and resets both binding flags, unregisters and nulls every
     * receiver, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77654_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping trackTitleView makes the next updatePlaybackUi take the title from the service
        // again.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the text color is applied either
     * way, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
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
     * LOADED and EXPANDED both install the manager's current playlist, keeping the activity's
     * repeat and order, sync it into the service and rebind the adapter. LOADED also saves it back
     * to file and refreshes the controls and blinking, while EXPANDED stops the spinner even when
     * no list arrived. NOT_LOADED starts an expansion, SAVED causes no action, and an ERROR
     * carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service holds no
                // list or the old one, so the new list can take its place below.
                boolean servicePlayingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and order are taken from the activity's current settings rather than from
                // the loaded file.
                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : currentRepeatMode();
                Playlist.PlaylistOrder savedPlaylistOrder = currentPlaylistMode();
                Playlist loaded = Radio77654_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistOrder = savedPlaylistOrder;
                    syncServicePlaylist(playlist);

                    setupRecycler();
                    savePlaylistToFile();
                    if (servicePlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : currentRepeatMode();
                Playlist.PlaylistOrder savedPlaylistOrder = currentPlaylistMode();
                Playlist loaded = Radio77654_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistOrder = savedPlaylistOrder;
                    syncServicePlaylist(playlist);

                    setupRecycler();

                    if (servicePlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406940.Radio77654.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (str != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback state from a
     * different playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                switch (state) {
                    // Preparing shows the pause button and the new title and resets the position
                    // to zero before any time arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows Play and blinks the time text until playback resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position uses the same units as getCurrentPosition and is formatted by
                    // TimeFormatter for the time text.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metadata = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title shows
                // something other than no_track it is blanked; otherwise the new text is shown.
                setTrackTitle(metadata == null || metadata.length() == 0 ?
                        getString(R.string.no_track) :
                        audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ?
                                "" :
                                metadata
                );
            } else if (!"net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that makes cache records agree with the files on disk and
     * with what the service is playing, returning whether any record changed so onPostExecute can
     * redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77654 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownloadQueued = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean samePlayingItem = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record whose file is gone, or whose storage is
                                // unavailable, is unmarked; a record in DOWNLOADED state is marked
                                // downloaded when its file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records are queued again when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !samePlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The row the service is playing from this playlist is marked
                            // STREAMING or PLAYING while it plays, or PAUSED while paused; other
                            // service states leave it alone.
                            if (playingSamePlaylist && samePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the pass changed something, it was not cancelled and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
