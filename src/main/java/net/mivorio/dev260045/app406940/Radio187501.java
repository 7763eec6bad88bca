/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is read from a saved JSON file or built from resource arrays by the
 * Radio187501_PlaylistManager service. The playlist object travels through that manager's static
 * loaded-playlist slot, and each outcome comes back as a local broadcast to
 * PlaylistManagerReceiver. State, position and now-playing broadcasts from the audio service
 * update the buttons, time label, seek bar and title. Row context menus lead to track info,
 * sharing, ringtone setting behind permission checks, and cache downloads. onStart binds the
 * service and registers the receivers, and onStop releases them.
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

public class Radio187501 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Options-menu constants alias resource ids so onOptionsItemSelected can switch on them
	 * directly.
	 */
	private static final int MENU_GOTO_CURRENT_TRACK_ID = R.id.goto_current_track;

	// menu options
	private static final int MENU_REPEAT_OFF_ID = R.id.repeat_mode_off;
	private static final int MENU_REPEAT_ONE_ID = R.id.repeat_mode_single;
	private static final int MENU_REPEAT_ALL_ID = R.id.repeat_mode_all;

	private static final int MENU_SHUFFLE_OFF_ID = R.id.shuffle_mode_off;
	private static final int MENU_SHUFFLE_ON_ID = R.id.shuffle_mode_on;

	private static final int MENU_STOP_ID = R.id.stop;
	private static final int MENU_REFRESH_ID = R.id.refresh;
	private static final int MENU_SHARE_ID = R.id.share;

	// context menu options
	private static final int CTX_SET_RINGTONE = 1;
	/**
	 * Context-menu constants are group ids, not item ids. onCreateItemContextMenu adds entries
	 * with the literal groups 1, 2, 3, 4 and 6 and stores the row position as the item id.
	 * onContextItemSelected then switches on the group and reads the track index from the item id.
	 */
	private static final int CTX_SET_NOTIFICATION = 2;
	private static final int CTX_SET_ALARM = 3;
	private static final int CTX_SHARE = 4;
	private static final int CTX_GET_TRACK_INFO = 6;

	private static final int CTX_PLAY = 14;

	private static final int CTX_PAUSE = 16;
	private static final int CTX_STOP = 17;

	private static final int CTX_REMOVE_FROM_PLAYLIST = 18;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every show; for the progress dialog, that is where the info fetch starts.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_PROGRESS_ID = 3;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Maximum age handed to loadPlaylist from onCreate and onRestart. onCreate passes 0 instead
	 * while a track-info dialog is shown or pending.
	 */
	private static final long EXPANDED_PLAYLIST_TTL = 86400000; // 1 day
    /**
     * True when the resource arrays describe a playlist the manager can expand. It gates saving in
     * onStop and reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;

	private boolean autoPlayFirst;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected or refreshList first sees it with a playlist and a service consumes it
	 * and resets it to -1, so it is tried at most once.
	 */
	private int autoPlayTrack = -1;

	// Track info vars
	int trackInfoScrollY;
	/**
	 * Track-info fields filled by showTrackInfo and read by onPrepareDialog. onSaveInstanceState
	 * and onCreate carry them across recreation, so a reopened dialog shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu request until
	 * showTrackInfo, a cancel, or an asset open failure clears it. It is saved as a parcel so a
	 * recreated activity still knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;

    /**
     * URL compared by isNewHtml; a live stream whose URL equals it skips the status fetch and
     * shows empty info. Kept across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

	/**
	 * refreshPending records a spinner request made before the refresh menu item existed.
	 * needRefreshAction decides whether onCreateOptionsMenu keeps that item at all.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;
    private MenuItem refreshItem;

	/**
	 * True while the track-info dialog is open; its OK and cancel handlers clear it.
	 * onSaveInstanceState reads the dialog's scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	private static boolean firstLaunch = true;


    /**
     * Lower-cases the brand and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        final String brand="Radio";
        return brand.toLowerCase() + "_event";
    }

	/**
	 * Puts the current playlist in the manager's static slot before sending the SAVE request,
	 * because the intent carries only the action and the file name. PlaylistManagerReceiver
	 * handles the PLAYLIST_SAVED and ERROR replies.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.action.SAVE", null, this, Radio187501_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio187501_playlist.json");

		Radio187501_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);

	}

	/**
	 * Asks the manager to read the saved JSON file, passing maxAge in milliseconds. The reply
	 * arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the result, and
	 * PLAYLIST_NOT_LOADED falls back to expanding from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.action.LOAD", null, this, Radio187501_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio187501_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}



	/**
	 * Analytics labels: a fixed type string and the localized activity title.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio187501_activity_title);
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
	 * onPrepareDialog use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();


	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
	 * ignored; any other tapped row starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		int index = position;
		if (index < 0) {
			return;
		}

		playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

    }

	/**
	 * Each entry's item id is the row position. The track-info entry appears only when the row has
	 * an item, and the ringtone entry also needs a phone radio; the other entries follow their
	 * allow flags. An invalid position or a missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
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

	/**
	 * True only when the service's playlist is the same playlist as ours. The receivers and
	 * syncPlaybackUi use it to ignore playback of some other playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * ServiceConnection callbacks run on the main thread. On connect, the service comes from the
	 * binder's reference and the UI is brought up to date. A paused track starts the time label
	 * blinking, the two playlists are reconciled, and any pending autoplay runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder)service;

			// The reference can yield null, which the later checks on audioService allow for.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

            syncPlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Hand our playlist to the service if it has none, otherwise adopt the
			// service's playlist when it is the same one.
			if (playlist != null && audioService != null) {
				// An empty service gets our playlist. A service already holding the same playlist
				// keeps its object, and the activity and adapter switch to it so they show the
				// service's current index and state. A service holding a different playlist is
				// left alone.
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					// Nothing in the service. Set it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                } else {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
				}
				// A launch-intent index wins over autoPlayFirst, and both are cleared after one
				// attempt.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
                } else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};




	/**
	 * serviceBound is set by the connection callback. serviceBindRequested is set when bindService
	 * is called, so onStart does not bind a second time before the callback arrives. onStop resets
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Every broadcast is dropped unless the service is playing our playlist, so playback of
	 * another playlist does not update this screen from here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for anything else, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Playing and Preparing stop the blink and force the time label visible, so it is
				// not left hidden halfway through a blink. Paused starts the blink. Stopped and
				// Preparing reset the seek bar and time to 0:00.
				switch (state) {
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:

						// onStop drops the seek bar reference, so it is looked up again here. If
						// the layout has none, only the time text resets.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Blanks the title, unless it already shows the no-track text, which is
						// kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}


						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so their playing indicators match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED".equals(action)) {
				// Position from the service, default 0. It goes to the seek bar when one exists
				// and always to the time label as formatted text.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app406940.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. Non-empty text while the
				// service is stopped blanks the title, unless the title already reads no-track; in
				// that case the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if ("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("net.mivorio.dev260045.app406940.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a missing message changes nothing.
				String message = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}
	}






	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}







	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Without a TelephonyManager the device is treated as having a radio. Otherwise
	 * PHONE_TYPE_NONE, as on Wi-Fi-only devices, means it has none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order, each toasting and returning on failure: external storage mounted,
	 * playlist present, valid index with an item, not a live stream, and a phone radio for the
	 * ringtone type. Notification and alarm sounds do not need the radio. The work is then handed
	 * to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneRadio()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	/**
	 * These codes serve both as permission request codes and as pendingRequestCode values. The
	 * write-settings screen uses the separate code 50.
	 */
	private static final int ID_REQUEST_CHANGE_RINGTONE = 1;
	private static final int ID_REQUEST_CHANGE_NOTIFICATION_SOUND = 2;
	private static final int ID_REQUEST_CHANGE_ALARM_SOUND = 3;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Action and row carried across the permission dialog, the system prompt and the settings
	 * screen. pendingTrackType holds the row index from the context menu. -1 means nothing is
	 * pending, and each handled outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;

	/**
	 * Below Android 6.0 (API 23) the WRITE_SETTINGS grant comes at install time, so only M and
	 * later ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * Remembers the action, then offers to open the system write-settings screen for this package
	 * with request code 50; onActivityResult resumes from there. Cancel or the negative button
	 * drops the pending action.
	 */
	private void showWriteSettingsDialog(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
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
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode  = -1;
						pendingTrackType = -1;
					}
				}
		);

	}

	/**
	 * Second step after write-settings access: WRITE_EXTERNAL_STORAGE. Without it, a rationale
	 * dialog or a direct request follows, and onRequestPermissionsResult continues. With it, the
	 * matching ringtone type is applied at once and the pending state is cleared.
	 */
	private void applyRingtoneWithPermission(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter because the
										// click comes later. The field still holds requestCode
										// unless a newer request replaced it.
										ActivityCompat.requestPermissions(Radio187501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode  = -1;
								pendingTrackType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		} else {
			switch (requestCode) {
				case ID_REQUEST_CHANGE_RINGTONE: {
					setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ID_REQUEST_CHANGE_NOTIFICATION_SOUND: {
					setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ID_REQUEST_CHANGE_ALARM_SOUND: {
					setRingtone(trackType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Receives the permission request result
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Only the first result is checked because a single permission is requested. The pending
		// fields are cleared afterwards for every code, including codes passed to super.
		switch (requestCode) {
			case ID_REQUEST_CHANGE_RINGTONE: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ID_REQUEST_CHANGE_NOTIFICATION_SOUND: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ID_REQUEST_CHANGE_ALARM_SOUND: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;

			}
		}

		pendingRequestCode = -1;
		pendingTrackType = -1;

	}

	// Receives result from return trip to the write settings screen.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. If writing is now allowed and an action
		// is pending, the storage-permission step runs; otherwise the pending action is dropped.
		switch (requestCode) {
			case 50: {
					if (canWriteSettings()) {
						if (pendingRequestCode != -1 && pendingTrackType != -1) {
							applyRingtoneWithPermission(pendingRequestCode, pendingTrackType);
						}
					} else {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
					break;
			}
			default: {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


   /**
    * Background pass that reconciles this playlist's cache records with files on disk and with the
    * service's playback state, returning whether anything changed. Everything goes through the
    * activity field, which must be set before execute. onStop cancels the task, and the loops
    * check isCancelled between rows.
    */
   final class CacheSyncTask extends AsyncTask {
        Radio187501 activity;

        @Override
        final protected Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keep means cache storage is usable; auto means automatic downloads are allowed.
                boolean keep = CachePrefs.isStorageAvailable();
                boolean auto = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. isCurrent is only acted on together with sameList.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row flagged as downloaded loses the flag when its file is gone
                                // or storage is unusable. A row in DOWNLOADED state without the
                                // flag regains it if the file exists, or drops to NONE otherwise.
                                // Both count as a change.
                                if (cacheItem.downloaded) {
                                    if (!(keep && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued rows are queued again when automatic downloads are
                                // allowed and the item is a downloadable, non-live track. PLAYING
                                // or STREAMING marks on rows that are not the service's current
                                // track are reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (auto && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; other service states leave the record as it is.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback marks are not
                    // touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keep && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the raw AsyncTask result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when a record changed and the task was not cancelled.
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



	private int tintColor = -536870913;
	/**
	 * The activity's playlist. It is replaced by the service's object when the two match, and by
	 * each loaded or expanded result.
	 */
	private Playlist playlist;
	private CacheHelper pendingSource;

	/**
	 * View references are looked up lazily. onStop drops seekBar and trackTitleView, and later
	 * calls find them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;

	private Toast toast = null;

	/**
	 * Set by cacheConnection. While it is null, the download and delete actions start
	 * AudioCacheService with intents instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Player mode read from PodcastPreferences in onStart. It is separate from the service's int
	 * playerType, which every assignment in this activity sets to 3.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * -1 until onCreate fills it from AppDefaults; it names the app in fallback share text.
	 */
	int themeAccent = -1;


	/**
	 * -1 means derive the text color from the toolbar theme's primary text color. If that theme
	 * attribute does not resolve, textColor keeps its previous value. tintColor is then derived
	 * from textColor.
	 */
	private void applyToolbarTheme(int color) {
        if (color == -1) {
            int baseTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, baseTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

		tintColor = textColor;
		int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}


		// SRC_IN keeps each icon's shape and paints it in the text color.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(textColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(textColor);
		}
	}

	/**
	 * result starts as null, so the fallbacks always apply: our playlist's order, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaybackMode() {

		Playlist.PlaylistOrder result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.playlistOrder;
			} else if (audioService != null) {
				result = audioService.getPlaylistOrder();
			} else {
				result = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return result;
	}
	/**
	 * Writes the order to our playlist and to the service's, which may be a different object, and
	 * saves it under PLAYLIST_MODE. A null or empty message keeps it silent, which the menu
	 * entries use.
	 */
	private void setPlaybackMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.playlistOrder = order;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistOrder = order;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Same pattern as setPlaybackMode, except the service gets the mode through setRepeatMode and
	 * the value is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}
	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands our playlist to the service and asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With the service on our playlist, prev and next go to the service. Otherwise
				// only our playlist's cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				if (getPlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}

			}
		}
	}



	/**
	 * Connection for AudioCacheService. On connect it switches to the shared cache file and then
	 * merges this activity's cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio187501_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// pendingSource is dropped together with the connection.
			cacheBound = false;
			pendingSource = null;
		}
	};

	/**
	 * Pause shows only when playback is on and the service is on our playlist; in every other case
	 * play shows. For example, the service playing another activity's list leaves play visible
	 * here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingPlaylist();



		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Each tick flips the time label between visible and invisible. It is started while paused and
	 * stopped by the Playing, Preparing and Stopped states, which then force the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkState) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkState = !blinkState;
					}
				}
			}
	);
	private boolean blinkState = false;

	/**
	 * Polls the service position and reschedules itself after 1000 ms only while the service
	 * plays. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposting only while playing ends the loop on pause or stop; syncPlaybackUi
					// starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the title
	 * and onCreate restores it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves our cursor, then plays only if the adapter yields an item for the index and the
	 * service is connected. Dropping trackTitleView makes the next syncPlaybackUi set the title
	 * from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter  = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;

				// If the connection is gone, the same intent is used to bind again; otherwise the
				// UI is refreshed now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}

    }

	/**
	 * Repeat and shuffle modes live in this named file. List position and playback state go to
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", MODE_PRIVATE);
	}

	// Saves the list position and the playlist's state.
	private void savePreferences() {

		if (layoutManager != null) {

			int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list, so position 0 is
			// saved instead.
			if (currentItem == -1) {
				currentItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentItem);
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
	 * Removes the spinner and cancels any pending request for one.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	/**
	 * Swaps the refresh item's view for a progress view when the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// The action view may not be available yet. Set a flag to indicate
			// that we want to spin the Refresh menu item as soon as it is
			// available.
			refreshPending = true;
		}
	}
	// Expands the playlist from the resources.
	private void loadPlaylistFromResources() {

		// The playlist is built here with its path, modes and id but without withTrackResources,
		// and parked in the manager's slot. The EXPAND request carries the four resource array ids
		// and asks the manager to save after expanding. A PLAYLIST_EXPANDED reply or an
		// ERROR_EXPANDING status stops the spinner.
		Intent intent = new Intent("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio187501_PlaylistManager.class);


		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path =  "Radio187501/radio_playlist_406940_260045_187501";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playlistOrder = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is used as the playlist id on both build paths.
		builder.playlistId = getClass().getName();
		Radio187501_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187501_track_files);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187501_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187501_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187501_track_types);

		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.FILENAME", "Radio187501_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	protected RecyclerView recyclerView;


	protected LinearLayoutManager layoutManager;

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once; later calls only swap in the current playlist.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187501));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}




		// Restores the scroll position saved by savePreferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int currentItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentItem);
			}
		}





		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay runs only when the service is stopped, or paused on another
					// playlist. Either way the request is cleared, so it is attempted at most
					// once.
					boolean activePlaylist = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					if (activePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
                } else if (autoPlayFirst) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean activePlaylist = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					if (activePlaylist) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}







	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	private boolean configChanging;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	private String statusText;

	/**
	 * Saves the track-info fields, the live scroll position of the open info dialog, the refresh
	 * and expandability flags, and the title. onCreate reads the same keys, so the key names must
	 * match in both places.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {

		super.onSaveInstanceState(out);

		if (trackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        out.putString("LastBad7Html",lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					out.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		out.putString("TrackInfoTitle", trackTitle);
		out.putString("TrackInfoAlbum", trackAlbum);
		out.putString("TrackInfoArtist", trackArtist);
		out.putString("TrackInfoYear", trackYear);
		out.putString("TrackInfoShoutcast", trackShoutcast);
		out.putString("TrackInfoDescription", trackDescription);





		out.putBoolean("StartProgressWhenActionReady", refreshPending);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

		out.putString("StatusText", statusText);
	}

	/**
	 * A primary color of -1 leaves the controls background unchanged. The accent goes to
	 * applyToolbarTheme, where -1 again means derive the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

		}
		applyToolbarTheme(accentColor);
	}

	private int toolbarColor;

	private int textColor = -536870913;




    /**
     * Sets up views and restores saved state. It then either joins a playlist load already in
     * progress, requests the saved playlist, or builds one directly from resources. The service is
     * bound in onStart, not here.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);




		setToolbarTitle(R.string.Radio187501_activity_title);

		// The control bar is a ViewStub and must be inflated before the buttons are looked up.
		// setInflatedId(-1), which is View.NO_ID, keeps the inflated layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes do not alter the RecyclerView's own size, so layout can skip re-measuring
		// it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = AppDefaults.getAppNameResId(this);
        }

		// Restores what onSaveInstanceState wrote. The title is reapplied at once, so it shows
		// before the service reconnects.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start, so recreation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}






		autoPlayFirst = false;


		// If the manager is already loading or expanding, no new request is made and its broadcast
		// delivers the playlist. Expandability is computed only on a fresh start; otherwise it was
		// restored. The spinner resumes if an expansion is running.
		boolean creatingPlaylist =  Radio187501_PlaylistManager.isLoadingOrExpanding(this);

		if (creatingPlaylist) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio187501_track_types, R.array.Radio187501_track_files);
				needRefreshAction = playlistExpandable;
            }
			if (Radio187501_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        } else {
            // Otherwise, expandable resources mean the saved JSON is requested and the receiver
            // installs it. Without them, the playlist is built synchronously from the four
            // resource arrays and shown at once.
            boolean hasResources = Playlist.isExpandable(this, R.array.Radio187501_track_types, R.array.Radio187501_track_files);
            playlistExpandable = hasResources;
            if (hasResources) {
                needRefreshAction = true;
                // Load the saved playlist; reload right away when track info is being shown.
                final long maxAge = (showingTrackInfo || trackInfoItem != null) ? 0 : EXPANDED_PLAYLIST_TTL;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path =  "Radio187501/radio_playlist_406940_260045_187501";
                builder = builder.withTrackResources(this, R.array.Radio187501_track_files, R.array.Radio187501_track_titles, R.array.Radio187501_track_descriptions, R.array.Radio187501_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.playlistOrder = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies swatch
		// colors.
		applyToolbarTheme(-1);

	}

	/**
	 * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;




		switch (id) {
			case DIALOG_TRACK_INFO_ID: {
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton
								(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(DialogInterface dialog, int id) {
												showingTrackInfo = false;

											}
										}
								).setOnCancelListener
								(
										new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										}
								);
				dialog = dialogBuilder.create();
				break;
			}

			case DIALOG_PROGRESS_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener
						(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										if (infoTask != null) {
											infoTask.cancel(true);
											infoTask = null;
											trackInfoItem = null;
											// Cancelling stops the fetch, forgets the item and
											// removes the dialog, so it is built anew the next
											// time it is shown.
											removeDialog(DIALOG_PROGRESS_ID);
										}
									}
								}
						);

				dialog = progress;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}


	/**
	 * Binds the audio service with the START action unless it is already bound or a bind was
	 * requested. It registers each of the three local receivers once, and onStop undoes both.
	 * syncPlaybackUi does nothing here while audioService is still null, as on the first start.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406940.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406940.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}


        syncPlaybackUi();

    }

	/**
	 * Receives the manager's replies. LOADED and EXPANDED install the delivered playlist while
	 * keeping the current repeat and shuffle modes. NOT_LOADED falls back to expanding from
	 * resources. Among the error statuses, only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean changeSource = false;
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist is replaced: the service is repointed when it holds
				// nothing or holds the same playlist as the old one. For example, a service
				// playing another activity's list keeps that list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					changeSource = true;
				}

				// A loaded playlist keeps the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffle = getPlaybackMode();
				// The result comes through the manager's static slot, not the intent; null leaves
				// the current playlist in place.
				Playlist loadedPlaylist = Radio187501_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = shuffle;

					syncPlaylistWithService(playlist);
					refreshList();

					// The loaded playlist, with the modes just applied, is sent back for saving.
					savePlaylist();

					if (changeSource) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}

			} else if ("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so it is rebuilt from resources.
				loadPlaylistFromResources();

			} else if ("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					changeSource = true;
				}

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffle = getPlaybackMode();
				Playlist newPlaylist = Radio187501_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistOrder = shuffle;
					syncPlaylistWithService(playlist);
					refreshList();
					if (changeSource) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no playlist was delivered.
				stopRefreshAnimation();

			} else if ("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do. Playlist was saved.
			} else if ("net.mivorio.dev260045.app406940.Radio187501.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("net.mivorio.dev260045.app406940.PlaylistManager.extra.STATUS");
				if (code != null) {
					// STATUS must be a PlaylistStatus constant name; valueOf throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Brings the controls in line with the service, but only when it is connected and on our
	 * playlist. The title is taken from the service only when the title view reference was
	 * dropped, by onStop or playTrack.
	 */
	private void syncPlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the once-a-second position polling while the service is playing.
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		} else {
			setCurrentTime("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	// Keeps the current track and state of the service's playlist in the newly loaded playlist.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Callers set playlist to newPlaylist first, so the instance check asks whether the
		// service already holds the new object. A service holding a different object for a
		// different playlist is left alone. A service without a playlist simply receives the new
		// one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is carried over: the service's cursor if it still points
					// at the service's current item, else that item's position in the new
					// playlist, else the position of its URL. An index still invalid after that is
					// not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied, so the rows show the service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False for a null or empty path or with no cache service. Otherwise the path is resolved
	 * through cacheService.getFilePath before the existence check.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}


	/**
	 * Saves only while the manager is idle, so a save does not overlap a load or expansion in
	 * progress. It then cancels the cache task, unbinds, unregisters the receivers and drops view
	 * references.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Radio187501_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}




		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}
    private CacheSyncTask cacheSyncTask;


    /**
     * List position and playback state are saved on every pause.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		configChanging = false;

	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the main thread. The
	 * task and item are cleared at once, so a later cancel finds nothing to stop.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {

		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			Runnable r = new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS_ID);

					String description = "";
					// Null, or the object StreamInfo.empty() returns (compared by reference),
					// means there is no stream status, so the title is the item's alone.
					if (info == null || info == StreamInfo.empty()) {
						trackTitle = item.title;
					} else {
						String NEWLINE = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Builds the status block line by line: online or offline from a non-zero
						// status, then current and unique listeners, peak, maximum and bitrate.
						description  = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE;
						description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE;
						description += getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE;
						description += getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE;
						description += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackShoutcast = description;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.url);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * Example: title Song, album A, no artist and year 1999 give Song (A, 1999). With
	 * shouldShareUrl the URL follows after a space. Without a title, the URL alone is used. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null)  {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				boolean hasExtra = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist= artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				hasExtra = hasAlbum || hasArtist || hasYear;
				if (hasExtra) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Share stays as an always-visible action. Refresh stays only with needRefreshAction, and its
	 * item is kept so a pending spinner can attach now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
				startRefreshAnimation();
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
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The group id selects the action and the item id is the row index. Ringtone entries first
	 * need write-settings access, then storage permission. Stop and pause act only on the row that
	 * is the current index of the playlist the service is playing. Groups 11, 12, 13 and 19 drive
	 * the download cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int menuId = item.getItemId();
		// Items without an id are passed to the base class.
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case CTX_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(ID_REQUEST_CHANGE_RINGTONE, menuId);
					} else {
						showWriteSettingsDialog(ID_REQUEST_CHANGE_RINGTONE, menuId);
					}
				}
				break;
			}
			case CTX_SET_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(ID_REQUEST_CHANGE_NOTIFICATION_SOUND, menuId);
					} else {
						showWriteSettingsDialog(ID_REQUEST_CHANGE_NOTIFICATION_SOUND, menuId);
					}
				}
				break;
			}
			case CTX_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(ID_REQUEST_CHANGE_ALARM_SOUND, menuId);
					} else {
						showWriteSettingsDialog(ID_REQUEST_CHANGE_ALARM_SOUND, menuId);
					}
				}
				break;
			}
			case CTX_GET_TRACK_INFO: {
				if (playlist != null) {
					AudioItem trackInfoTemp = null;

                    // Stores the item and shows the progress dialog; onPrepareDialog starts the
                    // fetch.
                    trackInfoTemp = playlist.getItem(menuId);

					if (trackInfoTemp != null) {
						trackInfoTemp.type.isLiveStream();
						trackInfoItem = trackInfoTemp;
						showDialog(DIALOG_PROGRESS_ID);
					}
				}
				break;
			}
			case CTX_SHARE: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppDefaults.getAppName(this, themeAccent));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			}

			case CTX_STOP: {
				if (audioService != null) {
					if (playlist != null) {

						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean shouldStop = isCurrentPlaylist && playlist.isCurrentIndex(menuId);
						if (shouldStop) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}

			// Groups 14 and 15 both play the row.
			case CTX_PLAY:
			case 15: {
				playTrack(menuId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CTX_PAUSE: {
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean shouldPause = isCurrentPlaylist && playlist.isCurrentIndex(menuId);
						if (shouldPause) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}

			// download now and play when finished
			case 11: {
				// Builds a chain for downloadable, non-live items. The AudioService PLAY intent
				// for this row carries the playlist id, the manager's action prefix, the title,
				// and a PendingIntent that loads the saved playlist. That intent is wrapped in a
				// PendingIntent handed to the download as its completion intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from RequestCodes.next keep the two PendingIntents
						// distinct; the system treats PendingIntents with equal intents and
						// request codes as the same one.
						int requestId = RequestCodes.next();

						final Playlist pl = playlist;
						final String key = audioItem.title;

						Intent start = new Intent("net.mivorio.dev260045.app406940.audio.action.PLAY", null, this, AudioService.class);
						start.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", menuId);
						start.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							start.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", pl.playlistId);
						}
						start.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX", Radio187501_PlaylistManager.getActionPrefix());
						if (key != null && !key.isEmpty()) {
							start.putExtra("net.mivorio.dev260045.app406940.extra.TITLE", key);
						}

						Intent load = Radio187501_PlaylistManager.createLoadIntent(this, "Radio187501_playlist.json");
						PendingIntent pint = PendingIntent.getService(this, RequestCodes.next(), load, 0);
						start.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT", pint);

						PendingIntent onFinish = PendingIntent.getService(this, requestId, start, 0);
						if (onFinish != null) {
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY set to true.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, onFinish);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY_INTENT", onFinish);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
                        getEventName();
                        getActivityTitleForAnalytics();

                    }
				}
				break;
			}

			// queue a download
			case 12: {
				// Queues a download without autoplay and returns true at once when handled.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.url);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}

			// cancel a download
			case 13: {
				// Cancel needs the bound cache service; without it, the event falls through to the
				// final return.
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
				}
				break;
			}

			// delete a downloaded file
			case 19: {
				// Delete works whether or not the cache service is bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
							return true;
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app406940.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406940.extra.FROM_URI", audioItem.url);
							startService(intent);
							return true;
						}
					}
				}
				break;
			}
			case CTX_REMOVE_FROM_PLAYLIST: {
                boolean shouldRemove = false;
                if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the row the service is on, playback stops first. The row then has its
					// cached size set to 0 when the cache is bound, and the list is redrawn.
					if (isCurrentPlaylist && playlist.isCurrentIndex(menuId)) {
						shouldRemove = true;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUrl(menuId), 0);
						}
					} else if (cacheService != null) {
						shouldRemove = true;
						cacheService.setItemSize(playlist.getItemUrl(menuId), 0);
					}
                }
                if (shouldRemove) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}



	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the static ParentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	/**
	 * For the progress dialog, starts the info fetch that suits the item. For the info dialog,
	 * fills each section from the track-info fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_PROGRESS_ID: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams fetch stream status unless their URL equals lastBadHtml, in
					// which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							trackInfoItem = item;
							StreamStatusTask streamTask = new StreamStatusTask(new Radio187501ResultListener(this, item));
							infoTask = streamTask;
							streamTask.execute(item.url);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;

						InfoCallback listener = new Radio187501InfoCallback(this, item);

						// Bundled assets are read through a file descriptor; other items fetch
						// their info from the URL.
						if (item.isLocalAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String url = item.url;
								String playlistResName = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder joined with the URL, so
								// folder f and URL a.mp3 give f/a.mp3. No folder leaves the URL as
								// it is.
								if ((playlistResName == null) || "".equals(playlistResName)) {
									url = item.url;
								} else {
									url = playlistResName + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler == null) {
									return;
								}
								handler.post(new Radio187501ShowInfoRunnable(this, item));
							}

						} else {
							StreamInfoTask urlTask = new StreamInfoTask(listener);
							infoTask = urlTask;
							urlTask.execute(item.url);
						}
					}

				} else {
					// With no item to fetch, Radio187501ErrorRunnable is posted instead.
					if (handler == null) {
						return;
					}
					handler.post(new Radio187501ErrorRunnable(this));
				}
				break;
			}
			case DIALOG_TRACK_INFO_ID: {

				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String text;
						// An empty title shows the no-title string.
						if (trackTitle != null && trackTitle.length() > 0) {
							text = trackTitle;
                        } else {
							text = getString(R.string.track_has_no_title);
                        }

								titleTextView.setText(text);
								}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, status and description each show their heading, divider
					// and text only when the value is non-empty, and hide all three otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
                        }
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
                        }
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
                        }
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
                        }
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
                        }
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
                        }
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
                        }
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
                        }
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
                        }
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
                        }
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
                        }
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
                        }
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
                        }
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
                        }
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
                        }
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
                        }
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
                        }
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
                        }
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it applies after the new text is laid out.
							// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
							// recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
                        }
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
                        }
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			default: {
				break;
			}
		}

	}

	/**
	 * False for null or for the URL recorded in lastBadHtml.
	 */
	boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Entries that set result are consumed here. The others, including both shuffle entries, also
	 * go to super, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean result = false;

		switch (id) {

			// Always answers with the no-current-track toast.
			case MENU_GOTO_CURRENT_TRACK_ID: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// Share text prefers the service's now-playing text, skipped when it is the no-track
			// string, plus the current item's URL when shareable. Without a current service track,
			// our playlist's current item is used. Failing both, a line naming the app is sent.
			case MENU_SHARE_ID: {

				String message = "";
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.shouldShareUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.url;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem item2 = playlist.getCurrentItem();
							message = buildNowPlayingText(item2);
						}
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppDefaults.getAppName(this, themeAccent));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			}

			// Saves the list position first, then rebuilds the playlist from resources.
			case MENU_REFRESH_ID: {
				savePreferences();
				loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
				break;
			}

			case MENU_STOP_ID: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case MENU_SHUFFLE_OFF_ID: {
				setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}
			case MENU_SHUFFLE_ON_ID: {
				setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}
			case MENU_REPEAT_OFF_ID: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case MENU_REPEAT_ALL_ID: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case MENU_REPEAT_ONE_ID: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}


		}
		if (!result) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the background, an expandable playlist is rebuilt from resources if the
	 * manager reports EXPANDED. It is reloaded from the file with the usual max age if SAVED.
	 * Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio187501_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(EXPANDED_PLAYLIST_TTL);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels a running info fetch, stops the blinker and drops the service reference before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy() {




		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}


}
