/*
 * A foreground playback service that owns a single MediaPlayer, driven on the main thread by
 * started intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by screens that bind and call its public
 * methods. A PLAY for a playlist it does not hold sends the caller's load intent and parks the
 * request until the manager's onPlaylistLoaded hook delivers a list with that id. Every state
 * change goes through setState, which copies it onto the playlist, broadcasts it and raises or
 * drops the foreground notification. At the end of a track the playlist advances by its own rules,
 * and a player error stops playback and broadcasts a message.
 */
package net.mivorio.dev260045.app406940;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. It plays the current item of the playlist the screens hand over with
 * Android's MediaPlayer (an asset under the playlist's folder, or the item's URL streamed), takes
 * its commands as started intents, reports by local broadcasts, and shows a notification while it
 * has a track. The playlist managers tell it through the static hooks when a playlist is loaded or
 * expanded.
 */
public class AudioService extends Service {

    /** Player state, copied onto the playlist the service plays. */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406940.audio.action.";
    /**
     * These action strings are also given to the screens through the getters, so the screens and
     * the notification buttons send identical intents.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406940.extra.";
    /**
     * Extra keys shared with the screens and the playlist managers; both ends must use exactly
     * these strings.
     */
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app406940.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Not R.id.audio_download_notification: AudioCacheService shows that one at the same time. */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The player notification's channel, created on Android O and later inside buildNotification.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The running service, for the static hooks; set and cleared on the main thread. */
    private static volatile AudioService instance;

    /** Written by the screens before every command; echoed in STATE_CHANGED. */
    public int playerType;

    // The getters are also called from the screens' AsyncTasks, so these are volatile.
    private volatile Playlist playlist;
    /**
     * Starts as Stopped, so a new service reports no track and ends when its last client unbinds.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    /**
     * Off by default: handing over a playlist does not start it.
     */
    private boolean autoPlay;

    /**
     * Null whenever no track is loaded; a new player is made for every track.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private String waitingPlaylistId;
    /**
     * Meaningful only while waitingPlaylistId is not null.
     */
    private int waitingTrackIndex;
    /**
     * Registered only when the PLAY supplied a manager prefix; stopWaiting unregisters it.
     */
    private BroadcastReceiver waitingReceiver;

    /**
     * A playlist manager has loaded a playlist. If a PLAY waits for the playlist with its id, the
     * service takes it over and plays the awaited track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The static field is read once, so onDestroy clearing it cannot turn it null partway
        // through the check.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Called on the manager's worker thread: the player is only touched on the main one.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads of other ids, and any load while no PLAY waits, are ignored; the check
                    // runs on the main thread, where waitingPlaylistId is also written.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.waitingPlaylistId)) {
                        int index = service.waitingTrackIndex;
                        // The wait is cleared and the failure receiver unregistered before
                        // playing, so a later ERROR from the manager cannot cancel this track.
                        service.stopWaiting();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * The manager hands over the playlist as it was before expansion. If the service holds that
     * list without playing it, it lets it go: the screen hands over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist unexpanded) {
        final AudioService service = instance;
        if (service != null && unexpanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The comparison is by identity: an equal but different list object is kept,
                    // and so is a list that is playing or paused.
                    if (service.playlist == unexpanded && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so static hooks called from worker threads do their work on the
        // thread that owns the player.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, after the handler exists, because the hooks use service.handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With nothing playing, the service ends when a client unbinds; returning false means
        // onRebind is never called.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without a player type keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service waits only when the caller can load the playlist and it holds a
            // different list or none; e.g. holding "A", a PLAY for "B" with a load intent waits,
            // while a PLAY for "A" plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf leaves the service alive while clients are still bound.
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // At the end of the list the next button does nothing unless the repeat mode wraps.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                // The player is released first, so play restarts instead of resuming; in a
                // one-track list that wraps to the same index, a paused player would otherwise
                // just continue.
                releasePlayer();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous() is not checked: the track at the current index always
                // restarts, even when the index did not move.
                playlist.previous();
                releasePlayer();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed process does not recreate the service to replay old commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering the waiting receiver here keeps the broadcast manager from holding on to a
        // destroyed service.
        stopWaiting();
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * The action getters let screens build intents with the very strings onStartCommand matches.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The very playlist object handed over last, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist over without stopping or restarting the track being played. */
    public void setPlaylist(Playlist playlist) {
        // The player is not touched, so a playing track continues even when it is missing from the
        // new list; NEXT and PREVIOUS then use the new list's index.
        this.playlist = playlist;
        // Example: with autoPlay on, the state Stopped and index 2 of a 5-item list, handing the
        // list over plays item 2.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    /** Whether handing over a playlist starts its current track when nothing plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            // Written straight into the playlist; with no playlist the mode is dropped rather than
            // remembered.
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist p = playlist;
        // SEQUENTIAL is reported when there is no playlist.
        return p != null ? p.playlistOrder : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Preparing counts as playing: the screens show their controls as playing then. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is in the player: preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        // currentItem stays set after a stop, so the state has to be checked as well.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The current track comes from the network rather than from the assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The item last given to the player, or null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track, or "" before the first one. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the current track, or -1 when no position is known. */
    public int getCurrentPosition() {
        MediaPlayer mp = player;
        // While preparing or stopped there is no usable position, so -1 comes back instead of
        // asking the player.
        if (mp == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        return mp.getCurrentPosition();
    }

    /** Stops and releases the player; the playlist and its current index stay. */
    public void stopPlayback() {
        // The player goes first, so getCurrentPosition already returns -1 when receivers react to
        // Stopped.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void play(int index) {
        Playlist p = playlist;
        if (p == null || !p.isValidIndex(index)) {
            // With no list or an invalid index, only ERROR is broadcast; the current state and
            // player stay as they are.
            broadcastError(getString(R.string.audio_service_nothing_to_play));
            return;
        }
        if (state == PlaybackState.Paused && player != null && index == p.getCurrentIndex()) {
            // The play button sends the current index: a paused track resumes.
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        currentItem = item;
        // Every type except ASSET, LIVE and PLAYLIST included, is streamed from its url.
        streaming = !item.isLocalAsset();
        nowPlayingText = item.title;
        // The now-playing text is read by the screens on Preparing, so it goes first.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (streaming) {
                player.setDataSource(item.url);
            } else {
                // An asset url is relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3", and with no folder just "a.mp3".
                String path = p.folder == null || p.folder.isEmpty() ? item.url : p.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns, since the player keeps
                // its own reference to the file.
                afd.close();
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // The state becomes Preparing before prepareAsync, so isPlaying is already true while
        // buffering; onPrepared starts the track.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // A pause while preparing is ignored: only a playing player can pause.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(PlaybackState.Playing);
            // Position 0 tells the screens to reset their progress to the start.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    };

    /** At the end of a track the playlist advances by its repeat mode and order. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Playlist p = playlist;
            // AUTOMATIC lets the playlist's repeat mode decide; when it does not advance, playback
            // stops and the index stays.
            if (p != null && p.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                releasePlayer();
                play(p.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    /** The player could not play the current item: stop, then say so. */
    private void fail() {
        stopPlayback();
        // play set nowPlayingText to the failing item's title, so the message names that track.
        broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Copied onto the playlist object, so screens that read the playlist see the same
            // state.
            p.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification; every other state posts it again with the
            // current icon and buttons.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the playlist manager to load the playlist; onPlaylistLoaded then plays the track, and
     * the manager's PLAYLIST_NOT_LOADED or ERROR drops the request.
     */
    private void waitForPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // A newer PLAY replaces any pending one and drops its receiver.
        stopWaiting();
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        // Without a manager prefix no failure is heard, and the request stays until a matching
        // load, another PLAY or onDestroy.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            waitingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    broadcastError(getString(R.string.audio_service_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(waitingReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            broadcastError(getString(R.string.audio_service_playlist_not_loaded));
        }
    }

    private void stopWaiting() {
        waitingPlaylistId = null;
        if (waitingReceiver != null) {
            broadcastManager.unregisterReceiver(waitingReceiver);
            waitingReceiver = null;
        }
    }

    /** Its controls send the service's own actions; tapping it reopens the playlist's screen. */
    private Notification buildNotification() {
        // Creating a channel with an existing id does not add a second one, so this can run on
        // every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // When paused, the icon, the middle button and the ongoing flag all flip, so the
        // notification can then be swiped away.
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(!paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous), command(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_service_play : R.string.audio_service_pause),
                        command(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next), command(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), command(ACTION_STOP));
        Playlist p = playlist;
        if (p != null && p.playlistId != null) {
            // The playlist id is the class name of the screen that owns it.
            Intent open = new Intent().setClassName(this, p.playlistId);
            open.putExtra("fromNotification", true);
            // SINGLE_TOP with CLEAR_TOP brings back an open screen instead of stacking a new copy
            // on top.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The fixed request code with FLAG_UPDATE_CURRENT keeps one content intent, whose
            // target follows the latest playlist.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent command(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        if (ACTION_PLAY.equals(action)) {
            // The notification's play button sends the current index, which play treats as a
            // resume when paused; with no playlist it sends 0.
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        }
        // The action's hash as request code gives one PendingIntent per action, so the buttons do
        // not replace each other, and FLAG_UPDATE_CURRENT refreshes the PLAY index.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
