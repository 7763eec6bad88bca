/*
 * Runs a radio-station screen that shows a playlist, drives playback through a bound AudioService
 * and keeps the on-screen controls in step with it. The playlist either comes from
 * Radio77649_PlaylistManager, which loads it from a saved JSON file or expands it from resource
 * arrays, or is built directly from those arrays. Results come back as local broadcasts to inner
 * receivers. The receivers are registered in onStart and removed in onStop, where the service is
 * also unbound. Row taps and context-menu actions start playback, fetch or cache tracks, share
 * text, set a track as a ringtone, notification or alarm sound, or open a track-info dialog. The
 * sound actions first pass through a write-settings step and a storage-permission step. The
 * `playlist` field is shared with the service: they are reconciled whenever the service connects
 * or a new playlist arrives.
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

import net.mivorio.dev260045.app406940.CacheItem.CacheState;
import net.mivorio.dev260045.app406940.Playlist.AdvanceReason;
import net.mivorio.dev260045.app406940.Playlist.BuildMode;
import net.mivorio.dev260045.app406940.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406940.Playlist.PlaylistOrder;
import net.mivorio.dev260045.app406940.Playlist.RepeatMode;

/**
 * Besides its lifecycle, the activity receives button clicks on the player controls, row clicks
 * and row context-menu requests from PlaylistAdapter, all routed to itself.
 */
public class Radio77649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * One static checker is shared by every instance and answers isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	int appIconId = -1;
	private int toolbarColor;
	private String statusText;
	/**
	 * Together with pendingSetTrack, holds a sound request across the asynchronous permission and
	 * settings screens; -1 means nothing is pending. The type is 1, 2 or 3, matching the ACC_SET_*
	 * group ids, not a RingtoneManager constant.
	 */
	private int pendingSetType = -1;
	private int pendingSetTrack = -1;
	private PlayerMode playbackMode = PlayerMode.STREAM;
	private Toast toast = null;
	private int resolvedColor = -536870913;
	private int resolvedToolbarColor = -536870913;
	/**
	 * serviceBound is set only once onServiceConnected runs, while serviceBindRequested is set as
	 * soon as bindService is called. Checking both keeps onStart and playTrack from binding twice
	 * before the first connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
	 * and reset to -1 on service connection or on the next adapter refresh, whichever runs first
	 * with a service present.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	private boolean retained;
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before the play intent is sent, so the
					// TRACK_INDEX extra is read against this list. For example, current index 4
					// plays row 4, and with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svcIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
					startService(svcIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is already playing this playlist, previous is delegated to it
				// so playback follows. Otherwise only the local cursor moves and the list is
				// redrawn, with no playback started.
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else if (null != playlist) {
					// Same split as previous: MANUAL marks the advance as user-driven for
					// Playlist, which decides how repeat and shuffle apply.
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (v.getId() == R.id.indicator_shuffle) {
				// Toggles between the two orders. Any order other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Connection used by both onStart and playTrack. On connect it takes the service from the
	 * binder's serviceReference, redraws the controls, and resumes the blinking time display when
	 * this playlist is paused. It then reconciles the service's playlist with the activity's and
	 * runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			if (null != playlist) {
				if (audioService != null) {
					Playlist aPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply receives ours, with
					// autoplay off so nothing starts playing by itself.
					if (aPlaylist == null || aPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// When both describe the same list, the activity adopts the service's
						// instance and points the adapter at it. The activity and the service then
						// share one object, including its current index and playback state.
						if (playlist.isSamePlaylist(aPlaylist)) {
							playlist = aPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}
					// An explicit track from the launching intent wins over the generic pending
					// flag, which plays track 0. Both are cleared so a later reconnection does not
					// start playback again.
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
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName cn) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio77649_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName cn) {
			audioCacheBound = false;
			playerTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
	 * while playback is paused. The timer is started on Paused and stopped on every other state,
	 * and the view is forced back to visible when it stops.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for one item. The title is followed by the non-empty ones of artist,
	 * album and year in brackets, and the URL is appended when the item asks for it. For example,
	 * title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)". An item without
	 * a title contributes just its URL. The result is always passed through the listening_to
	 * format string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem ad) {
		String nowPlaying = "";
		if (ad != null) {
			String title = ad.title;
			if (title != null && title.length() > 0) {
				String long_desc = ad.artist;
				String medium_desc = ad.album;
				String short_desc = ad.year;
				boolean haveLongDescription = !(long_desc == null || long_desc.length() == 0);
				boolean haveMediumDescription = !(medium_desc == null || medium_desc.length() == 0);
				boolean haveShortDescription = !(short_desc == null || short_desc.length() == 0);
				nowPlaying = title;
				if (haveLongDescription || haveMediumDescription || haveShortDescription) {
					nowPlaying += " (";
					if (haveLongDescription) {
						nowPlaying += long_desc;
						if (haveMediumDescription) {
							nowPlaying += ", " + medium_desc;
						}
						if (haveShortDescription) {
							nowPlaying += ", " + short_desc;
						}
					} else {
						if (haveMediumDescription) {
							nowPlaying += medium_desc;
							if (haveShortDescription) {
								nowPlaying += ", " + short_desc;
							}
						} else {
							if (haveShortDescription) {
								nowPlaying += short_desc;
							}
						}
					}
					nowPlaying += ")";
				}
				if (ad.shouldShareUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += ad.url;
				}
			} else {
				String itemId = ad.url;
				if (itemId != null && itemId.length() > 0) {
					nowPlaying = ad.url;
				}
			}
		}
		String nowPlayingText = getString(R.string.listening_to, nowPlaying);
		return nowPlayingText;
	}

	/**
	 * Checks run in this order, each failure ending in a toast: external storage mounted, a
	 * playlist present, a valid index with an item, not a live stream, and telephony present when
	 * a ringtone is wanted. The actual work goes to SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int track, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem aItem = null;
				if (playlist.isValidIndex(track)) {
					aItem = playlist.getItem(track);
				}
				if (aItem != null) {
					final boolean isOnline = aItem.type.isLiveStream();
					if (isOnline) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent msg = new Intent(this, SetRingtoneService.class);
							msg.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", aItem);
							msg.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msg.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msg);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException, so callers must translate the 1/2/3 codes first.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track resource
	 * arrays and save it to the JSON file. The result returns as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		final Intent msg = new Intent("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77649_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77649/radio_playlist_406940_260045_77649";
		expander.buildMode = BuildMode.AUTOMATIC;
		expander.playlistOrder = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		String source = getClass().getName();
		expander.playlistId = source;
		// An empty playlist carrying the path, order and id is placed in the manager's static
		// holder before the service starts, so the expansion has a target with the activity's
		// current shuffle order.
		Radio77649_PlaylistManager.setCurrentPlaylist(expander.build());
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77649_track_files);
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77649_track_titles);
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77649_track_descriptions);
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77649_track_types);
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77649_playlist.json");
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Reacts to player broadcasts only while the service is playing this activity's playlist;
	 * broadcasts about another playlist leave the screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
					final String playerState = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
					// valueOf throws when the STATE extra is missing or holds an unknown name, so
					// the service must send a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(playerState)) {
						case Stopped:
							// The seek bar is looked up again here because onStop clears the
							// cached reference.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// Clears the title after stopping unless it already shows the no_track
							// text, so that placeholder survives a stop.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// The pause button appears as soon as preparation begins, before audio
							// actually plays.
							updatePlayPauseVisibility(true);
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (null != seekBar) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						case Playing:
							refreshPlayerUi();
							updatePlayPauseVisibility(true);
							if (blinkTask != null) {
								if (timeCurrentView != null) {
									blinkTask.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list so the row for the current track shows
					// the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
					if (null != seekBar) {
						// The position is used both as seek-bar progress and as input to
						// TimeFormatter, so the seek bar's range must be in the same unit as the
						// positions the service sends.
						final int progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						final int progress = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(progress));
					}
				} else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. Non-empty text arriving
					// while the service is stopped blanks the title instead, unless the title
					// already shows no_track.
					if (null == text || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
					final String msg = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
					if (null != msg) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current track and state
	 * of the service's playlist when both describe the same list.
	 */
	private void syncServicePlaylist(Playlist storedPlaylist) {
		// When the service already holds this very instance, no index reconciliation is needed and
		// only the playback state is copied.
		if (audioService != null && storedPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				if (!activePlaylist.isSameInstance((Object) playlist)) {
					// A different list means the service is busy with something else; it keeps its
					// playlist and nothing is handed over.
					if (!activePlaylist.isSamePlaylist(storedPlaylist)) {
						return;
					}
					int storedIndex = activePlaylist.getCurrentIndex();
					// The service's own current index is trusted only when the item at that index
					// is the track the service reports as current. Otherwise the playing item is
					// searched in the stored playlist, first as an item and then by URL.
					if (storedIndex == -1 || !AudioItem.areSameTrack(activePlaylist.getItem(storedIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							storedIndex = storedPlaylist.indexOf(playingItem);
							if (storedIndex == -1) {
								storedIndex = storedPlaylist.indexOfUrl(playingItem.url);
							}
						} else {
							storedIndex = -1;
						}
					}
					// An index of -1 or one outside the stored list leaves the stored playlist's
					// current index as it was.
					if (storedPlaylist.isValidIndex(storedIndex)) {
						storedPlaylist.setCurrentIndex(storedIndex);
					}
				}
				storedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist at all, in which case the stored list
			// is simply installed.
			audioService.setPlaylist(storedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles results from Radio77649_PlaylistManager. LOADED and EXPANDED replace the activity's
	 * playlist with the manager's current one and pass it on to the service. NOT_LOADED triggers
	 * an expansion, and ERROR stops the spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be worked out before `playlist` is replaced, because afterwards the
				// comparison would be made against the new list. It can only be true while a
				// service is bound, which the later setPlaylist call relies on.
				boolean activeEqualsStored = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
						activeEqualsStored = true;
					}
				}
				// The repeat mode and shuffle order are taken from the outgoing playlist and
				// preferences, then forced onto the incoming one, so a reload never changes the
				// user's modes.
				final RepeatMode rp = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				final PlaylistOrder shuffleMode = getShuffleMode();
				final Playlist storedPlaylist = Radio77649_PlaylistManager.getCurrentPlaylist();
				if (null != storedPlaylist) {
					playlist = storedPlaylist;
					playlist.repeatMode = rp;
					playlist.playlistOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A freshly loaded list is written back at once through the manager, with the
					// carried-over modes applied.
					savePlaylist();
					if (activeEqualsStored) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the list is rebuilt from resources; that path
				// ends in PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean activeEqualsStored = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
						activeEqualsStored = true;
					}
				}
				final RepeatMode rp = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				final PlaylistOrder shuffleMode = getShuffleMode();
				final Playlist storedPlaylist = Radio77649_PlaylistManager.getCurrentPlaylist();
				if (null != storedPlaylist) {
					playlist = storedPlaylist;
					playlist.repeatMode = rp;
					playlist.playlistOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (activeEqualsStored) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
				if (null != status) {
					// valueOf throws for a status name PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Records the request first, because both the rationale dialog and the system permission
	 * prompt answer asynchronously. The 1/2/3 code also serves as the permission request code. For
	 * example, a notification request is sent as code 2, which onRequestPermissionsResult matches
	 * against ACC_SET_NOTIFICATION_SOUND and turns into TYPE_NOTIFICATION.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int track) {
		pendingSetType = ringtoneType;
		pendingSetTrack = track;
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (readPermission != PackageManager.PERMISSION_GRANTED) {
			// No permission granted; check if we need to show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type rather than the method argument,
										// since the click arrives after the method has returned.
										ActivityCompat.requestPermissions(Radio77649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSetType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or dismissing drops the request so a later
										// grant cannot act on a stale track.
										pendingSetType = -1;
										pendingSetTrack = -1;
										break;
									default:
										pendingSetType = -1;
										pendingSetTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingSetType = -1;
								pendingSetTrack = -1;
							}
						});
			} else {
				// Request the permission; we'll find out the result in the callback
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// We already have permission
			switch (ringtoneType) {
				// Translates the 1/2/3 code into the RingtoneManager type that setAsSound and
				// getSoundTypeName require.
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the immediate call so nothing is replayed by a later permission
			// callback.
			pendingSetType = -1;
			pendingSetTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACC_SET_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingSetTrack, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case ACC_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingSetTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case ACC_SET_ALARM_SOUND:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingSetTrack, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, including codes passed to the base class,
		// so each request is attempted at most once.
		pendingSetType = -1;
		pendingSetTrack = -1;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the age limit as
	 * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent msg = new Intent("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.action.LOAD", null, this, Radio77649_PlaylistManager.class);

		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77649_playlist.json");
		msg.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msg);
	}

	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the `which` argument;
		// dismissing by back or outside touch goes to the cancel listener instead.
		android.support.v7.app.AlertDialog dlg
				= new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dlg.show();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77649_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons can only be found after the stub has been inflated above.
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
		if (appIconId == -1) {
			appIconId = AppDefaults.getAppNameResId(this);
		}
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a track-info fetch was under way when the activity was
			// destroyed; onPrepareDialog restarts that fetch when the dialog is recreated.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			gettingInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title line as it was, including an empty or placeholder text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so rotating the screen does not restart the
		// requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading or expanding this playlist it is not reloaded. Only the refresh menu
		// state is decided, and only on a fresh start.
		if (Radio77649_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77649_track_types, R.array.Radio77649_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio77649_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Expandable playlists go through the manager and its saved copy. The age limit is one
			// day normally, and 0 when a track-info dialog is being restored or fetched.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77649_track_types, R.array.Radio77649_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long playlistMaxAge = DAY_IN_MILLIS;
				if (showingTrackInfo) {
					playlistMaxAge = 0;
				} else if (gettingInfo) {
					playlistMaxAge = 0;
				}
				loadPlaylist(playlistMaxAge);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays with
				// the same path and id as the manager route, and shown at once.
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio77649/radio_playlist_406940_260045_77649";
				final PlaylistExpander loaded = expander.withTrackResources(this, R.array.Radio77649_track_files,
						R.array.Radio77649_track_titles,
						R.array.Radio77649_track_descriptions,
						R.array.Radio77649_track_types);
				loaded.buildMode = BuildMode.AUTOMATIC;
				loaded.playlistOrder = getShuffleMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded when the screen is created.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to resolve the text colour from the toolbar theme rather than
		// use a given colour.
		applyToolbarColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77649_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retained = false;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder
						= new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a later save does not
								// bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a fetch runs stops the task and removes the dialog, so
						// the next request builds a fresh one. Without a running task the cancel
						// does nothing further.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = pd;
				break;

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
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, underline and text together only
					// when its value is non-empty; otherwise all three are hidden. The same
					// pattern repeats for album, year, stream status and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumDivider = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearDivider = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View scnDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scnUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scnText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (scnDivider != null) {
							scnDivider.setVisibility(View.VISIBLE);
						}
						if (scnUnderline != null) {
							scnUnderline.setVisibility(View.VISIBLE);
						}
						if (scnText != null) {
							scnText.setText(trackInfoShoutcast);
							scnText.setVisibility(View.VISIBLE);
						}
					} else {
						if (scnDivider != null) {
							scnDivider.setVisibility(View.GONE);
						}
						if (scnUnderline != null) {
							scnUnderline.setVisibility(View.GONE);
						}
						if (scnText != null) {
							scnText.setVisibility(View.GONE);
						}
					}
					View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after the new description
							// text has been laid out; scrolling at once would be limited by the
							// old content height.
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
					} else {
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				if (pendingItem != null) {
					final AudioItem aItem = pendingItem;
					boolean isOnline = false;
					if (aItem.type.isLiveStream()) {
						isOnline = true;
					}
					if (isOnline) {
						// For a live stream the status task runs only when the URL differs from
						// lastHtml. For the same URL the dialog opens at once with empty stream
						// info.
						if (isNewHtml(aItem.url)) {
							pendingItem = aItem;
							final StreamStatusTask.Callbacks callback = new Radio77649TrackInfoResultListener(this, aItem);
							final StreamStatusTask task = new StreamStatusTask(callback);
							currentTask = task;
							task.execute(new String[]{aItem.url});
						} else {
							showTrackInfoDialog(aItem, StreamInfo.empty());
						}
					} else {
						pendingItem = aItem;
						final InfoCallback callback = new Radio77649TrackInfoCallbackListener(this, aItem);
						// For a bundled asset, the path is the item URL prefixed with the playlist
						// folder when that folder is non-empty. For example, folder "radio" and
						// URL "a.mp3" open "radio/a.mp3" from the assets.
						if (aItem.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String assetPath = aItem.url;
								String folderPath = playlist != null ? playlist.folder : null;
								if (folderPath != null && !"".equals(folderPath)) {
									assetPath = folderPath + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// The failure runnable opens the dialog with empty info, which
								// also removes the progress dialog.
								e.printStackTrace();
								// Clearing the task and item before posting keeps the progress
								// dialog's cancel handler from acting on a task that never
								// started.
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoRunnable(this, aItem));
								}
							}
						} else {
							// Other items are probed over their URL with StreamInfoTask, and the
							// result goes to the same callback type.
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{aItem.url});
						}
					}
				} else {
					// Without a pending item, for example after the activity was recreated, the
					// progress dialog is dismissed with a toast.
					if (handler != null) {
						handler.post(new RemoveDialogRunnable(this));
					}
				}
				break;

		}
	}

	/**
	 * Fields filled by showTrackInfoDialog and read by onPrepareDialog; they are saved and
	 * restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; non-null only between the menu action and the delivery
	 * of the result.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;

	volatile String lastHtml;

	/**
	 * Finishes a track-info request: it clears the running task at once, then posts the UI work to
	 * the handler created with the activity. There it removes the progress dialog, fills the
	 * dialog fields and shows the info dialog.
	 */
	void showTrackInfoDialog(final AudioItem ad, final StreamInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					StringBuilder b = new StringBuilder();
					String newLine = System.getProperty("line.separator");
					// StreamInfo.empty() is compared by identity, so only that shared instance
					// counts as having no stream data.
					if (info != null && info != StreamInfo.empty()) {
						trackInfoTitle = info.getSongTitle();
						if (trackInfoTitle.length() > 0) {
							// A non-empty song title from the stream is placed after the item
							// title, separated by a blank line.
							trackInfoTitle = ad.title + newLine + newLine + trackInfoTitle;
						} else {
							trackInfoTitle = ad.title;
						}
						// The builder accumulates across the five appends, and each toString
						// returns everything so far. The last assignment therefore holds all five
						// lines: online status, current and unique listeners, peak, maximum and
						// bitrate. A status of 0 selects the offline text.
						String statusString = b.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(newLine).toString();
						statusString = b.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine).toString();
						statusString = b.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine).toString();
						statusString = b.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine).toString();
						statusString = b.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
						trackInfoShoutcast = statusString;
					} else {
						trackInfoTitle = ad.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so their sections are hidden, and the
					// scroll is reset to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ad.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(ad.url);
				}
			});
		}
	}

	/**
	 * Polls the service once a second to move the seek bar and the time text. It reposts itself
	 * only while the service reports playing, so the loop ends by itself after a pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private final Runnable progressTicker = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int songPos = audioService.getCurrentPosition();
					if (songPos != -1) {
						seekBar.setProgress(songPos);
						setTimeText(TimeFormatter.format(songPos));
					} else {
						seekBar.setProgress(songPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					final int songPos = audioService.getCurrentPosition();
					if (songPos != -1) {
						setTimeText(TimeFormatter.format(songPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";

	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit for reusing a saved playlist.
	 */
	private static final long DAY_IN_MILLIS = 86400000L;

	// Context menu group ids
	private static final int ACC_SET_RINGTONE = 1;
	/**
	 * Values 1 to 3 are also the codes stored in pendingSetType and sent as permission request
	 * codes. The item id of each context-menu entry carries the track index.
	 */
	private static final int ACC_SET_NOTIFICATION_SOUND = 2;
	private static final int ACC_SET_ALARM_SOUND = 3;
	private static final int ACC_SHARE = 4;
	private static final int ACC_TRACK_INFO = 6;
	private static final int ACC_FETCH_THEN_PLAY = 11;
	private static final int ACC_FETCH_ONLY = 12;
	private static final int ACC_CANCEL_DOWNLOAD = 13;
	private static final int ACC_GO_TO_TRACK = 14;
	private static final int ACC_PLAY = 15;
	private static final int ACC_PAUSE = 16;
	private static final int ACC_STOP = 17;
	private static final int ACC_CLEAR_ALREADY_PLAYED = 18;
	private static final int ACC_DELETE = 19;

	/**
	 * startProgressPending records a spinner requested before the refresh menu item existed;
	 * needsRefresh decides whether the refresh item is kept in the menu at all.
	 */
	private boolean startProgressPending;
	private boolean needsRefresh;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal = super.onPrepareOptionsMenu(menu);
		return retVal;
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and that playlist is the
	 * same list as the service's. Most controls use it to decide whether to talk to the service or
	 * only to the local playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				return playlist.isSamePlaylist(activePlaylist);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private MenuItem refreshMenuItem;
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (null != playlist) {
			if (playlist.isValidIndex(track)) {
				AudioItem aItem = playlist.getItem(track);
				if (aItem != null) {
					menu.setHeaderTitle(aItem.title);
					menu.add(ACC_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony, matching the check in setAsSound.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(ACC_SET_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(ACC_SET_NOTIFICATION_SOUND, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(ACC_SET_ALARM_SOUND, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(ACC_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			final int id = item.getItemId();
			final int group = item.getGroupId();
			switch (group) {
				case ACC_TRACK_INFO:
					if (null != playlist) {
						final AudioItem aItem = playlist.getItem(id);
						if (aItem != null) {
							aItem.type.isLiveStream();
							pendingItem = aItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				case ACC_SET_RINGTONE:
					if (ringtoneAllowed) {
						// The system write-settings grant is checked first. Only after it does the
						// storage-permission step run, either directly or after returning from the
						// settings screen.
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, id);
						} else {
							showWriteSettingsPermission(1, id);
						}
					}
					break;
				case ACC_SET_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, id);
						} else {
							showWriteSettingsPermission(2, id);
						}
					}
					break;
				case ACC_SET_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, id);
						} else {
							showWriteSettingsPermission(3, id);
						}
					}
					break;
				case ACC_SHARE:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem aItem = playlist.getItem(id);
							if (aItem != null) {
								String nowPlaying = buildNowPlayingText(aItem);
								// Falls back to the app name when the built text is empty.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, appIconId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				case ACC_DELETE:
					if (null != playlist) {
						final AudioItem aItem = playlist.getItem(id);
						if (aItem != null) {
							// With a bound cache service the item is deleted directly; otherwise
							// the same request goes as an intent to AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(aItem.url);
							} else {
								final Intent msg = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								msg.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", aItem.url);
								startService(msg);
							}
						}
					}
					break;
				case ACC_FETCH_THEN_PLAY:
					if (null != playlist) {
						final AudioItem aItem = playlist.getItem(id);
						if (aItem != null) {
							// Only downloadable, non-live items are fetched.
							if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
								// Two separate codes from RequestCodes.next keep the play and
								// reload PendingIntents from being merged, since PendingIntents
								// with equal intents and the same request code are treated as one.
								int reqCode = RequestCodes.next();
								Playlist p = playlist;
								final String musicTitle = aItem.title;
								final Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", id);
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
								if (p != null) {
									playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", p.playlistId);
								}
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio77649_PlaylistManager.getActionPrefix());
								if (musicTitle != null && !musicTitle.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", musicTitle);
								}
								final Intent loadIntent = Radio77649_PlaylistManager.createLoadIntent(this, "Radio77649_playlist.json");
								// The play intent carries its own PendingIntent for reloading the
								// saved playlist, so playback can start with the playlist after
								// the download completes without this activity.
								playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								final PendingIntent onlineIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
								if (onlineIntent != null) {
									if (audioCacheService != null) {
										// The cache service receives the play PendingIntent to
										// fire once the download finishes; the fallback intent
										// sets AUTOPLAY so the unbound path behaves the same way.
										audioCacheService.download(aItem.url, false, true, onlineIntent);
									} else {
										final Intent msg = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										msg.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", aItem.url);
										msg.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
										msg.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", onlineIntent);
										startService(msg);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case ACC_FETCH_ONLY:
					if (null != playlist) {
						final AudioItem aItem = playlist.getItem(id);
						if (aItem != null) {
							if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(aItem.url);
								} else {
									final Intent msg = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									msg.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", aItem.url);
									msg.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
									startService(msg);
								}
							}
						}
					}
					break;
				case ACC_CANCEL_DOWNLOAD:
					if (null != playlist) {
						if (audioCacheService != null) {
							final AudioItem aItem = playlist.getItem(id);
							if (aItem != null) {
								audioCacheService.cancelDownload(aItem.url);
							}
						}
					}
					break;
				case ACC_PAUSE:
					if (audioService != null) {
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service is playing; on any other row they do nothing.
						if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				case ACC_STOP:
					if (audioService != null) {
						if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				case ACC_CLEAR_ALREADY_PLAYED:
					if (audioService != null && playlist != null) {
						boolean cachedTrack = false;
						// For the current track, playback stops before the cached size is reset to
						// 0. Other tracks need a bound cache service. The list is redrawn only
						// when something was changed.
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUrl(id), 0);
							}
							cachedTrack = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUrl(id), 0);
							cachedTrack = true;
						}
						if (cachedTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case ACC_GO_TO_TRACK:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case ACC_PLAY:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledWellEnough = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the rebuild, so the list returns to the same
				// place when the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				handledWellEnough = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handledWellEnough = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledWellEnough = true;
				break;
			case R.id.shuffle_mode_on: {
				final PlaylistOrder newOrder = PlaylistOrder.SHUFFLE;
				setShuffleMode(newOrder, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				final PlaylistOrder newOrder = PlaylistOrder.SEQUENTIAL;
				setShuffleMode(newOrder, null);
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final RepeatMode newRepeat = RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeat, null);
					handledWellEnough = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final RepeatMode newRepeat = RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeat, null);
					handledWellEnough = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					final RepeatMode newRepeat = RepeatMode.OFF;
					setRepeatMode(newRepeat, null);
					handledWellEnough = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, with the URL appended when the item allows it. Otherwise it uses
				// the current playlist item, and finally the app name.
				if (null != audioService && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (null != text && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
					AudioItem aItem = audioService.getCurrentItem();
					if (aItem != null) {
						if (aItem.shouldShareUrl()) {
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + aItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, appIconId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handledWellEnough = true;
				break;
			default:
				break;
		}
		if (!handledWellEnough) {
			if (super.onOptionsItemSelected(item)) {
				handledWellEnough = true;
			}
		}
		return handledWellEnough;
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
	 * saved row. It also runs any autoplay that was waiting for a playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77649));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (null != playlist) {
			if (audioService != null) {
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist; it never interrupts playback in progress. The requested track is
				// dropped in any case.
				if (autoPlayTrack >= 0) {
					boolean activeEqualsStored = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else {
						if (audioService.isPaused()) {
							if (!activeEqualsStored) {
								playTrack(autoPlayTrack);
							}
						}
					}
					autoPlayTrack = -1;
				} else if (!autoPlayPending) {
				} else {
					boolean activeEqualsStored = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else {
						if (audioService.isPaused()) {
							if (!activeEqualsStored) {
								playTrack(0);
							}
						}
					}
				}
				// Cleared only while a service is bound; without one, onServiceConnected still
				// sees the flag.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts a track: it sets the local index, hands the playlist to the service and sends the
	 * play intent. Nothing happens when the adapter has no item at that position or no service is
	 * bound.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(track) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", track);
			startService(svcIntent);
			// Clearing the cached title view makes refreshPlayerUi read the new now-playing text.
			trackTitleView = null;
			// Without a live connection the service is also bound, and the UI refresh is left to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * The saved preference wins. Without one, the order comes from the local playlist, then the
	 * service, and finally SEQUENTIAL. valueOf throws if the preference holds a name PlaylistOrder
	 * lacks.
	 */
	private PlaylistOrder getShuffleMode() {
		final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		PlaylistOrder sh = savedMode != null ? PlaylistOrder.valueOf(savedMode) : null;
		if (null == sh) {
			if (playlist != null) {
				sh = playlist.playlistOrder;
			} else if (audioService != null) {
				sh = audioService.getPlaylistOrder();
			} else {
				sh = PlaylistOrder.SEQUENTIAL;
			}
		}
		return sh;
	}

	/**
	 * Applies the order to both the local and the service's playlist objects, which may be the
	 * same instance, and persists it. The toast appears only for a non-empty message, so menu
	 * items passing null stay silent.
	 */
	private void setShuffleMode(PlaylistOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playlistOrder = shuffleMode;
		}
		if (audioService != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				activePlaylist.playlistOrder = shuffleMode;
			}
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, the local playlist through its field, and
	 * the preference stores the enum name.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * Uses a fixed named preferences file, separate from the activity-private getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		String sharedPreferencesFileName = "net.mivorio.dev260045.app406940.AudioActivity";
		final SharedPreferences prefs = getSharedPreferences(sharedPreferencesFileName, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * True for any non-null value different from lastHtml, including every non-null value while
	 * lastHtml is still null.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastHtml));
	}

	/**
	 * One Toast is reused, so rapid messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (null != message) {
			if (message.length() > 0) {
				if (null == toast) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (null != toast) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static holder before the save service starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.action.SAVE", null, this, Radio77649_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio77649_playlist.json");
		Radio77649_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 (an empty list or no row fully visible) saved as
	 * 0, plus the playback state name and current track index.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						final int playlistIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", playlistIndex);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerMode(this);
		if (serviceBound) {
		} else {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// The START action with player type 3 is only the binding intent; playback is
				// requested separately by play intents.
				final Intent svcIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
				svcIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
				bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app406940.Radio77649.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only an expandable playlist that the manager is not already saving is written out on stop.
		if (playlistExpandable) {
			if (!Radio77649_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// An unfinished cache sync is cancelled so it stops at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and looked up again on demand.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private CacheHelper playerTask;
	/**
	 * Updates the title, time, ticker and play/pause buttons, but only while the service is
	 * playing this playlist. The title is written only when no title view is cached yet, which
	 * after playTrack or onStop is always the case.
	 */
	private void refreshPlayerUi() {
		if (isPlayingCurrentPlaylist()) {
			if (audioService != null) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						final String musicTitle = audioService.getNowPlayingText();
						setTrackTitle(musicTitle);
					}
					int songPos = audioService.getCurrentPosition();
					if (songPos != -1) {
						setTimeText(TimeFormatter.format(songPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The ticker starts only when the time view was already found; otherwise
						// no polling begins.
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressTicker, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		} else {
			// No menu item yet; start once the options menu is created
			pending = true;
		}
		startProgressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressPending = false;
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
	 * The text is kept in statusText even when the view is missing, so it can be saved and
	 * restored with the instance state.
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

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing and when the
	 * service's playlist is this activity's.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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

	/**
	 * -1 means the text colour is resolved from the toolbar theme's primary text colour; if that
	 * theme attribute is missing, the previous resolvedColor is reused. The chosen colour tints
	 * the play, pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				resolvedColor = color;
			}
		} else {
			resolvedColor = color;
		}
		int newToolbarColor = resolvedColor;
		int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			newToolbarColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), resolvedColor);
		}
		resolvedToolbarColor = newToolbarColor;
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(resolvedColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(resolvedColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus ps = Radio77649_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist the screen shows. It is replaced by manager broadcasts and may become the very
	 * instance the service holds.
	 */
	private Playlist playlist;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSetType != -1 && pendingSetTrack != -1) {
						setAsSoundWithPermission(pendingSetType, pendingSetTrack);
					}
				} else {
					pendingSetType = -1;
					pendingSetTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A device without a TelephonyManager counts as having telephony; otherwise any phone type
	 * other than NONE does.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return has;
	}

	/**
	 * Stores the request, then explains the need for the write-settings grant. OK opens the system
	 * screen for this package, whose result arrives in onActivityResult, while cancelling or
	 * dismissing drops the request.
	 */
	private void showWriteSettingsPermission(final int ringtoneType, final int track) {
		pendingSetType = ringtoneType;
		pendingSetTrack = track;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSetType = -1;
								pendingSetTrack = -1;
								break;
							default:
								pendingSetType = -1;
								pendingSetTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingSetType = -1;
						pendingSetTrack = -1;
					}
				});
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * player's current state, off the main thread. It reads everything through its activity field,
	 * and reports whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio77649 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean save = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// verifyCacheFiles controls whether file existence is checked at all. When it is
				// false, verified stays false for every item, so downloaded records are always
				// reset.
				boolean verifyCacheFiles = CachePrefs.isStorageAvailable();
				boolean resubmitDownloads = CachePrefs.isDownloadAllowed();
				if (activity.audioService != null) {
					// Only when the service plays this playlist is its current item compared with
					// each row; otherwise AudioItem.empty() stands in as the current item.
					boolean playlistMatchesLastPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem status = playlistMatchesLastPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem != null) {
							String url = aItem.url;
							boolean matchesCurrent = aItem.isSameTrack(status);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file cannot be confirmed is
								// marked not downloaded.
								if (cacheItem.downloaded) {
									boolean verified = false;
									if (verifyCacheFiles && activity.audioCacheService != null) {
										if (cacheItem.filePath != null) {
											if (cacheItem.filePath.length() > 0) {
												String fullPath = activity.audioCacheService.getFilePath(cacheItem.filePath);
												verified = new File(fullPath).exists();
											}
										}
									}
									if (!verified) {
										activity.audioCacheService.setItemDownloaded(url, false);
										save = true;
									}
								} else {
									// A record in the DOWNLOADED state without the downloaded flag
									// gets the flag back if its file exists, and is reset to NONE
									// otherwise.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean verified = false;
										if (verifyCacheFiles && activity.audioCacheService != null) {
											if (cacheItem.filePath != null) {
												if (cacheItem.filePath.length() > 0) {
													String fullPath = activity.audioCacheService.getFilePath(cacheItem.filePath);
													verified = new File(fullPath).exists();
												}
											}
										}
										if (verified) {
											activity.audioCacheService.setItemDownloaded(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheState.NONE);
										}
										save = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued downloads are resubmitted only when downloading is
								// allowed, and only for downloadable non-live items.
								if (resubmitDownloads && state == CacheState.QUEUED) {
									if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(aItem.url);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistMatchesLastPlaylist || !matchesCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
									save = true;
								}
							}
							// The current track's record takes the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (playlistMatchesLastPlaylist && matchesCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
									}
									save = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									save = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run. Verified downloaded items are
					// skipped, and records neither downloaded nor in the DOWNLOADED state are left
					// alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem != null) {
							String url = aItem.url;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean verified = false;
									if (verifyCacheFiles && activity.audioCacheService != null) {
										if (cacheItem.filePath != null) {
											if (cacheItem.filePath.length() > 0) {
												String fullPath = activity.audioCacheService.getFilePath(cacheItem.filePath);
												verified = new File(fullPath).exists();
											}
										}
									}
									if (verified) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									boolean verified = false;
									if (verifyCacheFiles && activity.audioCacheService != null) {
										if (cacheItem.filePath != null) {
											if (cacheItem.filePath.length() > 0) {
												String fullPath = activity.audioCacheService.getFilePath(cacheItem.filePath);
												verified = new File(fullPath).exists();
											}
										}
									}
									if (verified) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								// Every cached item that reaches this point counts as a change.
								save = true;
							}
						}
					}
				}
			}
			return new Boolean(save);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (!isCancelled() && b && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
