package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The jobs every station screen shares, run from the launcher for each station in STATIONS.
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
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
            Radio187499.class,
            Radio77652.class,
            Radio77654.class,
            Radio77655.class);

    interface Job {
        void run(AppRun run, Activity screen, String[] firstRow) throws Exception;
    }

    // Opens each station from the launcher and runs the job on it; firstRow is the title,
    // description and URL the station data gives its first row (a playlist file's first stream).
    private static void forEachStation(Job job) throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            String name = station.getSimpleName();
            String url = AppRun.stationData("_track_files").get(name).get(0);
            if (AppRun.stationData("_track_types").get(name).get(0).equals("playlist")) {
                url = AppRun.BASE + AppRun.STREAMS[0];
            }
            try (AppRun run = new AppRun()) {
                job.run(run, run.openStation(station), new String[] {AppRun.stationData("_track_titles").get(name)
                        .get(0), AppRun.stationData("_track_descriptions").get(name).get(0), url});
            } catch (Throwable e) {
                throw new AssertionError(name, e);
            }
        }
    }

    // The rows the station data gives: a playlist file's streams, or the track itself.
    private static int rows(String station) throws Exception {
        int rows = 0;
        for (String type : AppRun.stationData("_track_types").get(station)) {
            rows += type.equals("playlist") ? AppRun.STREAMS.length : 1;
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherListsEachStationAndATapOpensItWithItsTitleAndRows() throws Exception {
        forEachStation((run, screen, first) -> {
            String title = run.title(screen.getClass());
            List<Object> listed = new ArrayList<>();
            ListView list = (ListView) run.launcher.get().findViewById(R.id.stations);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                listed.add(list.getAdapter().getItem(i));
            }
            assertTrue(listed.contains(title));
            assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            // The manager found no saved playlist, so it made it from the station data.
            assertEquals(rows(screen.getClass().getSimpleName()),
                    ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals(first[0], text(run.row(0), R.id.row_title));
            assertEquals(first[1], text(run.row(0), R.id.row_description));
        });
    }

    @Test
    public void tappingARowPlaysItThroughTheService() throws Exception {
        forEachStation((run, screen, first) -> {
            run.row(0).performClick();
            run.runServices();
            assertTrue(run.audio.get().isPlaying());
            assertEquals(0, run.audio.get().getPlaylist().getCurrentIndex());
        });
    }

    @Test
    public void trackInfoOnALiveRowShowsTheStreamStatus() throws Exception {
        forEachStation((run, screen, first) -> {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            run.row(0).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                    screen.onContextItemSelected(item);
                }
            }
            for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                Thread.sleep(10);
                AppRun.idle();
            }
            String nl = System.getProperty("line.separator");
            View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
            assertEquals(first[0] + nl + nl + "Band - Song", text(dialog, R.id.title_text));
            assertEquals("Status: online" + nl + "Listeners: 4 (7 unique)" + nl + "Peak listeners: 12" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
        });
    }

    @Test
    public void shareFromTheOptionsMenuSendsTheTrack() throws Exception {
        forEachStation((run, screen, first) -> {
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first[2]));
        });
    }
}
