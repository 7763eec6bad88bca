/*
 * An activity that lists radio tracks in a RecyclerView and drives the bound AudioService by
 * starting it with play, pause, stop, previous and next actions. The playlist is built at once
 * from resource arrays, or it comes from the Radio77652_PlaylistManager service. That service
 * loads, expands or saves a JSON file and answers with local broadcasts, which
 * PlaylistManagerReceiver adopts into the view and the audio service. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both and saves an expandable
 * playlist. Each item's context menu routes by group id to sound setting (behind a write-settings
 * check and then a storage permission), sharing, a track-info dialog fed by background tasks, and
 * cache downloads. Playback broadcasts keep the title, time text, play/pause buttons and a
 * paused-state blinker in step.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity listens to its own transport buttons and also serves as the item click and context
 * menu listener that updatePlaylistView passes to PlaylistAdapter.
 */
public class Radio77652 extends MivorioActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;
	
	/**
	 * Shared by every instance because it is static; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
	  	new MivorioActivity.ParentChecker();
	
	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Starts at -1 and is filled in onCreate from AppDefaults.getAppNameResId. It is later handed
	 * to AppDefaults.getAppName to build the fallback share text.
	 */
	int themeColor  = -1;
	/**
	 * Set only by onToolbarSwatchReady when it gets a real colour, and then painted behind the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * Stays -1 when onCreate gets no default display; otherwise it holds that display's rotation.
	 */
	private int rotation = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Set from the ServiceBinder's reference on connect and cleared in onDestroy. Every use checks
	 * for null, because the reference itself may yield null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between a connection and the unbind in onStop. serviceBinding marks a
	 * bind that has been asked for, so onStart does not bind a second time before the connection
	 * arrives.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	
	/**
	 * Only cacheServiceConnection assigns this field. When it is null, the download, queue and
	 * delete actions start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheHelper cacheHelper;
	
	// Request codes for the WRITE_EXTERNAL_STORAGE permission, one per sound type.
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * These codes double as the context-menu group ids 1 to 3 and as the sound type handed to
	 * checkAndSetSound. They must stay equal to those group numbers.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
	
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The progress
	 * dialog (3) starts a lookup, and the result dialog (2) shows what was found.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Passed to startActivityForResult for the system write-settings screen and matched in
	 * onActivityResult. It is kept apart from the storage codes 1 to 3.
	 */
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
	
	/** Player type this activity asks the audio service for. */
	private static final int PLAYER_TYPE = 3;
	
	/**
	 * Holds the sound type (1 to 3) and the playlist position while a permission flow is open; -1
	 * in both means no request is pending. Each outcome clears them: grant, deny, decline or
	 * cancel.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestSetting = -1;
	
	/**
	 * Looked up lazily. onStop and playTrack set it to null, which makes updatePlaybackUi re-read
	 * the now-playing text.
	 */
	private TextView titleView;
	/**
	 * Flipped by the blinker runnable on each tick; it drives the visibility of the current-time
	 * view, not of the title.
	 */
	private boolean titleBlinkState = false;
	/**
	 * Created with the activity, so posted runnables run on that thread's looper. showTrackInfo
	 * and the track-info error paths post their dialog changes here.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Read from PodcastPreferences on every onStart. It is separate from PLAYER_TYPE, which is the
	 * value sent to the service.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * This field may be replaced by the service's own instance (onServiceConnected) or by the
	 * manager's instance (PlaylistManagerReceiver). Code that keeps an older reference can end up
	 * holding a stale list.
	 */
	private Playlist playlist;
	/**
	 * Decides whether the list comes from the playlist manager (load, expand, save on stop) or is
	 * built synchronously in onCreate. It is restored from the saved state.
	 */
	private boolean playlistExpandable;
	
	/** The track to play automatically, or -1. */
	private int autoPlayTrack = -1;
	/** Play the first track when the playlist is ready. */
	private boolean autoPlayPending;

	/**
	 * needRefreshAction keeps the refresh menu item in the menu. progressWhenReady remembers a
	 * refresh animation that was asked for before that item existed, and onCreateOptionsMenu
	 * starts it once the item is there.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * seekBar is cleared in onStop and looked up again when a Stopped state arrives. While it is
	 * null, position updates only touch the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private ImageButton playButton,
		pauseButton,
		stopButton;
	
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated
	 * activity can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared by isNewBadHtml against a stream URL. It is volatile, so a write made on one thread
	 * is visible on others.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True while the info dialog is open. It is saved and restored, and the dialog's OK and cancel
	 * handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The info-dialog scroll offset. onSaveInstanceState captures it, onPrepareDialog re-applies
	 * it, and showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the info dialog sections in onPrepareDialog; a null or empty one hides
	 * its section. They survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It stays
	 * null until the info dialog has been created once.
	 */
	private View trackInfoView;
	
	/**
	 * Both start at the same ARGB value until applyThemeColors resolves the toolbar text colour.
	 * currentColor is the one applied to the controls.
	 */
	private int currentColor		= 0xdfffffff;
	private int themedColor			= 0xdfffffff;
	
	/**
	 * The last title passed to setTrackTitle. It is saved as "StatusText", re-shown in onCreate,
	 * and checked before the title is blanked on stop.
	 */
	private String statusText;
	
	/**
	 * These flags gate both the context-menu entries and their handlers. Ringtone, notification
	 * and alarm start false, so those entries are not offered unless the flags are set; sharing
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/** Service lifecycle events. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder must be a ServiceBinder, or the cast throws. Its reference can yield
			// null, which leaves audioService null and skips the playlist handoff below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			
			// Marked bound before updatePlaybackUi, which needs audioService but not this flag.
			serviceBound = true;

			updatePlaybackUi();
			if (null != audioService) {
				// When the service is already paused on this list after a reconnect, the time
				// display resumes blinking to show the paused state.
				if (isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// When the service holds a non-empty list that matches, its instance replaces ours so
			// the index and state are shared. An empty or missing service list gets ours. A
			// different non-empty list is left in the service untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist; // Make sure it is the same object.
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				
				// An explicit AutoPlayTrack takes priority over autoPlayPending. Both are cleared
				// so that updatePlaylistView does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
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
	 * On connect, switchCache with "audio_cache.dat" runs before loadAndMerge of this activity's
	 * own cache file. Disconnecting also drops cacheHelper.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			
			cacheBound = true;
			
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio77652_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick flips currentTimeView between visible and invisible. It starts when playback
	 * pauses, and callers that stop it also force the view back to visible.
	 */
	private BlinkTimer blinker = 
			new BlinkTimer(
					new Runnable() {
						
						@Override
						public void run() {

							if (currentTimeView != null) {
								currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
								titleBlinkState = !titleBlinkState;
							}
						}
					});
	
	/**
	 * Shows the service position. A position of -1 shows "0:00". The runnable reposts itself every
	 * 1000 ms only while the service is playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPos = audioService.getCurrentPosition();
				
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPos = audioService.getCurrentPosition();
				if (seekPos != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Runs when the system write-settings screen returns. If writing is now allowed and a request
	 * is parked, checkAndSetSound continues with the storage permission; otherwise the parked
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CAN_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionRequestSetting != -1) {
						checkAndSetSound(permissionRequestCode, permissionRequestSetting);
					}
				} else {
					permissionRequestCode = -1;
					permissionRequestSetting = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons. Play, pause and stop go to the service as started-service
	 * intents, and they do nothing while the service is unbound.
	 */
	@Override
	public void onClick(View view) {

		Intent intent;
		
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Our playlist is handed over on every play, so the press plays this list
						// even if the service held another. The track index is the playlist's
						// current index, or 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;

						intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", 
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
								PLAYER_TYPE);
						startService(intent);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
					
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case R.id.prev:
					// Previous and next: when the service plays this list, the service moves.
					// Otherwise only the local current index moves and the list redraws its
					// highlight, and no sound starts.
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.indicator_shuffle:
					// Any order other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches
					// to SHUFFLE.
					if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
					
				case R.id.indicator_repeat:
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
					// playlist the mode counts as OFF, so a press still sets ONE_TRACK on the
					// service and in the preferences.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * The menu item id holds the playlist position and the group id selects the action. Both must
	 * match what onCreateItemContextMenu adds. An id of -1 is not a track and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// The group ids used here must match the group numbers that onCreateItemContextMenu passes
		// to menu.add; 6 and 1 to 4 come from there.
		switch (item.getGroupId()) {
			// Groups 1 to 3 double as the sound type. The same number goes to checkAndSetSound and
			// becomes request code REQUEST_EXTERNAL_STORAGE_RINGTONE, _NOTIFICATION or _ALARM.
			// Without WRITE_SETTINGS the position is parked and the system settings screen is
			// opened first.
			case 1:
				// The handler rechecks the allowed flag, so a stale menu cannot set a sound after
				// the flag has been turned off.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkAndSetSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkAndSetSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkAndSetSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				
			case 4:
				// Builds a plain-text ACTION_SEND for the chosen item. A missing playlist or item
				// shows a toast, and no chooser is started.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String shareText = buildShareText(item2);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, 
										AppDefaults.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case 6:
				// Only stores the item and opens the progress dialog; onPrepareDialog for that
				// dialog starts the actual lookup.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingTrackItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			case 11:
				// Download-then-play applies only to downloadable items that are not live streams.
				// When the download completes, the cache service fires onComplete, which is a play
				// intent for this position carrying the playlist id, the manager prefix, the
				// title, and a nested pending intent to reload the playlist file.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable()
							&& !item2.type.isLiveStream()) {
						// Two separate RequestCodes.next() values keep the reload and play
						// PendingIntents from matching each other.
						int requestCode = RequestCodes.next();
						
						Playlist playlist = this.playlist;
						String title = item2.title;
						Intent serviceIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null,
								this, AudioService.class);
						serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
								PLAYER_TYPE);
						if (playlist != null) {
							serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID",
									playlist.playlistId);
						}
						
						serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77652_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
						}
						
						Intent loadIntent = Radio77652_PlaylistManager.createLoadIntent(this, "Radio77652_playlist.json");
						
						serviceIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent onComplete =
								PendingIntent.getService(this, requestCode, serviceIntent, 0);
						// getService can return null, and then the user only gets the toast. The
						// cache service is called directly when bound, and started with a DOWNLOAD
						// intent otherwise.
						if (onComplete != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.url, false, true,
										onComplete);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
								downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", onComplete);
								
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 12:
				// Queues a download with no autoplay, under the same downloadable and non-live
				// conditions as the download-then-play entry above.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable()
							&& !item2.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item2.url);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
							downloadIntent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
							
							startService(downloadIntent);
						}
					}
				}
				break;
				
			case 13:
				// Cancelling needs the bound cache service; unlike download and delete, it has no
				// intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.url);
					}
				}
				break;
				
			case 14:
			// Both ids simply play the track at this position.
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pauses only when the service is playing this list and the position is its
				// current index; any other row is ignored.
				if (null == audioService || playlist == null
						|| !(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))) {
					break;
				}
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
				break;
				
			case 17:
				// Stops under the same current-track condition as pause.
				if (!(null == audioService || playlist == null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
				
			case 18:
				// Marks the item's cached size as 0. If the item is the one playing, playback
				// stops first; without a cache service, a playing item is still stopped. The list
				// redraws only when something changed.
				boolean dirty = false;
				if (null == audioService || playlist == null) {
					break;
				}
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (playing) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
					}
					dirty = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getItemUrl(position), 0);
					dirty = true;
				}
				if (dirty) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19:
				// Deletes the cached copy of the item, through the bound service or a DELETE
				// intent.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.url);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", item2.url);
							
							startService(deleteIntent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Builds the controls, restores dialog and refresh state, and obtains the playlist in one of
	 * three ways: wait for a running manager, ask the manager to load, or build it synchronously
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent;
		
		super.onCreate(savedInstanceState);

		localBroadcastManager = 
				LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio77652_activity_title);

		// The controls layout replaces the stub. NO_ID keeps the id given in the inflated layout,
		// and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up after inflation because they live in the inflated controls
		// layout.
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
		// recyclerView must exist in audio_main, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppDefaults.getAppNameResId(this);
		}

		boolean restartTrackInfo = false;
		// restartTrackInfo is true when a lookup was interrupted by recreation. Below, it changes
		// the load's maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restartTrackInfo = pendingTrackItem != null;
			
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
		}
		
		intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the AutoPlayTrack
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While the manager is already loading or expanding, nothing new is started and the list
		// arrives by broadcast. The expandable flag is recomputed only on a fresh start, and the
		// spinner resumes only while expanding.
		if (Radio77652_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77652_track_types,
						R.array.Radio77652_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77652_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77652_track_types,
					R.array.Radio77652_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Loads with a maximum age of 0 while the info dialog is shown or pending, and
				// otherwise with 24*60*60*1000 = 86,400,000 ms, which is one day.
				loadPlaylist(showingTrackInfo || restartTrackInfo ?
						0 : 24 * 60 * 60 * 1000);
			} else {
				// Expand synchronously.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio77652/radio_playlist_406940_260045_77652";
				
				Playlist.PlaylistExpander resources = expander
						.withTrackResources(this,
								R.array.Radio77652_track_files,
								R.array.Radio77652_track_titles,
								R.array.Radio77652_track_descriptions,
								R.array.Radio77652_track_types);
				resources.buildMode = Playlist.BuildMode.AUTOMATIC;
				resources.playlistOrder = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.playlistId = getClass().getName();
				playlist = resources.build();
				
				updatePlaylistView();
			}
		}
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		ProgressDialog progressDialog;
		
		switch (dialogId) {
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog creates a fresh one and onPrepareDialog starts a new lookup.
			// Nothing happens if no task is running.
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {

								if (currentTask != null) {
									currentTask.cancel(true);
									currentTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;
				
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields. Both OK and cancel clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
										
							@Override
							public void onClick(DialogInterface dialog, int which) {

								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = alertBuilder.create();
				break;
				
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the action bar with its icon, or removed from the menu when it is
		// hidden.
		if (shareMenuVisible) {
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
		
		// Keeps the refresh item only while needRefreshAction is set, and starts a spinner that
		// was requested before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any info lookup, stops the blinker and drops the service reference before the
		// superclass is destroyed.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		
		switch (item.getItemId()) {
			// The share text comes from the service's now-playing text whenever it has a track,
			// even if that track is from another list; the "no_track" placeholder is ignored. An
			// URL is appended when the item allows it. Otherwise the text comes from this
			// playlist's current item, and as a last resort from the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.shouldShareUrl()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, 
							AppDefaults.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				done = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				done = true;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
				
			// Shuffle choices from the menu pass a null message, so setPlaylistMode shows no
			// toast; they also leave done false, so the superclass sees the item too.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before expansion, so updatePlaylistView can restore
				// it when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				done = true;
				break;
		}
		
		// Returns true when the item was handled here; otherwise it returns whatever the
		// superclass returns.
		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the scroll position and current track in the activity preferences each time the
		// activity leaves the foreground.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		
		super.onPrepareDialog(dialogId, dialog);

		// Fills each section of the info dialog. A null or empty value hides its heading, divider
		// line and text, and the title falls back to "track_has_no_title".
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the ScrollView has not been laid out
							// yet; scrolling at once would be clamped. Only the description branch
							// restores the offset.
							scrollView.post(
									new Runnable() {
										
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = pendingTrackItem;

			if (trackItem != null) {
				// Live streams are queried with StreamStatusTask unless the URL equals lastBadHtml;
				// in that case empty info is shown at once.
				if (trackItem.type.isLiveStream()) {
					// A non-null URL that differs from lastBadHtml starts a StreamStatusTask. For
					// example, with lastBadHtml "x" and URL "x", empty info is shown at once and
					// no request is made.
					if (isNewBadHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						StreamStatusTask task = new StreamStatusTask(new Radio77652ResultListener(this, trackItem));
						currentTask = task;
						task.execute(trackItem.url);
					} else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				} else {
					// Files are read from the app assets, prefixed with the playlist folder. A
					// folder "f" and URL "a.mp3" open "f/a.mp3". Other items are fetched by
					// StreamInfoTask from their URL.
					pendingTrackItem = trackItem;
					InfoCallback listener = new Radio77652InfoCallback(this, trackItem);
					if (trackItem.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String assetName = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException exc) {
							exc.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							
							if (handler != null) {
								handler.post(new Radio77652ShowInfoRunnable(this, trackItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(trackItem.url);
					}
				}
			} else {
				// With no pending item there is nothing to look up, and a posted runnable removes
				// the dialog and says the track info could not be had.
				if (handler != null) {
					handler.post(new Radio77652ErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
	
		// Codes 1 to 3 map to ringtone, notification and alarm for the parked position. An empty
		// result array, as when a request is interrupted, or a denial applies nothing.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToTrack(permissionRequestSetting, 
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToTrack(permissionRequestSetting, 
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
					
			case REQUEST_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundToTrack(permissionRequestSetting, 
							RingtoneManager.TYPE_ALARM);
				}
				break;
					
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared for every code, including those passed to the superclass.
		permissionRequestCode = -1;
		permissionRequestSetting = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// After a restart, an expandable list is refreshed from the manager's stored status:
		// EXPANDED expands again and SAVED loads with a one-day maximum age. Any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			
			PlaylistStatus status = Radio77652_PlaylistManager.getStoredStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		// The key "LastBad7Html" must match the one onCreate reads. The scroll offset is read from
		// the live view only while the info dialog is showing, and otherwise the last stored value
		// is kept.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		Intent intent;

		// Binds with a START action that carries PLAYER_TYPE. serviceBinding blocks a second bind
		// until onStop resets it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
					PLAYER_TYPE);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start with the local broadcast manager,
		// so only in-process broadcasts reach it. onStop unregisters it and sets it to null, which
		// lets the next onStart register it again.
		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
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

		if (null == setRingtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls straight away in case the service is already connected.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {

		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding. Expansion is
		// asked to save when it finishes.
		if (playlistExpandable) {
			if (!Radio77652_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds only after a connection has been made, and then clears both flags so that
		// onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next uses look them up again, and the spinner is
		// stopped together with its pending flag.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int text) {
		
		// A bg of -1 means no swatch colour; text is passed on, and -1 there means
		// applyThemeColors reads the colour from the theme.
		if (bg != -1) {
			toolbarColor = bg;
			
			LinearLayout bottomControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (null != bottomControls) {
				bottomControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(text);
	}
	
	/**
	 * The empty body replaces the superclass behaviour for this callback.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item ids carry the position and group ids pick the action, as onContextItemSelected
		// expects. The ringtone entry is also left out on devices without a phone radio, and
		// invalid positions get no entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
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
	public void onItemClick(int position) {
		// Ignore invalid positions
		if (position < 0) {
			return;
		}
		// Play the selected track
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77652_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the "material" key, whether a parent activity can be
		// reached.
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
	 * URL when the item allows. For example, title "T", artist "A" and album "B" give "T (A, B)".
	 * An untitled item gives just its URL. The result is always wrapped in the "listening_to"
	 * format string.
	 */
	private String buildShareText(AudioItem item) {

		String shareText = "";
		
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				String title = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				shareText = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					shareText = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * The type and position are stored first so that the rationale dialog and
	 * onRequestPermissionsResult know what to apply. Without the storage permission, the method
	 * asks for it, through a rationale dialog when the platform suggests one, and returns.
	 */
	private void checkAndSetSound(int requestCode, int position) {
		int permissionCheck;
		
		permissionRequestCode = requestCode;
		permissionRequestSetting = position;
		
		permissionCheck = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio77652.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestSetting = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestSetting = -1;
							}
						};

				showConfirmDialog(
						getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Radio77652.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		
		// With the permission held, types 1 to 3 apply the matching ringtone type; any other value
		// applies nothing.
		switch (requestCode) {
			case 1:
				applySoundToTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				applySoundToTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				applySoundToTrack(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		// The pending state is cleared only on this path; the request paths leave it for their
		// callbacks to clear.
		permissionRequestCode = -1;
		permissionRequestSetting = -1;
	}
	
	/**
	 * Asks the manager to load the JSON playlist if it is no older than the given age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long cacheDurationMillis) {

		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.LOAD", null,
				this, Radio77652_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77652_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDurationMillis);
		
		startService(intent);
	}
	
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		// OK and Cancel share one listener, which tells them apart by the which argument.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		
		dialogBuilder.create().show();
	}
	
	/**
	 * Clears the lookup state at once and posts the dialog work through handler, so callers on
	 * other threads do not touch views. When info is present, the song title follows the item
	 * title after a blank line, and the status section lists online/offline (status non-zero),
	 * listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
		
		currentTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(
					new Runnable() {
						
						@Override
						public void run() {

							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							String text;
							
							if (info != null && info != StreamInfo.empty()) {
								String newLine = System.getProperty("line.separator");

								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
								} else {
									trackInfoTitle = trackItem.title;
								}
								
								text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

								text += newLine;
								text += getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners);

								text += newLine;
								text += getString(R.string.metadata_peak_listeners,
										info.peakListeners);

								text += newLine;
								text += getString(R.string.metadata_max_listeners,
										info.maxListeners);

								text += newLine;
								text += getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = trackItem.title;
								text = "";
							}
							
							trackInfoShoutcast = text;
							// The artist, album and year are blanked, so those sections stay
							// hidden for stream info.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(trackItem.url);
						}
					});
		}
	}
	
	/**
	 * Sets the order on the local list and on the service's list (which may be the same object).
	 * The enum name is stored under PLAYLIST_MODE, where getPlaylistMode reads it back with
	 * valueOf.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder mode, String message) {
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
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode through the service and on the local list, and stores its name under
	 * REPEAT_MODE. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One private preference file holds the playlist order and repeat mode; it is separate from
	 * the per-activity preferences that saveListPosition uses.
	 */
	private SharedPreferences getAudioPreferences() {

		SharedPreferences audioPreferences =
				getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity",
						MODE_PRIVATE);
		return audioPreferences;
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the saved state keeps the
	 * latest title.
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
	 * Before API 23 (M) there is no runtime check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Parks the request and asks for confirmation. OK opens the system write-settings screen for
	 * the package named in the URI, and the answer comes back to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {

		permissionRequestCode = requestCode;
		permissionRequestSetting = position;

		DialogInterface.OnClickListener listener = 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
								startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestSetting = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestSetting = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * -1 resolves the primary text colour of the toolbar theme; if that attribute is missing, the
	 * previous currentColor stays. SRC_IN recolours the icons while keeping their shapes.
	 */
	private void applyThemeColors(int text) {
		
		if (text == -1) {
			int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				text = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, themeRes));
				currentColor = text;
			}
		} else {
			currentColor = text;
		}
		
		int baseColor = currentColor;
		int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			baseColor = ThemeUtils.getTintedColor(
					ThemeUtils.getThemedContext(this, themeRes), currentColor);
		}
		themedColor = baseColor;
		
		ImageView iv;
		
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv;
		
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(currentColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(currentColor);
		}
		
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows only when playback is on and the service plays this list; exactly one of play
	 * and pause is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		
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
	 * True only when both objects exist and the service's list matches this one.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Returns false for a null URL or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew;
		
		if (html == null || html.equals(lastBadHtml)) {
			isNew = false;
		} else {
			isNew = true;
		}
		
		return isNew;
	}
	
	/** Whether the cached file at the given path is present on storage. */
	private boolean cacheFileExists(String path) {
		// False without a bound cache service or with an empty path; otherwise the service maps
		// the path to a file whose existence is checked.
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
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
	 * The expander built here has no track resources attached. It is handed to the manager through
	 * a static holder, while the resource array ids travel in the intent. The manager expands,
	 * saves to the JSON file and answers with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77652_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.path = "Radio77652/radio_playlist_406940_260045_77652";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.playlistOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		
		Radio77652_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77652_track_files);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77652_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77652_track_descriptions);
		
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77652_track_types);
		
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77652_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Without the menu item yet, only progressWhenReady is set, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playback state name and the current index. updatePlaylistView scrolls back to "listIndex".
	 */
	private void saveListPosition() {
		
		SharedPreferences sp;
		
		if (layoutManager == null) {
			return;
		}
		
		int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == -1) {
			firstPos = 0;
		}
		
		sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (null != e) {
				e.putInt("listIndex", firstPos);
				
				if (playlist != null) {
					e.putString("playerState", playlist.playbackState.name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
				e.commit();
			}
		}
	}
	
	/**
	 * A stored name is parsed with valueOf, which throws for a name that is not a constant.
	 * Without a stored value, the order comes from the local list, then from the service, then
	 * defaults to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {

		SharedPreferences preferences = getAudioPreferences();
		String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.PlaylistOrder mode = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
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
	 * Creates the adapter on first use and otherwise swaps the list in, then restores the saved
	 * scroll. A pending autoplay runs only when the service is stopped, or is paused on a
	 * different list, since && binds tighter than ||.
	 */
	private void updatePlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio77652));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				// AutoPlayTrack is used up even when playback was not started, so it fires at most
				// once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * When the service holds another instance of the same list, its current track carries over.
	 * The service's index is used when it still points at the service's current item; otherwise
	 * the item is found in the new list by identity and then by URL. A different list makes the
	 * method return without any handoff.
	 */
	private void updatePlaylistFromManager(Playlist newPlaylist) {
		
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}
	
	/**
	 * Updates the controls only while the service plays this list. The title is re-read only when
	 * titleView was cleared, and the one-second progress loop is started when playing.
	 */
	private void updatePlaybackUi() {
		
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getCurrentPosition();
				if (seekPos != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Moves the current index, then reads the item from the adapter; no item means no playback.
	 * When the service is not bound, the play intent is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			item = (AudioItem) listAdapter.getItem(index);
		}
		if (item == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
			
			startService(intent);
			
			titleView = null;	// force title to be redisplayed
			
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The list goes to the manager through its static holder before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.action.SAVE", null,
				this, Radio77652_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77652_playlist.json");
		Radio77652_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Broadcasts are ignored unless the service plays this list. The STATE extra must be a
	 * PlaybackState name, because valueOf throws on anything else.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, a real title is blanked while the "no_track" placeholder is
						// kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (currentTimeView != null) {
							if (blinker != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
						
					default:
						break;
				}
				
				// The list redraws after every state change so that the row state indicators
				// follow playback.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				
				// An empty text shows "no_track". While the service is stopped and a real title is
				// on screen, the new text is blanked instead.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null 
							&& !statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
				}
				setTrackTitle(s);
				
			} else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Reconciles cache records with files on storage and with playback, stopping early when
	 * cancelled, and returns whether anything changed. The activity field has to be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio77652 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = CachePrefs.isStorageAvailable();
				boolean restartQueue = CachePrefs.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean isOwnerPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no row counts as current.
					if (isOwnerPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isTrackCurrent = item.isSameTrack(currentItem);

						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							
							// A record marked downloaded whose file is gone, or whose storage is
							// unavailable, is marked not downloaded. A DOWNLOADED state without
							// the flag gets the flag when the file exists, and is reset to NONE
							// otherwise.
							if (cacheItem.downloaded) {
								if (!(cacheAvailable && activity.cacheFileExists(cacheItem.filePath))) {
									activity.audioCacheService.setItemDownloaded(url, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && activity.cacheFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							
							// Queued items are queued again when downloads are allowed. A PLAYING
							// or STREAMING mark on a row that is not the current track of this
							// list becomes STOPPED.
							if (restartQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isOwnerPlaying || !isTrackCurrent)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track is marked STREAMING, PLAYING or PAUSED from the
						// service's live state.
						if (isOwnerPlaying && isTrackCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are checked against the
					// files.
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						
						if (activity.audioCacheService.isCached(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							
							if (cacheItem.downloaded) {
								if (cacheAvailable && activity.cacheFileExists(cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAvailable && activity.cacheFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updated);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other type.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundType;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = 
						getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = 
						getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				soundType = 
						getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return soundType;
	}
	
	/**
	 * Refuses with a toast when external storage is not mounted, when the item is missing or a
	 * live stream, or when a ringtone is requested on a device without a phone radio. Otherwise it
	 * hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void applySoundToTrack(int position, int ringtoneType) {
		Intent intent;
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG)
						.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ?
					playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
									getSoundTypeName(ringtoneType)), 
							Toast.LENGTH_LONG)
						.show();
					return;
				}
				if (!hasTelephony()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
						.show();
					return;
				}
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Whether the service should get the new list is decided before the field is
				// replaced: it should when the service has no list or has the old one. The old
				// repeat mode and the stored order carry over.
				boolean needsPlayback = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				Playlist newPlaylist = Radio77652_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistOrder = order;
					updatePlaylistFromManager(playlist);

					updatePlaylistView();
					// A loaded list is saved back to the file; the expanded branch below skips
					// this, because expansion was asked to save.
					savePlaylist();

					if (needsPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					updatePlaybackUi();
					// If the service is paused on this list, the time display starts blinking
					// again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				
			} else if ("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding from resources, which answers later with
				// PLAYLIST_EXPANDED.
				expandPlaylist();
				
			} else if ("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean needsPlayback = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				Playlist newPlaylist = Radio77652_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistOrder = order;
					updatePlaylistFromManager(playlist);

					updatePlaylistView();

					if (needsPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// The spinner stops whether or not the manager produced a list.
				stopRefreshAnimation();
				
			} else if ("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				
			} else if ("net.mivorio.dev260045.app406940.Radio77652.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String statusName = 
						intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name, since valueOf throws
					// otherwise. Only ERROR_EXPANDING has an effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
}
