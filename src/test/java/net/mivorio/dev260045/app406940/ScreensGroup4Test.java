package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

// The track-info paths of Radio77590, Radio77643 and Radio77644 that StationScreensTest does not
// drive: their joined helpers for a failed status fetch, file tags, a missing asset and no track.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup4Test {
    // Each station's manager slot for the playlist a load delivers.
    private static final Map<Class<? extends Activity>, Consumer<Playlist>> LOADED = Map.of(
            Radio77590.class, Radio77590_PlaylistManager::setLoadedPlaylist,
            Radio77643.class, Radio77643_PlaylistManager::setCurrentPlaylist,
            Radio77644.class, Radio77644_PlaylistManager::setCurrentPlaylist);

    interface Job {
        void run(AppRun run, Activity screen) throws Exception;
    }

    private static void forEachStation(Job job) throws Exception {
        for (Class<? extends Activity> station : LOADED.keySet()) {
            try (AppRun run = new AppRun()) {
                job.run(run, run.openStation(station));
            } catch (Throwable e) {
                throw new AssertionError(station.getSimpleName(), e);
            }
        }
    }

    // Picks "Track info" on the row and returns the info dialog's title; the dialog is closed.
    private static String trackInfo(AppRun run, Activity screen, int position, String[] tags) throws Exception {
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
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
        for (int i = 0; i < ids.length; i++) {
            View view = ShadowDialog.getLatestDialog().findViewById(ids[i]);
            assertEquals(tags[i], view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
        }
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        return title;
    }

    @Test
    public void aFailedStatusFetchShowsTheTitleAloneAndIsNotTriedAgain() throws Exception {
        forEachStation((run, screen) -> {
            String[] none = new String[4];
            run.pages.remove("/7.html");
            assertEquals(run.title(screen.getClass()), trackInfo(run, screen, 0, none));
            // The stream URL is remembered as having no status page: the page is not asked again.
            run.pages.put("/7.html", "<html><body>" + AppRun.STATUS_LINE + "</body></html>");
            assertEquals(run.title(screen.getClass()), trackInfo(run, screen, 0, none));
        });
    }

    @Test
    public void aFileShowsItsTagsAMissingAssetItsTitleAndNoTrackAToast() throws Exception {
        String file = AppRun.BASE + "/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        forEachStation((run, screen) -> {
            // The progress dialog shown with no track picked gives way to a toast.
            screen.showDialog(3);
            AppRun.idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // A remote file and a missing asset, as a load by the station's manager delivers them.
            LOADED.get(screen.getClass()).accept(new Playlist.PlaylistExpander(screen.getClass().getName(),
                    "Radio254427/radio_playlist_406940_260045_254427").expand(new String[] {file, "missing.wav"},
                    new String[] {"Tagged", "Gone"}, new String[] {"A file", ""}, new String[] {"remote", "asset"})
                    .build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                    + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            run.runServices();
            assertEquals("Tagged", trackInfo(run, screen, 0, new String[] {"Band", "Album", "1999", null}));
            assertEquals("Gone", trackInfo(run, screen, 1, new String[4]));
        });
    }
}
