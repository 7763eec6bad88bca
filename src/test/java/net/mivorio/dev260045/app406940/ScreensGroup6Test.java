package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Radio77652, Radio77654 and Radio77655: the track-info paths of their joined helpers that
// StationScreensTest does not take, and the paused time blink.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup6Test {
    static final List<Class<? extends Activity>> STATIONS =
            Arrays.asList(Radio77652.class, Radio77654.class, Radio77655.class);

    // Picks Track info on the row and waits for the info dialog; returns its view.
    private static View trackInfo(Activity screen, AppRun run, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog.findViewById(R.id.title_text).getRootView();
            }
            Thread.sleep(10);
            AppRun.idle();
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void aFailedStatusFetchShowsTheTitleAloneAndIsNotTriedAgain() throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                String title = AppRun.stationData("_track_titles").get(station.getSimpleName()).get(0);
                // No status page: the live helper remembers the stream, and the dialog has no status.
                String page = run.pages.remove("/7.html");
                View dialog = trackInfo(screen, run, 0);
                assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                // Removed, not dismissed: Robolectric prepares a managed dialog only when it makes it.
                screen.removeDialog(2);
                // The page is back, but the remembered stream is not fetched again.
                run.pages.put("/7.html", page);
                dialog = trackInfo(screen, run, 0);
                assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                ShadowDialog.getLatestDialog().dismiss();
                // With no track pending, the progress dialog gives way to a message.
                int toasts = ShadowToast.shownToastCount();
                screen.showDialog(3);
                AppRun.idle();
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            } catch (Throwable e) {
                throw new AssertionError(station.getSimpleName(), e);
            }
        }
    }

    @Test
    public void onAssetsTheFileHelperOrItsFallbackShowsTheTitle() throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                // A playlist with an asset and a missing one, as a load by the manager delivers it.
                Playlist assets = new Playlist.PlaylistExpander(station.getName(),
                        "Radio254427/radio_playlist_406940_260045_254427")
                        .expand(new String[] {"silence.wav", "missing.wav"}, new String[] {"Quiet", "Gone"},
                                new String[] {"Silence", ""}, new String[] {"asset", "asset"}).build();
                Method set = Class.forName(station.getName() + "_PlaylistManager")
                        .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
                set.setAccessible(true);
                set.invoke(null, assets);
                LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                        + station.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
                run.runServices();
                for (int row = 0; row < 2; row++) {
                    View dialog = trackInfo(screen, run, row);
                    assertEquals(row == 0 ? "Quiet" : "Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                    assertEquals(row == 0 ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
                    screen.removeDialog(2);
                }
            } catch (Throwable e) {
                throw new AssertionError(station.getSimpleName(), e);
            }
        }
    }

    @Test
    public void thePausedTimeBlinksAndThePlayingTimeStays() throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                Activity screen = run.openStation(station);
                View time = screen.findViewById(R.id.time_current);
                run.row(0).performClick();
                run.runServices();
                screen.findViewById(R.id.pause).performClick();
                run.runServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                int first = time.getVisibility();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertNotEquals(first, time.getVisibility());
                screen.findViewById(R.id.play).performClick();
                run.runServices();
                for (int i = 0; i < 3; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    assertEquals(View.VISIBLE, time.getVisibility());
                }
            } catch (Throwable e) {
                throw new AssertionError(station.getSimpleName(), e);
            }
        }
    }
}
