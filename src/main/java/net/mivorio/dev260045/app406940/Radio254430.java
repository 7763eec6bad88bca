/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService through start
 * intents, mirroring the service's playback state in a title, a time label and play/pause buttons.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio254430_PlaylistManager to load or expand it, and PlaylistManagerReceiver swaps the result
 * in. onStart binds the service and registers three local receivers, and onStop unregisters them
 * and saves the list. Context-menu items lead to a track-info lookup (progress dialog 3, a
 * background task, then result dialog 2), ringtone setting behind permission checks, sharing and
 * cache actions. Shuffle and repeat choices persist in shared preferences.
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

public class Radio254430 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One ParentChecker shared by every instance of the activity; isParentReachable asks it with
	 * the "material" argument.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * Set by onToolbarSwatchReady from the palette background and painted onto the music controls
	 * bar.
	 */
	private int toolbarColor;

	private Radio254430.AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Radio254430.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
	 */
	private Radio254430.CacheSyncTask infoTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its text views and
	 * onSaveInstanceState reads the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, written to the bundle only while the dialog
	 * is showing and reapplied by a posted scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info fields below are what onPrepareDialog renders in dialog 2; each null or empty
	 * field hides its heading, divider line and text view, so clearing a field is how a section is
	 * removed.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in flight; non-null means dialog 3 is up or about to be, it is
	 * saved as "GettingTrackInfo", and after recreation its presence marks the refresh spinner to
	 * be shown again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task; cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared by onTrackInfoLoaded when a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * isNewHtml compares stream URLs against this value; a match skips the network status lookup
	 * and shows the dialog with empty stream info. volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist must be expanded through the manager service;
	 * it enables JSON load and save, the refresh menu item and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service exist; it is
	 * cleared after that play and reset on every onCreate.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh item was removed
	 * from the menu; updateRefreshAction and hideProgress swap its action view for the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can apply it once the item exists; also saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is up; its OK and cancel handlers clear it, and onCreate restores it so
	 * the dialog contents survive rotation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private SeekBar seekBar;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id passed to AppDefaults.getAppName for the share fallback text; -1 means not
	 * resolved yet, and onCreate fills it from AppDefaults.getAppNameResId.
	 */
	int defaultImageId = -1;
	/**
	 * Kind of sound awaiting a permission answer (1 ringtone, 2 notification, 3 alarm), which is
	 * also used as the permission request code; pendingPermTypeAlt holds the track position. -1 in
	 * both means nothing is pending.
	 */
	private int pendingPermType = -1;
	private int pendingPermTypeAlt = -1;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;
	/**
	 * Both colors are overwritten by applyToolbarColors, which runs at the end of onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int iconColor = -1 & ~0x20000000;
	private int themedColor = -1 & ~0x20000000;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; it is played when the
	 * service connects or the playlist view refreshes with a service present, then reset to -1 so
	 * it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService; on connect it reconciles which Playlist instance the
	 * activity and service share and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is reached through the binder's serviceReference and may be null,
			// which is why every use below checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A service already paused on this playlist gets the blinking time label at once, the
			// same as a Paused state broadcast would start it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkerTask != null) {
					blinkerTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list with the same identity, the
				// activity adopts the service's instance so both share one current index and
				// state; if the service has no list or an empty one, the activity hands over its
				// own. A different non-empty list in the service is left untouched.
				Playlist previousPlaylist = audioService.getPlaylist();
				if (previousPlaylist != null && previousPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(previousPlaylist)) {
						playlist = previousPlaylist;
						// playerType 3 is the value this activity writes whenever it gives the
						// service a playlist, and the same value goes out as the PLAYER_TYPE
						// extra; auto-play is switched off so only explicit requests start
						// playback.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(previousPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit index wins over autoPlayPending, and both are cleared so a later
				// reconnect does not replay; for example AutoPlayTrack 4 calls playTrack(4) and
				// sets autoPlayTrack back to -1.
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
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; the audioService reference itself is kept until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService; on connect the cache switches to "audio_cache.dat"
	 * and then entries from "Radio254430_cache.dat" are loaded and merged, in that order.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio254430_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Losing the cache service also drops seekBarHolder.
			seekBarHolder = null;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses for the system
		// write-settings screen. The result code is not consulted; canWriteSettings asks the
		// system again, and only a granted state resumes the stored ringtone request, otherwise
		// the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// A -1 in either field means the request was cancelled before the settings screen
				// returned, so nothing is resumed.
				if (pendingPermType != -1 && pendingPermTypeAlt != -1) {
					requestSetRingtone(pendingPermType, pendingPermTypeAlt);
				}
			} else {
				pendingPermType = -1;
				pendingPermTypeAlt = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored, so the listener can be called safely from any code path.
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands this activity's playlist to the service and starts playback at the playlist's
		// current index, or at 0 when there is no playlist.
		if (id == net.mivorio.dev260045.app406940.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
				startService(intent);

				String eventName = getEventName();
				String activityTitleForAnalytics = getActivityTitleForAnalytics();
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.indicator_shuffle) {
			if (getPlaylistShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(net.mivorio.dev260045.app406940.R.string.audio_shuffle_is_off));
			}
		} else if (id == net.mivorio.dev260045.app406940.R.id.indicator_repeat) {
			// Without a playlist the radio starts from repeat off
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// showing the matching toast each time.
			switch (mode) {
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
		}
	}

	/**
	 * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; when shouldShareUrl is true the URL follows after a space. Without a
	 * title only the URL is used, and with neither the format gets an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String performer = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasPerformer = performer != null && performer.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of performer, album or year is
				// non-empty, so a bare title never ends with "()".
				if (hasPerformer || hasAlbum || hasYear) {
					String songInfoText = title;
					songInfoText += " (";
					if (hasPerformer) {
						songInfoText += performer;
						if (hasAlbum) {
							songInfoText += ", " + album;
						}
						if (hasYear) {
							songInfoText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							songInfoText += album;
							if (hasYear) {
								songInfoText += ", " + year;
							}
						} else if (hasYear) {
							songInfoText += year;
						}
					}

					songInfoText += ")";
					title = songInfoText;
				}

				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlayingText = title;
			} else {
				// Without a title the item's URL stands in as the whole text, when it is
				// non-empty.
				String source = item.url;
				if (source != null && source.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}

		// The result always passes through the listening_to format string with the built text as
		// its argument.
		return getString(net.mivorio.dev260045.app406940.R.string.listening_to, nowPlayingText);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored instead of being
		// passed to playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String activityTitleForAnalytics = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Group ids here are the ones onContextItemSelected switches on (6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share), and each item id carries the track position; an invalid
		// index leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(net.mivorio.dev260045.app406940.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhone, because setRingtoneFromItem refuses ringtones
			// on devices without telephony.
			if (ringtoneEnabled && isPhone()) {
				contextMenu.add(1, position, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, net.mivorio.dev260045.app406940.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when an info lookup finishes. Task state is cleared at once, and the dialog work is
	 * posted through handler, which was created with the activity on the main thread, so the
	 * dialog calls run there.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
		currentTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismisses and discards the progress dialog before the result dialog is
					// shown.
					Radio254430.this.removeDialog(3);

					String shoutcastInfo = "";

					// StreamInfo.empty() is compared by identity and means no stream data. With
					// data, the title becomes the item title, a blank line and the stream's song
					// title, and the stream block lists online status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != StreamInfo.empty()) {
						String newLineText = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newLineText + newLineText + info.getSongTitle() : item.title);
						shoutcastInfo = getString(info.status != 0 ? net.mivorio.dev260045.app406940.R.string.metadata_status_online : net.mivorio.dev260045.app406940.R.string.metadata_status_offline)
								+ newLineText + getString(net.mivorio.dev260045.app406940.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLineText + getString(net.mivorio.dev260045.app406940.R.string.metadata_peak_listeners, info.peakListeners)
								+ newLineText + getString(net.mivorio.dev260045.app406940.R.string.metadata_max_listeners, info.maxListeners)
								+ newLineText + getString(net.mivorio.dev260045.app406940.R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are reset to empty so values left from an earlier
					// track are hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which renders the fields set just
					// above.
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * purchaseState is the sound kind 1, 2 or 3 and also serves as the permission request code.
	 * Both values are stored first because a permission answer arrives later in
	 * onRequestPermissionsResult, which reads the position from pendingPermTypeAlt.
	 */
	private void requestSetRingtone(final int purchaseState, final int position) {
		pendingPermType = purchaseState;
		pendingPermTypeAlt = position;

		boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			// When Android asks for a rationale, a confirm dialog explains it first; OK requests
			// storage permission with the stored kind as request code, and any other button or a
			// cancel clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(net.mivorio.dev260045.app406940.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio254430.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermType);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermType = -1;
										pendingPermTypeAlt = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermType = -1;
								pendingPermTypeAlt = -1;
							}
						});
				return;
			}

			// Direct request without a rationale; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, purchaseState);
			return;
		}

		// Permission already granted: the sound is set now and the pending pair cleared, since no
		// callback will follow.
		switch (purchaseState) {
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermType = -1;
		pendingPermTypeAlt = -1;
	}

	/**
	 * Stores the pending pair, then on OK opens the system write-settings page for this package
	 * with request code 50, which onActivityResult handles; cancel or back clears the pair.
	 */
	private void requestWriteSettingsPermission(int purchaseState, int position) {
		pendingPermType = purchaseState;
		pendingPermTypeAlt = position;

		showConfirmDialog(getString(net.mivorio.dev260045.app406940.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app406940"));
								Radio254430.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermType = -1;
								pendingPermTypeAlt = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermType = -1;
						pendingPermTypeAlt = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int permissionType, String[] permissions, int[] grantResults) {
		switch (permissionType) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermTypeAlt, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermTypeAlt, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermTypeAlt, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionType, permissions, grantResults);
				break;
		}
		pendingPermType = -1;
		pendingPermTypeAlt = -1;
	}

	/**
	 * Asks the playlist manager service to load "Radio254430_playlist.json"; maxAge goes out as
	 * MAX_AGE_MILLISECS, and callers pass one day (86400000 ms) or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.action.LOAD", null, this, Radio254430_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254430_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The same listener serves OK and Cancel and branches on which; back or touching outside goes
	 * to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * True only for a non-null source that differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URL counts as new, and a null source is never new.
	 */
	private boolean isNewHtml(String source) {
		boolean isNew;
		if (source != null) {
			isNew = !source.equals(lastBadHtml);
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * Sets the order on the local playlist and on the service's playlist, which may be a different
	 * object, then stores the constant name under PLAYLIST_MODE with a synchronous commit. A null
	 * or empty message, as from the options menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistOrder = shuffleMode;
		}
		Playlist previousPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (previousPlaylist != null) {
			previousPlaylist.playlistOrder = shuffleMode;
		}
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode while the local playlist field is set
	 * directly, and the name is stored under REPEAT_MODE with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A single Toast is reused so quick repeated toggles replace the text instead of queueing a
	 * new toast each time.
	 */
	private Toast toast = null;
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Looked up lazily by setCurrentTimeText; the blinker and progress updater also use it and do
	 * nothing while it is null.
	 */
	private TextView timeCurrentView;

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * A tint of -1 means use the toolbar theme's primary text color, and without that theme
	 * attribute iconColor keeps its old value. themedColor is the theme-tinted variant of
	 * iconColor. The play, pause and stop icons and the title and time labels are then colored
	 * with iconColor.
	 */
	private void applyToolbarColors(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				iconColor = tintColor;
			}
		} else {
			iconColor = tintColor;
		}
		themedColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, net.mivorio.dev260045.app406940.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView buttonView = (ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		buttonView = (ImageView)findViewById(net.mivorio.dev260045.app406940.R.id.stop);
		if (buttonView != null) {
			buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper seekBarHolder;

	/**
	 * The parameter named pendingPermType is the track position here. Checks run in order: storage
	 * mounted, playlist present, valid item, not a live stream, not a ringtone on a device without
	 * telephony; each failure shows a toast, and otherwise SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int pendingPermType, int ringType) {
		boolean sdCardAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (!sdCardAvailable) {
			Toast.makeText(this, getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(pendingPermType)) {
				selectedItem = playlist.getItem(pendingPermType);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(net.mivorio.dev260045.app406940.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
				} else if (!isPhone() && ringType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Also stores the text in statusText, which is saved in the bundle and compared with the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(net.mivorio.dev260045.app406940.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Sets the local index first, then reads the item through the adapter; nothing is sent unless
	 * both the item and the service exist. The service gets this playlist and a play intent for
	 * the position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updateNowPlayingUi call setTrackTitle, which looks
			// the view up again and writes the new title.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and the connection
			// callback updates the UI.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev260045.app406940.R.string.Radio254430_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toast messages; any other type throws
	 * IllegalArgumentException, and callers pass only the three types handled.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(net.mivorio.dev260045.app406940.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(net.mivorio.dev260045.app406940.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(net.mivorio.dev260045.app406940.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
		// Ignored
	}

	/**
	 * Builds an empty playlist stub with the asset path, automatic build mode, the stored shuffle
	 * order, repeat off and the class name as id, registers it as the manager's current playlist,
	 * then asks the manager to expand it from four resource arrays and save the result to JSON.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254430_PlaylistManager.class);

		Playlist.PlaylistExpander playlistStub = new Playlist.PlaylistExpander(this);
		playlistStub.path = "Radio254430/radio_playlist_406940_260045_254430";
		playlistStub.buildMode = Playlist.BuildMode.AUTOMATIC;
		playlistStub.playlistOrder = getPlaylistShuffleMode();
		playlistStub.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, the same value onCreate gives the list built from
		// resources.
		playlistStub.playlistId = getClass().getName();

		Radio254430_PlaylistManager.setCurrentPlaylist(playlistStub.build());

		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio254430_track_files);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio254430_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio254430_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app406940.R.array.Radio254430_track_types);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254430_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it
		// again.
		updateRefreshAction();
	}

	/**
	 * The item id carries the track position and the group id selects the action; an id of -1 and
	 * unknown groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNum = item.getItemId();

		if (trackNum == -1) {
			// Unknown position
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;

		switch (item.getGroupId()) {
			// Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
			// lookup for pendingInfoItem.
			case 6:
				if (playlist != null) {
					selectedItem = playlist.getItem(trackNum);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 act only when their feature flag is set; with write-settings access
			// the request goes straight to requestSetRingtone, otherwise the user is first sent to
			// grant it and onActivityResult resumes.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(1, trackNum);
					} else {
						requestWriteSettingsPermission(1, trackNum);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(2, trackNum);
					} else {
						requestWriteSettingsPermission(2, trackNum);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(3, trackNum);
					} else {
						requestWriteSettingsPermission(3, trackNum);
					}
				}
				break;
			// Sharing uses buildNowPlayingText for the selected track, falling back to a text
			// naming the app when it is empty.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(trackNum);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, AppDefaults.getAppName(Radio254430.this, defaultImageId));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							startActivity(intent);
						} else {
							Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent
			// together with a pending LOAD intent so the service can reload the playlist, then
			// handed to the cache service directly or through a DOWNLOAD intent with AUTOPLAY set.
			// Live streams and items that cannot be downloaded are skipped.
			case 11:
				if (playlist != null) {
					selectedItem = playlist.getItem(trackNum);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own RequestCodes.next() value, so a new one
						// does not match and reuse an earlier pending intent.
						int requestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackNum);
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
						if (currentList != null) {
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", currentList.playlistId);
						}
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio254430_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio254430_PlaylistManager.buildLoadIntent(this, "Radio254430_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String activityTitleForAnalytics = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without playback, through the bound cache service or a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					selectedItem = playlist.getItem(trackNum);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.url);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(trackNum);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(trackNum);
				String eventName = getEventName();
				String activityTitleForAnalytics = getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the cached size of the track to 0, stopping playback first when it is the
			// track playing; the list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean shouldRefreshList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUrl(trackNum), 0);
						}
						shouldRefreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUrl(trackNum), 0);
						shouldRefreshList = true;
					}
					if (shouldRefreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached entry for the track, directly or through a DELETE intent to
			// AudioCacheService.
			case 19:
				if (playlist != null) {
					selectedItem = playlist.getItem(trackNum);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.url);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports true even when a guard above skipped the action.
		return true;
	}

	/**
	 * With the menu item present the spinner is shown at once; otherwise the request is remembered
	 * so onCreateOptionsMenu applies it. The local variable is copied into the field so either way
	 * the field ends up with the outcome.
	 */
	private void updateRefreshAction() {
		boolean startProgressWhenActionReady = false;

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(net.mivorio.dev260045.app406940.R.layout.refresh_progress);
		} else {
			startProgressWhenActionReady = true;
		}
		this.startProgressWhenActionReady = startProgressWhenActionReady;
	}

	/**
	 * Removes the spinner and drops any request that was waiting for the menu item.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(net.mivorio.dev260045.app406940.R.string.Radio254430_activity_title);

		// The ViewStub is replaced by the radio_controls layout; an inflated id of -1 (View.NO_ID)
		// leaves the inflated root with its own id from the layout.
		ViewStub stub = (ViewStub)findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(net.mivorio.dev260045.app406940.R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are found once and all share onClick, which switches on the view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Rows have a fixed size, so the list skips relayout when only the adapter contents
		// change.
		recyclerView = (RecyclerView)findViewById(net.mivorio.dev260045.app406940.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultImageId == -1) {
			defaultImageId = AppDefaults.getAppNameResId(this);
		}

		boolean startProgressWhenActionReady = false;

		// Bundle keys here must match those written in onSaveInstanceState. A restored
		// pendingInfoItem means a lookup was interrupted, which marks the spinner for later.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				startProgressWhenActionReady = true;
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
			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation after rotation does not
		// replay auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// needStartProgress is true when an info lookup was interrupted; in that case, or with the
		// info dialog showing, the playlist load below asks for max age 0 instead of a day.
		final boolean needStartProgress = startProgressWhenActionReady;
		// When the manager is already loading, no second load is started; expandability is
		// recomputed only on a fresh start, and the spinner reappears when the manager is
		// expanding.
		if (Radio254430_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406940.R.array.Radio254430_track_types, net.mivorio.dev260045.app406940.R.array.Radio254430_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Radio254430_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406940.R.array.Radio254430_track_types, net.mivorio.dev260045.app406940.R.array.Radio254430_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start with no dialog gives 86400000 ms (24 hours); a restored
				// info dialog or pending lookup gives 0.
				long maxPlaylistAge = !showingTrackInfo && !needStartProgress ? 86400000L : 0L;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio254430/radio_playlist_406940_260045_254430";
				Playlist.PlaylistExpander loadedBuilder = playlistBuilder.withTrackResources(this, net.mivorio.dev260045.app406940.R.array.Radio254430_track_files,
						net.mivorio.dev260045.app406940.R.array.Radio254430_track_titles,
						net.mivorio.dev260045.app406940.R.array.Radio254430_track_descriptions,
						net.mivorio.dev260045.app406940.R.array.Radio254430_track_types);
				loadedBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				loadedBuilder.playlistOrder = getPlaylistShuffleMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.playlistId = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// The display rotation at creation is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// 0xFFFFFFFF equals -1 as a Java int, so this call takes the theme branch and picks the
		// toolbar theme's text color.
		applyToolbarColors(0xFFFFFFFF);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels the running info task and the blinker and drops the service reference before the
		// activity goes away.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingInfoItem = null;
		if (blinkerTask != null) {
			blinkerTask.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(net.mivorio.dev260045.app406940.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev260045.app406940.R.layout.audio_main);
	}

	/**
	 * Dialog 2 shows track info and caches its view in trackInfoView; dialog 3 is the
	 * indeterminate progress shown during a lookup. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(net.mivorio.dev260045.app406940.R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				android.support.v7.app.AlertDialog alertDialog = builder
						.setTitle(net.mivorio.dev260045.app406940.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both closing paths clear showingTrackInfo so the dialog is not
							// restored after recreation.
							@Override
							public final void onClick(DialogInterface dialog, int id) {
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
				dialog = alertDialog;
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(net.mivorio.dev260045.app406940.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup task and discards the dialog;
				// when the task has already finished and cleared currentTask, nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingInfoItem = null;
							Radio254430.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * With showShareAction the share item is forced into the action bar with its icon, otherwise
	 * removed. The refresh item is kept only when needRefreshAction, and a spinner requested
	 * earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(net.mivorio.dev260045.app406940.R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(net.mivorio.dev260045.app406940.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(net.mivorio.dev260045.app406940.R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406940.R.id.refresh);
			if (startProgressWhenActionReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(net.mivorio.dev260045.app406940.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The shuffle items set handled to false so the superclass also sees them; repeat items count
	 * as handled only with a playlist. Unhandled items return whatever the superclass returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case net.mivorio.dev260045.app406940.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			case net.mivorio.dev260045.app406940.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case net.mivorio.dev260045.app406940.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case net.mivorio.dev260045.app406940.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case net.mivorio.dev260045.app406940.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text unless it is empty or equals no_track,
			// appending the URL when the item allows it; without a current service track the
			// playlist's current item is used, and otherwise the app name.
			case net.mivorio.dev260045.app406940.R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
						nowPlayingText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, trackTitle);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.shouldShareUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentAudioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(net.mivorio.dev260045.app406940.R.string.listening_to, AppDefaults.getAppName(Radio254430.this, defaultImageId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			// The scroll position is saved before expanding, so refreshPlaylistView scrolls back
			// to it when the expanded list arrives.
			case net.mivorio.dev260045.app406940.R.id.refresh:
				// Save the current list position
				savePlaylistState();

				// Then expand the playlist
				expandPlaylist();

				String eventName = getEventName();
				String activityTitleForAnalytics = getActivityTitleForAnalytics();
				break;
			case net.mivorio.dev260045.app406940.R.id.stop:
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				break;
			// Always answers with the no_current_track toast.
			case net.mivorio.dev260045.app406940.R.id.goto_current_track:
				Toast.makeText(this, net.mivorio.dev260045.app406940.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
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
	 * Runs on every showDialog call; case 2 renders the stored info fields, case 3 starts the
	 * lookup for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Fields are applied only while showingTrackInfo is set.
				if (showingTrackInfo) {
					View view = trackInfoView;
					if (view != null) {
						TextView textView = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.title_text);
						if (textView != null) {
							String trackTitle;
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								trackTitle = trackInfoTitle;
							} else {
								trackTitle = getString(net.mivorio.dev260045.app406940.R.string.track_has_no_title);
							}
							textView.setText(trackTitle);
						}

						// Each section follows the same rule: non-empty text makes heading,
						// divider and text visible, otherwise all three are gone.
						View headingView = view.findViewById(net.mivorio.dev260045.app406940.R.id.artist_heading);
						View lineView = view.findViewById(net.mivorio.dev260045.app406940.R.id.artist_line);
						TextView artistText = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = view.findViewById(net.mivorio.dev260045.app406940.R.id.album_heading);
						View albumLine = view.findViewById(net.mivorio.dev260045.app406940.R.id.album_line);
						TextView albumText = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = view.findViewById(net.mivorio.dev260045.app406940.R.id.year_heading);
						View yearLine = view.findViewById(net.mivorio.dev260045.app406940.R.id.year_line);
						TextView yearText = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = view.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_heading);
						View shoutcastLine = view.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_line);
						TextView shoutcastText = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = view.findViewById(net.mivorio.dev260045.app406940.R.id.description_heading);
						View descriptionLine = view.findViewById(net.mivorio.dev260045.app406940.R.id.description_line);
						TextView descriptionText = (TextView)view.findViewById(net.mivorio.dev260045.app406940.R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// Only the description branch restores the scroll offset, posted
								// so it runs after the new text has been laid out.
								final ScrollView scrollView = (ScrollView)view.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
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
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Live streams get a StreamStatusTask unless the URL equals lastBadHtml, which
				// goes straight to onTrackInfoLoaded with empty info. Local assets get an
				// AssetInfoTask on an asset file descriptor and other items a StreamInfoTask on
				// the URL. A missing item posts the error runnable.
				if (pendingInfoItem != null) {
					final AudioItem selectedAudioItem = pendingInfoItem;
					if (selectedAudioItem.type.isLiveStream()) {
						if (isNewHtml(selectedAudioItem.url)) {
							pendingInfoItem = selectedAudioItem;
							StreamStatusTask statusTask = new StreamStatusTask(new Radio254430ResultListener(this, selectedAudioItem));
							currentTask = statusTask;
							statusTask.execute(selectedAudioItem.url);
						} else {
							onTrackInfoLoaded(selectedAudioItem, StreamInfo.empty());
						}
					} else {
						pendingInfoItem = selectedAudioItem;
						final InfoCallback listener = new Radio254430InfoCallback(this, selectedAudioItem);
						if (selectedAudioItem.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;
							try {
								String pathFrom = selectedAudioItem.url;
								String pathFolder = playlist != null ? playlist.folder : null;
								// Example: folder "radio" and URL "a.mp3" open "radio/a.mp3"; a
								// null or empty folder opens the URL as given.
								if (pathFolder != null && !(pathFolder.equals(""))) {
									pathFrom = pathFolder + "/" + pathFrom;
								}
								task.execute(getAssets().openFd(pathFrom));
							} catch (IOException iOException) {
								iOException.printStackTrace();
								currentTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Radio254430ShowInfoRunnable(this, selectedAudioItem));
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							currentTask = streamInfoTask;
							streamInfoTask.execute(selectedAudioItem.url);
						}
					}
				} else if (handler != null) {
					handler.post(new Radio254430ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list scroll position and playback state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Only expandable playlists reload here: status EXPANDED expands again, SAVED reloads JSON
	 * with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Radio254430_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Always call the superclass so it can restore the view hierarchy
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the framework is keeping a non-configuration instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is captured only while the info dialog is showing; otherwise it is
	 * not written and restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406940.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * serviceStartRequested keeps a second bind from starting while the first connect is still
	 * pending; onStop clears both flags so the next start binds again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, so repeated starts do not
		// register twice; onStop unregisters and nulls them.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updates the UI right away for a service that is already bound from before.
		updateNowPlayingUi();
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds, unregisters all three receivers and drops cached views that the next start looks up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio254430_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Drops the spinner together with any pending spinner request.
		hideProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * "listIndex" from the activity's own preferences. Auto-play runs only when the service is
	 * stopped, or paused on another playlist; for example a service paused on this same list keeps
	 * its paused track and nothing starts.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev260045.app406940.R.layout.audio_list_row_radio254430);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				// Nothing is pending, so the early return leaves both auto-play fields as they
				// are.
				return;
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shared file holding the shuffle and repeat names; the list scroll position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then the local playlist's order, then the service's, then
	 * SEQUENTIAL. A stored name that is not a PlaylistOrder constant makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getPlaylistShuffleMode() {
		Playlist.PlaylistOrder result = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String savedMode = sharedPreferences.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				result = Playlist.PlaylistOrder.valueOf(savedMode);
			}
		}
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * name and current index when a playlist exists; commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Checks only playlist identity against the service's list, not whether anything is playing;
	 * false when either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * releases need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
	 * telephony, returns false.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	private void applyPlaylistToService(Playlist newPlaylist) {
		// When the service's list is not the activity's current instance, it must be the same
		// playlist or nothing changes. Its index is kept when that item matches the service's
		// current item, otherwise the new list is searched by item and then by URL; for example X
		// at index 5 sets index 5. The state is then copied and the service gets the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with playback state for
	 * every playlist item, returning whether anything changed so onPostExecute can redraw the
	 * list; it reads the activity through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio254430 activity;

		@Override
		protected final void onCancelled() {
			// Ignored
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// isStorageAvailable gates the file checks, so with no storage every file counts as
			// missing; isDownloadAllowed gates re-queueing of queued entries.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean queuedDelete = CachePrefs.isStorageAvailable();
				boolean queuedDownload = CachePrefs.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem;
					// When the service plays another list, the empty item is the comparison target
					// so no row counts as current.
					if (isSamePlaylist) {
						currentAudioItem = activity.audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();

					String pathFrom;
					CacheItem cacheItem;
					boolean fileExists;
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							pathFrom = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
							if (activity.audioCacheService.isCached(pathFrom)) {
								cacheItem = activity.audioCacheService.getItem(pathFrom);
								// If an entry is marked cached but its file cannot be confirmed,
								// it is unmarked. Files are only checked when isStorageAvailable is
								// true; otherwise they count as missing.
								if (cacheItem.downloaded) {
									fileExists = false;
									if (queuedDelete && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(pathFrom, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (queuedDelete && activity.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(pathFrom, true);
									} else {
										activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued entries are queued again when downloads are allowed and
								// the item can be downloaded; PLAYING or STREAMING entries that
								// are not the current track of this playlist are reset to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queuedDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isSamePlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The remaining steps touch only the current track of this playlist:
							// it is marked STREAMING, PLAYING or PAUSED from the service, and a
							// stopped service leaves it unchanged.
							if (!isSamePlaylist || !isCurrentItem) {
								continue;
							}
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs; no playback state is
					// written.
					int itemCount = activity.playlist.size();
					String pathFrom;
					CacheItem cacheItem;
					boolean fileExists;
					AudioItem audioItem;
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							pathFrom = audioItem.url;
							if (activity.audioCacheService.isCached(pathFrom)) {
								cacheItem = activity.audioCacheService.getItem(pathFrom);
								if (cacheItem.downloaded) {
									fileExists = false;
									if (queuedDelete && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(pathFrom, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (queuedDelete && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(pathFrom, true);
									} else {
										activity.audioCacheService.setItemStatus(pathFrom, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;
			// A cancelled task never redraws, even when entries changed before cancellation.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist. They keep the repeat mode and the stored
	 * shuffle order, then align the service with the new list. LOADED also writes the list back
	 * through the manager; NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist foundPlaylist;
			if ("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as holding the old list when it has none or the same
				// playlist; only then is it pointed at the new instance after the swap. With no
				// service the flag stays false.
				boolean isOldPlaylistActive = false;
				if (audioService != null) {
					foundPlaylist = audioService.getPlaylist();
					if (foundPlaylist == null || foundPlaylist.isSamePlaylist(playlist)) {
						isOldPlaylistActive = true;
					}
				}

				// Repeat and shuffle are read before the list is replaced, so the user's choices
				// carry over to the reloaded list.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistShuffleMode();
				foundPlaylist = Radio254430_PlaylistManager.getCurrentPlaylist();
				if (foundPlaylist != null) {
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();

					savePlaylist();

					if (isOldPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// Restarts the blinking label when the service is paused on the reloaded list,
					// as the connection callback does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkerTask != null) {
							blinkerTask.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isOldPlaylistActive = false;
				if (audioService != null) {
					foundPlaylist = audioService.getPlaylist();
					if (foundPlaylist == null || foundPlaylist.isSamePlaylist(playlist)) {
						isOldPlaylistActive = true;
					}
				}

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistShuffleMode();
				foundPlaylist = Radio254430_PlaylistManager.getCurrentPlaylist();
				if (foundPlaylist != null) {
					playlist = foundPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					if (isOldPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideProgress();
			} else if ("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignored
			} else if ("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws on a status name that is not a constant; only ERROR_EXPANDING
					// hides the spinner, and saving and loading errors fall through to the break.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgress();
						case ERROR_SAVING:
						case ERROR_LOADING:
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
	 * Rotation of the default display when the activity was created.
	 */
	private int lastRotation = -1;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts while the service plays another playlist
				return;
			}

			if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);

				// Every state redraws the list afterwards so row indicators follow the service; a
				// missing STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button, stops blinking with the label left visible
					// and resets seek bar and time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkerTask != null && timeCurrentView != null) {
							blinkerTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// updateNowPlayingUi also schedules progressUpdater while the service is
					// playing.
					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinkerTask != null && timeCurrentView != null) {
							blinkerTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkerTask != null) {
							blinkerTask.start();
						}
						break;
					// Stopped resets seek and time and clears the title unless it already shows
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(net.mivorio.dev260045.app406940.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkerTask != null && timeCurrentView != null) {
							blinkerTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position feeds both the seek bar and the time label, formatted by
				// TimeFormatter; without a seek bar only the label changes.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped with a real title still shown, the
				// text is blanked instead, keeping the cleared title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(net.mivorio.dev260045.app406940.R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406940.R.string.no_track))) {
					// The track title may have been cleared when the player was stopped. Don't
					// overwrite it with the original track title here.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			} else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A background of -1 means no swatch color, so the controls bar keeps its color; the title
	 * color goes to applyToolbarColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout buttonsBar = (LinearLayout)findViewById(net.mivorio.dev260045.app406940.R.id.music_controls);
			if (buttonsBar != null) {
				buttonsBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ignored
			} else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
				// Ignored
			}
		}
	}

	/**
	 * Set by audioCacheServiceConnection; while null, most cache actions fall back to intents sent
	 * to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * serviceBound follows the connection callbacks; serviceStartRequested is set when bindService
	 * is called, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These private flags gate the context-menu entries and their handlers, and nothing in this
	 * class reassigns them, so with these values only share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick to alternate the label's visibility.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread; dialog work from lookups is posted through it.
	 */
	private final Handler handler = new Handler();

	private String statusText;
	private AudioService audioService;

	/**
	 * Each tick flips the time label between visible and invisible. Callers that stop the timer
	 * set the label VISIBLE afterwards, since stopping could leave it hidden.
	 */
	private BlinkTimer blinkerTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the service position each run, updates seek bar and label with 0:00 for -1, and
	 * reposts itself after 1000 ms only while the service is playing, so the chain ends when
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int timeCurrent = -1;
			if (audioService != null) {
				if (seekBar != null) {
					timeCurrent = audioService.getCurrentPosition();
					if (timeCurrent != -1) {
						seekBar.setProgress(timeCurrent);
						setCurrentTimeText(TimeFormatter.format(timeCurrent));
					} else {
						seekBar.setProgress(timeCurrent);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					timeCurrent = audioService.getCurrentPosition();
					if (timeCurrent != -1) {
						setCurrentTimeText(TimeFormatter.format(timeCurrent));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The pause button shows only when playing and the service is on this playlist; in every other
	 * case the play button shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app406940.R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service plays this playlist. The title is written only while
	 * trackTitleView is null, as after playTrack or onStop; the time comes from the position, and
	 * when playing the progress updater starts after 1000 ms.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timePositionMillis = audioService.getCurrentPosition();
				if (timePositionMillis != -1) {
					setCurrentTimeText(TimeFormatter.format(timePositionMillis));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager's current playlist is set to this instance before the SAVE intent is sent, so
	 * the manager has the list when it handles the save.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio254430.PlaylistManager.action.SAVE", null, this, Radio254430_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio254430_playlist.json");
		Radio254430_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
