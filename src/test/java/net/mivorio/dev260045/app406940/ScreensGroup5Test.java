package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

// Track-info paths of Radio77646, Radio77648 and Radio77649 that StationScreensTest does not drive:
// their joined helpers' error memory, tag, fallback and no-item paths.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup5Test {
    private static final List<Class<? extends Activity>> STATIONS =
            Arrays.asList(Radio77646.class, Radio77648.class, Radio77649.class);

    // Picks Track Info on the row and waits for the info dialog; null when none came up.
    private static View trackInfo(AppRun run, Activity screen, int position) throws Exception {
        ShadowDialog.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        return dialog;
    }

    // The section's text, or null when it is hidden.
    private static String info(View dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndShowsItsTitleOnly() throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                String title = AppRun.stationData("_track_titles").get(station.getSimpleName()).get(0);
                run.pages.remove("/7.html");
                assertEquals(station.getSimpleName(), title, info(trackInfo(run, screen, 0), R.id.title_text));
                // The page is back, but the stream's URL is remembered as bad and not asked again.
                run.pages.put("/7.html", "<html><body>" + AppRun.STATUS_LINE + "</body></html>");
                View dialog = trackInfo(run, screen, 0);
                assertEquals(title, info(dialog, R.id.title_text));
                assertNull(info(dialog, R.id.shoutcast_text));
            }
        }
    }

    @Test
    public void filesShowTheirTagsAMissingAssetItsTitleAndNoItemAToast() throws Exception {
        String file = AppRun.BASE + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                // A playlist with a remote file and a missing asset, as a load by the manager gives it.
                Playlist files = new Playlist.PlaylistExpander(station.getName(), "Radio254427/radio_playlist_406940_260045_254427")
                        .expand(new String[] {file, "missing.wav"}, new String[] {"Song", "Gone"},
                                new String[] {"A song", "Lost"}, new String[] {"remote", "asset"}).build();
                if (screen instanceof Radio77646) {
                    Radio77646_PlaylistManager.setLoadedPlaylist(files);
                } else if (screen instanceof Radio77648) {
                    Radio77648_PlaylistManager.setCurrentPlaylist(files);
                } else {
                    Radio77649_PlaylistManager.setCurrentPlaylist(files);
                }
                LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                        + station.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
                run.runServices();

                View dialog = trackInfo(run, screen, 0);
                assertEquals(station.getSimpleName(), "Song", info(dialog, R.id.title_text));
                assertEquals("Band", info(dialog, R.id.artist_text));
                assertEquals("1999", info(dialog, R.id.year_text));
                assertNull(info(dialog, R.id.album_text));
                dialog = trackInfo(run, screen, 1);
                assertEquals("Gone", info(dialog, R.id.title_text));
                assertNull(info(dialog, R.id.artist_text));

                // After recreation the progress dialog may come back with no item to look up.
                screen.showDialog(3);
                AppRun.idle();
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
