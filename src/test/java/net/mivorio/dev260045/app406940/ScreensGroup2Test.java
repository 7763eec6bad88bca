package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Track-info paths of Radio247996, Radio247997 and Radio254427 that StationScreensTest does not
// drive (their joined helpers' failure and file paths), and Refresh of the expandable 247997.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup2Test {
    private static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio247996.class, Radio247997.class, Radio254427.class);

    // Long-presses the row, picks "Track info" and waits for the info dialog; its title, or null
    // when no info dialog opened.
    private static String trackInfo(AppRun run, int position) throws InterruptedException {
        Activity screen = run.station.get();
        ShadowDialog.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(position).createContextMenu(menu);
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
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? info(R.id.title_text) : null;
    }

    // The shown info dialog's text of the view, or null when that section is hidden.
    private static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void closeInfo(AppRun run) {
        ShadowDialog.getLatestDialog().dismiss();
        run.station.get().removeDialog(2);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                run.openStation(station);
                String title = ((TextView) run.row(0).findViewById(R.id.row_title)).getText().toString();
                run.pages.remove("/7.html");
                assertEquals(station.getSimpleName(), title, trackInfo(run, 0));
                assertNull(info(R.id.shoutcast_text));
                closeInfo(run);
                // The failed URL is remembered: the page is back, but the stream is not asked again.
                run.pages.put("/7.html", AppRun.STATUS_LINE);
                assertEquals(station.getSimpleName(), title, trackInfo(run, 0));
                assertNull(info(R.id.shoutcast_text));
            }
        }
    }

    @Test
    public void anAssetShowsItsTitleAndDescriptionAndAMissingOneFallsBackToThem() throws Exception {
        try (AppRun run = new AppRun()) {
            Radio254427 screen = run.openStation(Radio254427.class);
            assertEquals("Station jingle", trackInfo(run, 1));
            assertEquals("Bundled track", info(R.id.description_text));
            assertNull(info(R.id.shoutcast_text));
            assertNull(info(R.id.artist_text));
            closeInfo(run);

            // A playlist whose asset is missing, as a load by the manager delivers it.
            Radio254427_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Radio254427.class.getName(),
                    "Radio254427/radio_playlist_406940_260045_254427").expand(new String[] {"missing.wav"},
                    new String[] {"Gone"}, new String[] {"No file"}, new String[] {"asset"}).build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(
                    new Intent(Radio254427_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
            run.runServices();
            assertEquals("Gone", trackInfo(run, 0));
            assertEquals("No file", info(R.id.description_text));
        }
    }

    @Test
    public void refreshExpandsThePlaylistFileAgain() throws Exception {
        try (AppRun run = new AppRun()) {
            Radio247997 screen = run.openStation(Radio247997.class);
            run.pages.put("/Radio247997/playlist.m3u", "/live2\n/live1\n/live2\n");
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // The item spins until the manager has answered.
            assertNotNull(refresh.getActionView());
            run.runServices();
            assertNull(refresh.getActionView());
            assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }
}
