/*
 * Runs the same Robolectric checks against every station screen. Each check is a Job that
 * forEachStation runs once per station, each time with a fresh AppRun opened from the launcher and
 * closed afterwards. The job also gets the first row's title, description and URL, looked up from
 * the station data. The trackInfo helper drives a row's context menu, then polls the main looper
 * until the info dialog or a toast appears, and reads the dialog's fields in a fixed order.
 * Radio187499 is kept first in STATIONS so that TRACK_INFO_STATIONS can drop it by index.
 */
package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

// The jobs every station screen shares, run from the launcher for each station in STATIONS.
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * Order matters: TRACK_INFO_STATIONS takes subList(1, size), so whichever class is at index 0
     * is left out of the track-info tests, and that must stay Radio187499.
     */
    static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio187499.class,
            Radio77646.class,
            Radio77648.class,
            Radio77649.class,
            Radio77590.class,
            Radio77643.class,
            Radio77644.class,
            Radio77658.class,
            Radio77659.class,
            Radio77668.class,
            Radio77672.class,
            Radio247996.class,
            Radio247997.class,
            Radio254427.class,
            Radio254428.class,
            Radio254429.class,
            Radio254430.class,
            Radio187501.class,
            Radio212916.class,
            Radio212918.class,
            Radio77652.class,
            Radio77654.class,
            Radio77655.class);

    // Radio187499 reads file info and the status its own way; Radio187499Test takes its failure and asset paths.
    private static final List<Class<? extends Activity>> TRACK_INFO_STATIONS = STATIONS.subList(1, STATIONS.size());

    /**
     * Declared to throw Exception so a job can sleep, poll and call station-data lookups without
     * wrapping checked exceptions.
     */
    interface Job {
        void run(AppRun run, Activity screen, String[] firstRow) throws Exception;
    }

    // Opens each station from the launcher and runs the job on it; firstRow is the title,
    // description and URL the station data gives its first row (a playlist file's first stream).
    private static void forEachStation(Job job) throws Exception {
        // Runs the job on all stations, Radio187499 included.
        forEachStation(STATIONS, job);
    }

    /**
     * Stations are run one after another, and the loop stops at the first station whose job fails.
     */
    private static void forEachStation(List<Class<? extends Activity>> stations, Job job) throws Exception {
        for (Class<? extends Activity> station : stations) {
            String name = station.getSimpleName();
            // The first entry of the station's track files is the URL expected for the first row.
            String url = AppRun.stationData("_track_files").get(name).get(0);
            // A playlist file is expanded into streams, so its first row is BASE plus the first of
            // STREAMS rather than the file's own URL.
            if (AppRun.stationData("_track_types").get(name).get(0).equals("playlist")) {
                url = AppRun.BASE + AppRun.STREAMS[0];
            }
            // try-with-resources closes the AppRun even when the job throws, so fake pages and
            // services do not carry over to the next station.
            try (AppRun run = new AppRun()) {
                job.run(run, run.openStation(station), new String[] {AppRun.stationData("_track_titles").get(name)
                        .get(0), AppRun.stationData("_track_descriptions").get(name).get(0), url});
            } catch (Throwable e) {
                // Any Throwable, assertion failures included, is rethrown with the station's
                // simple name as the message, so the report says which station broke.
                throw new AssertionError(name, e);
            }
        }
    }

    // The rows the station data gives: a playlist file's streams, or the track itself.
    private static int rows(String station) throws Exception {
        // Each playlist entry counts as every stream in STREAMS, and any other type counts as one
        // row; for example, types playlist then asset with three streams give 4 rows.
        int rows = 0;
        for (String type : AppRun.stationData("_track_types").get(station)) {
            rows += type.equals("playlist") ? AppRun.STREAMS.length : 1;
        }
        return rows;
    }

    /**
     * Casts to TextView, so the id must name a text view in the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherListsEachStationAndATapOpensItWithItsTitleAndRows() throws Exception {
        // The station's title must be among the launcher list's items and must also show as the
        // screen's toolbar title.
        forEachStation((run, screen, first) -> {
            String title = run.title(screen.getClass());
            List<Object> listed = new ArrayList<>();
            ListView list = (ListView) run.launcher.get().findViewById(R.id.stations);
            // Copies the adapter's items into a list so that contains can be used on them.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                listed.add(list.getAdapter().getItem(i));
            }
            assertTrue(listed.contains(title));
            assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            // The manager found no saved playlist, so it made it from the station data.
            assertEquals(rows(screen.getClass().getSimpleName()),
                    ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            // The first row shows the title and description from the station data, or from the
            // first stream for a playlist.
            assertEquals(first[0], text(run.row(0), R.id.row_title));
            assertEquals(first[1], text(run.row(0), R.id.row_description));
        });
    }

    @Test
    public void tappingARowPlaysItThroughTheService() throws Exception {
        forEachStation((run, screen, first) -> {
            // runServices lets the audio service handle the click before the player state is
            // checked.
            run.row(0).performClick();
            run.runServices();
            assertTrue(run.audio.get().isPlaying());
            assertEquals(0, run.audio.get().getPlaylist().getCurrentIndex());
        });
    }

    // Picks "Track info" on the row and waits for the info dialog or a toast. Gives the dialog's
    // title, artist, album, year, description and status (null where hidden) and closes it, so the
    // next pick prepares a fresh one (Robolectric's activity keeps no managed dialogs); null for a toast.
    private static List<String> trackInfo(AppRun run, Activity screen, int position) throws Exception {
        // Clears earlier dialogs and toasts so that one left over from a previous pick is not
        // taken as this pick's result.
        ShadowDialog.reset();
        ShadowToast.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(position).createContextMenu(menu);
        // The menu item is matched by its visible title; if none matches, nothing is selected and
        // the wait below ends with null.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        // Polls up to 500 times, sleeping 10 ms and idling the looper each time, which gives about
        // five seconds for the info to arrive.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        // A toast, or no dialog at all after the wait, gives null.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return null;
        }
        List<String> info = new ArrayList<>();
        // The order of these ids fixes the list indexes: 0 title, 1 artist, 2 album, 3 year, 4
        // description, 5 status.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.description_text, R.id.shoutcast_text}) {
            View view = ShadowDialog.getLatestDialog().findViewById(id);
            info.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
        }
        // Dismissing and removing dialog 2, the id the loaded-info path shows, makes the next pick
        // build the dialog again.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void trackInfoOnALiveRowShowsTheStreamStatus() throws Exception {
        forEachStation((run, screen, first) -> {
            // The expected text is joined with the platform line separator, so that is used here
            // too.
            String nl = System.getProperty("line.separator");
            List<String> info = trackInfo(run, screen, 0);
            // For a live row, the title field is the row title, a blank line, then the now-playing
            // text "Band - Song".
            assertEquals(first[0] + nl + nl + "Band - Song", info.get(0));
            // Index 5 holds the stream status lines, each on its own line.
            assertEquals("Status: online" + nl + "Listeners: 4 (7 unique)" + nl + "Peak listeners: 12" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", info.get(5));
        });
    }

    @Test
    public void withoutAStatusPageTrackInfoShowsTheTitleAloneAndTheStreamIsNotAskedAgain() throws Exception {
        forEachStation(TRACK_INFO_STATIONS, (run, screen, first) -> {
            // Removes the status page from the fake server, keeping it so it can be put back.
            String page = run.pages.remove("/7.html");
            // The second round runs after the page is restored and must give the same title-only
            // result.
            for (int i = 0; i < 2; i++) {
                List<String> info = trackInfo(run, screen, 0);
                // Only the title is shown; artist, album and year are hidden and so read as null.
                assertEquals(Arrays.asList(first[0], null, null, null), info.subList(0, 4));
                assertNull(info.get(5));
                // The page is back, but the stream's URL is remembered as bad and not asked again.
                run.pages.put("/7.html", page);
            }
            // With no track pending, as after a restore, the wait dialog gives way to one message.
            ShadowToast.reset();
            screen.showDialog(3);
            AppRun.idle();
            // Exactly one toast is expected for this restore case.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackInfoOnFilesShowsTheirTagsAndAMissingAssetFallsBackToItsTitle() throws Exception {
        // The shadow metadata is registered once, before any station opens, and applies to every
        // AppRun that reads this URL.
        String song = AppRun.BASE + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        forEachStation(TRACK_INFO_STATIONS, (run, screen, first) -> {
            // Four rows: a remote file with tags, a bundled asset, and two missing assets, the
            // last with an empty description.
            String[] urls = {song, "silence.wav", "missing.wav", "gone.wav"};
            String[] descriptions = {"File", "Silence", "No file", ""};
            run.loadPlaylist(urls, new String[] {"Song", "Quiet", "Gone", "Lost"}, descriptions,
                    new String[] {"remote", "asset", "asset", "asset"});
            // The tagged remote file shows its artist, album and year; no row shows a status.
            assertEquals(Arrays.asList("Song", "Band", "Album", "2001", descriptions[0], null), trackInfo(run, screen, 0));
            // The asset has no tags, so only its title and description are shown.
            assertEquals(Arrays.asList("Quiet", null, null, null, descriptions[1], null), trackInfo(run, screen, 1));
            // Radio77646 describes a missing asset by its URL.
            String[] described = screen instanceof Radio77646 ? urls : descriptions;
            if (screen instanceof Radio77659) {
                // Radio77659 reports a missing asset with the failure toast.
                assertNull(trackInfo(run, screen, 2));
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(Arrays.asList("Gone", null, null, null, described[2], null), trackInfo(run, screen, 2));
                // An empty description is hidden.
                assertEquals(Arrays.asList("Lost", null, null, null, described[3].isEmpty() ? null : described[3], null),
                        trackInfo(run, screen, 3));
            }
        });
    }

    @Test
    public void shareFromTheOptionsMenuSendsTheTrack() throws Exception {
        forEachStation((run, screen, first) -> {
            // Clicking share must start an activity whose intent is ACTION_SEND and whose text
            // contains the first row's URL.
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first[2]));
        });
    }

    @Test
    public void thePausedTimeBlinksAndThePlayingTimeStays() throws Exception {
        forEachStation((run, screen, first) -> {
            // The current-time view is sampled at fixed points in looper time to see whether it
            // blinks.
            View time = screen.findViewById(R.id.time_current);
            run.row(0).performClick();
            run.runServices();
            screen.findViewById(R.id.pause).performClick();
            run.runServices();
            // After the pause, two samples taken 500 ms apart must differ in visibility.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            int paused = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(paused != time.getVisibility());
            screen.findViewById(R.id.play).performClick();
            run.runServices();
            // Once playing again, three samples 500 ms apart must all be visible.
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(View.VISIBLE, time.getVisibility());
            }
        });
    }

    @Test
    public void refreshExpandsThePlaylistFileAgain() throws Exception {
        // Covers a .pls and an .m3u playlist file, picking the station that owns each one.
        for (String file : new String[] {"/Radio187501/playlist.pls", "/Radio247997/playlist.m3u"}) {
            try (AppRun run = new AppRun()) {
                Class<? extends Activity> station = file.contains("187501") ? Radio187501.class : Radio247997.class;
                Activity screen = run.openStation(station);
                // The served file is replaced by three entries with /live2 repeated, so the
                // duplicate must survive as its own row.
                run.pages.put(file, file.endsWith(".pls")
                        ? "[playlist]\nFile1=/live2\nFile2=/live1\nFile3=/live2\nNumberOfEntries=3\n"
                        : "/live2\n/live1\n/live2\n");
                // Shuffle and repeat are set before the refresh so the test can check that they
                // survive it.
                shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
                shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
                // The menu item is fetched before the click so its action view can be checked
                // while the refresh is in flight.
                MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
                shadowOf(screen).clickMenuItem(R.id.refresh);
                // The item spins until the manager has answered.
                assertNotNull(file, refresh.getActionView());
                run.runServices();
                // runServices lets the manager answer, after which the spinner view must be gone.
                assertNull(file, refresh.getActionView());
                assertEquals(file, 3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
                // Item 0 must be /live2, the first entry of the new file.
                assertEquals(file, AppRun.BASE + "/live2", run.audio.get().getPlaylist().getItemUrl(0));
                // The listener's shuffle and repeat choices carry over to the expanded list.
                assertEquals(file, Playlist.PlaylistOrder.SHUFFLE, run.audio.get().getPlaylist().playlistOrder);
                assertEquals(file, Playlist.RepeatMode.ALL_TRACKS, run.audio.get().getPlaylist().repeatMode);
            }
        }
    }

    @Test
    public void theAssetRowOfRadio254427ShowsItsTitleAndDescription() throws Exception {
        try (AppRun run = new AppRun()) {
            Activity screen = run.openStation(Radio254427.class);
            // Row 1 is the station's bundled asset; only its title and description show, with no
            // tags and no status.
            assertEquals(Arrays.asList("Station jingle", null, null, null, "Bundled track", null), trackInfo(run, screen, 1));
        }
    }
}
