package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

// The track-info paths of Radio254428, Radio254429 and Radio254430 that StationScreensTest does
// not run: through their joined helpers $15 (failure), $16 (file tags), $17 (missing asset) and
// $18 (nothing to look up).
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup3Test {
    // Each station with its playlist manager's hand-over, as the manager's load makes it.
    private static final Map<Class<? extends Activity>, Consumer<Playlist>> STATIONS = new LinkedHashMap<>();
    static {
        STATIONS.put(Radio254428.class, Radio254428_PlaylistManager::setCurrentPlaylist);
        STATIONS.put(Radio254429.class, Radio254429_PlaylistManager::setCurrentPlaylist);
        STATIONS.put(Radio254430.class, Radio254430_PlaylistManager::setCurrentPlaylist);
    }

    interface Job {
        void run(AppRun run, Activity screen, Consumer<Playlist> load) throws Exception;
    }

    private static void forEachStation(Job job) throws Exception {
        for (Map.Entry<Class<? extends Activity>, Consumer<Playlist>> station : STATIONS.entrySet()) {
            try (AppRun run = new AppRun()) {
                job.run(run, run.openStation(station.getKey()), station.getValue());
            } catch (Throwable e) {
                throw new AssertionError(station.getKey().getSimpleName(), e);
            }
        }
    }

    // Picks "track info" on the row, waits for the info dialog and returns its view.
    private static View trackInfo(AppRun run, Activity screen, int position) throws Exception {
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
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    // The section's text, or null when the dialog hides it.
    private static String text(View dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // Closes the info dialog; the next show prepares a fresh one, as Robolectric keeps none.
    private static void close(Activity screen) {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        forEachStation((run, screen, load) -> {
            run.pages.remove("/7.html");
            String title = run.title(screen.getClass());
            View dialog = trackInfo(run, screen, 0);
            assertEquals(title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            close(screen);
            // The server answered 404, so the stream is remembered and not asked again.
            run.pages.put("/7.html", AppRun.STATUS_LINE);
            dialog = trackInfo(run, screen, 0);
            assertEquals(title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            close(screen);

            // The progress dialog shown with nothing to look up says so.
            screen.showDialog(3);
            AppRun.idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void aFileShowsItsTagsAndAMissingAssetItsTitle() throws Exception {
        forEachStation((run, screen, load) -> {
            String file = AppRun.BASE + "/song.mp3";
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            load.accept(new Playlist.PlaylistExpander(screen.getClass().getName(), "Radio254427/radio_playlist_406940_260045_254427")
                    .expand(new String[] {file, "missing.wav"}, new String[] {"Song", "Gone"},
                            new String[] {"A file", "An asset"}, new String[] {"remote", "asset"}).build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                    + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            run.runServices();

            View dialog = trackInfo(run, screen, 0);
            assertEquals("Song", text(dialog, R.id.title_text));
            assertEquals("Band", text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.album_text));
            assertEquals("1999", text(dialog, R.id.year_text));
            assertEquals("A file", text(dialog, R.id.description_text));
            close(screen);

            dialog = trackInfo(run, screen, 1);
            assertEquals("Gone", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("An asset", text(dialog, R.id.description_text));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        });
    }
}
