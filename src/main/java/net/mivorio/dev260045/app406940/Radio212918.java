/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that view
 * in step with a bound AudioService. onCreate either builds the playlist directly from resource
 * arrays or asks Radio212918_PlaylistManager, a started service, to load or expand it.
 * PlaylistManagerReceiver then installs the returned playlist, hands it to the audio service and
 * redraws the list. AudioServiceReceiver turns state, position and now-playing broadcasts into
 * button, seek bar and title updates. The audio binding and all three receivers are set up in
 * onStart and released in onStop, so the UI follows the service only while the activity is
 * started. Context menu entries set ringtones behind storage and write-settings permissions, share
 * a track, drive the download cache, or fetch track details into a dialog.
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

public class Radio212918
  extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog: the track details dialog, and the
	 * indeterminate progress dialog shown while those details are being fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the codes 1 to 3 that setRingtoneWithPermission uses for the storage permission
	 * request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/* variables */
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/* private data */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy; every use in this class checks
	 * it for null first, because binding completes asynchronously.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null unless cacheConnection has connected; cache actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated by onCreateDialog for the track details dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Sections of the track details dialog, filled by showTrackInfo and saved across recreation; a
	 * null or empty value hides the matching heading, divider and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
	    trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose details are being fetched; saved as a parcelable so a recreated activity knows a
	 * fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by differsFromLastHtml to decide whether a live stream needs a new status request.
	 * It is volatile so that a value written on one thread is seen by the others.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * playlistExpandable means the playlist is built by the playlist manager from resources and
	 * saved to a file, which governs saving in onStop and reloading in onRestart. autoPlayPending
	 * makes the next connection or list refresh start track 0.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view shows the spinner; null until onCreateOptionsMenu runs
	 * or when no refresh is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * refreshSpinning records that the spinner was requested before the menu item existed.
	 * refreshNeeded keeps the refresh item in the menu.
	 */
	private boolean refreshSpinning, refreshNeeded;
	/**
	 * True while the track details dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Activity's playlist. When the service already holds an equivalent playlist, the service's
	 * instance replaces it so both share the current index and state.
	 */
	private Playlist playlist;
	private CacheHelper cacheHelper;

	/* widgets */
	private SeekBar seekBar;
	private TextView timeCurrentText, trackTitleText;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * -1 means unset; onCreate fills it in and the share actions pass it to
	 * AppDefaults.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Ringtone request code and track index waiting for a permission answer; -1 means no request
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences every time the activity starts.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * A single Toast is reused so that a new message replaces the one already shown instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Initial values are replaced by applyToolbarColor, which onCreate calls.
	 */
	private int primaryColor = -536870913;
	private int textColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding. serviceStarting stops
	 * onStart from binding a second time while a bind started by onStart or playTrack is still
	 * pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the context menu entries. With the values set here, the ringtone,
	 * notification and alarm entries are never added and sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so work posted to
	 * it can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, either on connection or on the first list refresh.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding and reconciles the activity's playlist with the playlist
	 * the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// The binder carries a reference to the service; every later use checks audioService
			// for null.
			audioService = (AudioService) ((ServiceBinder) arg1).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// When the service is paused on this playlist, the time display resumes blinking, as
			// it would after a Paused broadcast.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// When the service already plays an equivalent playlist, the service's
					// instance is adopted here and in the adapter, so the list reflects the
					// service's current track.
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// When the service has no tracks, it receives the activity's playlist without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent takes precedence over
				// autoPlayPending; both are cleared so a later reconnection does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// The service first switches to the shared cache file and then merges this activity's
			// own cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio212918_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The cache is now treated as unbound; cache actions fall back to intents only where
			// they test cacheService itself.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	// Toggles the time display on and off while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing is toggled until the time view has been looked up; stopBlinking makes it
			// visible again.
			if (timeCurrentText != null)
			{
				if (blinkVisible)
					timeCurrentText.setVisibility(View.VISIBLE);
				else
					timeCurrentText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it is playing. It stops rescheduling itself as soon as
	 * isPlaying returns false, so a pause or stop ends the loop; refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the seek bar still receives the
					// value, and the time shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
					return;
				}
				// Without a seek bar, only the time text is updated, and the next tick is posted
				// on the time view instead.
				int position = audioService.getCurrentPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeCurrentText.postDelayed(this, 1000);
			}
		}
	};

	/* functions */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with this activity and the "material" key.
		return Radio212918.parentChecker.isParentReachable(this, "material");
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio212918_activity_title);
	}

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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the share text for an item: the title with any album, artist and genre in
	 * parentheses, followed by the URL when the item allows sharing it. An item without a title
	 * falls back to its URL, and a null item yields an empty description. The result is always
	 * formatted into the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				boolean hasAlbum, hasArtist, hasGenre;
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasGenre = genre != null && genre.length() > 0;

				// flatten meta-data and replace title
				if (hasAlbum || hasArtist || hasGenre)
				{
					// Example: title "Song", album "A", no artist and genre "Rock" give "Song (A,
					// Rock)"; with only an artist "B" the result is "Song (B)".
					String flatten = title + " (";

					if (hasAlbum)
					{
						flatten += album;
						if (hasArtist)
							flatten += ", " + artist;
						if (hasGenre)
							flatten += ", " + genre;
					}
					else if (hasArtist)
					{
						flatten += artist;
						if (hasGenre)
							flatten += ", " + genre;
					}
					else if (hasGenre)
						flatten += genre;

					flatten += ")";

					title = flatten;
				}

				if (item.shouldShareUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				description = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					description = item.url;
			}
		}
		// Even an empty description is formatted, so callers receive the listening_to text around
		// an empty string rather than an empty result.
		String both = getString(R.string.listening_to, description);
		return both;
	}

	/**
	 * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the per-activity
	 * getPreferences file that stores the list position and the playback state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity",
		    Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle order: a stored PLAYLIST_MODE wins; otherwise the playlist's order,
	 * then the service's order, then SEQUENTIAL. A stored name that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.PlaylistOrder getPlaylistMode()
	{
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder mode = storedMode != null ? Playlist.PlaylistOrder.valueOf(storedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.playlistOrder;
			if (audioService != null)
				return audioService.getPlaylistOrder();
			mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, persists it synchronously
	 * with commit, and shows the message if one is given. Menu items pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getAudioPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the order on the local playlist and on the service's playlist, which may be the same
	 * instance, then persists it so getPlaylistMode returns it from then on.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String message)
	{
		if (playlist != null)
			playlist.playlistOrder = mode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.playlistOrder = mode;

		SharedPreferences settings = getAudioPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Saves the current playback state. Saves the first visible list position,
	 * the player state and the current track index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION is returned when no row is completely visible, for example in an empty
			// list; 0 is stored instead so refreshPlaylistView scrolls to the top.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The state is stored by enum name together with the current index, which
						// may be -1 when no track is selected.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is equivalent to this activity's, whether or not audio is
	 * actually playing. Receivers and controls use it to ignore playback that belongs to another
	 * playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return  audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The view is looked up lazily because onStop and playTrack drop the cached reference;
	 * statusText is updated even when the view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleText == null)
			trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setText(title);
	}

	/**
	 * Same lazy lookup as setTrackTitle; the cached time view is also what the blink timer and the
	 * progress poller act on.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(time);
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it, restores the
	 * saved scroll position, then handles pending auto-play. Playback is only started when the
	 * service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView
			    .setAdapter(new PlaylistAdapter(this, this, this, playlist,
			        R.layout.audio_list_row_radio212918));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or is paused on a different
				// playlist. Otherwise the service's current activity is left running.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same))
						playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending there is nothing more to do; the flag stays false.
				if (!autoPlayPending)
					return;
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !same))
						playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only after the
	 * cached view reference has been dropped by playTrack or onStop, so a title set by broadcasts
	 * is otherwise kept.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleText == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
				{
					// Starts the once-a-second progress poll, which stops on its own when playback
					// stops.
					if (timeCurrentText != null)
						timeCurrentText.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
	 * play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		int id;
		if (isPlaying && isPlaylistPlaying())
			id = View.VISIBLE;
		else
			id = View.GONE;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (id == View.VISIBLE)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (id == View.VISIBLE)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The time view is left visible so a stop never freezes it in the hidden half of a blink.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && timeCurrentText != null)
		{
			blinkHelper.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkHelper != null)
			blinkHelper.start();
	}

	/**
	 * Puts the seek bar and the time text back to zero, looking the seek bar up if needed.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * that the file at the path the cache service resolves exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * selected when the service already plays an equivalent playlist.
	 */
	private void setPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// The index is only reconciled when the service holds a different object than the
				// activity's playlist.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// An unrelated playlist in the service is left alone; the method returns
					// without handing over the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept if it still points at the service's current
					// item. Otherwise the current item is searched for in the new playlist, first
					// as an item and then by URL. For example, if the current track moved from
					// position 3 to 5, indexOf yields 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the list shows the same playing or paused row
				// the service has.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, in which case it simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Starts playback of the track at the given index in the playlist, if the
	 * track is in fact playable.
	 * 
	 * @param index 0-based index of track in playlist.
	 */
	private void playTrack(int index)
	{
		// The index is set on the playlist before the service receives it, and the TRACK_INDEX
		// extra repeats it for the play action.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read from the adapter, so nothing plays until refreshPlaylistView has
		// attached one.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) :
			null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

			playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the view reference makes the next refreshPlaybackUi fetch the new
			// now-playing title.
			trackTitleText = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				// If not yet bound, the UI refresh happens in onServiceConnected instead of here.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Builds a base playlist with this activity's path, order and id, hands it to the playlist
	 * manager through its static slot, and starts an EXPAND request naming the resource arrays for
	 * files, titles, descriptions and types. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR, either of which ends the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio212918_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio212918/radio_playlist_406940_260045_212918";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.playlistOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio212918_PlaylistManager.setLastPlaylist(
		    expander.build());
		expandIntent.putExtra(
		    "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
		    R.array.Radio212918_track_files);
		expandIntent.putExtra(
		    "net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
		    R.array.Radio212918_track_titles);
		expandIntent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Radio212918_track_descriptions);
		expandIntent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		        R.array.Radio212918_track_types);
		expandIntent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
		        "Radio212918_playlist.json");
		expandIntent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		        true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * Removes the spinner and clears the pending request, so a menu rebuilt later does not start
	 * it again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshSpinning = false;
	}

	// Starts the refresh animation, or remembers to start it once the menu item exists
	private void showRefreshItem()
	{
		// If the menu already exists, the spinner replaces the icon at once; otherwise
		// onCreateOptionsMenu starts it when refreshSpinning is set.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Passes the current playlist through the manager's static slot and asks the manager to write
	 * it to Radio212918_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.action.SAVE", null, this,
			Radio212918_PlaylistManager.class);

		saveIntent.putExtra(
		    "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
		    "Radio212918_playlist.json");
		Radio212918_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to read Radio212918_playlist.json and passes the maximum age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent(
		    "net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.action.LOAD", null, this,
		    Radio212918_PlaylistManager.class);

		intent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
		        "Radio212918_playlist.json");
		intent
		    .putExtra(
		        "net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
		        maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Request codes 1, 2 and 3 select ringtone, notification sound and alarm sound. The same code
	 * is used for the storage permission request, so onRequestPermissionsResult can map it back to
	 * a sound type. Without the permission, the method returns early and the pending values wait
	 * for the answer; otherwise it sets the sound and clears them.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode; // Remember request code for permission
		                                  // requests
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the permission is only requested after the user confirms;
			// declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio212918.this,
							    new String[]
							    { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							    pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				    new String[]
				    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return; // Try again after the user grants permission.
			}
		}
		// Request codes other than 1 to 3 do nothing here apart from clearing the pending values.
		switch (requestCode)
		{
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener, which branches on the button id it receives.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();

		alert.show();
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE, as on
	 * a device without telephony, returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs a separate user grant from API level 23 (M) onward;
		// earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Remembers the request, explains why, and on confirmation opens the system screen for this
	 * package. The result comes back to onActivityResult, which resumes setRingtoneWithPermission
	 * with the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode; // Remember request code for permission
		                                  // requests
		pendingTrackIndex = position;
		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Runs a chain of checks, each failure ending in a long toast: external storage mounted, a
	 * playlist present, a valid index with an item, not a live stream, and phone service for
	 * ringtones. Only then does SetRingtoneService receive the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int selectedItem, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(selectedItem))
					item = playlist.getItem(selectedItem);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
						    this,
						    getString(R.string.unable_to_set_live_stream,
						        soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
						    R.string.unable_to_set_ringtone_on_wifi,
						    Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);

						serviceIntent
						    .putExtra(
						        "net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM",
						        item);
						serviceIntent
						    .putExtra(
						        "net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER",
						        playlist.folder);
						serviceIntent
						    .putExtra(
						        "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE",
						        soundType);
						startService(serviceIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					    Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				    .show();
		}
		else
			Toast.makeText(
			    this,
			    getString(R.string.unable_to_set_no_external_storage,
			        soundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * A null HTML value never counts as different; equal strings count as unchanged.
	 */
	private boolean differsFromLastHtml(String html)
	{
		return html != null && !html.equals(lastTrackInfoHtml);
	}

	/**
	 * Called when a fetch finishes. It clears the fetch state, then does the dialog work through
	 * the handler so it runs on the main thread. The progress dialog is removed and the details
	 * dialog shown with the title, description and any stream statistics; artist, album and year
	 * are blanked, which hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;

					// An info object that is the StreamInfo.empty() instance counts as no
					// information, leaving only the item title and description.
					if (info != null && info != StreamInfo.empty())
					{
						String line = System.getProperty("line.separator");
						// The song title, when present, goes below the item title after two line
						// separators, e.g. "Station", blank line, "Track".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line +
							info.getSongTitle() : item.title;
						// A non-zero status counts as online; the listener counts and the bitrate
						// follow, one per line.
						shoutcast = getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + line +
							getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners,
							info.peakListeners) + line +
							getString(R.string.metadata_max_listeners, info.maxListeners) + line +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so a new dialog opens at the top instead of at a
					// position saved for earlier details.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(item.url);
				}
			});
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 track details, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the item id is the row position; onContextItemSelected reads both back. Details
	 * are only offered when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns playback broadcasts into UI updates, but only while the service holds this activity's
	 * playlist, so events from another playlist leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
				    intent
				        .getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing already shows the pause button and a zeroed progress, and takes the
				// now-playing text from the service.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				// The title is cleared on stop unless it already shows the no_track string.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Pausing shows the play button and starts blinking the frozen time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the list so rows reflect the new playing or paused
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The time shown follows the position carried by the broadcast, 0 when the
					// extra is missing, rather than querying the service.
					int position =
					    intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position =
					    intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is replaced with the no_track string.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					// If already stopped, clear the title
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						title = "";
				}

				setTrackTitle(title);
			}
			else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action))
			{
				String message =
				    intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");

				// Errors are shown in the title line; a broadcast without a message changes
				// nothing.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the one shared Toast gets the new text and is
	 * shown.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: loaded and expanded playlists are installed and
	 * handed to the service, a missing saved playlist triggers an expansion, and expansion errors
	 * stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean same = false;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistOrder order;
			Playlist newPlaylist;

			if ("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// same is computed before the playlist is replaced: true when the service has no
				// playlist or holds one equivalent to the current one.
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					same = true;
				// A loaded or expanded playlist keeps the old repeat mode, while its order
				// follows getPlaylistMode.
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				order = getPlaylistMode();

				// The manager passes its result through a static slot rather than in the intent.
				newPlaylist = Radio212918_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = order;
					setPlaylistFromService(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back to its file straight after being
					// installed.
					savePlaylist();

					// The service receives the new instance so that it and the activity share one
					// object.
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Blinking resumes when the service is paused on this playlist, as in
					// onServiceConnected.
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so build it from the resources
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded playlist, except that nothing is saved here, because
				// the expand request already asked the manager to save, and the spinner is
				// stopped.
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					same = true;
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				order = getPlaylistMode();

				newPlaylist = Radio212918_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = order;
					setPlaylistFromService(playlist);
					refreshPlaylistView();
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName =
				    intent
				        .getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");

				// Only an expansion error needs handling here, since it must stop the spinner that
				// expandPlaylist started.
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The value 0xFFFFFFFF, which onCreate passes, makes the color come from the toolbar theme's
	 * primary text color; any other value is used directly. The play, pause and stop icons and the
	 * title and time texts are tinted with primaryColor, while the themed tint is only stored in
	 * textColor.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		int color;

		if (toolbarColor == 0xFFFFFFFF)
		{
			int themeId = ThemeUtils
			    .resolveThemeAttribute(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(
				    this, themeId);

				primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}
		textColor = primaryColor;

		int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);

			textColor = ThemeUtils.getTintedColor(themedContext, primaryColor);
		}

		color = primaryColor;
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(color);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(color);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The controls' background takes the swatch color unless the value is 0xFFFFFFFF; the controls
	 * are always tinted with the title text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
	{
		if (toolbarColor != 0xFFFFFFFF)
		{
			swatchColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyToolbarColor(titleTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the playback controls. Play hands the playlist to the service and starts its current
	 * index, which is -1 when nothing is selected and 0 when there is no playlist. Previous and
	 * next go to the service when it holds this playlist; otherwise they only move the local
	 * selection and redraw. The shuffle and repeat indicators toggle and cycle their modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

					int currentTrack = 0;

					if (playlist != null)
						currentTrack = playlist.getCurrentIndex();
					playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				    .show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				    .show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode)
				{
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
	 * The menu item id is the row position and the group id selects the action. Group 6 stores the
	 * item and shows the progress dialog, whose onPrepareDialog starts the fetch. Groups 1 to 3
	 * first make sure settings can be written, then go through the storage permission. Groups 11
	 * to 19 drive the download cache, using the bound cache service when present and intents to
	 * AudioCacheService otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int selectedItem = item.getItemId();

		if (selectedItem != -1)
		{
			int groupId = item.getGroupId();

			if (groupId != 6)
			{
				Intent intent = null;
				boolean update = false;

				switch (groupId)
				{
				case 1: // Ringtone
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(1, selectedItem);
						else
							requestWriteSettingsPermission(1, selectedItem);
						return true;
					}
					break;

				case 2: // Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(2, selectedItem);
						else
							requestWriteSettingsPermission(2, selectedItem);
						return true;
					}
					break;

				case 3: // Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(3, selectedItem);
						else
							requestWriteSettingsPermission(3, selectedItem);
						return true;
					}
					break;

				case 4: // Share
					if (shareAllowed)
					{
						String info;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(selectedItem);
							if (audioItem != null)
							{
								info = describeItem(audioItem);
								// describeItem always wraps its description in the listening_to
								// text, so this fallback only applies if that text itself is
								// empty.
								if (info.length() == 0)
									info = getString(R.string.listening_to,
							        AppDefaults.getAppName(this, accentColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, info);
							}
							else
								Toast
							    .makeText(this, R.string.error_could_not_get_selected_item,
							        Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
						    Toast.LENGTH_LONG).show();
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedItem);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate request codes keep the play and load PendingIntents
							// distinct, since PendingIntents for equal intents with the same
							// request code would be shared.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", selectedItem);
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio212918_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);

							Intent loadIntent = Radio212918_PlaylistManager.createLoadIntent(this, "Radio212918_playlist.json");

							// The play intent carries a pending load of the saved playlist file
							// and the manager's action prefix along with the track index, player
							// type, playlist id and title.
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
							    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pending_intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pending_intent != null)
							{
								// The cache service starts the play PendingIntent once the
								// download completes.
								if (cacheService != null)
									cacheService.download(audioItem.url, false, true, pending_intent);
								else
								{
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", pending_intent);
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
					break;

				case 12: // Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedItem);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.queueDownload(audioItem.url);
							else
							{
								intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(selectedItem);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;

				case 14: // Play it online
				case 15: // Play it from local cache
					playTrack(selectedItem);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 16: // Pause
					// Pause and stop apply only when the selected row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedItem))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedItem))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;

				case 18: // Remove from local cache
					if (audioService != null && playlist != null)
					{
						// Playback is stopped first if the row is the service's current track;
						// setting the cached size to 0 then marks the item as not cached, and the
						// list is redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(selectedItem))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
								cacheService.setItemSize(playlist.getItemUrl(selectedItem), 0);
							update = true; // To refresh playlist view below.
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getItemUrl(selectedItem), 0);
							update = true;
						}
						if (update)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 19: // Remove from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedItem);

						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(audioItem.url);
							else
							{
								intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) // Show track info
			{
				AudioItem audioItem = playlist.getItem(selectedItem);

				if (audioItem != null)
				{
					// Both live streams and other items go through the same progress dialog;
					// onPrepareDialog picks the fetch method.
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reads the player mode, binds to AudioService unless a bind is already done or pending,
	 * registers the three receivers with the local broadcast manager, and refreshes the playback
	 * UI. The receivers are only null here after onStop, so each is registered once per start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent startIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			    "net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			    "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
			    "net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio212918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is still busy with it, cancels the cache
	 * pass, unbinds, and unregisters the receivers so no broadcast touches the stopped UI.
	 * Dropping the view references forces fresh lookups after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Radio212918_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleText = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed, the pending ringtone request
	 * resumes, which may still ask for storage permission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
		case Radio212918.PERMISSION_REQUEST_WRITE_SETTINGS:

			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, e.g. code 2 granted calls
	 * setAsSound with the pending index and TYPE_NOTIFICATION. A refusal does nothing further, and
	 * the pending values are cleared after any answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the track-details state, including the dialog's scroll offset while it is shown, plus
	 * the spinner, refresh, expandable and title state restored in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastTrackInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * For an expandable playlist, reads the manager's saved status: EXPANDED rebuilds the playlist
	 * again, SAVED reloads the file if it is at most a day old (24*60*60*1000 = 86,400,000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status =
			    Radio212918_PlaylistManager
			        .readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	/**
	 * Sets up views, restores saved state, reads auto-play from a fresh launch, then takes one of
	 * three paths. If the manager is busy, the activity waits for its broadcast and shows the
	 * spinner while expanding. An expandable playlist is loaded from its file. Otherwise the
	 * playlist is built directly from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio212918_activity_title);

		// The stub is replaced with the radio controls layout; NO_ID keeps whatever id that
		// layout's root declares.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler view is required; later code calls it without a null check.
		recyclerView =  (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppDefaults.getAppNameResId(this);
		boolean badSend = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item marks an interrupted details request, which forces a fresh
			// playlist load below.
			if (trackInfoItem != null)
				badSend = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// restart playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (Radio212918_PlaylistManager
		    .isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// The expandable flag is computed only on a fresh launch, because a restored
				// instance already has it from its saved state.
				playlistExpandable = Playlist.isExpandable(this,
				    R.array.Radio212918_track_types,
				    R.array.Radio212918_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio212918_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
			    R.array.Radio212918_track_types, R.array.Radio212918_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxPlaylistAge;
				// Normally a saved playlist up to one day old (86,400,000 ms) is accepted; when a
				// details dialog or fetch is being restored, 0 is passed instead.
				if (!showingTrackInfo && !badSend)
					maxPlaylistAge = 24*60*60*1000;
				else
					maxPlaylistAge = 0;
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio212918/radio_playlist_406940_260045_212918";
				Playlist.PlaylistExpander resourceExpander = expander.withTrackResources(this,
				    R.array.Radio212918_track_files,
				    R.array.Radio212918_track_titles,
				    R.array.Radio212918_track_descriptions,
				    R.array.Radio212918_track_types);
				resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceExpander.playlistOrder = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
		    getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyToolbarColor(0xFFFFFFFF);
	}

	/**
	 * Builds the two dialogs. The progress dialog's cancel listener cancels the running fetch and
	 * forgets its item; the details dialog clears showingTrackInfo on OK or cancel so a recreated
	 * activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		DialogInterface.OnCancelListener onCancelListener;

		onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (trackInfoTask != null)
				{
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		};
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(onCancelListener);
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the details dialog, fills the title and shows or hides each section by whether its text
	 * is empty. For the progress dialog, starts the fetch chosen by item type: a live stream
	 * status request, a local asset read, or a stream metadata read. Every path ends either in a
	 * running task or in a posted runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				// An empty title falls back to the track_has_no_title string.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title);

				textView.setText(title);
			}

			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headerView != null)
					headerView.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The saved scroll offset is applied after layout, when the description's
						// height is known.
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
				if (headerView != null)
					headerView.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is only queried when its URL differs from lastTrackInfoHtml;
					// otherwise the dialog opens at once with empty stream info.
					if (differsFromLastHtml(item.url))
					{
						trackInfoItem = item;
						StreamStatusTask streamInfoTask = new StreamStatusTask(new Radio212918ResultListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				InfoCallback callback = new Radio212918InfoCallback(this, item);

				if (item.isLocalAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

					trackInfoTask = assetInfoTask;
					try
					{
						String url = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder joined with the URL, e.g. "audio"
						// and "a.mp3" give "audio/a.mp3"; an empty or missing folder leaves the
						// URL as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// If the asset cannot be opened, the fetch state is cleared and a runnable
						// posted to show what is known about the item.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Radio212918ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { item.url });
				return;
			}
			// With no item to fetch, an error runnable is posted instead.
			if (handler != null)
			{
				handler.post(new Radio212918ErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Cancels any running fetch and stops the blink timer before releasing the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause, so refreshPlaylistView
		// can scroll back to them.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Share is always shown as an action while shareVisible is set. The refresh item is kept only
	 * when refreshNeeded, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share builds its text from the service's now-playing title and URL when it has a track,
	 * otherwise from the playlist's current item, falling back to the app name. The shuffle items
	 * set the mode and still report unhandled, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;

		case R.id.share:
		{
			String info = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title; only a real title is wrapped
				// in the listening_to text, followed by a space and the URL when the item allows
				// it.
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					info = getString(R.string.listening_to, title);
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.shouldShareUrl())
				{
					if (info.length() > 0)
						info = info + " ";
					info = info + current.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				info = describeItem(playlist.getCurrentItem());

			String text = info.length() == 0 ?
				getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor)) : info;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs off the main thread and returns whether any cache entry changed. With the audio
		 * service, it also fixes the playing, streaming and paused states of entries. Without it,
		 * only checks downloaded files against disk. Each loop checks isCancelled so a cancel from
		 * onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;

			if (currentPlaylist != null && cacheService != null)
			{
				boolean storageAvailable = CachePrefs.isStorageAvailable();
				boolean downloadAllowed = CachePrefs.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, entries are compared with an empty
					// item instead of the service's current one.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem entry = playlist.getItem(i);
						if (entry != null)
						{
							String url = entry.url;
							boolean isCurrentItem = entry.isSameTrack(currentItem);

							if (cacheService.isCached(url))
							{
								CacheItem cached = cacheService.getItem(url);
								if (cached.downloaded)
								{
									// An entry marked downloaded whose file is missing, or whose
									// storage is unavailable, loses its downloaded flag.
									if (!(storageAvailable && isCachedFileAvailable(cached.filePath)))
									{
										cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry in the DOWNLOADED state without the flag gets the
									// flag when its file exists and is reset to NONE otherwise.
									if (storageAvailable && isCachedFileAvailable(cached.filePath))
										cacheService.setItemDownloaded(url, true);
									else
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cached.state;
								// Queued items are queued again when downloads are allowed; a
								// playing or streaming state left on a row that is not the current
								// track becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (entry.isDownloadable() && !entry.type.isLiveStream())
										cacheService.queueDownload(entry.url);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentItem))
								{
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A stopped service leaves the current entry's state
									// unchanged; only playing, streaming or paused are written.
									if (!audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem entry = playlist.getItem(i);
						if (entry != null)
						{
							String url = entry.url;
							if (cacheService.isCached(url))
							{
								CacheItem cached = cacheService.getItem(url);
								if (cached.downloaded)
								{
									if (storageAvailable && isCachedFileAvailable(cached.filePath))
										continue;
									cacheService.setItemDownloaded(url, false);
								}
								else
								{
									if (cached.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && isCachedFileAvailable(cached.filePath))
										cacheService.setItemDownloaded(url, true);
									else
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
