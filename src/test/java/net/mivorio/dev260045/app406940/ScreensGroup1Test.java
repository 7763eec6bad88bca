package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

// Radio187501, Radio212916 and Radio212918: the track-info paths StationScreensTest does not take
// (file tags, a missing asset, a failed status page, no pending item) and Refresh of the .pls station.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup1Test {
    private static final List<Class<? extends Activity>> STATIONS =
            Arrays.asList(Radio187501.class, Radio212916.class, Radio212918.class);
    private static final String SONG = AppRun.BASE + "/song.mp3";

    // Picks "Track info" for the row and returns the info dialog's root view.
    private static View trackInfo(AppRun run, Activity screen, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(row).createContextMenu(menu);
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
        View root = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        // Robolectric's activity keeps no managed dialogs, so the next pick prepares a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        return root;
    }

    // The section's text, or null when it is hidden.
    private static String text(View dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsFileTagsFallsBackToTheTitleAndRemembersABadStatusPage() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                // A remote file, a missing asset and a live stream, as a load by the manager delivers them.
                Playlist playlist = new Playlist.PlaylistExpander(station.getName(),
                        "Radio254427/radio_playlist_406940_260045_254427")
                        .expand(new String[] {SONG, "missing.wav", AppRun.BASE + "/live1"},
                                new String[] {"Song", "Gone", "Live"}, new String[] {"File", "", "Stream"},
                                new String[] {"remote", "asset", "live"}).build();
                String name = station.getSimpleName();
                if (station == Radio187501.class) {
                    Radio187501_PlaylistManager.setLoadedPlaylist(playlist);
                } else if (station == Radio212916.class) {
                    Radio212916_PlaylistManager.setSharedPlaylist(playlist);
                } else {
                    Radio212918_PlaylistManager.setLastPlaylist(playlist);
                }
                LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                        + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
                run.runServices();

                View info = trackInfo(run, screen, 0);
                assertEquals(name, Arrays.asList("Song", "Band", "Album", "2001", "File"), Arrays.asList(
                        text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
                info = trackInfo(run, screen, 1);
                assertEquals(name, "Gone", text(info, R.id.title_text));
                assertNull(name, text(info, R.id.artist_text));

                // A stream whose server has no status page is not asked again.
                String page = run.pages.remove("/7.html");
                assertNull(name, text(trackInfo(run, screen, 2), R.id.shoutcast_text));
                run.pages.put("/7.html", page);
                info = trackInfo(run, screen, 2);
                assertEquals(name, "Live", text(info, R.id.title_text));
                assertNull(name, text(info, R.id.shoutcast_text));

                // With no track picked, as after a restore, the wait dialog goes with a message.
                ShadowToast.reset();
                screen.showDialog(3);
                AppRun.idle();
                assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void refreshExpandsThePlsStationAgain() throws Exception {
        try (AppRun run = new AppRun()) {
            Radio187501 screen = run.openStation(Radio187501.class);
            run.pages.put("/Radio187501/playlist.pls",
                    "[playlist]\nFile1=/live2\nFile2=/live1\nFile3=/live2\nNumberOfEntries=3\n");
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertNotNull(refresh.getActionView());
            run.runServices();
            assertNull(refresh.getActionView());
            assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals(AppRun.BASE + "/live2", run.audio.get().getPlaylist().getItemUrl(0));
        }
    }
}
