/*
 * Drives the Radio187499 screen through AppRun: open starts a fresh run and station for each test,
 * and close ends it. The tests click rows, controls, options items and context items, then check
 * the playback service, the on-screen controls, sent share intents and the info dialog. Most
 * actions are followed by run.runServices() before the service or screen state is asserted. Views
 * are always looked up through run.station.get(), so lookups still reach the live activity after
 * recreate. Info dialogs are read from ShadowDialog's latest dialog and must be closed with
 * closeInfo before the next pick.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The station screen's jobs, run from the launcher.
@RunWith(RobolectricTestRunner.class)
public class Radio187499Test {
    /**
     * Shared by the helpers and tests; built anew in open and closed in close, so no state carries
     * from one test to the next.
     */
    private AppRun run;
    /**
     * The instance first opened; it is used only as a Context for strings, preferences and the
     * broadcast manager, never for views, since recreate replaces the live activity.
     */
    private Radio187499 station;

    @Before
    public void open() throws Exception {
        run = new AppRun();
        // Every test starts from this freshly opened station with the playlist already shown.
        station = run.openStation(Radio187499.class);
    }

    @After
    public void close() {
        run.close();
    }

    private View view(int id) {
        // Goes through run.station.get() rather than the station field, so after
        // run.station.recreate() the lookup hits the new activity's views.
        return run.station.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void menu(int id) {
        // Robolectric clicks the options item directly, with no menu open; the services are run
        // afterwards so the screen's request has reached the service before the test asserts.
        shadowOf(run.station.get()).clickMenuItem(id);
        run.runServices();
    }

    // The dialog shown as the context item was picked.
    private Dialog shownAtPick;

    // Long-presses the row and picks the context item of the group.
    private boolean contextItem(int position, int group) {
        // A fresh ContextMenuBuilder is filled by the row's own createContextMenu, so only items
        // the row offers in its current state can be found.
        ContextMenuBuilder menu = new ContextMenuBuilder(run.station.get());
        run.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item of the group is picked; false means the row did not offer that
            // group, which tests use to prove an item is hidden.
            if (item.getGroupId() == group) {
                run.station.get().onContextItemSelected(item);
                // Captured before runServices, which can replace the latest dialog, so a test can
                // see what appeared at the instant of the pick.
                shownAtPick = ShadowDialog.getLatestDialog();
                run.runServices();
                return true;
            }
        }
        return false;
    }

    private void waitForDialog(Class<?> type) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, so it gives up after about 5 seconds without
        // failing; the following assertions then report the missing dialog.
        for (int i = 0; i < 500 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(10);
            // Idling between sleeps lets work posted from background threads reach the dialog.
            AppRun.idle();
        }
    }

    // The shown track-info dialog's text of the view, or null when that section is hidden.
    private static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A section that is not VISIBLE counts as absent, so callers can assertNull on hidden
        // parts.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // Closes the info dialog. Robolectric's activity prepares a managed dialog only when it makes
    // it, so the test drops it too, as a fresh one is then prepared on the next show.
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Without this, the next showDialog would reuse the old dialog and show stale text.
        run.station.get().removeDialog(2);
    }

    private Intent sent() {
        // Takes the next started activity off Robolectric's queue, so each call consumes exactly
        // one share.
        Intent share = shadowOf(run.station.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        // Row 1 is the second row, so the assertions below check that the service's current index
        // follows the tapped row, not the first one.
        run.row(1).performClick();
        run.runServices();
        AudioService service = run.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));

        // The time follows the service's position, read every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3000 ms the counter shows 0:02 or 0:03 depending on where the one-second ticks
        // fall, so the regex accepts both.
        assertTrue(text(R.id.time_current).matches("0:0[23]"));

        view(R.id.pause).performClick();
        run.runServices();
        assertTrue(service.isPaused());
        // While paused, play is visible again, so the controls swap back as the service state
        // changes.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Paused, the time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 600 ms and then 500 more always straddle one blink, so the visibility read before and
        // after must differ.
        assertTrue(first != view(R.id.time_current).getVisibility());

        view(R.id.play).performClick();
        run.runServices();
        assertTrue(service.isPlaying());
        view(R.id.stop).performClick();
        run.runServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stop resets the counter to 0:00 and leaves it visible even though it was blinking while
        // paused.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void pauseAndStopWorkFromTheMenus() {
        // Before anything plays, the first row offers no pause item, so no item is picked.
        assertFalse(contextItem(0, PlaylistAdapter.GROUP_PAUSE));
        assertTrue(contextItem(0, PlaylistAdapter.GROUP_PLAY));
        AudioService service = run.audio.get();
        assertTrue(service.isPlaying());
        // Pause and stop are offered on the playing row only.
        assertFalse(contextItem(1, PlaylistAdapter.GROUP_PAUSE));
        // The row that is playing now offers pause; row 1 above, which is not playing, does not.
        assertTrue(contextItem(0, PlaylistAdapter.GROUP_PAUSE));
        assertTrue(service.isPaused());
        assertTrue(contextItem(0, PlaylistAdapter.GROUP_STOP));
        assertTrue(service.isStopped());

        // Playback restarts from the context menu, so the stop below tests the options-menu path
        // on its own.
        contextItem(0, PlaylistAdapter.GROUP_PLAY);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheOptionsMenuTakeEffect() {
        Playlist playlist = run.audio.get().getPlaylist();
        // Each options item is checked against the playlist's public fields, read from the
        // service's live playlist.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, playlist.playlistOrder);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, playlist.playlistOrder);
        // The modes are remembered.
        assertEquals("SEQUENTIAL", station.getSharedPreferences("net.mivorio.dev260045.app406940.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void goToCurrentTrackShareAndRefresh() {
        // With nothing played yet there is no current track, so the screen answers with a toast
        // only.
        menu(R.id.goto_current_track);
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Nothing plays: the playlist's current track; playing: the service's now-playing text.
        menu(R.id.share);
        // With nothing playing, the text is the fixed title plus the playlist's current track URL,
        // which is /live1 for the first row.
        assertEquals("Listening to Radio 187499 " + AppRun.BASE + "/live1", sent().getStringExtra(Intent.EXTRA_TEXT));
        // After row 1, which is /live2, plays, the text switches to the service's now-playing text
        // through the listening_to format string.
        run.row(1).performClick();
        run.runServices();
        menu(R.id.share);
        assertEquals(station.getString(R.string.listening_to, run.audio.get().getNowPlayingText()) + " "
                + AppRun.BASE + "/live2", sent().getStringExtra(Intent.EXTRA_TEXT));

        // Refresh expands the playlist again: its item spins until the manager has answered.
        run.pages.put("/Radio187499/playlist.m3u", "/live2\n/live1\n/live2\n");
        // The item is taken from the toolbar's menu so its action view can be checked before and
        // after the refresh.
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(run.station.get()).clickMenuItem(R.id.refresh);
        // Checked before runServices: the action view is set as soon as the item is clicked and is
        // cleared only once the answer has been handled.
        assertNotNull(refresh.getActionView());
        run.runServices();
        assertNull(refresh.getActionView());
        // The new file lists three entries, including /live2 twice, so both the service's playlist
        // and the adapter must have grown to 3.
        assertEquals(3, run.audio.get().getPlaylist().size());
        assertEquals(3, ((android.support.v7.widget.RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndSurvivesRotation() throws Exception {
        // This pick shows a ProgressDialog first, as shownAtPick proves, and the AlertDialog
        // holding the details replaces it later.
        assertTrue(contextItem(0, 6));
        assertTrue(shownAtPick instanceof ProgressDialog);
        // The details come from the stream's status page, so the test waits for the AlertDialog
        // rather than asserting at once.
        waitForDialog(AlertDialog.class);
        // The dialog's text joins its lines with the platform line separator, so the expected
        // strings are built from it.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio 187499" + nl + nl + "Band - Song", info(R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 4 (7 unique)" + nl + "Peak listeners: 12" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertEquals("Live stream", info(R.id.description_text));
        // A live stream has no artist section, so that view is hidden.
        assertNull(info(R.id.artist_text));

        // The track title is set by playing first, so the check after recreation proves the new
        // activity restores it from the service.
        run.row(0).performClick();
        run.runServices();
        String status = text(R.id.track_title);
        // After this call run.station.get() returns the new activity, which is why view and info
        // never hold an old reference.
        run.station.recreate();
        run.runServices();
        assertEquals(status, text(R.id.track_title));
        // Android shows the managed dialog again after recreation; Robolectric's activity keeps no
        // managed dialogs, so the test does what the framework does.
        run.station.get().showDialog(2);
        // The recreated dialog must show the same text, so the details survive the activity being
        // rebuilt.
        assertEquals("Radio 187499" + nl + nl + "Band - Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void trackInfoFallsBackToTheTitleWithoutAStatusPageAndForAnAsset() throws Exception {
        // With no status page the dialog shows the title alone and the status section is hidden.
        run.pages.remove("/7.html");
        contextItem(1, 6);
        waitForDialog(AlertDialog.class);
        assertEquals("Radio 187499", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        closeInfo();

        // A playlist with an asset, as a load by the manager delivers it.
        Playlist assets = new Playlist.PlaylistExpander(Radio187499.class.getName(),
                "Radio254427/radio_playlist_406940_260045_254427")
                .expand(new String[] {"silence.wav", "missing.wav"}, new String[] {"Quiet", "Gone"},
                        new String[] {"Silence", ""}, new String[] {"asset", "asset"}).build();
        // The playlist is set on the manager and then announced by broadcast, the same way a real
        // load delivers it, so the screen reloads its rows.
        Radio187499_PlaylistManager.setCurrentPlaylist(assets);
        android.support.v4.content.LocalBroadcastManager.getInstance(station).sendBroadcast(new Intent(
                "net.mivorio.dev260045.app406940.Radio187499.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Runs the broadcast and any service work before row 0 of the new list is picked.
        run.runServices();
        // Row 0 is silence.wav and row 1 is missing.wav; both asset rows fall back to the title
        // with no status section.
        for (int position = 0; position < 2; position++) {
            contextItem(position, 6);
            waitForDialog(AlertDialog.class);
            assertEquals(position == 0 ? "Quiet" : "Gone", info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));
            closeInfo();
        }
    }

    @Test
    public void shareFromTheContextMenuAndUpToTheLauncher() {
        // Picks group 4 on row 1, so the share text carries row 1's URL, /live2, even though
        // nothing plays.
        contextItem(1, 4);
        assertEquals("Listening to Radio 187499 " + AppRun.BASE + "/live2", sent().getStringExtra(Intent.EXTRA_TEXT));

        // The toolbar's home item goes up to the launcher instead of leaving by the back stack.
        shadowOf(run.station.get()).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(run.station.get()).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP is set so the launcher already in the task is reused rather than a second copy
        // being stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(run.station.get().isFinishing());
    }
}
