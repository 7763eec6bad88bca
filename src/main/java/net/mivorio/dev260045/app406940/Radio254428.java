/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService. The playlist is either built directly from resource arrays or, when
 * it is expandable, loaded or expanded by Radio254428_PlaylistManager, which reports back through
 * local broadcasts to PlaylistManagerReceiver. Service state broadcasts reach AudioServiceReceiver
 * and are acted on only while the service holds this screen's logical playlist. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts are handled only between those two calls. Context-menu actions share text, fetch
 * track info through dialog 3 (which is replaced by dialog 2), and set ringtones after a
 * write-settings step and a storage-permission step.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Radio254428 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean sInitialized = true;
	/**
	 * One checker shared by every instance; isParentReachable passes it this activity and the
	 * "material" key and returns its answer unchanged.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // The activity title (used in analytics).
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio254428_activity_title);
    }

    // The activity type (used in analytics).
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds share text for one item. The title comes first, then any non-empty album, artist and
	 * year, joined by ", " inside parentheses. The URL is added when shouldShareUrl is true. With
	 * title "Song", an empty album, artist "Band" and year "1999" the text is "Song (Band, 1999)".
	 * An item with no title falls back to its bare URL. Every path ends in the listening_to
	 * format, including the empty-text case.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if( item != null )
		{
			String trackTitle = item.title;
			if( trackTitle != null && trackTitle.length() > 0 )
			{
				nowPlayingText = trackTitle;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear )
				{
					// Title is followed by "(album, artist, year)".
					nowPlayingText += " (";
					if( hasAlbum )
					{
						nowPlayingText += album;
						if( hasArtist )
						{
							nowPlayingText += ", " + artist;
						}
						if( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if( hasArtist )
					{
						nowPlayingText += artist;
						if( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if( hasYear )
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if( item.shouldShareUrl() )
				{
					if( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			}
			else if( item.url != null && item.url.length() > 0 )
			{
				nowPlayingText = item.url;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Stores the type and row before doing anything else, because the permission answer arrives
     * later in onRequestPermissionsResult and onActivityResult, and those only see these fields.
     * Types 1, 2 and 3 map to ringtone, notification and alarm. The system request uses the type
     * itself as its request code, so the result switch matches on the same 1..3.
     */
    private void checkPermissionAndSet(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        if( android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
        {
            switch(type)
            {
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
            // Clears the pending pair once the ringtone has been handed off, so a later settings
            // or permission result cannot repeat the action on a stale row.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
        else
        {
            // Check if we should show a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch( which )
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still equals type here, so this request
                                // code matches the 1..3 cases in onRequestPermissionsResult just
                                // as the direct request below does.
                                ActivityCompat.requestPermissions(Radio254428.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button share this path: the
                                // request is dropped and the pending pair reset to -1, the
                                // "nothing pending" value.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio254428.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
    }

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
	 * that follow a setRingtone request.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Turns playlist manager results into screen state. Loaded and expanded lists both replace the
	 * activity's playlist, keep the previous repeat mode and current order, pick up the service's
	 * index and playback state, and refresh the list. A failed load falls back to a fresh
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
                // Decided before the playlist field is replaced. It is true only when the service
                // has no list or holds the same logical list as the old one, so a different list
                // already playing in the service is never swapped out. A true value also implies
                // audioService is non-null.
                boolean launchPlayer = false;
                if( audioService != null )
                {
                    Playlist serviceList = audioService.getPlaylist();
                    launchPlayer = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                // Every list that arrives here gets the old repeat mode and the current shuffle
                // order, whatever was stored with it.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = currentOrder();

                // The manager hands the result over through its static current-playlist slot, the
                // same slot that savePlaylist and expandPlaylist fill before they start the
                // service.
                Playlist list = Radio254428_PlaylistManager.getCurrentPlaylist();
                if( list != null )
				{
					playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = order;

                    // Runs before refreshList, so the adapter's first draw already shows the track
                    // the service is on rather than the index stored in the file.
                    copyTrackStateAndIndexToPlaylistFromService(playlist);

                    refreshList();
                    // Writes the list back, now carrying the kept repeat mode and order.
                    savePlaylist();
                    if( launchPlayer )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerControls();
                    // A paused track makes the time text blink again after the list is swapped.
                    if( audioService != null && isCurrentPlaylistLoaded() )
                    {
                        if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            startBlinking();
                        }
                    }
                }
			}
			else if( "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// If a playlist was not loaded from file, re-expand a new list.
				expandPlaylist();
			}
			else if( "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
                // Same hand-over as the loaded case, with two differences. No savePlaylist here,
                // because expandPlaylist already asks the manager to save after expanding.
                // stopProgress runs even when no list arrived, so the refresh spinner cannot stay
                // up.
                boolean launchPlayer = false;
                if( audioService != null )
                {
                    Playlist serviceList = audioService.getPlaylist();
                    launchPlayer = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = currentOrder();

                Playlist list = Radio254428_PlaylistManager.getCurrentPlaylist();
                if( list != null )
				{
					playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.playlistOrder = order;

                    copyTrackStateAndIndexToPlaylistFromService(playlist);

                    refreshList();
                    if( launchPlayer )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				stopProgress();
			}
			else if( "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// valueOf requires the extra to match a PlaylistStatus name exactly; any other
				// text throws IllegalArgumentException.
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
				if( statusString != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch( status )
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only expansion shows the refresh spinner, so only an expansion error needs
					// to take it down.
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Root of the dialog 2 layout. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of dialog 2. It is kept in instance state so the dialog can be rebuilt with the same
	 * text after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null, a fetch is in progress; onCreate
	 * treats a restored non-null value as a pending track-info request.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URL by hasNewInfo. When the two are equal, dialog 3 shows empty
	 * stream info instead of starting a fetch. volatile makes a write from one thread visible to
	 * reads on another.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the list comes from the playlist manager. It gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 once the service is usable. onServiceConnected or refreshList consumes it
	 * and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retained;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

    /**
     * Resource id for the app name used in share text. It stays -1 until onCreate resolves it.
     */
    int appDefault = -1;
    /**
     * -1 in both fields means no ringtone action is waiting for a settings or permission answer.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;
    private Playlist playlist;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default tint for the control icons and texts until applyToolbarTint resolves a color from
	 * the theme or the swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int tintColorAlt = 0xDFFFFFFF;
	private CacheHelper cacheHelper;
	private boolean cacheBound;

	// Services connections.
	private boolean serviceBound = false;
	/**
	 * Set before bindService, so a second onStart cannot bind again while the first connection is
	 * still pending. onStop resets it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	/**
	 * The context menu offers the ringtone, notification, alarm and share entries only when the
	 * matching flag is true, and onContextItemSelected checks the flag again.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean showShareAction = true;

	// Receivers.
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	
    /**
     * Cancelled in onStop, so its background pass ends when the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
	
	// Controls.
	private SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeCurrent;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time text between visible and invisible. Running it while paused makes
	 * the time blink, and stopBlinking halts it when playback resumes or stops.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Blink the current time text.
			if( timeCurrent != null )
			{
				timeCurrent.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
				blinkState = !blinkState;
			}
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private String statusText;
	private int rotation = -1;
	/**
	 * Row named by the launching intent's "AutoPlayTrack" extra. -1 means none. It is played once,
	 * as soon as both the service and the playlist are ready.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Service Connection callbacks.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder carries a reference that can return null, which is why audioService is
		// checked after this line. updatePlayerControls is safe to call first because it returns
		// early without a service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			/*
		     * Set the Play/Pause/Stop button state.
		     */
            updatePlayerControls();

			if( audioService != null )
			{
				if( isCurrentPlaylistLoaded() )
				{
					if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}

				// Three outcomes. A service with an empty list is given this list. A service with
				// the same logical list is adopted, so the screen and the service share one
				// instance and its state. A service playing some other list is left untouched, and
				// the controls then stay in the not-loaded state.
				if( playlist != null )
				{
					Playlist serviceList = audioService.getPlaylist();
					if( serviceList == null || serviceList.size() == 0 )
					{
						// If the service has no playlist, give it the current playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
					}
					else if( playlist.isSamePlaylist(serviceList) )
					{
						// Service has the same playlist: use the service list.
						playlist = serviceList;
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist(serviceList);
						}
					}
                    // An explicit track from the intent takes precedence over the generic
                    // auto-play of track 0, and both flags are cleared, so the request runs only
                    // once per connection.
                    if( autoPlayTrack >= 0 )
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
					else if( autoPlayPending )
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Switches the service to audio_cache.dat before merging Radio254428_cache.dat, so the
			// merge happens with that cache selected.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio254428_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

    // Updates the progress once a second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Re-posts itself every second only while the service reports playing, so a pause or
			// stop ends the loop. The post goes to the seek bar when it exists and to the time
			// text otherwise. A position of -1 shows "0:00".
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int progress = audioService.getCurrentPosition();
					if( progress != -1 )
					{
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int progress = audioService.getCurrentPosition();
					if( progress != -1 )
					{
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTimeText("0:00");
					}
					if( audioService.isPlaying() )
					{
						timeCurrent.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancels any track-info fetch so its callback cannot open a dialog on a destroyed activity.
	 * Blinking is stopped so the timer no longer touches the time view, and the service reference
	 * is released.
	 */
	@Override
	protected void onDestroy()
	{
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets up the controls, the list and the playlist source. An expandable playlist is loaded or
	 * expanded through the manager and arrives later by broadcast. A fixed playlist is built here
	 * from resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio254428_activity_title);

		// Inflate the "music_controls" ViewStub with the "radio_controls" layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null )
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if( v == null )
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Get the input controls now that we have inflated the ViewStub.
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}

		if( stopButton == null )
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if( stopButton != null )
		{
			stopButton.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

        if( appDefault == -1 )
        {
            appDefault = AppDefaults.getAppNameResId(this);
        }

        /*
		 * If there is a saved instance, restore the states of dialogs and progress controls.
		 */
        boolean trackInfoPending;
		if( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if( gettingTrackInfo != null )
            {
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
            if( statusText != null )
            {
                setTrackTitle(statusText);
            }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		/*
		 * If the activity was invoked by an intent with a track to be played, pick this out now.
		 */
		Intent intent = getIntent();
		if( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, the playlist is started here. While it is loading or
		// expanding, nothing new is started, and the result arrives through
		// PlaylistManagerReceiver once onStart registers it.
		if( !Radio254428_PlaylistManager.isLoadingOrExpanding(this) )
		{
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio254428_track_types, R.array.Radio254428_track_files);
            if( playlistExpandable )
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted.
                long maxAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio254428/radio_playlist_406940_260045_254428";
                expander = expander.withTrackResources(this, R.array.Radio254428_track_files,
                        R.array.Radio254428_track_titles, R.array.Radio254428_track_descriptions,
                        R.array.Radio254428_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.playlistOrder = currentOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
		}
		else
		{
            // Only a first creation recomputes expandability. A recreated activity keeps the value
            // restored from its saved state.
            if( savedInstanceState == null )
            {
                // First time initialization.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio254428_track_types, R.array.Radio254428_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner again; it is removed on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            if( Radio254428_PlaylistManager.isExpanding(this) )
            {
                startProgress();
            }
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if( disp != null )
		{
			rotation = disp.getRotation();
		}

		applyToolbarTint(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds AudioService as player type 3 and registers the three receivers. Each receiver is
	 * created only when its field is null, and onStop nulls the fields, so repeated starts never
	 * register one twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
		if( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        updatePlayerControls();
	}

	/**
	 * Puts the list into the manager's static slot before starting the SAVE action, because the
	 * manager reads the list from that slot rather than from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.action.SAVE", null, this, Radio254428_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254428_playlist.json");
		Radio254428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxPlaylistAge)
	{
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.action.LOAD", null, this, Radio254428_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254428_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Seeds the manager's slot with a list that carries only path, build mode, order, repeat mode
	 * and id, and passes the four resource-array ids for the manager to fill it.
	 * SAVE_AFTER_EXPANDING makes the manager write the JSON file, and the spinner stays up until
	 * the expansion result arrives.
	 */
	private void expandPlaylist()
	{
        // Expanded by the playlist manager service.
        Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254428_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio254428/radio_playlist_406940_260045_254428";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistOrder = currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
		Radio254428_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254428_track_files);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254428_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254428_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254428_track_types);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254428_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/*
	 * Save the playlist when the app goes to the background.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is loading or expanding, because savePlaylist would overwrite
		// the shared slot with the activity's list while the manager is producing its own.
		if( playlistExpandable && !Radio254428_PlaylistManager.isLoadingOrExpanding(this) )
		{
			savePlaylist();
		}

        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if( serviceBound )
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes them be looked up again. It also lets updatePlayerControls
		// refresh the title from the service after a restart, since it sets the title only when
		// trackTitle is null.
		trackTitle = null;
		seekBar = null;

        stopProgress();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the first fully visible row and the playlist state each time the screen leaves
		// the foreground.
		savePosition();
		retained = false;
	}

	/**
	 * Picks up work the manager finished while the screen was stopped. An EXPANDED status triggers
	 * a new expansion, and a SAVED status reloads the file with the one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if( playlistExpandable )
		{
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio254428_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
		}
	}

	private void stopProgress()
	{
		if( refreshItem != null )
		{
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Without a menu item yet, the request is only recorded in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startProgress()
	{
		if( refreshItem != null )
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter the first time and later only swaps its list. The list is then scrolled
	 * to the row saved by savePosition.
	 */
	private void refreshList()
	{
		if( recycler == null )
		{
			return;
		}
		if( recycler.getAdapter() == null )
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254428));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null )
		{
			int i = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition(i);
			}
		}

        if( playlist != null && audioService != null )
		{
			// Auto-play starts only when the service is stopped, or when it is paused on a
			// different list. The condition groups as isStopped() || (isPaused() && !sameList), so
			// a list that is playing is never interrupted, and neither is a paused same list.
			if( autoPlayTrack >= 0 )
			{
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || audioService.isPaused() && !sameList )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if( autoPlayPending )
			{
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || audioService.isPaused() && !sameList )
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A preference file shared under the AudioActivity name. It holds PLAYLIST_MODE and
	 * REPEAT_MODE. Scroll position and player state go to the activity's own getPreferences file
	 * instead.
	 */
	private SharedPreferences prefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins. Without it, the order comes from the current playlist, then
	 * from the service, and finally defaults to SEQUENTIAL. A stored value that is not a
	 * PlaylistOrder name makes valueOf throw.
	 */
	private Playlist.PlaylistOrder currentOrder()
	{
		SharedPreferences prefs = prefs();
		String stored = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		Playlist.PlaylistOrder order = (stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null);
		if( order == null )
		{
			if( playlist != null )
			{
				order = playlist.playlistOrder;
			}
			else if( audioService != null )
			{
				order = audioService.getPlaylistOrder();
			}
			else
			{
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}


	private void savePosition()
	{
		if( layoutManager != null )
		{
			// -1 means no row is completely visible, for example with an empty list, and it is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == -1 )
			{
				index = 0;
			}

			SharedPreferences.Editor edit;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null )
			{
				edit = prefs.edit();
				if( edit != null )
				{
					edit.putInt("listIndex", index);
					/*
					 * Save the playing state and current track.
					 */
					if( playlist != null )
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
    }

    /**
     * False without a service or a playlist. Otherwise true when the service's list is the same
     * logical playlist as this one, which is the gate for every service-driven UI update.
     */
    private boolean isCurrentPlaylistLoaded()
    {
        boolean sameAs = (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return sameAs;
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Keys match the ones onCreate reads back. The scroll offset of dialog 2 is captured only
	 * while that dialog is showing; otherwise the last recorded value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if( gettingTrackInfo != null )
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if( v != null )
			{
				trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * From API 23 on, changing system sounds needs the user's write-settings grant; earlier
	 * versions need no such check.
	 */
	private boolean canWriteSettings()
	{
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

	private boolean hasPhone()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules out
		// setting a ringtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Does nothing unless the service holds this playlist. Otherwise it fills the title and time,
     * starts the one-second tick when playing, and switches the play and pause buttons.
     */
    private void updatePlayerControls()
    {
        if( audioService != null && isCurrentPlaylistLoaded() )
        {
            if( audioService.hasCurrentTrack() )
            {
                if( trackTitle == null )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show the current time.
                int progress = audioService.getCurrentPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                // Tick away the time while playing.
                if( audioService.isPlaying() && timeCurrent != null )
                {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Adjust the play button based on whether we're playing.
            showPauseButton(audioService.isPlaying());
        }
    }

	/**
	 * Pause is shown only when playing and the list is loaded; play is shown in every other case,
	 * so exactly one of the two found buttons is visible.
	 */
	private void showPauseButton(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistLoaded();
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null )
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null )
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
	 * messages.
	 */
	private void showToast(String text)
	{
		if( text != null && text.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null )
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means "resolve from the theme": the primary text color of the toolbar theme becomes the
	 * tint, and with no toolbar theme the previous tint stays. tintColorAlt starts equal to the
	 * tint and is adjusted only when a toolbar theme exists.
	 */
	private void applyToolbarTint(int color)
	{
		if( color == -1 )
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if( toolbarTheme != 0 )
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}
		tintColorAlt = tintColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if( toolbarTheme != 0 )
		{
			tintColorAlt = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if( play != null )
		{
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if( pause != null )
		{
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if( title != null )
		{
			title.setTextColor(tintColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if( time != null )
		{
			time.setTextColor(tintColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if( stop != null )
		{
			stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 marks a missing swatch, and in that case the controls keep their background color.
		if( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if( controls != null )
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	private void setTimeText(String text)
	{
		if( timeCurrent == null )
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if( timeCurrent != null )
		{
			timeCurrent.setText(text);
		}
	}

	private void startBlinking()
	{
		// Depends on timeCurrent having been found by setTimeText. Without it nothing blinks. The
		// view is made visible at the start so the first tick hides it.
		if( blinkTimer != null && timeCurrent != null )
		{
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		if( blinkTimer != null )
		{
			blinkTimer.stop();
		}
	}

	private void resetProgress()
	{
		if( seekBar == null )
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if( seekBar != null )
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Moves this list's index first, so a service that adopts the list starts on the right row.
	 * The play intent also names the index. If the service is not bound yet, the same intent is
	 * used to bind. Clearing trackTitle makes the next control update fetch the new title.
	 */
	private void playTrack(int index)
	{
		if( playlist != null )
		{
			playlist.setCurrentIndex(index);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if( item != null && audioService != null )
		{
			// Start the playlist at the given position.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitle = null;
			if( !serviceBound )
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
                updatePlayerControls();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Prev and next go to the service when it holds this list. Otherwise they only move this
	 * list's index and redraw the rows, without playing. Repeat cycles OFF, then ONE_TRACK, then
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if( v != null )
		{
			if( v.getId() == R.id.play )
			{
				if( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the list's current index, or row 0 when there is no list.
					intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEvent();
				}
			}
			else if( v.getId() == R.id.pause )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if( v.getId() == R.id.stop )
			{
				if( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if( v.getId() == R.id.prev )
			{
				if( isCurrentPlaylistLoaded() )
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move to the previous track without playing.
					if( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if( v.getId() == R.id.next )
			{
				if( isCurrentPlaylistLoaded() )
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move to the next track without playing.
					if( playlist != null )
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if( v.getId() == R.id.indicator_shuffle )
			{
				// Reads the order through currentOrder, so a stored preference decides the toggle
				// even before a list exists.
				if( currentOrder() == Playlist.PlaylistOrder.SEQUENTIAL )
				{
					setShuffle(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffle(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if( v.getId() == R.id.indicator_repeat )
			{
				switch( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
				{
				case ALL_TRACKS:
					setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				default:
					break;
				}
			}
		}
	}


	/**
	 * Sets the order on both this list and the service's list, so it applies whichever instance is
	 * playing, and stores it under PLAYLIST_MODE for currentOrder to read.
	 */
	private void setShuffle(Playlist.PlaylistOrder order, String toast)
	{
		if( playlist != null )
		{
			playlist.playlistOrder = order;
		}
		Playlist list = (audioService != null ? audioService.getPlaylist() : null);
		if( list != null )
		{
			list.playlistOrder = order;
		}

        SharedPreferences.Editor edit;
		SharedPreferences prefs = prefs();
		if( prefs != null )
		{
			edit = prefs.edit();
			if( edit != null )
			{
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}
		if( toast != null && toast.length() > 0 )
		{
			showToast(toast);
		}
    }

	/**
	 * Keeps the service's place when a freshly loaded copy of the same logical list replaces the
	 * old one. If the service holds the old instance itself, only the playback state is copied. A
	 * different logical list returns early and leaves the service alone. Otherwise the index is
	 * kept, or found again by item and then by URL. For example, if the service is on row 4 but
	 * its current item is now row 2 of the new copy, indexOf returns 2.
	 */
	private void copyTrackStateAndIndexToPlaylistFromService(Playlist list)
	{
		/*
		 * If the service has the same logical playlist, keep the service track state and index.
		 */
        if( audioService != null && list != null )
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                if (!serviceList.isSameInstance((Object) playlist))
                {
                    if (!serviceList.isSamePlaylist(list))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // A valid service index is trusted only while its row is still the item the
                    // service is actually on.
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = list.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = list.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Out-of-range results, including -1, leave the list's own index unchanged.
                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }
                list.playbackState = audioService.getPlaybackState();
            }
            // The service then runs on the new instance, so it shares state with what the screen
            // shows.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

	/**
	 * Mirrors service events into the controls. Every event is ignored unless the service holds
	 * this playlist. Each state change also redraws the rows so the playing row's look follows the
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( !isCurrentPlaylistLoaded() )
			{
				// Ignore actions for other playlists.
				return;
			}
			if( "net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to be an exact PlaybackState name.
				switch( AudioService.PlaybackState.valueOf(state) )
				{
				case Preparing:
					if( audioService != null )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					showPauseButton(true);
					stopBlinking();
					if( seekBar != null )
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					showPauseButton(false); // Show play.
					stopBlinking();
					// A stop clears the title unless it already shows the no-track text, which is
					// kept.
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlayerControls();
					showPauseButton(true); // Show pause.
					stopBlinking();
					break;

				case Paused:
					showPauseButton(false); // Show play.
					startBlinking();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if( "net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// Update player UI with track title.
				String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. When the service is stopped, a real
				// title is blanked instead, unless the title already shows the no-track text.
				if( text == null || text.length() == 0 )
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if( "net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action) )
			{
				String error = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
				if( error != null )
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menu are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
        int resId = 0;
        switch( type )
        {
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
	 * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
	 * and a phone when the type is ringtone. Each failure shows its own toast. On success
	 * SetRingtoneService does the work with the item, the folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		boolean sdCardExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if( sdCardExists )
		{
			if( playlist != null )
			{
				AudioItem item = null;
                if( playlist.isValidIndex(index) )
                {
                    item = playlist.getItem(index);
                }
                if( item != null )
				{
					// Live streams cannot be set.
					if( item.type.isLiveStream() )
					{
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						// Ringtones cannot be set on a device without a phone.
						if( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
						else
						{
							// Set as ringtone, notification sound, or alarm sound in a service.
							Intent msgIntent = new Intent(this, SetRingtoneService.class);
							msgIntent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
							msgIntent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msgIntent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", type);
							startService(msgIntent);
						}
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
	}

	private void setTrackTitle(String trackTitle)
	{
		// Stored in statusText before the view is touched, so onSaveInstanceState keeps the text
		// even when no title view is found.
		statusText = trackTitle;
		if( this.trackTitle == null )
		{
			this.trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if( this.trackTitle != null )
		{
			this.trackTitle.setText(trackTitle);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * False for a missing service or an empty path; otherwise the service turns the stored path
	 * into a file path and the file must exist.
	 */
	private static boolean cacheFileExists(Radio254428 radio, String filePath)
	{
		return radio.audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(radio.audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and the player on a background thread. The radio
	 * field must be set before execute, because doInBackground dereferences it at once. The result
	 * is whether any entry changed, and onPostExecute redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio254428 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			boolean isDirty = false;
			if( radio.playlist != null && radio.audioCacheService != null )
			{
                boolean showAllCached = CachePrefs.isStorageAvailable();
                boolean downloadOnQueue = CachePrefs.isDownloadAllowed();
				/*
				 * Tidy up stale cache entries and mirror the track states in the cache.
				 */
				if( radio.audioService != null )
				{
					boolean isLoaded = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When this list is not the service's, the empty item is compared instead of
					// the service's current item.
					AudioItem currentTrack = (isLoaded ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int nTracks = radio.playlist.size();
					for( int i = 0; i < nTracks && !isCancelled(); ++i )
					{
						AudioItem song = radio.playlist.getItem(i);
						if( song != null )
						{
							String uri = song.url;
							boolean matches = song.isSameTrack(currentTrack);
							if( radio.audioCacheService.isCached(uri) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);

								// A downloaded entry loses its flag when storage is unavailable or
								// its file is gone. A DOWNLOADED state without the flag gets the
								// flag back if the file exists, and otherwise drops to NONE.
								if( cacheItem.downloaded )
								{
									if( !(showAllCached && cacheFileExists(radio, cacheItem.filePath)) )
									{
										radio.audioCacheService.setItemDownloaded(uri, false);
										isDirty = true;
									}
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( showAllCached && cacheFileExists(radio, cacheItem.filePath) )
									{
										radio.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}

								CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-queued only when downloads are allowed and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // mark on any row that is not the service's current one becomes
                                // STOPPED.
                                if( downloadOnQueue && state == CacheItem.CacheState.QUEUED )
								{
                                    if( song.isDownloadable() && !song.type.isLiveStream() )
									{
										radio.audioCacheService.queueDownload(song.url);
									}
								}
								else if( (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isLoaded || !matches) )
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									isDirty = true;
								}
							}

                            // Mark the current item as playing, streaming, or paused.
                            if( isLoaded && matches )
                            {
                                if( radio.audioService.isPlaying() )
								{
                                    if( radio.audioService.isStreaming() )
									{
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									isDirty = true;
                                }
                                else if( radio.audioService.isPaused() )
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run; play states are left as they
					// are.
					int nTracks = radio.playlist.size();
					for( int i = 0; i < nTracks && !isCancelled(); ++i )
					{
						AudioItem song = radio.playlist.getItem(i);
						if( song != null )
						{
							String uri = song.url;
							if( radio.audioCacheService.isCached(uri) )
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);

								if( cacheItem.downloaded )
								{
                                    if( !(showAllCached && cacheFileExists(radio, cacheItem.filePath)) )
									{
										radio.audioCacheService.setItemDownloaded(uri, false);
										isDirty = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
                                    if( showAllCached && cacheFileExists(radio, cacheItem.filePath) )
									{
										radio.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}
							}
						}
					}
				}
			}
			return isDirty;
		}

		@Override
		protected void onPostExecute(Object arg0)
		{
			final boolean isDirty = (boolean)(((Boolean)arg0));
			if( !isCancelled() && isDirty && radio.recycler != null )
			{
				RecyclerView.Adapter adapter = radio.recycler.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Id 2 is the track-info dialog, and its dismissal clears showingTrackInfo. Id 3 is the
	 * progress dialog. Cancelling it stops the fetch and removes the dialog, so the next
	 * showDialog(3) creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch( id )
		{
		case 2:
			trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if( trackInfoTask != null )
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		switch( id )
		{
		// Fills dialog 2 from the trackInfo fields each time it is shown. A section whose value is
		// empty has its heading, rule and text hidden. A missing title shows the no-title string.
		case 2:
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if( title != null )
				{
					title.setText(
						(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if( artistLine != null )
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if( artist != null )
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( artistHeading != null )
					{
						artistHeading.setVisibility(View.GONE);
					}
					if( artistLine != null )
					{
						artistLine.setVisibility(View.GONE);
					}
					if( artist != null )
					{
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if( albumLine != null )
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if( album != null )
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( albumHeading != null )
					{
						albumHeading.setVisibility(View.GONE);
					}
					if( albumLine != null )
					{
						albumLine.setVisibility(View.GONE);
					}
					if( album != null )
					{
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if( yearLine != null )
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if( year != null )
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( yearHeading != null )
					{
						yearHeading.setVisibility(View.GONE);
					}
					if( yearLine != null )
					{
						yearLine.setVisibility(View.GONE);
					}
					if( year != null )
					{
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if( shoutcast != null )
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if( shoutcastLine != null )
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if( shoutcast != null )
					{
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( descriptionHeading != null )
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if( descriptionLine != null )
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if( description != null )
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null )
						{
							// Posted so the scroll happens after the dialog has laid out its text;
							// scrolling sooner could be clamped to a shorter content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if( descriptionHeading != null )
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if( descriptionLine != null )
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if( description != null )
					{
						description.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
		{
			// Preparing dialog 3 is what starts the fetch. Live items fetch stream info, while
			// assets and files read their own tags. Every path ends in showTrackInfo or one of its
			// helpers, which replace the progress dialog with dialog 2.
			final AudioItem item = gettingTrackInfo;
			if( item != null )
			{
				if( item.type.isLiveStream() )
				{
					// Fetch the stream info.
					if( hasNewInfo(item.url) )
					{
						gettingTrackInfo = item;
						StreamStatusTask task = new StreamStatusTask(new Radio254428ResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;
					InfoCallback callback = new Radio254428InfoCallback(this, item);

					if( item.isLocalAsset() )
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String assetFilename = item.url;
							// Assets live under the playlist folder when one is set: folder
							// "radio" and URL "a.mp3" open "radio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if( assetFolder != null && !"".equals(assetFolder) )
							{
								assetFilename = assetFolder + "/" + assetFilename;
							}
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFilename) });
						}
						catch( IOException e )
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if( handler != null )
							{
								handler.post(new Radio254428ShowInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ item.url });
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is removed and the failure reported on
				// a later pass of the handler.
				if( handler != null )
				{
					handler.post(new Radio254428ErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if( position < 0 )
		{
			return;
		}
		playTrack(position);
		analyticsEvent();
	}

    /**
     * Each entry carries the row as its item id and the action as its group id;
     * onContextItemSelected reads them back in that form.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem song = playlist.getItem(position);
			if( song != null )
			{
				menu.setHeaderTitle(song.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if( ringtoneAllowed && hasPhone() )
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if( notificationAllowed )
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if( alarmAllowed )
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( shareAllowed )
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Groups 1 to 3 first need write-settings access, then storage permission, before setRingtone
	 * runs. Group 6 only records the item and shows dialog 3, whose preparation starts the fetch.
	 * Groups 11 to 19 handle playing, cache and download actions. A known group that cannot act
	 * still falls through to return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int actionId = item.getItemId();
		if( actionId != -1 )
		{
			switch( item.getGroupId() )
			{
			case 1:
				if( ringtoneAllowed )
				{
                    if( canWriteSettings() )
					{
                        checkPermissionAndSet(1, actionId);
                    }
                    else
					{
                        requestWriteSettings(1, actionId);
                    }
					return true;
				}
				break;
			case 2:
				if( notificationAllowed )
				{
                    if( canWriteSettings() )
					{
                        checkPermissionAndSet(2, actionId);
                    }
                    else
					{
                        requestWriteSettings(2, actionId);
                    }
					return true;
				}
				break;
			case 3:
				if( alarmAllowed )
				{
                    if( canWriteSettings() )
					{
                        checkPermissionAndSet(3, actionId);
                    }
                    else
					{
                        requestWriteSettings(3, actionId);
                    }
					return true;
				}
				break;
			case 4:
				if( shareAllowed )
				{
					Intent intent = null;
					if( this.playlist != null )
					{
						AudioItem song = this.playlist.getItem(actionId);
						if( song != null )
						{
							String text = nowPlayingText(song);
							if( text.length() == 0 )
							{
								text = getString(R.string.listening_to, AppDefaults.getAppName(this, appDefault));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if( intent != null )
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				// Show track info.
				if( this.playlist != null )
				{
					AudioItem song = this.playlist.getItem(actionId);
					if( song != null )
					{
						song.type.isLiveStream();
						gettingTrackInfo = song;
						showDialog(3);
					}
				}
				break;
			case 11:
				if( this.playlist != null )
				{
					AudioItem song = this.playlist.getItem(actionId);
					if( song != null && song.isDownloadable() && !song.type.isLiveStream() )
					{
						// The play and load PendingIntents each take a fresh request code, so they
						// do not match or replace each other.
						int requestCode = RequestCodes.next();
						Playlist list = this.playlist;
						String title = song.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", actionId);
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
						if( list != null )
						{
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", list.playlistId);
						}
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio254428_PlaylistManager.getActionPrefix());
						if( title != null && !title.isEmpty() )
						{
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
						}
						// The load intent travels with the play intent, so the service can reload
						// this playlist file when the download finishes.
						Intent loadIntent = Radio254428_PlaylistManager.createLoadIntent(this, "Radio254428_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if( pendingPlay == null )
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if( audioCacheService != null )
						{
							audioCacheService.download(song.url, false, true, pendingPlay);
						}
						else
						{
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", song.url);
							downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						analyticsEvent();
						return true;
					}
				}
				break;
			case 12:
				if( this.playlist != null )
				{
					AudioItem song = this.playlist.getItem(actionId);
					if( song != null && song.isDownloadable() && !song.type.isLiveStream() )
					{
						if( audioCacheService != null )
						{
							audioCacheService.queueDownload(song.url);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", song.url);
						downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if( this.playlist != null && audioCacheService != null )
				{
					AudioItem song = this.playlist.getItem(actionId);
					if( song != null )
					{
						audioCacheService.cancelDownload(song.url);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(actionId);
				analyticsEvent();
				return true;
			case 16:
				// Pause and stop apply only when that row is the current track of the list the
				// service is playing.
				if( audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(actionId) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if( audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(actionId) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if( audioService != null && this.playlist != null )
				{
					boolean changed = false;
					if( this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(actionId) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if( audioCacheService != null )
						{
							// Stops the current row and resets its cached size to 0. Other rows
							// only get the size reset, and the rows are redrawn whenever something
							// changed.
							audioCacheService.setItemSize(this.playlist.getItemUrl(actionId), 0);
						}
						changed = true;
					}
					else if( audioCacheService != null )
					{
						audioCacheService.setItemSize(this.playlist.getItemUrl(actionId), 0);
						changed = true;
					}
					if( changed )
					{
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if( this.playlist != null )
				{
					AudioItem song = this.playlist.getItem(actionId);
					if( song != null )
					{
						if( audioCacheService != null )
						{
							audioCacheService.deleteItem(song.url);
							return true;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", song.url);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Records the pending action, then sends the user to this package's write-settings screen.
	 * Request code 50 brings the answer back to onActivityResult.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionItem = index;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch( requestCode )
		{
			case 50:
				if( canWriteSettings() )
				{
					// Resumes the saved action only when both parts were recorded, and then passes
					// through the storage-permission step.
					if( pendingPermissionType != -1 && pendingPermissionItem != -1 )
					{
						checkPermissionAndSet(pendingPermissionType, pendingPermissionItem);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types chosen in checkPermissionAndSet. The pending
	 * pair is cleared after every answer, whether granted, denied or unrelated.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch( requestCode )
		{
		case 1:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}


	/**
	 * Applies the mode to the service and to this list, then stores it under REPEAT_MODE.
	 */
	private void setRepeat(Playlist.RepeatMode mode, String toastText)
	{
        if( audioService != null )
		{
			audioService.setRepeatMode(mode);
		}
        if( this.playlist != null )
		{
			this.playlist.repeatMode = mode;
		}

        // Record the repeat mode in the preferences.
        SharedPreferences.Editor edit;
		SharedPreferences prefs = prefs();
		if( prefs != null )
		{
			edit = prefs.edit();
			if( edit != null )
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
		{
			showToast(toastText);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        // The share item is shown as an always-visible action only when showShareAction is set;
        // otherwise it is removed.
        if( showShareAction )
		{
			item = menu.findItem(R.id.share);
			if( item != null )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null )
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
        else
		{
			menu.removeItem(R.id.share);
		}

		// Keeps a handle to the refresh item only when refreshing is allowed. A spinner requested
		// before the menu existed is applied now.
		if( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if( progressPending )
			{
                startProgress();
            }
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = true;
		Playlist.PlaylistOrder order;
        Playlist.RepeatMode mode;
		Intent intent;
		switch( item.getItemId() )
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Stores the scroll position before the list is rebuilt, so refreshList can restore it
		// when the expanded list arrives.
		case R.id.refresh:
			// Save the current list position and do the refresh.
			savePosition();
			expandPlaylist();
			analyticsEvent();
			break;

		case R.id.repeat_mode_all:
            if( playlist != null )
            {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeat(mode, null);
            }
            else
            {
                handled = false;
            }
            break;
		case R.id.repeat_mode_off:
            if( playlist != null )
            {
                mode = Playlist.RepeatMode.OFF;
                setRepeat(mode, null);
            }
            else
            {
                handled = false;
            }
            break;
		case R.id.repeat_mode_single:
            if( playlist != null )
            {
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeat(mode, null);
            }
            else
            {
                handled = false;
            }
            break;

		case R.id.share:
            // Prefers the service's now-playing text, unless that is the no-track string, and adds
            // the stream URL when the item allows sharing it. Without a current service track it
            // uses this list's current item, and as a last resort the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                // If streaming, add the URL to the message.
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.shouldShareUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlaying = nowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, appDefault));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;

		case R.id.shuffle_mode_off:
			// handled stays false for both shuffle entries, so the base class also sees the
			// selection after the order is applied.
			order = Playlist.PlaylistOrder.SEQUENTIAL;
			setShuffle(order, null);
			handled = false;
            break;
		case R.id.shuffle_mode_on:
			order = Playlist.PlaylistOrder.SHUFFLE;
			setShuffle(order, null);
			handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = false;
            break;
        }
        if( handled )
        {
            return true;
        }
        else
        {
            return (super.onOptionsItemSelected(item) ? true : false);
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Computes the event name "radio_event" ("Radio" in lower case plus "_event") and the activity
	 * title.
	 */
	private void analyticsEvent()
	{
        analyticsEventName();
        getActivityTitleForAnalytics();
	}

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for a null URL or one equal to lastBad7Html, and true for any other URL.
     */
    private boolean hasNewInfo(String fixedAddress)
    {
        boolean gotNewInfo = true;
        if (fixedAddress == null || fixedAddress.equals(lastBad7Html)) {
            gotNewInfo = false;
        }
        return gotNewInfo;
    }

    /**
     * Clears the fetch fields at once, then builds the dialog content on the handler's thread.
     * Dialog 3 is removed and dialog 2 is shown. Stream details are added only when info is a real
     * result rather than the shared empty instance, and a song title is appended to the item title
     * after two line separators.
     */
    void showTrackInfo(final AudioItem item1, final StreamInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
		{
            // Show the dialog from the UI thread.
            handler.post(new Runnable()
			{
                @Override
                public void run()
				{
                    removeDialog(3);
                    boolean hasStatus = (info != null && info != StreamInfo.empty());

					StringBuilder stringBuilder = new StringBuilder();
					String NL = System.getProperty("line.separator");
					if (hasStatus)
					{
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item1.title + NL + NL + info.getSongTitle()
								: item1.title);
						stringBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)).append(NL);
						stringBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(NL);
						stringBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NL);
						stringBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NL);
						stringBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
					}
					else
					{
						trackInfoTitle = item1.title;
					}

					trackInfoShoutcast = stringBuilder.toString();
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item1.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
                    hasNewInfo(item1.url);
				}
            });
        }
    }
}
