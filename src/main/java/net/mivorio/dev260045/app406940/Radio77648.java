/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService to play its tracks. In
 * onCreate the playlist is either built at once from resource arrays or requested from the
 * Radio77648_PlaylistManager service. That service's load, expand and error broadcasts reach
 * PlaylistManagerReceiver, which installs the new playlist, syncs it with the audio service and
 * shows it. onStart binds the audio service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them. Buttons, options and row context menus send action intents to the
 * service, while AudioServiceReceiver mirrors its state in the title, time text, play/pause
 * buttons and a blink timer.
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
 * Receives button clicks and the adapter's row-tap and row-context-menu callbacks; refreshList
 * passes this activity to PlaylistAdapter for all three listener roles.
 */
public class Radio77648 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Set by audioConnection once the bind completes and cleared in onDestroy, so every use is
     * null-checked; until the bind completes, playback requests wait in autoPlayTrack and
     * pendingAutoPlay.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences.getPlayerMode at each onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the scroll
     * position and playback state go instead to the activity-private preferences from
     * getPreferences.
     */
    private static final String PREFS_FILE_NAME = "net.mivorio.dev260045.app406940.AudioActivity";
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) whose permission chain is in
     * flight; -1 means none. The value survives the explanation dialog and the system settings
     * screen, and the dialogs, the permission result and the settings result reset it together
     * with pendingPermissionType.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting on that permission chain, passed to setAsRingtone
     * once access is granted; -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Bundle key under which statusText is saved; onCreate applies the restored value to the title
     * view again.
     */
    private static final String status_text = "StatusText";
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can still be
     * saved; the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Bundle keys for the track-info dialog state: whether it is showing, its six text fields, the
     * scroll offset, the item still being fetched and lastBadHtml.
     */
    private static final String show_track_info = "ShowingTrackInfo";
    private static final String track_info_title = "TrackInfoTitle";
    private static final String track_info_album = "TrackInfoAlbum";
    private static final String track_info_artist = "TrackInfoArtist";
    private static final String track_info_year = "TrackInfoYear";
    private static final String track_info_shoutcast = "TrackInfoShoutcast";
    private static final String track_info_description = "TrackInfoDescription";
    private static final String track_info_scroll = "TrackInfoScrollY";
    private static final String getting_track_info = "GettingTrackInfo";
    private static final String last_bad_html = "LastBad7Html";

    /**
     * Bundle keys for the pending spinner request, whether the refresh action belongs in the menu,
     * and whether the playlist is built by the manager service.
     */
    private static final String start_progress_if_ready = "StartProgressWhenActionReady";
    private static final String refresh_action_needed = "NeedRefreshAction";
    private static final String playlist_is_expandable = "PlaylistIsExpandable";

    /**
     * Single Toast reused by showToast, so a new message replaces the text of the current one
     * instead of queuing another toast.
     */
    private Toast toastMessage = null;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppDefaults.getAppNameResId; share text uses it to
     * look up the app name when nothing else is available.
     */
    int themeIndex = -1;
    /**
     * Color filter and text color for the controls; applyToolbarColors replaces this starting
     * value when the toolbar theme resolves or a body text color arrives.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * bindRequested marks a bind in flight and serviceBound a live connection; onStart binds only
     * when both are false, and onStop clears both after unbinding so the next start binds again.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Static, so all instances share one ParentChecker, which answers isParentReachable.
     */
    private static ParentChecker sharedHelper = new ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The context-menu options for ringtone, notification and alarm sounds are added only when
     * these are true; the first three start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false the share action is removed from the options menu; when true it is pinned to the
     * toolbar with the share icon.
     */
    private boolean shareEnabled = true;
    /**
     * Playlist shown in the list; manager broadcasts replace it, and so does onServiceConnected
     * with the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily; onStop and playTrack null some of them, so the next lookup runs
     * against the current layout and refreshPlaybackUi reloads the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Visibility that the next blinker tick applies to the time view; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Static flag shared across instances, starting true.
     */
    private static boolean trackInfoEnabled = true;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null from the context-menu choice until the result or
     * a failure is handled; saved in the bundle so a recreated activity fetches again.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream URL equal to this string is not queried, and empty info is shown instead;
     * volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * The refresh menu item, held only while the menu includes it, so the spinner can be attached
     * or removed outside onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActionNeeded;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
     * the spinner. Saved across recreation.
     */
    private boolean refreshProgressShown;
    /**
     * True when the track resources need the manager service to build the playlist; such playlists
     * are loaded, expanded and saved through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none; it is
     * played once both the service and the playlist are known, then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first track once the service and the playlist are ready; onCreate clears
     * it.
     */
    private boolean pendingAutoPlay = false;

    /**
     * Receiver fields double as registration flags: non-null from registration in onStart until
     * unregistration in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cache service and its bound flag, set by cacheConnection; downloads go through it directly
     * when bound and through startService intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheHelper pendingTask;

    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible, so the position flashes while
     * paused; callers that stop it also force the view visible, since a tick may have left it
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView == null)
                return;
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Builds the share line for an item. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999), followed by a space and the URL when shouldShareUrl is true. With no
     * title the URL alone is used, and with neither the text stays empty; either way it is wrapped
     * in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty; the nested branches put a comma between each present pair, so
                // artist and year without an album give (A, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URL follows the title and its parenthesised details, separated by one space.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.url;
                }
                text = title;
            } else {
                String filePath = item.url;
                if (filePath != null && filePath.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and track position first, so the dialog callbacks and
     * onRequestPermissionsResult can act on them later. When storage write access is already held,
     * the ringtone is set at once; otherwise the system request is shown, preceded by an
     * explanation dialog when the platform asks for one.
     */
    private void checkStoragePermission(final int requestCode, final int codeParam) {
        pendingRequestCode = requestCode;
        pendingPermissionType = codeParam;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks for the permission with the stored code; the negative
                // and neutral buttons and a cancel drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77648.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so ask now.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // The request code selects the RingtoneManager type (1 ringtone, 2 notification, 3
                // alarm), and codeParam is the track position.
                case 1:
                    setAsRingtone(codeParam, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(codeParam, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(codeParam, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits for a callback in this branch, so the pending values are cleared at
            // once; on the request paths they stay until onRequestPermissionsResult or a dialog
            // clears them.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Lower-cases the fixed word and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77648_activity_title);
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
     * Class names are read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the material argument.
        return sharedHelper.isParentReachable(this, "material");
    }

    /**
     * maxAge is in milliseconds and travels as the MAX_AGE_MILLISECS extra; onCreate passes 0 when
     * a track-info fetch or dialog was open, and 86400000 (24 hours) otherwise. The reply is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the helper service to load the playlist file; if successful
        // it will send broadcast intent.
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.action.LOAD",
                null,
                this,
                Radio77648_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77648_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the playlist shell and registers it with the manager through setCurrentPlaylist
     * before the service starts, then passes the four resource array ids and asks for a save
     * afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        // Ask the helper service to build the playlist; if successful
        // it will send broadcast intents.
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio77648_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77648/radio_playlist_406940_260045_77648";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        // Carries the saved shuffle choice into the new playlist; repeat starts OFF, and the
        // playlist id is this activity's class name.
        expander.playlistOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        // The receivers later read the manager's current playlist back through getCurrentPlaylist.
        Radio77648_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77648_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77648_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77648_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77648_track_types);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77648_playlist.json");
        // The expanded result is also written to Radio77648_playlist.json, the file loadPlaylist
        // reads.
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Ask the helper service to save the playlist file.
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.action.SAVE",
                null,
                this,
                Radio77648_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77648_playlist.json");
        // The playlist is handed to the manager before the service starts; the PLAYLIST_SAVED
        // reply needs no action.
        Radio77648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the position savePlaylistState stored under listIndex (0 when absent). It then acts on
     * any pending auto-play request, which needs both a playlist and a bound service; with either
     * missing, autoPlayTrack and pendingAutoPlay stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The first call builds the adapter with this activity as click and context-menu listener
        // and with the radio row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio77648));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist; audio already playing or paused on this playlist is left alone.
                // Example: autoPlayTrack 2 while the service plays this list starts nothing, yet
                // the request is still consumed.
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayTrack);
                // Consumed after one attempt, whether or not the track was started.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            } else {
                // With no request of either kind, returns before touching pendingAutoPlay.
                return;
            }
            // Reached only after an attempt, so a pending first-track request is not retried.
            pendingAutoPlay = false;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit; the toast is skipped for null or empty text, which
     * the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(value);
        if (playlist != null)
            playlist.repeatMode = value;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the order on the local playlist and on the service's playlist object, which may be a
     * different instance, and stores the name under PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder value, String toastText) {
        if (playlist != null)
            playlist.playlistOrder = value;
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) p.playlistOrder = value;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toastMessage == null)
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toastMessage != null) {
                toastMessage.setText(text);
                toastMessage.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Precedence: a saved PLAYLIST_MODE name; else, when a local playlist exists, its order as it
     * stands; else the service's order when bound; else SEQUENTIAL. A saved name that is not a
     * constant of the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null)
                shuffleMode = Playlist.PlaylistOrder.valueOf(saved);
        }
        if (shuffleMode == null && playlist != null) {
            shuffleMode = playlist.playlistOrder;
        } else if (shuffleMode == null && audioService != null) {
            shuffleMode = audioService.getPlaylistOrder();
        } else if (shuffleMode == null) {
            shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (the layout manager
     * returns -1), along with the playlist's playback state name and current index. Does nothing
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the bound service holds a playlist that isSamePlaylist matches with this one,
     * whether or not audio is playing; the service receiver and the UI refresh methods use it as
     * their gate.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Reports telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    // Brings the service's playlist position and state in line with a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both receiver branches assign the field before calling, so this skips the index
                // transfer when the service already holds the very same object.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    // A service busy with an unrelated playlist keeps it, and nothing on the
                    // service is changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise finds that item in the new list, first by item and then by
                    // URL. Example: service index 4 while its current item sits at 6 in the new
                    // list gives 6; if neither lookup finds it, -1 fails isValidIndex and the new
                    // list keeps its own index.
                    if (playlistIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's playback state, even when it is the service's
                // own instance, before the service is pointed at it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * After the superclass handling, fills the contentAdLayout container with a content ad again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission; on a grant the stored track position is
     * passed to setAsRingtone with the matching type, while a denial or an empty result array (a
     * cancelled request) does nothing. The pending values are cleared for every request code,
     * including those forwarded to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Unlike the storage path, this shows the explanation every time; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the chain. The pending values are kept across that screen.
     */
    private void requestSettingsPermission(final int requestCode, final int codeParam) {
        pendingRequestCode = requestCode;
        pendingPermissionType = codeParam;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );

    }

    /**
     * On return from the settings screen, granted write access moves on to the storage permission
     * step with the stored group and position, and a refusal drops them. The superclass sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0)
            return;

        playTrack(pos);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each option encodes its action in the group id and the track position in the item id,
        // which onContextItemSelected decodes. The track-info option needs a non-null item, and
        // the ringtone option also needs telephony.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the current index first, then reads the item from the adapter, so recyclerView must
     * already be set. With an item and a bound service, the service gets this playlist and a play
     * intent carrying the position, and the title view is dropped so refreshPlaybackUi reloads the
     * now-playing text. Otherwise only the index changes.
     */
    private void playTrack(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            // If the connection is gone, binds with the same intent, and onServiceConnected then
            // refreshes the UI; a live binding refreshes it at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Refuses with a long toast when external storage is not mounted, the position is invalid, the
     * item is a live stream, or a ringtone is requested on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int pos, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(pos))
                item = playlist.getItem(pos);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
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
    }


    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by back or by a touch outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share either stays pinned to the toolbar with the share icon or is removed.
        if (shareEnabled) {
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
        // The refresh item is kept only for playlists that need it; a spinner requested before the
        // menu existed starts now that the item is known.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem((R.id.refresh));
        }
        // Ends in the superclass's three-argument variant, with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds nothing to the superclass preparation.
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Managed dialog ids for showDialog; each time a dialog is shown, onPrepareDialog fills the
     * first or starts the fetch for the second.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated once per dialog instance and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(Radio77648.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog  = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clearing the flag keeps the closed dialog from being refilled
                                // and its scroll from being saved.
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
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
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
            case TRACK_INFO_DIALOG: {
                // Nothing is filled unless showTrackInfo set the flag or a saved true value was
                // restored.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // A missing title shows the track_has_no_title string.
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, metadata and description each hide their heading, divider
                // and text when empty and show them otherwise; showTrackInfo always empties
                // artist, album and year.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the text;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                break;
            }
            // Preparing the progress dialog is what starts the fetch. A live stream queries its
            // URL unless that URL equals lastBadHtml, in which case empty info is shown without a
            // network call. An asset is opened from the playlist folder. Any other file goes to
            // StreamInfoTask.
            case GETTING_TRACK_INFO_DIALOG: {
                if (pendingInfoItem != null) {
                    if (pendingInfoItem.type.isLiveStream()) {
                        // A null URL or one equal to lastBadHtml gets empty info without a network
                        // call.
                        if (!isDifferentFromLastHtml(pendingInfoItem.url)) {
                            showTrackInfo(pendingInfoItem, StreamInfo.empty());
                        } else {
                            final AudioItem item = pendingInfoItem;
                            pendingInfoItem = item;
                            // Stream status query for the live URL; the result listener carries
                            // the activity and the item.
                            StreamStatusTask streamTask = new StreamStatusTask(new Radio77648ResultListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                    } else {
                        final AudioItem item = pendingInfoItem;
                        pendingInfoItem = item;
                        InfoCallback callback = new Radio77648InfoCallback(this, item);
                        // Local assets are opened through the asset manager; any other non-live
                        // item is read by StreamInfoTask from its URL.
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            String assetPath = null;
                            try {
                                String path = item.url;
                                // A missing playlist is raised as IOException, so the same catch
                                // handles it as a failed open.
                                if (playlist == null)
                                    throw new IOException("Playlist not loaded");
                                String dataSourcePath = playlist.folder;
                                // Joins folder and URL with a slash. Example: folder music and URL
                                // a.mp3 give music/a.mp3; a null or empty folder uses a.mp3 as it
                                // stands.
                                if (dataSourcePath != null && !"".equals(dataSourcePath)) {
                                    assetPath = dataSourcePath + "/" + path;
                                } else {
                                    assetPath = path;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) handler.post(new Radio77648ShowInfoRunnable(this, item));
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { item.url });
                        }
                    }
                } else if (handler != null) handler.post(new Radio77648ErrorRunnable(this));
                break;
            }
            default:
                break;
        }
    }

    /**
     * With the menu item known, the spinner view is attached and the request flag cleared;
     * otherwise the flag asks onCreateOptionsMenu to attach it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Removes the spinner and clears the request flag, so a later menu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressShown = false;
    }

    /**
     * Runs only while the service holds this playlist. The title is read from the service only
     * when trackTitleView is null, which happens after playTrack or onStop dropped it. A position
     * of -1 shows 0:00, and during playback progressRunnable is scheduled one second later to keep
     * the time moving.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title != null ? title : null);
                }
                int seekPos = audioService.getCurrentPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Posted on the time view, so it runs on the UI thread.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist; otherwise play shows, so exactly one of the two is visible when both exist.
        boolean isCurrentService = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentService)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the service position once a second and reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop. With a seek bar both the bar and the text
     * update, otherwise only the text; -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called from the fetch callbacks; the task and item are cleared at once, and all view work is
     * posted to handler. A null info or the shared empty one (compared by identity) gives the item
     * title alone; otherwise the song title follows after a blank line, so Station and Tune become
     * Station, two line separators, Tune.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                String text = "";
                if (info == null || info == StreamInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = (info.getSongTitle().length() > 0)
                            ? item.title + separator + separator + info.getSongTitle()
                            : item.title;
                    // A non-zero status picks the online string and zero the offline one; the
                    // following lines format the current and unique listeners, the peak, the
                    // maximum and the bitrate.
                    text = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = text;
                // Artist, album and year are emptied so their sections are hidden; the description
                // comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The flag must be set before showDialog, since onPrepareDialog skips filling
                // without it.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isDifferentFromLastHtml(item.url);
            }
        });
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null counts as not different.
     * Example: lastBadHtml null and any non-null URL give true.
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        boolean isDifferent = false;
        if (newHtml != null && !newHtml.equals(lastBadHtml))
            isDifferent = true;
        return isDifferent;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the service maps the name to.
     */
    private boolean cacheFileExists(String cacheFileName) {
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getFilePath(cacheFileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int pos = item.getItemId();
        // Items with id -1 carry no track position and go straight to the superclass.
        if (pos == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 share one chain: without write-settings access the settings dialog
                // comes first, otherwise the storage check runs, and setAsRingtone runs once both
                // are granted. They count as handled even when the option is disallowed.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, pos);
                    } else {
                        requestSettingsPermission(1, pos);
                    }
                }
                handled = true;
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, pos);
                    } else {
                        requestSettingsPermission(2, pos);
                    }
                }
                handled = true;
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, pos);
                    } else {
                        requestSettingsPermission(3, pos);
                    }
                }
                handled = true;
                break;
            }
            case 4: {
                // Shares the built now-playing line as plain text; an empty line falls back to
                // listening_to with the app name.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog for the progress dialog and reads
                        // pendingInfoItem, so the item is set first.
                        pendingInfoItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    // Only downloadable, non-live items qualify. The play intent carries the
                    // position, player type, playlist id, the manager's action prefix, the title
                    // and a PendingIntent that reloads the saved playlist, and is wrapped in its
                    // own PendingIntent for the cache service to fire after the download.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next; the
                        // system matches PendingIntents with equal intents and request codes and
                        // reuses them, so distinct codes keep these apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77648_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77648_PlaylistManager.createLoadIntent(this,
                                "Radio77648_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with the URL, the autoplay flag and the wrapped
                            // intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", trackItem.url);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    // Queues the download without autoplay, directly when bound or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.url);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", trackItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                handled = true;
                break;
            }
            case 14:
            case 15: {
                // Both groups start playback of the chosen position.
                playTrack(pos);
                handled = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service holds.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (isCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    boolean needRefresh = false;
                    // If the row is the current track, playback stops; in either case a bound
                    // cache service gets the item's size reset to 0, and the list redraws. Nothing
                    // is redrawn when neither applies.
                    if (isCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUrl(pos), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUrl(pos), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        // Deletes the cached file for the URL, directly when bound or through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.url);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Groups without a case above go to the superclass.
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Controls are inflated and wired before the saved title is applied, and the recycler and
     * layout manager exist before refreshList can run. themeIndex and the saved state are in place
     * before the playlist source is chosen. The launching intent's auto-play track is read only on
     * a fresh start, so recreation does not play it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77648_activity_title);

        // The stub is swapped for the radio_controls layout; with NO_ID as inflated id, the
        // inflated root keeps the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        // The RecyclerView must exist before refreshList or playTrack run, since both read its
        // adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value already set is kept.
        if (themeIndex == -1)
            themeIndex = AppDefaults.getAppNameResId(this);

        boolean shouldRefresh = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(show_track_info);
            lastBadHtml = savedInstanceState.getString(last_bad_html);
            pendingInfoItem = savedInstanceState.getParcelable(getting_track_info);
            // A fetch still pending when state was saved forces a playlist reload with maximum age
            // 0.
            if (pendingInfoItem != null) {
                shouldRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(track_info_title);
            trackInfoAlbum = savedInstanceState.getString(track_info_album);
            trackInfoArtist = savedInstanceState.getString(track_info_artist);
            trackInfoYear = savedInstanceState.getString(track_info_year);
            trackInfoShoutcast = savedInstanceState.getString(track_info_shoutcast);
            trackInfoDescription = savedInstanceState.getString(track_info_description);
            trackInfoScrollY = savedInstanceState.getInt(track_info_scroll, 0);

            statusText = savedInstanceState.getString(status_text);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressShown = savedInstanceState.getBoolean(start_progress_if_ready);
            refreshActionNeeded = savedInstanceState.getBoolean(refresh_action_needed);
            playlistExpandable = savedInstanceState.getBoolean(playlist_is_expandable);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager service is idle, an expandable playlist is loaded from its saved file,
        // and anything else is built here from the four resource arrays and shown. While the
        // manager is busy, its broadcast delivers the playlist later.
        if (!Radio77648_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77648_track_types,
                    R.array.Radio77648_track_files);
            if (playlistExpandable) {
                // Remember to add the "Refresh" option to the action bar menu.
                refreshActionNeeded = true;

                // Try loading any saved playlist.
                loadPlaylist((shouldRefresh || showingTrackInfo)
                        ? 0L
                        : 86400000L);

                // If the list is not expandable, just create the playlist now.
            } else {
                // Same settings as expandPlaylist (automatic build, saved shuffle order, repeat
                // OFF and the class name as id), with the track resources attached directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77648/radio_playlist_406940_260045_77648";
                Playlist.PlaylistExpander trackExpander = expander.withTrackResources(this,
                        R.array.Radio77648_track_files,
                        R.array.Radio77648_track_titles,
                        R.array.Radio77648_track_descriptions,
                        R.array.Radio77648_track_types);
                trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackExpander.playlistOrder = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.playlistId = this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags come from the resource
                // arrays; on recreation the saved values are kept.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77648_track_types,
                        R.array.Radio77648_track_files);
            }

            // A running expansion shows the spinner, and PLAYLIST_EXPANDED stops it.
            if (Radio77648_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ad banner in the layout (if present) filled with ads.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Rotation stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the default control colors.
        applyToolbarColors(-1);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back into view with a manager-built playlist, an EXPANDED status
     * triggers a fresh expansion, and a SAVED status reloads the file, accepting up to 86400000 ms
     * (24 hours) of age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio77648_PlaylistManager.readStatus(this);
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
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch color; the controls bar then keeps its background, but text and icon
        // colors are still applied.
        if (color != -1) {
            toolbarColor = color;
            // The swatch color becomes the background of the music controls container.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    /**
     * A bodyTextColor of -1 takes the primary text color of the toolbar theme, when that attribute
     * resolves; any other value is used directly. themeColor then tints the play, pause and stop
     * icons with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = bodyTextColor;
        }

        // toolbarTint starts from themeColor and is replaced by the theme's tinted variant when
        // the toolbar theme resolves.
        toolbarTint = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTint = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves what onCreate restores: the item still being fetched, lastBadHtml, the dialog text,
     * the title and the refresh flags. The scroll offset is read from the dialog only while it
     * shows; otherwise no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable(getting_track_info, pendingInfoItem);
        }
        outState.putString(last_bad_html, lastBadHtml);
        outState.putBoolean(show_track_info, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(track_info_scroll, trackInfoScrollY);
            }
        }
        outState.putString(track_info_title, trackInfoTitle);
        outState.putString(track_info_album, trackInfoAlbum);
        outState.putString(track_info_artist, trackInfoArtist);
        outState.putString(track_info_year, trackInfoYear);
        outState.putString(track_info_shoutcast, trackInfoShoutcast);
        outState.putString(track_info_description, trackInfoDescription);

        outState.putBoolean(start_progress_if_ready, refreshProgressShown);
        outState.putBoolean(refresh_action_needed, refreshActionNeeded);
        outState.putBoolean(playlist_is_expandable, playlistExpandable);

        outState.putString(status_text, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerMode(this);

        // Binds only when neither bound nor already binding, using AudioService's START action
        // with player type 3 as the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null, matching onStop, which unregisters them and nulls the fields.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Has an effect only when the service is already bound; otherwise onServiceConnected
        // refreshes the UI.
        refreshPlaybackUi();
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch and forgets its item before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playback state each time the activity is paused.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manager-built playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio77648_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = null;

        // Unbinding resets both flags so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if(serviceBound){
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The blinker stops and the time view is forced visible, since a tick may have left it
        // hidden.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so they are looked up again; refreshPlaybackUi reloads the
        // title while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Get rid of the refresh progress indicator if it's shown.
        stopRefreshAnimation();
    }

    /**
     * Walks the playlist in the background and makes each cached entry agree with the files on
     * storage and with what the audio service is playing. It returns whether anything changed, and
     * onPostExecute then redraws the list unless cancelled. The loops check isCancelled on every
     * step, so the cancel in onStop ends them early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio77648 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean b = (Boolean)param;
            if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download preference, read once per run.
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no row matches.
                    AudioItem playingItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            boolean isPlaying = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isCached(filePath)) {
                                // Update the cache item so its state matches any changes
                                // in the preferences.
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                // An entry marked downloaded while storage is unavailable or its
                                // file is gone loses the mark.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(filePath, true);
                                    } else {
                                        // The file is missing, so reset the cache state.
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are queued again; a row claiming PLAYING or STREAMING
                                // that is not the service's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlaying)) {
                                    // If the file isn't really playing, reset it
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If the file should be playing, update the state
                            if (playing && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    activity.audioCacheService.setItemStatus(filePath, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            if (activity.audioCacheService.isCached(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(filePath, true);
                                    } else {
                                        // The file is missing, so reset the cache state.
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            // Boxed result read back by onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Binding completes here: the service reference comes from the binder, the UI is refreshed,
     * and the blinker starts if this playlist is paused. A non-empty service playlist matching
     * ours replaces the local instance so both share position and state; an empty or missing one
     * receives our playlist. Pending auto-play requests are then honoured and cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist for another list is kept, and the local one stays
                // as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over the first-track request, and both are cleared
                // afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service switches to audio_cache.dat first and then merges Radio77648_cache.dat
     * into it; a disconnect also drops pendingTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio77648_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and sends its current index, or 0 without a
            // playlist.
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
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go to it; otherwise the local
                // index moves and the list redraws, and with no playlist a toast reports it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                // Toggle: SEQUENTIAL switches to SHUFFLE, and any other value, null included,
                // switches back to SEQUENTIAL.
                Playlist.PlaylistOrder order = getShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null)
                    mode = playlist.repeatMode;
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The shuffle choices apply without setting handled, so the superclass also sees them and
        // its result is returned.
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This option only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expansion rebuilds the list.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String text = "";
            // Uses the service's now-playing text unless it is empty or the no_track string, then
            // appends the current item's URL when it should be shared; without a current track it
            // builds the line from the playlist's current item, and with nothing it falls back to
            // the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String song = audioService.getNowPlayingText();
                if (song != null && song.length() > 0 &&
                        !song.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, song);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUrl()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.url;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            handled = true;
        }
        // Unhandled ids return the superclass result; handled ones return true.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else return false;
        }
        return true;
    }

    /**
     * Turns manager broadcasts into playlist changes on the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    // Computed before the field is replaced, so the comparison is made with the
                    // old list; a service without a playlist also counts, so it receives the new
                    // one.
                    playlistWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The new list inherits the old list's repeat mode (OFF with no old list) and the
                // order from getShuffleMode.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                // Playlist the manager holds after loading; null leaves everything as before.
                Playlist newPlaylist = Radio77648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = shuffle;
                    // Syncing copies the service's position into the new list before the adapter
                    // shows it.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved right back with the carried-over repeat mode and
                    // order.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    playlistWasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist newPlaylist = Radio77648_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("net.mivorio.dev260045.app406940.Radio77648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Status names are parsed with valueOf, so an unknown name throws
                    // IllegalArgumentException; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches both ringtone outcomes and takes no action on either.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // elsewhere does not change this screen.
            if (!isPlaylistPlaying())
                return;
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name; a null or unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(status);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the position to 0:00 under the
                    // new title; Stopped shows play, resets the position and clears a title other
                    // than no_track; Playing refreshes everything and restarts the progress loop;
                    // Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            String item = audioService.getNowPlayingText();
                            setTrackTitle(item);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so the rows reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked; for example, a stopped service with statusText Song A and
                // new text Song B leaves an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when present.
                String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

}
