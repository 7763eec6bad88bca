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
 * The activity listens for its own control buttons, for row clicks from PlaylistAdapter, and for
 * the adapter's request to build a per-row context menu. The adapter is created in refreshList
 * with this activity passed for all three listener roles.
 */
public class Radio77668 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single static helper shared by every instance, used only by isParentReachable with the
     * "material" argument.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AppDefaults, and the share paths pass it
     * to AppDefaults.getAppName for the fallback "listening to" text when a track gives no
     * description.
     */
    int iconResId = -1;
    /**
     * Inflated in onCreateDialog for dialog 2 and then reused, because onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position. It is null until the info dialog
     * has been created once.
     */
    private View trackInfoView;
    // This is to restore the dialog display if we are rotated while it is up
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onCreate restores it,
     * prepareTrackInfo resets it to 0 for a fresh track, and onPrepareDialog applies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog and are saved and restored one by one with
     * the instance state. fillTrackInfo sets artist, album and year to empty, so those three
     * sections are hidden whenever the fields come from fillTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result arrives or the progress dialog is cancelled. It is saved as a parcelable so that a
     * rotation during the fetch lets onCreate mark the info as pending.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task, kept so that onDestroy and the progress dialog's cancel listener
     * can cancel it. It is set to null once prepareTrackInfo takes the result.
     */
    TrackInfoTask metadataTask;
    /**
     * A URL compared by isNewBadHtml: a live stream whose URL equals it is not queried, and its
     * dialog is filled with StreamInfo.empty(). It is volatile so a write on one thread is seen by
     * reads on another, and it round-trips through the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle, saved with the instance state so the title line can be
     * put back after a rotation.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean cacheServiceBound;
    /**
     * These two hold a ringtone request while a rationale dialog, the system settings screen or a
     * permission prompt is up, with -1 meaning nothing pending. The request codes 1, 2 and 3 map
     * to ringtone, notification and alarm sound.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    private Playlist playlist;
    private CacheHelper playlistLoadTask;
    private Radio77668.CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int textColor = -0x20000001;
    private int themeColor = -0x20000001;
    /**
     * serviceBinding stops onStart from binding twice while a bind is in flight. serviceBound is
     * set only when the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. A disallowed group falls through to the final `return
     * true`.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * True when the track resources describe a playlist the manager must expand. It controls
     * loading in onCreate, saving in onStop and reloading in onRestart, and it is kept in the
     * instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or audio service connection plays track 0 and then clears the
     * flag. onCreate clears it, so only a later assignment can trigger that start.
     */
    private boolean playlistRefreshPending;
    /**
     * Flipped by each progressTicker tick, so the current-time label alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Created with the looper of the thread that constructs the activity, so work posted from task
     * callbacks, such as showing or dismissing dialogs, runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Held so that showRefreshMenu and hideRefreshMenu can swap the refresh action view for a
     * progress spinner and back. It is null when the menu has not been built or the refresh item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu applies it once
     * the refresh item is found, and it is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and kept across rotation.
     */
    private boolean needRefreshAction;
    /**
     * The track index from an "AutoPlayTrack" intent extra, read only on first creation. It is
     * played and reset to -1 by whichever comes first once both playlist and service exist:
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * The connection for AudioService. On connect it takes the service object out of the binder,
     * refreshes the controls, and then either adopts the service's copy of this playlist or hands
     * it this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and the reference's get() may return
            // null, which the null checks further down allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();
            syncPlaybackUi();

            // A track of this playlist that is paused on connect gets the blinking time label at
            // once, as if a Paused broadcast had arrived.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            // Prime the service with our playlist, unless it already holds another non-empty one.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist;
                audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity's list is used
                // only when it is the same logical list. Another list is left alone, so binding
                // never replaces what the service is playing. An empty or missing service list
                // gets this activity's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state.
                    // The adapter is pointed at the same object so the rows show that state.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // we are the same list, so update our list to include changes
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(playlistIsPlaying());
                        playlistIsPlaying();
                        // And make sure our recycler list is the right one
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it receives this activity's playlist
                    // together with player type 3, the same value sent in the PLAYER_TYPE extra of
                    // the bind intent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(playlistIsPlaying());
                }
                playlistIsPlaying();

                // An explicit auto-play track wins over a pending refresh. The early return skips
                // the refresh branch, and playlistRefreshPending is cleared so it cannot start
                // track 0 afterwards.
                if (autoPlayTrack >= 0) {
                    // if we have been created from an "open at track ..." intent, play it now.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                    return;
                }
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * The connection for AudioCacheService. It selects the shared cache file first and then merges
     * this activity's own cache file into it, so the merge lands in the active cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77668_cache.dat");
            playlistIsPlaying();
        }

        // Dropping playlistLoadTask on disconnect means nothing keeps a task that depended on the
        // cache service.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoadTask = null;
            playlistIsPlaying();
        }
    };
    /**
     * Toggles the current-time label each tick to make it blink. It is started when playback is
     * Paused and stopped, with the label made visible again, on Playing, Stopped and Preparing.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the time label, and the seek bar if one was found, from the service position. While
     * the service reports playing it posts itself again after 1000 ms, so the updates stop on
     * their own at pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar here and on the time label in the
                    // other branch, so the loop runs on whichever view is present.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    hasTimeDisplay();
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Builds share text for one track. A title gets album, artist and year appended in brackets,
     * separated by commas and skipping empty parts, and the URL is added when the item allows
     * sharing it. Without a title the URL alone is used. The result is then wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty album, artist "Band", year "1999" gives "Song
                // (Band, 1999)". With only a year it gives "Song (1999)", and with none of the
                // three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title += audioItem.url;
                }
                trackDescription = title;
            } else {
                // A track with no title falls back to its URL. If both are empty, the description
                // stays "" but the listening_to wrapper is still applied.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.url;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, trackDescription);
        return nowPlaying;
    }

    /**
     * The second step of the ringtone chain, after the write-settings check. It stores the request
     * so the async callbacks can find it, then asks for storage permission, showing a rationale
     * first if the platform suggests one. When permission is already held it acts at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The request code passed to requestPermissions is the same 1, 2 or 3, which lets
        // onRequestPermissionsResult choose the ringtone type without another field.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The dialog sends both buttons to this one listener, so the
                                // switch on `which` tells OK from Cancel. Any choice other than OK
                                // clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio77668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the code maps straight to a RingtoneManager type.
            // Codes other than 1 to 3 do nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service for the saved playlist file, and the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The callers pass 86400000 ms (24 hours),
     * or 0 from onCreate while a track info dialog is showing or pending.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Check for an up-to-date playlist, using the Intent Service
        Intent loadIntent = new Intent("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.action.LOAD", null,
                this, Radio77668_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77668_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Builds an AlertDialog whose OK and Cancel buttons both call `okHandler`, and whose back or
     * outside-tap dismissal calls `cancelHandler`, so each caller must handle BUTTON_POSITIVE,
     * BUTTON_NEGATIVE and cancel.
     */
    private void showRationaleDialog(String rationale,
                                     DialogInterface.OnClickListener okHandler,
                                     DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Called by the metadata callbacks once a result is ready. It drops the task and pending item
     * at once, then posts the dialog swap to the handler: remove the progress dialog 3, fill the
     * fields, reset the scroll and show the info dialog 2.
     */
    void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog(3) builds a new one and runs onPrepareDialog to start a new
                    // fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Turns a track and its stream status into the dialog fields. A missing or empty StreamInfo
     * leaves only the item title and an empty status section, which onPrepareDialog then hides.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Example: item title "Station" with song title "Tune" gives "Station", a blank line, then
        // "Tune". The status block lists online or offline (status non-zero means online), current
        // and unique listeners, peak, max and bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button is shown only when the service is playing a track of this activity's own
     * playlist. Otherwise play is shown, even if another list is playing. Both buttons are looked
     * up lazily so the method works before or after onCreate cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including every non-null URL while
     * lastBadHtml is null. A null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the service maps
     * the cached name to a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast object is created and then reused with new text, so quick repeated messages
     * replace the one on screen instead of queueing. Empty or null messages are ignored.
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
     * Hands a freshly loaded playlist to the service without losing the track it is on. If the
     * service holds a different logical playlist, nothing changes. If it holds another instance of
     * the same list, the current track is found again in the new list and the service's playback
     * state is copied over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service already holds this same instance, no index search is needed,
                // and only the playback state is copied before the hand-over.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Try to find the new instance of the song that is currently playing or selected
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's stored index is kept only if its item still matches the item
                    // being played. Otherwise the current item is searched by identity and then by
                    // URL. Example: the service is on index 4, and the reloaded list has that
                    // track at 5, so indexOf returns 5.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = loadedPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search is rejected by isValidIndex, so the
                    // loaded list keeps whatever current index it came with.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all. In that case the loaded list
            // is handed over as it is, with no playback state copied.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean playlistIsPlaying() {
        return false;
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77668_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentTestResult = activityHelper.isParentReachable(this, "material");
        return parentTestResult;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays. An empty template
     * carrying the path, order, repeat mode and id is placed in the manager's static slot first,
     * because the service reads it from there. The manager is asked to save after expanding, and
     * PLAYLIST_EXPANDED reports the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77668_PlaylistManager.class);
        // playlistId is the activity class name. This is the identity used elsewhere to tell this
        // list from another activity's list in the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77668/radio_playlist_406940_260045_77668";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio77668_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77668_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77668_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77668_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77668_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77668_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner on the refresh item, or defers it through progressWhenReady if the
        // menu is not built yet. The PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it
        // again.
        showRefreshMenu();
    }

    /**
     * Shows the current `playlist` in the list. The adapter is created once and then has its
     * playlist swapped. The list then scrolls to the position savePreferences stored, and a
     * pending auto-play or refresh start is carried out if the service is ready.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77668));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // if we have been created from an "open at track ..." intent, play it now.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                // A pending start only plays if the service is stopped, or paused on some other
                // list. A paused track of this list is left paused. The pending flag is cleared
                // either way, so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds the PLAYLIST_MODE and
     * REPEAT_MODE choices written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder currentPlaybackMode() {
        Playlist.PlaylistOrder mode = null;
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
     * Stores the first fully visible row, which refreshList scrolls back to, together with the
     * playlist's state and current track. A row of -1 (NO_POSITION, for example with an empty
     * list) is stored as 0. commit() writes synchronously before onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { // NO_POSITION
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * True only when the service is bound and holds the same logical playlist, by isSamePlaylist
     * and not by instance. Most UI updates and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Builds the controls and list, restores dialog and menu state from the bundle, then starts
     * getting a playlist. Expandable playlists are loaded through the manager service and arrive
     * later by broadcast. Others are built from resources in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77668_activity_title);
        // The control bar is inflated from the stub before the buttons are looked up, since
        // R.id.play, pause and stop live in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconResId == -1) {
            iconResId = AppDefaults.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // A parcelable pending item means a fetch was running when the activity was torn down, so
        // the info dialog counts as pending and the load below uses a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // If the manager is already loading or expanding, no new request is sent. The pending
        // result will arrive by broadcast, and only the refresh menu state is set up.
        if (!Radio77668_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77668_track_types,
                    R.array.Radio77668_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no info dialog showing or pending, the saved playlist is accepted
                // if it is up to 86400000 ms (24 hours) old. Otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77668/radio_playlist_406940_260045_77668";
                Playlist.PlaylistExpander loaded = expander.withTrackResources(this, R.array.Radio77668_track_files,
                        R.array.Radio77668_track_titles,
                        R.array.Radio77668_track_descriptions,
                        R.array.Radio77668_track_types);
                loaded.buildMode = Playlist.BuildMode.AUTOMATIC;
                loaded.playlistOrder = currentPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // With a bundle, needRefreshAction and playlistExpandable were already restored above,
            // so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77668_track_types,
                        R.array.Radio77668_track_files);
            }
            if (Radio77668_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Keeps the refresh item only for expandable playlists and remembers it for the spinner. A
     * spinner requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is always shown in the bar with the black share icon.
        if (shareOptionVisible) {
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
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE and player type 3, unless already bound or
     * binding. It then registers the three local receivers once each and syncs the controls with
     * whatever the service holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it only has an effect when audioService survives from
        // an earlier bind. onServiceConnected syncs again once bound.
        syncPlaybackUi();

    }

    /**
     * Undoes onStart and saves the playlist unless the manager is already saving or expanding.
     * titleView and seekBar are dropped so they are looked up again afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is saving or expanding.
        if (playlistExpandable && !Radio77668_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled with interruption, and its loop checks isCancelled on each
        // track, so it stops early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A null titleView makes syncPlaybackUi set the title again on the next sync.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * WRITE_SETTINGS needs a separate grant only from API 23 (M). Earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE is treated as without it, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress view on the refresh item. If the item is not available yet,
     * progressWhenReady is set instead so onCreateOptionsMenu can apply it.
     */
    private void showRefreshMenu() {
        boolean progressWhenAvailable;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenAvailable = false;
        } else {
            progressWhenAvailable = true;
        }
        progressWhenReady = progressWhenAvailable;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the title, time label, progress loop and play/pause buttons in line with the service,
     * and does nothing unless the service is on this playlist. The title is set only when
     * titleView is null, which happens after onStop or playTrack.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                String text;
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setCurrentTimeText(text);
                // Starts the one-second position loop when the service is already playing, since
                // no Playing broadcast may come for a track that started earlier.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies one text color to the control icons, track title and time label. A color of -1 means
     * the toolbar theme's primary text color is used. themeColor is that color tinted through the
     * theme, or the plain text color if the theme attribute is missing.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        themeColor = textColor;
        int id = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (id != 0) {
            themeColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, id), textColor);
        }
        // The controls are found again by id, so the tint also reaches buttons that have not yet
        // been cached in the fields.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to write `playlist` to the JSON file. The playlist travels through the
     * manager's static shared slot, which is set before the service starts so the service can read
     * it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.action.SAVE", null,
                this, Radio77668_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77668_playlist.json");
        Radio77668_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which is how
     * onContextItemSelected decodes the choice. Invalid indices get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and telephony, and notification and alarm need
        // only their flags.
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * the grant is now present, the stored request continues to the storage permission step. If
     * not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Routes the control buttons. Play hands the activity's playlist to the service and starts its
     * current index. Pause and stop send service actions. Previous and next go to the service only
     * when it plays this list, and otherwise move the selection in the local list and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist, index 0 is sent.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev) {
            // Previous and next call isPlayingThisPlaylist, which also checks that the service is
            // bound, so `audioService` is never dereferenced here when it is null.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else
        if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the current order, and the toast
            // reports the new state.
            if (currentPlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat) {
            // The switch runs on the current repeat mode, so each press selects the next one.
            switch (playlist != null ? playlist.repeatMode : defaultRepeatMode()) {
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

    /**
     * The item id is the track index chosen in onCreateItemContextMenu, and -1 marks entries that
     * do not come from that menu. Groups 1 to 3 check WRITE_SETTINGS first and storage permission
     * second. Share, download, playback and cache groups act at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Starts the info flow: the pending item is stored and the progress dialog is shown, and
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);
                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingAudioItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                // Without WRITE_SETTINGS the request detours through the system settings screen
                // and resumes in onActivityResult. With it, the request goes straight to the
                // storage permission step.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, trackIndex);
                    return true;
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, trackIndex);
                    return true;
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, trackIndex);
                    return true;
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
            // A null playlist or item shows a toast, and `intent` stays null, so the case breaks
            // out and still returns true.
            case 4:
                if (!shareAllowed) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String nowPlaying = describeTrack(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, iconResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain"); // MIME Type
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            // Downloads the track and plays it when done. A play intent for the service is wrapped
            // in a PendingIntent together with a PendingIntent that reloads the playlist file, so
            // the service can rebuild the list later. Live streams and non-downloadable items are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both PendingIntents take fresh request codes from RequestCodes.next(),
                        // since PendingIntents with equal intents and request codes share one
                        // record.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77668_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77668_PlaylistManager.createLoadIntent(this, "Radio77668_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise an intent starts AudioCacheService with the same URL and
                            // auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without auto-play, through the bound service or an intent when not
            // bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                        intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only if the service plays this list and the row is its current
            // track, so a menu on another row cannot stop playback.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Stops playback if the row is the current track, and marks the cached size as 0 when
            // the cache service is bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUrl(trackIndex), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group that breaks out of the switch still reports the selection as consumed.
        return true;
    }

    /**
     * Cancels any metadata fetch and stops the blink ticker before teardown. Clearing
     * `audioService` keeps late callbacks from reaching the service through this activity.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;

        if (progressTicker != null) {
            progressTicker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices pass a null message, so setRepeatMode shows no
     * toast. Items it does not handle go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastText = null;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistOrder shuffleMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The current list position and track are saved first so they can be restored
                // after the playlist is rebuilt.
                savePreferences(); // to track current track and index to restore state later
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";

                // Now playing has priority over selected track
                if (audioService != null && audioService.hasCurrentTrack()) {

                    // The service's text is used unless it equals the no_track placeholder. The
                    // current item's URL is appended when the item allows sharing it.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Indicate selected track
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to "listening to" with the app name when neither the service nor a
                // selected track gave any text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, iconResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // MIME Type
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastText);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(shuffleMode, toastText);
                handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * The list position and playback state are written every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for the pending item. Dialog 2 copies the saved fields into the
     * inflated view, hiding each section whose text is empty and restoring the scroll.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // The pending item is read into a final local because the task callbacks capture
                // it while the field may be cleared.
                final AudioItem pendingItem = pendingAudioItem;
                if (pendingItem != null) {
                    // Live streams are queried with StreamStatusTask unless their uri equals
                    // lastBadHtml. In that case no request is made and the dialog is filled with
                    // StreamInfo.none().
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.url)) {
                            pendingAudioItem = pendingItem;
                            StreamStatusTask task = new StreamStatusTask(new Radio77668ResultListener(this, pendingItem));
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.url});
                            return;
                        }
                        prepareTrackInfo(pendingItem, StreamInfo.empty());
                        return;
                    }
                    pendingAudioItem = pendingItem;
                    InfoCallback callback = new Radio77668InfoCallback(this, pendingItem);
                    // Local asset tracks are read through an AssetFileDescriptor, and other tracks
                    // are queried over their URL with StreamInfoTask.
                    if (pendingItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String path = pendingItem.url;
                            // Example: folder "music" and url "a.mp3" open the asset
                            // "music/a.mp3". A null or empty folder opens the url as given.
                            String subDirectory = playlist != null ? playlist.folder : null;
                            if (subDirectory != null && !"".equals(subDirectory)) {
                                path = subDirectory + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // runnable is posted, so the fallback display runs outside this
                            // prepare call.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Radio77668ShowInfoRunnable(this, pendingItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{pendingItem.url});
                    return;
                }
                // Nothing to fetch, as after a restore with no pending item. The progress dialog
                // is removed and the failure shown through a post, not inside its own prepare call.
                if (handler != null) {
                    handler.post(new Radio77668ErrorRunnable(this));
                }
                return;
            }
            // Returns early unless the dialog is meant to be showing and its view exists, for
            // example after it was dismissed.
            case 2:
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    String placeholder = null;
                    // An empty or missing title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        placeholder = getString(R.string.track_has_no_title);
                    } else {
                        placeholder = title;
                    }
                    titleTextView.setText(placeholder);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String text = trackInfoArtist;
                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together.
                if (text == null || text.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text == null || text.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text == null || text.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text == null || text.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text == null || text.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the text has just been set and the
                        // ScrollView has not laid it out, so an immediate scrollTo could be
                        // clamped.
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
                }
                return;
        }
    }

    /**
     * Dialog 2 is the track info view, and both OK and cancel clear showingTrackInfo so a rotation
     * does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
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
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes dialog 3 so a later request builds a new one. If no task is
                // running, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Sets the order on both the activity's list and the service's list, since they may be
     * separate instances, and saves the choice under PLAYLIST_MODE. No toast appears for a null or
     * empty message.
     */
    private void setShuffleMode(Playlist.PlaylistOrder newShuffleMode, String message) {
        if (playlist != null) {
            playlist.playlistOrder = newShuffleMode;
        }
        Playlist shufflePlaylist = null;

        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }
        if (shufflePlaylist != null) {
            shufflePlaylist.playlistOrder = newShuffleMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service, on the activity's list and in preferences under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification
     * and alarm. An empty grantResults array, as when the prompt is interrupted, counts as a
     * refusal. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expanded playlist is rebuilt again, while a saved one
     * is reloaded if no older than 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77668_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check for an up-to-date playlist, using the Intent Service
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
     * Marks that a configuration change is retaining the instance, and onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys, including the "LastBad7Html"
     * spelling. The scroll offset is captured only while the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keeps the title line so onCreate can show it again after re-creation.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Records the text in statusText before showing it, so it is saved even when the label is not
     * found.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The first step of the ringtone chain on API 23 and later. The rationale's OK opens the
     * system WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * continues from there. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showRationaleDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A primary of -1 means no swatch color, so the control bar keeps its background. The text
     * color still goes to applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryText) {
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout myMusicControls;
            if ((myMusicControls = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                myMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks that external storage is mounted, that the index is valid and that the track is not a
     * live stream. A ringtone also needs telephony. Valid requests go to SetRingtoneService with
     * the item, folder and type, and each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        String where = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String type = ringtoneTypeName(ringtoneType);
                    where = getString(R.string.unable_to_set_live_stream, type);
                    Toast.makeText(this, where, Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony, and only the
                    // ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = ringtoneTypeName(ringtoneType);
            where = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, where, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use, so calls before the layout exists are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the activity's list first, so the service receives a list already
     * pointing at the chosen track. The item comes from the adapter, so nothing plays without an
     * adapter or the service.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing titleView makes the next syncPlaybackUi set the title for the new track.
            titleView = null;
            // If the connection is gone, the same play intent is also used to bind, and
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(id);
        return name;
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

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces `playlist` but
     * keeps the current repeat mode and order. PLAYLIST_NOT_LOADED triggers an expansion. An ERROR
     * broadcast with ERROR_EXPANDING only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no list or holds this same logical list, so the new instance is
                // handed over.
                boolean playAfterRestore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode and order are read before the new instance replaces `playlist`,
                // so the values from the old list or service are carried over.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentPlaybackMode();
                Playlist loadedPlaylist = Radio77668_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Each load keeps the current repeat mode and sets order to
                    // currentPlaybackMode(), whatever the saved file held.
                    playlist.repeatMode = mode;
                    playlist.playlistOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved back right away, which also stores the repeat mode
                    // and order applied above.
                    savePlaylist();

                    if (playAfterRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                    playlistIsPlaying();
                }
            } else if ("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterRestore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.PlaylistOrder shuffleMode = currentPlaybackMode();
                Playlist loadedPlaylist = Radio77668_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.playlistOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playAfterRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    playlistIsPlaying();
                }
                // Hidden even when no shared playlist was available, so the spinner does not stay
                // on.
                hideRefreshMenu();
            } else if ("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406940.Radio77668.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that makes the cache records match the files on disk and the service's
     * playback state, then redraws the list if anything changed. It reads and writes the
     * activity's playlist and services through `radio`.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio77668 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] parm) {

            // Without a playlist or bound cache service nothing is checked, and the result is
            // false.
            Playlist playlist = radio.playlist;
            boolean callCacheService = false;

            if (playlist != null && radio.audioCacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean requeue = CachePrefs.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another list, playingItem is AudioItem.empty(), and
                    // isPlayingThisPlaylist is false, so no track is treated as the current one.
                    AudioItem playingItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    callCacheService = false;
                    // isCancelled is checked on each track, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isPlayingItem = item.isSameTrack(playingItem);
                        if (radio.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, loses the flag. A DOWNLOADED state without the flag
                            // gets it if the file exists and is reset to NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && radio.cachedFileExists(cacheItem.filePath))) {
                                    // Marked as downloaded but the file doesn't exist. Fix it.
                                    radio.audioCacheService.setItemDownloaded(url, false);
                                    callCacheService = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                    radio.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                callCacheService = true;
                            }
                            // State is read from the CacheItem fetched before any of the updates
                            // above.
                            CacheItem.CacheState curState = cacheItem.state;
                            // Queued items are queued again only if downloads are allowed and the
                            // item is downloadable and not a live stream. A track shown as playing
                            // or streaming that is not the service's current track is set to
                            // STOPPED.
                            if (requeue && curState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isPlayingItem)) {
                                // Shown as playing, but another track or no player is active.
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                callCacheService = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service. A
                        // current track that is neither playing nor paused is skipped and leaves
                        // callCacheService as it was.
                        if (isPlayingThisPlaylist && isPlayingItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            callCacheService = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // checked against the file on disk.
                    int n = radio.playlist.size();
                    callCacheService = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (radio.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                    radio.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            callCacheService = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(callCacheService);
        }

        /**
         * Redraws the list on the main thread only if the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            if (!isCancelled() && boolResult && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Everything is ignored unless the
     * service's playlist is this activity's list, so another screen's playback does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Not our business
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Playing stops the blink and makes sure the label is left visible, since
                        // the ticker may have hidden it.
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    // Stopped resets the seek bar and label to 0. A title other than the no_track
                    // placeholder is cleared.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button early and resets the position before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressTicker != null && currentTimeView != null) {
                            progressTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is read from SEEK_POSITION, with 0 if missing. The seek bar, if
                // found, moves with it and the label shows it in both cases.
                int progress;
                if (seekBar != null) {
                    progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    hasTimeDisplay();
                    progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String newStatus = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, a new text is replaced
                // by "" if a real title is already shown.
                if (newStatus != null && newStatus.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                } else {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line, and a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playlistIsPlaying();
        }
    }

}
