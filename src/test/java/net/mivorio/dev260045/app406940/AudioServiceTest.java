/*
 * Tests AudioService by calling its start command directly under Robolectric and recording what it
 * broadcasts. A local receiver turns each broadcast into a short token and adds it to a shared
 * list, which each test reads and then clears. setUp gives ShadowMediaPlayer media info for three
 * track URLs so they can be prepared, builds a three-item playlist and hands it to a freshly
 * created service. After each command, send() idles the main looper so that prepare callbacks and
 * broadcasts have run before anything is asserted. tearDown resets ShadowMediaPlayer's static
 * state so that registered media and exceptions do not carry into the next test.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each track appends its index to this base, giving "…/track0" to "…/track2". The URLs only
     * serve as ShadowMediaPlayer data-source keys, and no server runs in this class.
     */
    private static final String URL = "http://127.0.0.1:18765/track";
    /**
     * Used as the playlist id, and as the class name the first test expects the notification's
     * content intent to open.
     */
    private static final String OWNER = "net.mivorio.dev260045.app406940.Radio187499";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Records one token per broadcast. The state extra wins; otherwise an error message becomes
     * "ERROR " plus the text; otherwise the action is used with its prefix stripped. A track
     * change that carries neither extra is therefore recorded as "TRACK_CHANGED".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction().replace("net.mivorio.dev260045.app406940.broadcast.", "");
            String state = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.STATE");
            String error = intent.getStringExtra("net.mivorio.dev260045.app406940.extra.ERROR_MESSAGE");
            events.add(state != null ? state : error != null ? "ERROR " + error : action);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406940.broadcast.STATE_CHANGED");
        filter.addAction("net.mivorio.dev260045.app406940.broadcast.ERROR");
        filter.addAction("net.mivorio.dev260045.app406940.broadcast.TRACK_CHANGED");
        // A filter must list every category the intent carries, so this lets broadcasts sent with
        // the default category, such as the one built in the last test, still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        String[] urls = new String[3];
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            urls[i] = URL + i;
            titles[i] = "Track " + i;
            // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay.
            // Preparation therefore finishes on the next looper idle, and idling 1100 ms later
            // plays a track to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // All types are "remote", so expansion fetches nothing and the three URLs become the items
        // directly.
        playlist = new Playlist.PlaylistExpander(OWNER, null)
                .expand(urls, titles, titles, new String[] {"remote", "remote", "remote"}).build();
        // The service is only created here; commands are later delivered by calling onStartCommand
        // in send() rather than through the controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * A negative trackIndex sends the action with no index or player type extras, as pause, next,
     * previous and stop are sent here.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.mivorio.dev260045.app406940.extra.PLAYER_TYPE", 3);
        }
        service.onStartCommand(intent, 0, 1);
        // Without this idle, the Preparing and Playing broadcasts would still be queued and the
        // event string would be incomplete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins and then clears the list, so each call returns only the broadcasts received since the
     * previous call.
     */
    private String events() {
        String s = String.join(",", events);
        events.clear();
        return s;
    }

    @Test
    public void playPreparesAndStartsTheTrackAndShowsANotificationThatReopensTheStation() {
        send("net.mivorio.dev260045.app406940.audio.action.PLAY", 1);

        assertEquals("TRACK_CHANGED,Preparing,Playing", events());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        assertTrue(service.hasCurrentTrack());
        // No looper time has passed since playback started, so the position is still 0.
        assertEquals(0, service.getCurrentPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The saved intent is the one wrapped by the notification's PendingIntent, so this checks
        // what a tap on the notification would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(open.hasExtra("AutoPlayTrack"));
    }

    @Test
    public void pausePlayStopNextAndPreviousChangeStateAndTrack() {
        send(service.getPlayAction(), 0);
        // Discards the start-up events so the next assertion sees only the pause.
        events();

        send(service.getPauseAction(), -1);
        assertEquals("Paused", events());
        assertTrue(service.isPaused());

        // The play button sends the current index: the paused track resumes, not restarts.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", events());

        send(service.getNextAction(), -1);
        // From index 0, next goes to 1 and goes through the full prepare sequence again.
        assertEquals("TRACK_CHANGED,Preparing,Playing", events());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPreviousAction(), -1);
        assertEquals("TRACK_CHANGED,Preparing,Playing", events());
        assertEquals(0, playlist.getCurrentIndex());

        // Next while paused starts the next track rather than resuming the paused one.
        send(service.getPauseAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("Paused,TRACK_CHANGED,Preparing,Playing", events());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        events();

        send(service.getStopAction(), -1);
        assertEquals("Stopped", events());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        // Stopping clears the current track (position -1) but leaves the playlist index where it
        // was.
        assertEquals(0, playlist.getCurrentIndex());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theEndOfATrackAdvancesByRepeatMode() {
        send(service.getPlayAction(), 1);
        events();
        // 1100 ms is past the 1000 ms duration, so track 1 completes and the automatic advance
        // moves on to track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("TRACK_CHANGED,Preparing,Playing", events());

        // OFF: the last track ends and the service stops there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Stopped", events());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps to the first track; ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Track 2 is the last one; under ALL_TRACKS its completion wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        // The mode is changed while track 0 is playing, so its completion replays index 0 rather
        // than moving to 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("TRACK_CHANGED,Preparing,Playing", events());

        // Next at the end of the list moves on only when the repeat mode wraps.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        events();
        send(service.getNextAction(), -1);
        // With OFF, next at the last index broadcasts nothing and keeps the index at 2.
        assertEquals("", events());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableTracksStopWithAReadableError() {
        // setDataSource for track 2 now throws, so the service broadcasts Stopped and an error
        // that uses the track's title rather than its URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 2), new IOException("refused"));
        send(service.getPlayAction(), 2);
        assertEquals("TRACK_CHANGED,Stopped,ERROR Unable to play Track 2", events());

        // Index 7 is outside the three-item playlist, so no TRACK_CHANGED is sent, only the error.
        send(service.getPlayAction(), 7);
        assertEquals("ERROR Nothing to play", events());
        assertTrue(service.isStopped());
    }

    @Test
    public void theManagersHooksHandOverTheAwaitedPlaylistAndDropAnExpandedOne() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("Other", null)
                .expand(new String[] {URL + 0, URL + 1}, new String[] {"a", "b"}, new String[] {"a", "b"},
                        new String[] {"remote", "remote"}).build();
        // The intent the service is expected to start when the requested playlist is not its
        // current one.
        Intent load = Radio187499_PlaylistManager.createLoadIntent(context, "Radio187499_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("net.mivorio.dev260045.app406940.extra.TRACK_INDEX", 1)
                .putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", "Other")
                .putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio187499_PlaylistManager.getActionPrefix())
                .putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, 0));
        // The requested id "Other" differs from the current playlist's id, so the service starts
        // the load intent instead of playing, and no events are sent.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("", events());

        // A playlist with another id changes nothing; the awaited one is taken and its track played.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        // The id matches the one awaited, so this playlist replaces the current one and the
        // requested index 1 starts.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals("TRACK_CHANGED,Preparing,Playing", events());
        assertSame(other.getItem(1), service.getCurrentItem());

        // The list a manager has expanded is kept while it plays and let go once stopped.
        AudioService.onPlaylistExpanded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        // After the stop, the same expanded playlist is released and getPlaylist becomes null.
        service.stopPlayback();
        AudioService.onPlaylistExpanded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        events();

        // A manager that cannot load the awaited playlist ends the wait with an error.
        service.onStartCommand(play.putExtra("net.mivorio.dev260045.app406940.extra.PLAYLIST_ID", "Third"), 0, 2);
        // The manager's NOT_LOADED broadcast, named with the prefix the play intent carried, ends
        // the wait with an error event.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                Radio187499_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR The playlist could not be loaded", events());
    }
}
