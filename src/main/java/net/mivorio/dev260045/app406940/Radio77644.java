/*
 * Runs a playlist screen for radio streams: it builds or loads the track list, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * intents. Playback changes come back as local broadcasts, which AudioServiceReceiver turns into
 * title, time, seek-bar and play/pause updates, and a blink timer flashes the time while a track
 * is paused. Loading and expanding the list run in a separate playlist-manager service that
 * reports by broadcast; PlaylistManagerReceiver then reconciles the new list with the service's
 * list and pushes it into the adapter. onStart binds the service and registers the receivers, and
 * onStop reverses both. The list's context menu leads to track-info dialogs, share intents,
 * downloads and permission-gated ringtone setting.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so those callbacks arrive in onClick,
 * onItemClick and onCreateItemContextMenu further down.
 */
public class Radio77644 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // MivorioActivity overrides

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from a string-array resource, so the set can change through
        // resources alone.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static checker with the key "material"; because the
        // field is static, one checker serves every instance of this activity.
        return parentChecker.isParentReachable(this, "material");
    }

    // checks whether the parent activity is reachable
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabledByDefault = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // activity overrides

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Last swatch colour received in onToolbarSwatchReady, which also paints it onto the
     * music-controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77644_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing; it
     * is saved with the instance state, and the receivers compare it with the no-track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * All three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled on each
     * show in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied
     * through a posted scrollTo, so the dialog reopens after recreation at the same place;
     * showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows; setTrackInfo fills them,
     * onPrepareDialog hides each row whose value is null or empty, and all of them travel through
     * the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved under "GettingTrackInfo", and a non-null value
     * after restore makes onCreate treat the start as a resumed fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's url by isNewHtml to decide whether a live-stream status fetch is
     * started; it is saved and restored under "LastBad7Html", and volatile makes a write on any
     * thread visible to the main thread.
     */
    volatile String lastHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; onCreate uses it to
     * choose between asking the manager for a list and building one in place, and onStop and
     * onRestart use it to decide whether to save or reload.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or updateAdapter first has both a service and a
     * list starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, or null before the menu exists or when the menu was built without it;
     * startRefreshing falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * One file name shared by the load, save and expand requests and by the reload intent in the
     * download-and-play path, so all of them address the same stored list.
     */
    static final String TRACK_FILENAME = "Radio77644_playlist.json";
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onCreate reads
     * the restored value to pass a max age of 0 instead of a day when loading.
     */
    boolean showingTrackInfo;

    /**
     * The screen's list; it can be replaced by the service's own instance or by a manager result,
     * so list identity is tested with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;

    /**
     * Views are looked up lazily and cached; onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView so the next refreshPlaybackView rewrites the title for the
     * new track.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the value from AppDefaults.getAppNameResId, later passed to AppDefaults.getAppName for
     * fallback share text; -1 means it has not been set yet.
     */
    int defaultColor = -1;
    /**
     * Request code and row index parked while a rationale dialog, a runtime permission prompt or
     * the write-settings screen is showing; -1 in both means nothing is pending, and every exit
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick shuffle or repeat taps replace the shown message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both are recomputed by applyToolbarColor; baseColor is the colour applied to the control
     * icons and texts.
     */
    private int baseColor = -536870913;
    private int tintColor = -536870913;

    /**
     * With these flags false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching context handlers return without acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * With shareAllowed and shareVisible true, the row menu gets a Share entry and the toolbar
     * share icon is always shown.
     */
    private boolean shareAllowed = true; // set false to disable share action
    private boolean shareVisible = true; // set false to hide share icon

    /**
     * Constructed with the activity on the main thread, so runnables posted through it (info
     * dialogs, error and fallback runnables) run on the UI thread.
     */
    private final Handler handler = new Handler();

    // initial display rotation
    private int rotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * onServiceConnected or updateAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // service binding
    private boolean serviceBound = false;
    /**
     * onStart binds only when neither this nor serviceBound is set, which keeps repeated starts
     * from binding twice; onStop clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;

    /**
     * On connect the view is redrawn, the service's list and this screen's list are reconciled,
     * and any requested auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the code below still checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redrawing first lets a reopened screen show the service's current title, time and
            // play/pause state straight away.
            refreshPlaybackView();
            // A paused track from this same list restarts the blinking time display, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // With no or an empty service list, this list is handed to the service; with an equal
            // list, the service's instance is adopted here and in the adapter so both share one
            // current index and playback state. A different non-empty service list is left
            // untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A track requested by the launching intent takes precedence over the generic
                    // start at track 0; both flags are cleared so a later reconnect does not
                    // replay them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0); // defaults to start of playlist
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // cache binding
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheHelper cacheHelper;

    public static final String CACHE_FILENAME = "Radio77644_cache.dat";

    /**
     * On connect the cache service switches to "audio_cache.dat" and then loads and merges the
     * file named by CACHE_FILENAME, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnecting also drops cacheHelper along with the bound flag.
            cacheHelper = null;
        }
    };

    /**
     * Toggled on every blink tick; the next tick shows the time if it was hidden and hides it if
     * it was shown.
     */
    private boolean blinkVisible = false;

    /**
     * The timer's runnable flips the time text between visible and invisible on each tick;
     * Preparing, Stopped and Playing stop the timer and force the text visible, while Paused
     * starts it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A cache-sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text as title, then "(album, artist, year)" with only the present parts, then
     * the url when the item allows it; an empty title falls back to the url alone, and a null item
     * to an empty string. Example: title "Jazz", no album, artist "Ann", year "2001" gives "Jazz
     * (Ann, 2001)". The result is always wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }

                // The url goes after a space only when a title is present; for example "Jazz (Ann,
                // 2001)" becomes "Jazz (Ann, 2001) " followed by the url.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                result = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Codes 1 to 3 serve both as runtime-permission request codes and as the pending code replayed
     * after the write-settings screen, whose result arrives under code 50.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Parks the request, then either asks for storage permission (with or without a rationale
     * dialog) or, if it is already granted, applies the sound at once; the permission answer comes
     * back to onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt appears only after OK; Cancel, any other
            // button or a back-cancel clears the parked pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code, not the parameter, is used here
                                        // because this listener runs later and reads the field's
                                        // value at that moment.
                                        ActivityCompat.requestPermissions(Radio77644.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Direct prompt with no explanation; the answer arrives in
                // onRequestPermissionsResult, which uses the index parked above.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set now and the pair cleared; a code
            // outside 1 to 3 is only cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains, then opens the system write-settings screen for this package; onActivityResult
     * replays the parked pair through requestStorageAndSet if the grant was given, and otherwise
     * clears it.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:" +
                                        "net.mivorio.dev260045.app406940");
                                intent.setData(uri);
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing; otherwise the single Toast is created once and its text
     * replaced, so a new message takes over the old one.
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

    /**
     * An argument of -1 asks for the toolbar theme's primary text colour; if the theme attribute
     * does not resolve, baseColor keeps its previous value. tintColor starts as baseColor and is
     * replaced by the themed tint whenever the theme resolves.
     */
    private void applyToolbarColor(int aColor) {
        if (aColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                aColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                baseColor = aColor;
            }
        } else {
            baseColor = aColor;
        }
        tintColor = baseColor;

        int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), baseColor);
        }

        // Make buttons and text use baseColor as base color
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Each of the play, pause, title, time and stop views is looked up and skipped when
        // absent, so layouts lacking any of them still work.
        if (playImage != null) {
            playImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(baseColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(baseColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones a phone-capable device; each failure shows its own long
     * toast. Only when all pass does SetRingtoneService start with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound; typeLabel supplies the kind name for the
                    // message and throws for anything other than the three RingtoneManager types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and then reused; without it the text is dropped.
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
     * The playlist index moves first, then the item is read from the adapter at the same index; if
     * the adapter, the item or the service is missing nothing is sent, though the index change
     * stays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The list is handed to the service on every play so the index just set is the one
                // it plays.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackView fetch the now-playing
                // text again for the new track.
                trackTitleView = null;
                // When not bound yet, the same play intent is used for binding, and
                // onServiceConnected refreshes the view once connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackView();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the receivers'
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String typeLabel(int aValue) {
        int resId;
        switch (aValue) {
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
                throw new IllegalArgumentException("Invalid type: " + aValue);
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event" by lower-casing the activity type and appending "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as capable; only a phone type of PHONE_TYPE_NONE gives
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        String serviceName = Context.TELEPHONY_SERVICE;
        TelephonyManager manager = (TelephonyManager) getSystemService(serviceName);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Without the menu entry yet, the request is remembered in startProgressWhenReady and replayed
     * by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a later menu build does not restart it.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        // Supplies the activity layout; onCreate then inflates the controls stub inside it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service is bound and holds this screen's list. A position of -1 shows
     * "0:00"; while playing, progressUpdater is posted one second out and keeps rescheduling
     * itself. The title is written only when the cached title view is null, which playTrack and
     * onStop arrange.
     */
    private void refreshPlaybackView() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                setTimeText((pos != -1 ? TimeFormatter.format(pos) : "0:00"));
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * The flag is forced false when the service is playing some other list, so this screen then
     * offers Play; Play and Pause are switched between VISIBLE and GONE so exactly one of them
     * shows when both exist.
     */
    private void updatePlayPause(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        // Play and Pause imagebuttons are mutually exclusive
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once a second while the service reports playing and stops rescheduling as soon as it
     * does not; a -1 position shows "0:00", and without a seek bar the next tick is posted on the
     * time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called with a finished info result; clearing the task and item marks the fetch as done, and
     * the posted runnable then swaps progress dialog 3 for info dialog 2 on the main thread,
     * starting the dialog at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 instead of dismissing it means the next showDialog(3)
                    // builds a new progress dialog with fresh state.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With real stream info, the song title is appended after a blank line and the status text
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines; example: item "Station" with song "Tune" gives "Station", an empty line, then "Tune".
     * Artist, album and year are always emptied, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with the one held by the audio service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.isSameInstance((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first by equality,
                    // then by url. Example: the service index is 4 but the playing item now sits
                    // at 2 in the new list, so index 2 is set.
                    int playlistIndex = audioPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSameTrack(
                            audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            playlistIndex = newPlaylist.indexOf(playerItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Every broadcast is ignored while the service plays some other list, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws for a missing or unknown state name, since the
                    // extra is used without a check.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows Pause at once, stops any blinking and resets the
                            // position to 0:00 before playback actually starts.
                            updatePlayPause(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up here because this branch may run before
                            // anything else has cached it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPause(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // On Stopped the title is blanked unless it already shows the no-track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackView();
                            updatePlayPause(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPause(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change rebinds all rows so each row reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time follow the broadcast position; a missing extra counts
                    // as 0.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position =
                                intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a real text while the service is
                    // stopped and a real title is showing becomes empty, matching what the Stopped
                    // branch does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = ""; // stopped, so blank out status text
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                    // Errors replace the title only when a message is present.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback, returning whether anything changed so onPostExecute can rebind the list
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77644 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // keepEnabled gates whether a downloaded file still counts; autoDownload decides
                // whether queued items are queued again.
                boolean keepEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so that no row
                    // here matches the current track.
                    AudioItem player = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked at every item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(player);
                            if (radio.cacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only when storage is available
                                    // and the file exists; otherwise it is cleared.
                                    if (!(keepEnabled && radio.isCachedFileAvailable(cacheItem.filePath))) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepEnabled && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        radio.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again only if auto-download is allowed
                                // and the item is a downloadable non-stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Classes using autoDownload must exclude streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current track of this list is stale and becomes
                                    // STOPPED.
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService = radio.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = radio.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheService = radio.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any other service state moves on to the next item without
                                    // writing a status or setting updated.
                                    continue; // show nothing for other states
                                }
                                cacheService.setItemStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else { // no audio service
                    // sync cache
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (radio.cacheService.isCached(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(keepEnabled && radio.isCachedFileAvailable(cacheItem.filePath))) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepEnabled && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        radio.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // Boxed so it passes through the untyped AsyncTask result into onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are rebound only when the pass changed something, it was not cancelled, and the
            // list view still exists.
            Boolean autoDownloaded = (Boolean) result;
            if (!isCancelled()) {
                if (autoDownloaded && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list view
     * is set up before any adapter call, and saved state is read before deciding how the playlist
     * is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77644_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired only after inflation, because before it the ids inside the controls
        // layout do not exist.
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

        // connect RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppDefaults.getAppNameResId(this);
        }

        boolean getInfoOnListCreation = false;
        // Restores the dialog, info and menu state written by onSaveInstanceState; a restored
        // status text is written back to the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getInfoOnListCreation = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation after rotation does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle, the list is either requested from it or built in
        // place; when it is busy its result arrives by broadcast instead.
        if (!Radio77644_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77644_track_types,
                    R.array.Radio77644_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean activityStarting = (!showingTrackInfo && !getInfoOnListCreation);
                // MAX_AGE_MILLISECS is DateUtils.DAY_IN_MILLIS (86,400,000) on a plain start and 0
                // when the info dialog or an info fetch is being restored.
                long maxAge = (activityStarting ?
                        DateUtils.DAY_IN_MILLIS : // load if older than 24 hours
                        0L); // load anyway
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built from the track resources right away and
                // shown without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77644/radio_playlist_406940_260045_77644";
                builder = builder.withTrackResources(this, R.array.Radio77644_track_files,
                        R.array.Radio77644_track_titles, R.array.Radio77644_track_descriptions,
                        R.array.Radio77644_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.playlistOrder = currentOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                updateAdapter();
            }

        } else {
            // On a fresh start during manager work the expandable flag is recomputed, since no
            // saved value exists; the spinner starts only for an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77644_track_types,
                        R.array.Radio77644_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio77644_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Ensure hardware buttons control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests a content ad into the layout slot; onDelayedAdLoad repeats the same call.
        AdHelper.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The rotation at creation is recorded when a default display is available.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's text colour until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item,
                // then removes the dialog so the next request starts clean; with no task set, the
                // cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share icon is pinned to the action bar or removed; the refresh entry is kept only when
     * refreshing is needed, and a spinner requested earlier starts now that the entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and the blink timer stopped before the superclass teardown, so
     * neither fires into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The items handled here mark the event as handled; others, including the shuffle items and
     * repeat items without a list, also go to the superclass, and false is returned only when the
     * superclass declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so updateAdapter can return to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes first from the service's current track (now-playing text plus url
            // if allowed), then from this list's current item, and finally from the app name when
            // both give nothing.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null &&
                            audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem loadedItem = audioService.getCurrentItem();
                    if (loadedItem != null && loadedItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += loadedItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = formatTrackText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String msg = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, defaultColor));
                    text = msg;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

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
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The item id carries the row index (set in onCreateItemContextMenu) and the group id the
     * action; an item id of -1 goes to the superclass. Most groups return directly, while play
     * (14, 15) and a started download-and-play break out to the shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // Ringtone, notification and alarm first need the write-settings grant, then
                // storage permission; each step can park the request and resume it from a
                // callback.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;

                // The share entry builds a text/plain send intent from formatTrackText, with
                // toasts for a missing list or item.
                case 4: // share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String msg = formatTrackText(shareItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                // Only records the item and shows progress dialog 3; the fetch itself starts in
                // onPrepareDialog.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Builds an AudioService PLAY intent for this row and list, with a pending reload
                // of the saved playlist file inside it, then asks the cache service to download
                // the track and fire that intent when done. Live streams and non-downloadable
                // items are skipped.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem autoDownloadItem = playlist.getItem(itemId);
                        if (autoDownloadItem != null && autoDownloadItem.isDownloadable()
                                && !autoDownloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because PendingIntents with an equal intent and the same code would
                            // be treated as one.
                            int playRequestCode = RequestCodes.next();
                            Playlist downloadPlaylist = playlist;
                            String title = autoDownloadItem.title;

                            // Set up message to play downloaded track
                            Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID",
                                        downloadPlaylist.playlistId);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio77644_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
                            }

                            Intent managerIntent = Radio77644_PlaylistManager.createLoadIntent(this,
                                    TRACK_FILENAME);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                            // queue an auto-play of the newly downloaded track
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, playRequestCode,
                                            autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(autoDownloadItem.url, false, true,
                                            autoPlayPendingIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI",
                                            autoDownloadItem.url);
                                    intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }

                // Queues a plain download through the bound cache service, or by DOWNLOAD intent
                // with autoplay off when it is not bound.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(downloadItem.url);
                                return true;
                            }
                            intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", downloadItem.url);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound cache service; without it the item is just consumed.
                case 13: { // stop download
                    if (playlist != null && cacheService != null) {
                        AudioItem idleItem = playlist.getItem(itemId);
                        if (idleItem != null) {
                            cacheService.cancelDownload(idleItem.url);
                            return true;
                        }
                    }
                    return true;
                }

                case 14:
                case 15:
                    playTrack(itemId);
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service holds.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                // Resetting sets the cached size to 0, stopping playback first when the row is the
                // current track; rows are rebound only when something was reset.
                case 18: { // reset
                    boolean clearProgress = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                            }
                            clearProgress = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUrl(itemId), 0);
                            clearProgress = true;
                        }
                        if (clearProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Deletes the cached file through the bound service, or by DELETE intent when it
                // is not bound.
                case 19: { // erase file
                    if (playlist != null) {
                        AudioItem eraseItem = playlist.getItem(itemId);
                        if (eraseItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(eraseItem.url);
                                return true;
                            }
                            intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", eraseItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Shared tail for the cases that break out of the switch rather than returning.
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Coming back from the write-settings screen, the parked request continues if the grant is now
     * present and both parked values are set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts the info fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below shows its heading, line and text only when its value is
                // non-empty and hides all three otherwise; missing views are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dirView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dirView != null) {
                        dirView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    {
                        View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeaderView != null) {
                                artistHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeaderView != null) {
                                artistHeaderView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeaderView != null) {
                                albumHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeaderView != null) {
                                albumHeaderView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeaderView != null) {
                                yearHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeaderView != null) {
                                yearHeaderView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeaderView != null) {
                                shoutcastHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeaderView != null) {
                                shoutcastHeaderView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeaderView != null) {
                                descriptionHeaderView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling earlier could be clamped to the old
                                // content height.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeaderView != null) {
                                descriptionHeaderView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // progress dialog: start fetching info for the selected item
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // A live stream whose url differs from lastHtml gets a status fetch; otherwise
                    // the dialog opens straight away with empty info.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewHtml(infoItem.url)) {
                            trackInfoItem = infoItem;
                            StreamStatusTask statusTask = new StreamStatusTask(new Radio77644ResultListener(this, infoItem));
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{infoItem.url});
                            break;
                        }
                        showTrackInfo(infoItem, StreamInfo.empty());
                        break;
                    }
                    trackInfoItem = infoItem;
                    InfoCallback tell = new Radio77644InfoCallback(this, infoItem);
                    // Assets are read through a file descriptor. The playlist folder is prefixed
                    // when set: folder "audio" and url "a.mp3" give "audio/a.mp3".
                    if (infoItem.isLocalAsset()) {
                        AssetInfoTask getAssetInfo = new AssetInfoTask(tell);
                        trackInfoTask = getAssetInfo;
                        try {
                            String uri = infoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            getAssetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio77644ShowInfoRunnable(this, infoItem));
                            }
                        }
                        break;
                    }
                    // Anything that is neither a live stream nor a local asset is read by url
                    // through StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(tell);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{infoItem.url});
                } else {
                    // With no item to fetch, the progress dialog is removed and a toast shown in a
                    // posted task, after the current show has finished.
                    if (handler != null) {
                        handler.post(new Radio77644ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant applies the sound for the parked index; a denial or an empty result, as when the
     * request is interrupted, does nothing. Both parked values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists the manager status is read again: EXPANDED triggers a new expansion,
     * SAVED a load with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Radio77644_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being kept across a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate; the dialog scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind exists or is under way, registers
     * the three local receivers, and redraws from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackView();
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's playback state and
     * current index when a list exists; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Seeds the manager with a list that carries this screen's path, order, repeat mode and id,
     * then asks it to expand the track resources named by the extras and save the result to
     * TRACK_FILENAME; the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77644_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77644/radio_playlist_406940_260045_77644";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistOrder = currentOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio77644_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77644_track_files);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77644_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77644_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77644_track_types);

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", TRACK_FILENAME);

        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter on first use or swaps in the new list, restores the saved scroll row,
     * and then handles any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio77644));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so a paused track from this same list is never replaced; the request is
                // dropped either way.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylist)) {
                        playTrack(0); // defaults to start of playlist
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Null gives false; any other url counts as new unless it equals lastHtml, so while lastHtml
     * is null every non-null url is new.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            return !html.equals(lastHtml);
        }
        return false;
    }

    /**
     * Preferences file shared by name, where shuffle and repeat choices are stored.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order comes from this list first, then from the service, and falls back to SEQUENTIAL only
     * when neither exists.
     */
    private Playlist.PlaylistOrder currentOrder() {
        Playlist.PlaylistOrder result = null;
        if (result == null) {
            if (playlist != null) {
                return playlist.playlistOrder;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            result = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return result;
    }

    /**
     * The order is written to both this list and the service's list, so they stay in step even
     * when they are different instances, then stored under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String toast) {
        if (playlist != null) {
            playlist.playlistOrder = order;
        }
        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.playlistOrder = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The mode goes to the service, then to this list, then into preferences under REPEAT_MODE;
     * the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The manager decides what a given max age means; the result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.action.LOAD",
                null, this, Radio77644_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", TRACK_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds a list equal to this one.
     */
    private boolean isPlayingPlaylist() {
        // Comparing playlist from this activity with copy in audio service
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The list goes through the manager's static holder, because the SAVE intent carries only the
     * file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.action.SAVE",
                null, this, Radio77644_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", TRACK_FILENAME);
        Radio77644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * LOADED and EXPANDED install the manager's list while keeping the user's repeat mode and
     * order, NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no list counts as the same list, so the freshly loaded list
                    // is handed to it below.
                    samePlaylist = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                // Repeat mode and order are taken from the current list before it is replaced, so
                // a reload does not undo the user's choice.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = currentOrder();

                Playlist loadedPlaylist = Radio77644_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = playlistOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A loaded list is saved again straight away.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackView();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be used, so the resources are expanded instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    samePlaylist = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = currentOrder();

                Playlist loadedPlaylist = Radio77644_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistOrder = playlistOrder;
                    syncPlaylistWithService(playlist);
                    updateAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if ("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev260045.app406940.Radio77644.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText =
                        intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves the list if it is expandable and the manager is idle, cancels the sync task, unbinds,
     * unregisters every receiver and drops cached views, so onStart can redo all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77644_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls background as it is, but the text colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Transport buttons go to the service as intents. Previous and next go through the service
     * only while it plays this list; otherwise they just move this list's index and rebind the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and plays its current index, or index 0 without
            // a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                } else {
                    intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);

                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.PlaylistOrder order = currentOrder();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                String toast = getString(R.string.audio_shuffle_is_on);
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, toast);
            } else {
                String toast = getString(R.string.audio_shuffle_is_off);
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, toast);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Group ids 6, 1, 2, 3 and 4 match the cases in onContextItemSelected, and the row index is
     * stored as the item id so the handler can find the row; invalid indexes get no menu entries
     * at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed &&
                        isPhoneCapable()) {

                    menu.add(1, index, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
}
