/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mostly by sending it action intents built from the service's own action names. onStart binds the
 * service and registers three local broadcast receivers. Service state, position and now-playing
 * broadcasts update the title, the time text and the play and pause buttons, while
 * playlist-manager broadcasts replace the shown playlist and hand it to the service. The playlist
 * is either built at once from resource arrays or, when expandable, loaded from or expanded into a
 * JSON file by a separate manager service. Context menus set sounds after permission checks, share
 * text, manage cache downloads and open the track-info dialogs 2 and 3, and onStop undoes what
 * onStart set up.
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

public class Radio254429 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
    /**
     * Toolbar colour last reported by onToolbarSwatchReady, used as the background of the playback
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
	/**
	 * Set when serviceConnection connects, from the reference held by the binder, and dropped in
	 * onDestroy. Almost every control path checks it for null, because clicks and broadcasts can
	 * arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set and cleared by cacheConnection alongside audioCacheService.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service, set only by cacheConnection. While it is null, download and delete
	 * requests are sent to AudioCacheService as startService intents, and cancel requests are
	 * dropped.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache entries. onStop cancels it and clears this field.
	 */
	private Radio254429.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It is saved across recreation,
     * restored by a posted scrollTo, and reset to 0 whenever showTrackInfo opens a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. fillTrackInfo writes them and onSaveInstanceState keeps them, so a
     * recreated dialog shows the same content without a new lookup.
     */
    String trackInfoTitle,  trackInfoAlbum,  trackInfoArtist,  trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is parcelled under "GettingTrackInfo", so after
     * recreation onCreate knows a lookup was pending and dialog 3 can start it again.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewLastHtml. When they are equal, dialog 3 skips the
     * network lookup and shows empty stream info at once.
     */
    volatile String lastBad7Html;
	/**
	 * True when the playlist comes from the manager service as a JSON file. In that case onStop
	 * saves it and onRestart reloads or re-expands it, whereas false means onCreate builds it from
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts as soon as the service connection and list are ready. It is cleared
	 * after one use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the system retains a configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
	 * state.
	 */
	private boolean needRefresh;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppDefaults, and it is then passed to
     * AppDefaults.getAppName for share text.
     */
    int appTheme = -1;
    /**
     * Kind of sound awaiting permission (1 ringtone, 2 notification, 3 alarm), also used as the
     * runtime permission request code. -1 means nothing is pending.
     */
    private int requestCode = -1;
	private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the playlist position of the item chosen for the pending sound request, not a
     * RingtoneManager type. It is passed as the first argument of setRingtone and reset to -1
     * together with requestCode.
     */
    private int ringtoneType = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * True while dialog 2 should be visible. OK and cancel clear it, and it is saved so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper cacheHelper;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
    /**
     * Replaced by applyThemeColor whenever it can resolve a colour, which onCreate triggers with
     * -1.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart or playTrack does not bind again while a
	 * connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Off by default, so onCreateItemContextMenu adds no ringtone entry and group 1 in
	 * onContextItemSelected does nothing. The next two flags work the same way for notification
	 * and alarm sounds.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Visibility that the next blink tick will apply to the time text.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler bound to the thread that creates the activity. Track-info results and error
	 * runnables are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * -1 means none, and it is reset to -1 once played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binder and reconciles the service's playlist with this activity's
	 * playlist before running any deferred auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference yields the service. The result
			// can be null, which is why every step below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			refreshPlaybackUi();
			// After a rebind while this playlist is paused, blinking restarts so the time text
			// keeps flashing.
			if (audioService != null) {
				if (isCurrentPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// A service with no playlist, or an empty one, adopts this activity's playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				else {
					// When the service already holds the same playlist, the activity switches to
					// the service's instance so both share one current index and playback state,
					// and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}
				isCacheEnabled();
				// Deferred auto-play runs once the service is usable. An explicit track from the
				// launch intent wins over autoPlayPending, which starts track 0, and both are
				// cleared so auto-play runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binder. It selects the "audio_cache.dat" cache and then calls
	 * loadAndMerge with this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio254429_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHelper = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick toggles the time text between visible and invisible, so it blinks while playback
	 * is paused. stopBlinking makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The visibility comes from blinkOn before the flip, so successive ticks alternate,
			// for example VISIBLE, INVISIBLE, VISIBLE.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the shown position and reposts itself after 1000 ms only while the service reports
	 * playing, so the ticker stops by itself once playback pauses or ends.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int nowPlayingPosition = audioService.getCurrentPosition();
					// -1 means the service has no position. The time then reads "0:00", for
					// example before a stream has started.
					if (nowPlayingPosition != -1) {
						seekBar.setProgress(nowPlayingPosition);
						String buf = TimeFormatter.format(nowPlayingPosition);
						setTimeText(buf);
					}
					else {
						seekBar.setProgress(nowPlayingPosition);
						setTimeText("0:00");
					}
					// The next tick is posted through the seek bar view while it exists, otherwise
					// through the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
				else {
					// In this branch setTimeText has looked up timeCurrentView, and the next tick
					// is posted through that view.
					isTimeDisplayEnabled();
					int nowPlayingPosition = audioService.getCurrentPosition();
					if (nowPlayingPosition != -1) {
						String buf = TimeFormatter.format(nowPlayingPosition);
						setTimeText(buf);
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000L);
					}

				}
			}
		}
	};

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
		playTrack(position);
		logEvent();
		getActivityTitleForAnalytics();
    }

	/**
	 * Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the row position in the item id. onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu entries at all.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item. Rows without one get
                    // the generic title instead.
                    menu.add(6, position, 0,
                            net.mivorio.dev260045.app406940.R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(net.mivorio.dev260045.app406940.R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires telephony hardware, as reported by hasPhone.
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, position, 0,
							net.mivorio.dev260045.app406940.R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							net.mivorio.dev260045.app406940.R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0,
							net.mivorio.dev260045.app406940.R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0,
							net.mivorio.dev260045.app406940.R.string.audio_context_menu_share);
				}
			}
		}
	}

    /**
     * Builds the share text for an item as "title (artist, album, year)", leaving out empty parts
     * and appending the URL when the item asks for it. With no title the URL alone is used. For
     * example, title "Morning", no artist, album "Live" and year "1999" give "Morning (Live,
     * 1999)", which is then wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
		String listeningText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                listeningText = item.title;
                String artist = null;
                String album = null;
                String year = null;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (item.artist != null && item.artist.length() > 0) {
                    hasArtist = true;
                    artist = item.artist;
                }
                if (item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                    album = item.album;
                }
                if (item.year != null && item.year.length() > 0) {
                    hasYear = true;
                    year = item.year;
                }
                // The parentheses appear only when at least one of artist, album or year is
                // present. Any present parts are joined by ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        }
                    }
                    else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            listeningText += year;
                        }
                    }
                    listeningText += ")";
                }
                // The title is non-empty here, so a single space separates it from the URL.
                if (item.shouldShareUrl()) {
                    String link = null;
                    if (listeningText.length() > 0) {
                        link = " ";
                    }
                    link += item.url;
                    listeningText += link;
                }
            }
            else {
                // Without a title, the URL alone becomes the text, and an item with neither leaves
                // it empty.
                if (item.url != null && item.url.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
		// The result is always formatted through listening_to, even for a null item or empty text,
		// so callers receive the template with an empty argument in those cases.
		listeningText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, listeningText);
		return listeningText;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev260045.app406940.R.string.Radio254429_activity_title);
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
		return getResources().getStringArray(net.mivorio.dev260045.app406940.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker, passing this activity and the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings. If write access is
	 * granted on return and a sound request is pending, the flow continues at the
	 * storage-permission step. If it is refused, the pending request is dropped. Every result is
	 * also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((this.requestCode != -1) && (ringtoneType != -1)) {
						setSoundWithPermission(this.requestCode, ringtoneType);
					}
				} else {
					this.requestCode = -1;
					ringtoneType = -1;
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Next and previous are sent to the service only when this playlist is the one it plays.
	 * Otherwise they just move the playlist's current index and redraw the list. Play always hands
	 * this playlist to the service and starts it at the playlist's current index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case net.mivorio.dev260045.app406940.R.id.next:
					// isCurrentPlaying implies audioService is non-null, so the intent can be
					// built from it safely.
					if (isCurrentPlaying()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(nextIntent);
					} else {
						// Not playing this list: the selection moves without starting playback,
						// and the MANUAL reason is passed to the playlist's advance logic.
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									net.mivorio.dev260045.app406940.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.play:
					if (audioService != null) {
						// Play works even with a null playlist. The service is given null and the
						// index falls back to 0.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null, this,
								audioService.getClass());
						int index = 0;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						}
						playIntent.putExtra(
								"net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
								index);
						playIntent
								.putExtra(
										"net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
										3);
						startService(playIntent);
						logEvent();
						getActivityTitleForAnalytics();
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.prev:
					// This break sits inside the if, so a service-handled previous skips the local
					// index change below.
					if (isCurrentPlaying()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null, this,
								audioService.getClass());
						startService(prevIntent);
						break;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								net.mivorio.dev260045.app406940.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.indicator_shuffle:
					// The shuffle indicator toggles between the two orders and shows a toast
					// naming the new state.
					if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
						setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_on));
					}
					else {
						setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_off));
					}
					break;
				case net.mivorio.dev260045.app406940.R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The
					// starting mode is the playlist's mode, or getRepeatMode (OFF) when there is
					// no playlist or its mode is null.
					switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : getRepeatMode()) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app406940.R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app406940.R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app406940.R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action. Every known group returns
	 * true, even when it ends up doing nothing, so the selection is consumed. Unknown groups and
	 * position -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean updateList = false;
		int position = item.getItemId();
		if (position != -1) {
			int type = item.getGroupId();
			switch (type) {
				// Sound actions store the kind and position. When write-settings access is already
				// allowed they go on to the storage-permission step. Otherwise the user is first
				// asked to grant write settings, and onActivityResult resumes the flow.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					return true;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					return true;
				// Share sends the row's listening text as plain text through ACTION_SEND. A
				// missing playlist or item produces a toast and no intent.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String listeningText = getListeningText(track);
								// An empty text falls back to "listening to" plus the app name.
								if (listeningText.length() == 0) {
									listeningText = getString(
											net.mivorio.dev260045.app406940.R.string.listening_to,
											AppDefaults.getAppName(this, appTheme));
								}
								shareIntent = new Intent(
										"android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent
										.putExtra("android.intent.extra.TEXT",
												listeningText);
							} else {
								Toast.makeText(
										this,
										net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						} else {
							return true;
						}
					}
					return true;
				// Info stores the item and shows dialog 3. onPrepareDialog then starts the lookup
				// for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingItem = item1;
							showDialog(3);
						}
					}
					return true;
				// Download-then-play applies only to downloadable, non-live items. A PendingIntent
				// for AudioService's PLAY action, carrying the position, player type, playlist id,
				// manager prefix, title and a nested playlist-load intent, is handed to the cache
				// service, either directly or through a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if ((item1 != null) && item1.isDownloadable()
								&& (!item1.type.isLiveStream())) {
							// A fresh request code keeps this PendingIntent from being matched
							// with an earlier one for the same PLAY action, which would otherwise
							// be reused with its old extras.
							int requestCode = RequestCodes.next();
							Playlist cachePlaylist = playlist;
							String downloadTitle = item1.title;
							Intent autoPlayIntent = new Intent(
									"net.mivorio.dev260045.app406940.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent
									.putExtra(
											"net.mivorio.dev260045.app406940.extra.TRACK_INDEX",
											position);
							autoPlayIntent
									.putExtra(
											"net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
											3);
							if (cachePlaylist != null) {
								autoPlayIntent
										.putExtra(
												"net.mivorio.dev260045.app406940.extra.PLAYLIST_ID",
												cachePlaylist.playlistId);
							}
							autoPlayIntent
									.putExtra(
											"net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
											Radio254429_PlaylistManager
													.getActionPrefix());
							if ((downloadTitle != null)
									&& (!downloadTitle.isEmpty())) {
								autoPlayIntent
										.putExtra(
												"net.mivorio.dev260045.app406940.extra.TITLE",
												downloadTitle);
							}
							// The nested intent asks the playlist manager to load the saved JSON
							// file, and it gets its own request code as well.
							Intent notifyIntent = Radio254429_PlaylistManager
									.createLoadIntent(
											this,
											"Radio254429_playlist.json");
							autoPlayIntent
									.putExtra(
											"net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													RequestCodes.next(), notifyIntent, 0));
							PendingIntent autoPlayIntentPending = PendingIntent
									.getService(this, requestCode, autoPlayIntent, 0);
							// With flags 0, getService returns a PendingIntent here. The null
							// branch reports that the audio service could not be started.
							if (autoPlayIntentPending != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.url,
											false, true,
											autoPlayIntentPending);
								} else {
									Intent intent = new Intent(
											"net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"net.mivorio.dev260045.app406940.extra.FROM_URI",
											item1.url);
									intent.putExtra(
											"net.mivorio.dev260045.app406940.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT",
											autoPlayIntentPending);
									startService(intent);
								}
								logEvent();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(
										this,
										net.mivorio.dev260045.app406940.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					return true;
				// Queues a download without auto-play, under the same downloadable and non-live
				// rules as group 11.
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if ((item1 != null) && item1.isDownloadable()
								&& (!item1.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService
										.queueDownload(item1.url);
							} else {
								Intent intent = new Intent(
										"net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"net.mivorio.dev260045.app406940.extra.FROM_URI",
										item1.url);
								intent.putExtra(
										"net.mivorio.dev260045.app406940.extra.AUTOPLAY",
										false);
								startService(intent);
							}
							return true;
						}
						return true;
					}
					return true;
				// Cancelling a download needs the bound cache service. Without it the request is
				// dropped.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								audioCacheService.cancelDownload(item1.url);
								return true;
							}
							return true;
						}
						return true;
					}
					return true;
				// Deletes the cached copy through the bound service, or sends a DELETE intent when
				// none is bound.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item1.url);
								return true;
							}
							Intent intent = new Intent(
									"net.mivorio.dev260045.app406940.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"net.mivorio.dev260045.app406940.extra.FROM_URI",
									item1.url);
							startService(intent);
							return true;
						}
						return true;
					}
					return true;
				// Both groups simply play the chosen row.
				case 14:
				case 15:
					playTrack(position);
					logEvent();
					getActivityTitleForAnalytics();
					return true;
				// Pause applies only when this playlist is the service's and the row is its
				// current track. Auto-play is switched off before the pause is sent.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent pauseIntent = new Intent(
											audioService.getPauseAction(),
											null, this,
											audioService.getClass());
									startService(pauseIntent);
									return true;
								}
								return true;
							}
							return true;
						}
						return true;
					}
					return true;
				// Stop follows the same rules as pause in group 16.
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent stopIntent = new Intent(
											audioService.getStopAction(),
											null, this,
											audioService.getClass());
									startService(stopIntent);
									return true;
								}
								return true;
							}
							return true;
						}
						return true;
					}
					return true;
				// Stops playback when the row is the current track, and resets the cached item
				// size to 0 through the cache service. Any other row only gets its size reset, and
				// only when the cache service is bound. The list is redrawn whenever something
				// changed.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getItemUrl(position),
											0);
								}
								updateList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUrl(position),
										0);
								updateList = true;
							}
							if (updateList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					return true;
			}
			return super.onContextItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The LocalBroadcastManager is fetched before onStart registers receivers with it. The method
	 * inflates the control stub, wires the buttons and the list, restores the saved state, reads
	 * the auto-play extra, picks how the playlist is obtained, loads the content ad, records the
	 * rotation and finally tints the controls from the toolbar theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(net.mivorio.dev260045.app406940.R.string.Radio254429_activity_title);
		// The music_controls stub is replaced by radio_controls. With NO_ID as the inflated id,
		// the inflated layout keeps the id of its own root.
		ViewStub contentView = (ViewStub) findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
		if (contentView != null) {
			contentView
					.setLayoutResource(net.mivorio.dev260045.app406940.R.layout.radio_controls);
			contentView.setInflatedId(View.NO_ID);
			View controls = contentView.inflate();
			if (controls == null) {
				contentView.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not yet cached. Their clicks go to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
        // The recycler must exist in the layout, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406940.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppDefaults.getAppNameResId(this);
        }

        // restore instance state
		boolean trackInfoPending;
        // A restored pendingItem means a lookup was running, so trackInfoPending becomes true even
        // if the dialog flag was false. That in turn stops the playlist load below from using the
        // 24-hour age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
			// The restored title is pushed to the view immediately, before any service broadcast
			// arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

		Intent itn = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
		if (itn != null && savedInstanceState == null) {
			autoPlayTrack = itn.getIntExtra("AutoPlayTrack", -1);
			itn.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent. A fresh start
		// still computes expandability and shows the refresh item, and an expansion in progress
		// also shows the spinner.
		if (Radio254429_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						net.mivorio.dev260045.app406940.R.array.Radio254429_track_types,
						net.mivorio.dev260045.app406940.R.array.Radio254429_track_files);
                needRefresh = playlistExpandable;
			}
			if (Radio254429_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		else {
			// A non-expandable playlist is built at once from the four resource arrays. Here
			// playlist and audioService are both still null, so getPlaylistOrder yields
			// SEQUENTIAL, while repeat starts OFF and the class name serves as the playlist id.
			playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406940.R.array.Radio254429_track_types,
                            net.mivorio.dev260045.app406940.R.array.Radio254429_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio254429/radio_playlist_406940_260045_254429";
				Playlist.PlaylistExpander trackExpander = expander.withTrackResources(this, net.mivorio.dev260045.app406940.R.array.Radio254429_track_files,
						net.mivorio.dev260045.app406940.R.array.Radio254429_track_titles,
						net.mivorio.dev260045.app406940.R.array.Radio254429_track_descriptions,
						net.mivorio.dev260045.app406940.R.array.Radio254429_track_types);
				trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
				trackExpander.playlistOrder = getPlaylistOrder();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				setupList();
			}
			else {
				// An expandable playlist is loaded from its JSON file. The age limit is 86400000
				// ms, which is 24 × 60 × 60 × 1000, or 0 when the track-info dialog is showing or
				// pending.
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		// The display rotation is recorded here, and applyThemeColor(-1) then tints the controls
		// from the toolbar theme.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // set play controls colors
        applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track details in the inflated audio_track_info view. Dialog 3 is an
	 * indeterminate progress dialog shown while a lookup runs. Both OK and cancel on dialog 2
	 * clear showingTrackInfo, so the dialog is not restored after recreation.
	 */
	@Override
    protected Dialog onCreateDialog(int i) {
        android.support.v7.app.AlertDialog.Builder alertBuilder;
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        net.mivorio.dev260045.app406940.R.layout.audio_track_info, null);
                alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder.setTitle(net.mivorio.dev260045.app406940.R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return alertBuilder.create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(net.mivorio.dev260045.app406940.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling dialog 3 cancels the running task, forgets the item, and removes the
                // dialog so the next showDialog(3) creates a fresh one. This happens only while a
                // task exists.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(i);
        }
    }

	/**
	 * Share is promoted to an always-visible action when shareVisible is set and removed
	 * otherwise. The refresh item survives only when needRefresh is set, and a spinner requested
	 * earlier is started once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(net.mivorio.dev260045.app406940.R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(net.mivorio.dev260045.app406940.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.mivorio.dev260045.app406940.R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
			menu.removeItem(net.mivorio.dev260045.app406940.R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
		}
		else {
			refreshItem = null;
			menu.removeItem(net.mivorio.dev260045.app406940.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
        // The lookup task is cancelled and the service reference dropped before super.onDestroy,
        // so late callbacks find no item and no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Each handled entry sets handled, and anything unhandled falls through to super. The shuffle
	 * entries change the order but leave handled false, so those items are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.PlaylistOrder order;
		String buf;
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry always just shows the no_current_track toast.
			case net.mivorio.dev260045.app406940.R.id.goto_current_track:
                handled = true;
				Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case net.mivorio.dev260045.app406940.R.id.refresh:
                handled = true;
				// The scroll position is saved before expansion replaces the list, so setupList
				// can scroll back to it.
				savePosition();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                break;
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    buf = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, buf);
                }
                break;
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    buf = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, buf);
                }
                break;
            case net.mivorio.dev260045.app406940.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    buf = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, buf);
                }
                break;
            // The share text prefers the service's now-playing text when it has a track, ignoring
            // the no_track placeholder, and adds the item URL when shouldShareUrl allows it.
            // Otherwise it uses the playlist's current item, and an empty result falls back to the
            // app name.
            case net.mivorio.dev260045.app406940.R.id.share:
                handled = true;
                buf = "";
                String nowPlayingText;
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && (!nowPlayingText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track)))) {
                        buf = getString(net.mivorio.dev260045.app406940.R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.shouldShareUrl())) {
                        if (buf.length() > 0) {
                            buf += " ";
                        }
                        buf += item1.url;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        buf = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (buf.length() == 0) {
                    buf = getString(net.mivorio.dev260045.app406940.R.string.listening_to, AppDefaults
                            .getAppName(this, appTheme));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", buf);
                startActivity(shareIntent);
                break;
            case net.mivorio.dev260045.app406940.R.id.shuffle_mode_off:
                order = Playlist.PlaylistOrder.SEQUENTIAL;
                buf = null;
                setPlaylistOrder(order, buf);
                break;
            case net.mivorio.dev260045.app406940.R.id.shuffle_mode_on:
                order = Playlist.PlaylistOrder.SHUFFLE;
                buf = null;
                setPlaylistOrder(order, buf);
                break;
            case net.mivorio.dev260045.app406940.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    handled = true;
                    break;
                }
                handled = true;
                break;
        }
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Persists the scroll position and the current track each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Case 2 fills the inflated track-info view from the trackInfo fields. Case 3 starts the
	 * lookup chosen by the item's kind.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is no longer meant to show or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // A missing title shows the track_has_no_title string instead of an empty line.
                TextView tv = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.title_text);
                if (tv != null) {
                    String buf = null;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        buf = trackInfoTitle;
                    } else {
                        buf = getString(net.mivorio.dev260045.app406940.R.string.track_has_no_title);
                    }
                    tv.setText(buf);
                }
                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the value is non-empty, and are set to GONE
                // otherwise.
                View artistHead = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHead = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHead = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHead = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scHead != null) {
                        scHead.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHead != null) {
                        scHead.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descHead = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_heading);
                View descLine = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHead != null) {
                        descHead.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the description text has
                        // been laid out. An immediate scrollTo could fail to reach the saved
                        // offset in content that has not yet been measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                return;
            case 3:
                final AudioItem infoItem = pendingItem;
                // With no pending item, for example after a cancelled lookup was restored, the
                // dialog is removed and the failure reported. The removal is posted so it runs
                // after the current show has finished.
                if (infoItem == null) {
                    if (handler != null) {
                        handler.post(new Radio254429ErrorRunnable(this));
                    }
                    return;
                }
                // A live stream whose URL equals lastBad7Html skips the network request and shows
                // empty stream info right away. Any other live stream is queried with
                // StreamStatusTask.
                if (infoItem.type.isLiveStream()) {
                    if (!isNewLastHtml(infoItem.url)) {
                        showTrackInfo(infoItem, StreamInfo.empty());
                        return;
                    }
                    pendingItem = infoItem;
                    StreamStatusTask task = new StreamStatusTask(new Radio254429ResultListener(this, infoItem));
                    trackInfoTask = task;
                    task.execute(new String[]{infoItem.url});
                    return;
                }
                pendingItem = infoItem;
                InfoCallback callback = new Radio254429InfoCallback(this, infoItem);
                // Non-live items are read either from an app asset, through a file descriptor
                // given to AssetInfoTask, or from their URL with StreamInfoTask. Both report
                // through Radio254429InfoCallback.
                if (infoItem.isLocalAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = infoItem.url;
                        // Example: folder "music" and uri "a.mp3"
                        // open "music/a.mp3", while an empty folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null)
                                && (folder.equals("") == false)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // Radio254429ShowInfoRunnable is posted for the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio254429ShowInfoRunnable(this, infoItem));
                        }
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{infoItem.url});
                }
                return;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		return ret;
	}

	/**
	 * Request codes 1 to 3 are the sound kinds passed to requestPermissions, and ringtoneType
	 * holds the row position. A granted storage permission sets the matching RingtoneManager type.
	 * The pending pair is cleared after every result, including unrelated codes sent to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(ringtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		this.requestCode = -1;
		ringtoneType = -1;
	}

	/**
	 * Applies only to expandable playlists. After EXPANDED status the playlist is expanded again,
	 * and after SAVED it is reloaded from the file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Radio254429_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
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
	 * Marks that a configuration-change retain is in progress, and onPause resets the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while dialog 2 is showing with its view. Otherwise the key
	 * is absent and onCreate restores 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds AudioService once, using the START action and player type 3. BIND_AUTO_CREATE creates
	 * the service if it is not running. Receivers are created only when null, so they are
	 * registered once per start, with LocalBroadcastManager, so they receive only in-process
	 * broadcasts. The final refreshPlaybackUi does nothing until the service has connected.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "net.mivorio.dev260045.app406940.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
            audioServiceIntentFilter
                    .addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter
                    .addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter
                    .addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter
                    .addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
            audioServiceIntentFilter
                    .addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter
                    .addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter
                    .addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneServiceIntentFilter);
            }
        }
		if (playlistReceiver == null) {
			IntentFilter playlistManagerRadio254429Intent = new IntentFilter(
					"net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerRadio254429Intent.addAction("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerRadio254429Intent.addAction("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerRadio254429Intent.addAction("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerRadio254429Intent.addAction("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.ERROR");
			playlistManagerRadio254429Intent.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
                        playlistManagerRadio254429Intent);
			}
		}
        refreshPlaybackUi();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds, unregisters all three receivers, and drops cached views so
	 * they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio254429_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		// Clearing trackTitleView also lets refreshPlaybackUi set the title again on the next
		// start.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

    /**
     * A toolbar colour of -1 leaves the control background unchanged. The title colour goes to
     * applyThemeColor, where -1 means it resolves the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playControlsLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
            if (playControlsLayout != null) {
                playControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev260045.app406940.R.layout.audio_main);
	}

	/**
	 * Runtime write-settings approval exists only from API 23 (M). Older versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Builds "radio_event" from the lowercase activity type.
	 */
	private static String logEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on devices
	 * without telephony, returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Fixed switches for this screen: no seek bar, with time display and now-playing text enabled.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * The cache is disabled for this screen, and the service is told so through
	 * setAutoPlay(isCacheEnabled()).
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Fallback repeat mode used when no playlist supplies one.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Asks the playlist manager to expand the playlist and save the result to the JSON file. The
	 * manager's current playlist is first set to one built with the path, order, repeat mode and
	 * id but without withTrackResources. The four track arrays travel as extras instead. The
	 * refresh spinner is started, and PLAYLIST_EXPANDED or an expanding error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio254429_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio254429/radio_playlist_406940_260045_254429";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.playlistOrder = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio254429_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID",
				net.mivorio.dev260045.app406940.R.array.Radio254429_track_files);
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID",
				net.mivorio.dev260045.app406940.R.array.Radio254429_track_titles);
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				net.mivorio.dev260045.app406940.R.array.Radio254429_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				net.mivorio.dev260045.app406940.R.array.Radio254429_track_types);
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
				"Radio254429_playlist.json");
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefresh();
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the answers: PLAYLIST_LOADED adopts the playlist, and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.action.LOAD",
				null, this, Radio254429_PlaylistManager.class);
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
				"Radio254429_playlist.json");
		intent.putExtra(
				"net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

    /**
     * The current playlist is published through the manager's static holder before SAVE is
     * started, so the manager has it to write when it handles the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.action.SAVE",
                null, this, Radio254429_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME",
                "Radio254429_playlist.json");
        Radio254429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when this playlist is the one the service plays. The title is set only when
     * trackTitleView was cleared, after onStop or playTrack. A position of -1 shows "0:00", and
     * the ticker starts only while the service is playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nowPlayingPosition = audioService.getCurrentPosition();
					String buf = null;
                    if (nowPlayingPosition != -1) {
                        buf = TimeFormatter.format(nowPlayingPosition);
                    } else {
                        buf = "0:00";
                    }
                    setTimeText(buf);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressTicker, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

	/**
	 * statusText is stored even when the view is missing, so the text survives into the saved
	 * state.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Without the menu item yet, the request is remembered in progressWhenReady and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(net.mivorio.dev260045.app406940.R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. savePosition and setupList use
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);

	}

    /**
     * order starts null, so the block always runs. The playlist's order comes first, even if it is
     * null, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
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
     * True only when the service is connected, the activity has a playlist, and isSamePlaylist
     * matches them. Most UI updates and every audio broadcast are gated on it.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row (0 when none, as with an empty list), and when there is a
     * playlist also its playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void savePosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the saved row. Deferred auto-play runs only when the service is stopped, or paused on
     * another playlist, so a track already playing here is not interrupted.
     */
    private void setupList() {
        int listIndex = 0;
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev260045.app406940.R.layout.audio_list_row_radio254429));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
		// For example, with autoPlayTrack 2 and the service paused on another playlist, track 2
		// plays. If the service is playing, nothing starts, but autoPlayTrack is still reset to
		// -1.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play the method returns here, before autoPlayPending is
				// cleared.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

    /**
     * Empty or null text shows nothing. Otherwise the shared toast is created once and its text
     * replaced on each call.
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
     * The time view is looked up lazily and kept, and nothing is written when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The pause button shows only while playing and while this playlist is the service's, and the
     * play button shows otherwise. The stop button is left alone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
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
     * A colour of -1 means the colour comes from the toolbar theme's primary text colour. If the
     * theme attribute does not resolve, textColor keeps its previous value. The accent is a tint
     * of the text colour. Play, pause and stop icons are tinted with SRC_IN, and the title and
     * time texts are recoloured.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(net.mivorio.dev260045.app406940.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current index first, so the service receives the playlist already positioned, and
     * sends PLAY only when the adapter has an item at that row and the service is connected. If
     * the connection has dropped, it binds again with the same intent, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a phone exists for ringtones. Each
     * failure shows a toast naming the sound type. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setRingtone(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // soundType 1 is RingtoneManager.TYPE_RINGTONE, which needs telephony.
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps RingtoneManager's alarm, ringtone and notification types to their display strings, and
     * throws IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = net.mivorio.dev260045.app406940.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = net.mivorio.dev260045.app406940.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = net.mivorio.dev260045.app406940.R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only when the time view exists is the timer stopped and the view made visible, so it is not
     * left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar if one exists and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406940.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the service maps
     * the name to a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the service, keeping the service's current track where it can be found
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is a different playlist is left untouched. One that is the same
        // playlist but a different instance has its current track located in the new list, and its
        // playback state carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPlaylistTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URL. For example, "b.mp3" at index 3
                    // before a reload and at 5 after gives index 5.
                    if ((currentPlaylistTrackIndex == -1)
                            || !AudioItem.areSameTrack(currentPlaylist.getItem(currentPlaylistTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlaylistTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentPlaylistTrackIndex == -1) {
                                currentPlaylistTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentPlaylistTrackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentPlaylistTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Storage-permission step of setting a sound. The kind and position are stored first, because
     * the permission callbacks read them back. The kind doubles as the request code, so
     * onRequestPermissionsResult can map the result back to a sound type.
     */
    private void setSoundWithPermission(int requestCode,
                                       int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, an explanation dialog asks first, and its OK
            // button (-1, BUTTON_POSITIVE) requests the permission. Cancel (-2) or dismissal drops
            // the pending request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(net.mivorio.dev260045.app406940.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch (which)
                                {
                                    case -1:
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Radio254429.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                Radio254429.this.requestCode);
                                        break;
                                    case -2:
                                        Radio254429.this.requestCode = -1;
                                        Radio254429.this.ringtoneType = -1;
                                        break;
                                    default:
                                        Radio254429.this.requestCode = -1;
                                        Radio254429.this.ringtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio254429.this.requestCode = -1;
                                Radio254429.this.ringtoneType = -1;
                            }
                        });
                return;
            }
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    requestCode);
        }
        else
        {
            // With storage permission already granted, the sound is set at once and the pending
            // pair cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
            }
            this.requestCode = -1;
            this.ringtoneType = -1;
        }
    }

    /**
     * Explains why write-settings access is needed, and on OK opens the system screen for this
     * package with request 50, which onActivityResult handles. Any other button, or a dismissal,
     * drops the pending request.
     */
    private void requestWriteSettings(int requestCode,
                                     int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;
        showPermissionDialog(getString(net.mivorio.dev260045.app406940.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio254429.this.requestCode = -1;
                                Radio254429.this.ringtoneType = -1;
                                break;
                            default:
                                Radio254429.this.requestCode = -1;
                                Radio254429.this.ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio254429.this.requestCode = -1;
                        Radio254429.this.ringtoneType = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. A
     * dismissal goes to cancelListener.
     */
    private void showPermissionDialog(String messageId, DialogInterface.OnClickListener appSettingsRequestClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(messageId);
        alertBuilder.setPositiveButton(android.R.string.ok, appSettingsRequestClickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, appSettingsRequestClickListener);
        alertBuilder.setOnCancelListener(cancelListener);
        Dialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Clears the lookup state, then posts the dialog work to the handler's thread. The progress
     * dialog is removed before the fields are filled. The scroll is reset and showingTrackInfo set
     * before showDialog(2), because onPrepareDialog fills the view only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metaData) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Only real metadata, not the shared StreamInfo.empty() instance (compared by identity), adds
     * the song title after a blank line and a five-line stream block: status, current and unique
     * listeners, peak, maximum and bitrate. A non-zero status reads as online. Artist, album and
     * year are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metaData) {
        String shoutcastText;
        if ((metaData != null)
                && (metaData != StreamInfo.empty())) {
            String nl = System.getProperty("line.separator");
            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl
                        + metaData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(metaData.status != 0 ? net.mivorio.dev260045.app406940.R.string.metadata_status_online
                    : net.mivorio.dev260045.app406940.R.string.metadata_status_offline)
                    + nl
                    + getString(
                    net.mivorio.dev260045.app406940.R.string.metadata_current_listeners,
                    metaData.currentListeners,
                    metaData.uniqueListeners)
                    + nl
                    + getString(
                    net.mivorio.dev260045.app406940.R.string.metadata_peak_listeners,
                    metaData.peakListeners)
                    + nl
                    + getString(
                    net.mivorio.dev260045.app406940.R.string.metadata_max_listeners,
                    metaData.maxListeners)
                    + nl
                    + getString(
                    net.mivorio.dev260045.app406940.R.string.metadata_bitrate,
                    metaData.bitrate);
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
     * Null is never new. Any other value is new unless it equals lastBad7Html.
     */
    private boolean isNewLastHtml(String html) {
        return (html != null) && (!html.equals(lastBad7Html));
    }

    /**
     * The order is applied to the activity's playlist and the service's playlist, which may be the
     * same object, and persisted under PLAYLIST_MODE. Menu entries pass null text and therefore
     * show no toast.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order,
                                  String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        if (playlist != null) {
            playlist.playlistOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistOrder = order;
        }
        prefs = getPrefs();
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and the playlist, persists it under REPEAT_MODE, and shows a
     * toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        prefs = getPrefs();
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast unless this playlist is the one the service plays. State changes
     * then update the buttons, the blinking and the progress, and redraw the list. Position,
     * now-playing text and error broadcasts update the time or title texts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateValue = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev260045.app406940.extra.PLAYER_TYPE",
                        0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play, stops blinking, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions default to 0 when the extra is missing, and are formatted by
            // TimeFormatter.
            if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(
                                    "net.mivorio.dev260045.app406940.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    String buf = TimeFormatter
                            .format(seekPosition);
                    setTimeText(buf);
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent
                        .getIntExtra(
                                "net.mivorio.dev260045.app406940.extra.SEEK_POSITION",
                                0);
                String buf = TimeFormatter
                        .format(seekPosition);
                setTimeText(buf);
                return;
            }
            // Empty text becomes the no_track string. Non-empty text is blanked while the service
            // is stopped and the title is not already no_track.
            if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null)
                        && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(net.mivorio.dev260045.app406940.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                return;
            }
            // A non-null error message replaces the title.
            if ("net.mivorio.dev260045.app406940.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback state,
     * without blocking the UI thread. It returns whether any entry changed, and only then, if not
     * cancelled, is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Radio254429 owner;

        @Override
        protected final Object doInBackground(Object[] unusedParams) {
            Playlist ownerPlaylist = owner.playlist;
            boolean cacheUpdated = false;
            // Nothing happens without a playlist and a bound cache service, and the result is then
            // false.
            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                boolean keepDownloadedItems = CachePrefs.isStorageAvailable();
                boolean autoDownloadQueuedItems = CachePrefs.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistValid = owner.playlist
                            .isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (playlistValid) {
                        audioItem = owner.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, an empty item is used so no row counts as
                        // the current playback item.
                        audioItem = AudioItem.empty();
                    }
                    int len = owner.playlist.size();
                    int i = 0;
                    cacheUpdated = false;
                    // Cancellation is checked before each row, so the cancel in onStop ends the
                    // loop early.
                    for (; (i < len) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            boolean isCurrentPlaybackItem = playlistItem
                                    .isSameTrack(audioItem);
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(uri);
                                // A row marked downloaded loses the mark when storage is
                                // unavailable or its file is gone. A row in DOWNLOADED state
                                // without the mark gains it if the file exists, and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloadedItems
                                            && owner.isCachedFileAvailable(cacheItem.filePath))) {
                                        owner.audioCacheService.setItemDownloaded(
                                                uri, false);
                                        cacheUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepDownloadedItems
                                                && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                            owner.audioCacheService.setItemDownloaded(
                                                    uri, true);
                                        } else {
                                            owner.audioCacheService
                                                    .setItemStatus(
                                                            uri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again when downloads are allowed, but
                                // only for downloadable, non-live items. Otherwise a PLAYING or
                                // STREAMING row that is not the current playback item is set to
                                // STOPPED.
                                if ((autoDownloadQueuedItems)
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable())
                                        if (!playlistItem.type.isLiveStream()) {
                                            owner.audioCacheService
                                                    .queueDownload(playlistItem.url);
                                        }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                        if ((!playlistValid)
                                                || (!isCurrentPlaybackItem)) {
                                            owner.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            cacheUpdated = true;
                                        }
                                    }
                                }
                            }
                            // The current playback item gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while paused.
                            if ((playlistValid) && (isCurrentPlaybackItem)) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else {
                                    if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the downloaded-file reconciliation runs.
                    int len = owner.playlist.size();
                    int i = 0;
                    cacheUpdated = false;
                    for (; (i < len) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloadedItems
                                            && owner.isCachedFileAvailable(cacheItem.filePath))) {
                                        owner.audioCacheService.setItemDownloaded(
                                                uri, false);
                                        cacheUpdated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepDownloadedItems
                                                && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                            owner.audioCacheService.setItemDownloaded(
                                                    uri, true);
                                        } else {
                                            owner.audioCacheService
                                                    .setItemStatus(
                                                            uri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground decides whether the list is redrawn, provided the task
         * was not cancelled and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if ((!isCancelled()) && (cacheUpdated.booleanValue() == true) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Compares the action with RINGTONE_SET and ERROR without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "net.mivorio.dev260045.app406940.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist, keeping the current repeat mode and order, hands it to
     * the service, rebuilds the list and saves it back to the file. NOT_LOADED falls back to
     * expansion. EXPANDED adopts without saving and stops the spinner. ERROR stops the spinner
     * only for expanding errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			boolean playAfterLoading = false;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
				// Computed against the old playlist, before it is replaced. The service takes the
				// new list only if it has none or is playing the same playlist.
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playAfterLoading = true;
				}
				// The repeat mode and order are captured before the swap and written onto the
				// loaded playlist, so a reload does not change the user's modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
				Playlist updatedServicePlaylist = Radio254429_PlaylistManager
						.getCurrentPlaylist();
				if (updatedServicePlaylist != null) {
					playlist = updatedServicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistOrder;
					syncServicePlaylist(playlist);
					setupList();
					// A loaded playlist is saved back at once.
					savePlaylistFile();
					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
					isCacheEnabled();
				}
			}
			else if ("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
				// A file that could not be loaded, for example one too old or missing, is rebuilt
				// by expansion.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for LOADED, but without saving, and the spinner stops even when
                // the manager has no playlist.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playAfterLoading = true;
                }
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
				Playlist updatedServicePlaylist = Radio254429_PlaylistManager
						.getCurrentPlaylist();
				if (updatedServicePlaylist != null) {
					playlist = updatedServicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = playlistOrder;
					syncServicePlaylist(playlist);
					setupList();
					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				stopRefresh();
			}
			else if ("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
            else if ("net.mivorio.dev260045.app406940.Radio254429.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Enum.valueOf throws if the STATUS extra names no PlaylistStatus. Saving and
                // loading errors change nothing on screen.
                String statusValue = intent
                        .getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusValue);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
