package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The track-info failure paths of Radio77658, Radio77659, Radio77668 and Radio77672, which their
// joined helpers take: no status page, an asset row, a missing asset, no pending item.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup7Test {
    static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio77658.class, Radio77659.class, Radio77668.class, Radio77672.class);

    interface Job {
        void run(AppRun run, Activity screen) throws Exception;
    }

    private static void forEachStation(Job job) throws Exception {
        for (Class<? extends Activity> station : STATIONS) {
            try (AppRun run = new AppRun()) {
                job.run(run, run.openStation(station));
            } catch (Throwable e) {
                throw new AssertionError(station.getSimpleName(), e);
            }
        }
    }

    // Picks "Track info" on the row and waits for the info dialog or a toast; gives the dialog's
    // root view, or null when a toast came instead.
    private static View trackInfo(AppRun run, Activity screen, int position) throws Exception {
        ShadowToast.reset();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return null;
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    // The text of the view, or null when its section is hidden.
    private static String info(View dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // Closes the info dialog; a fresh one is then prepared on the next show.
    private static void close(Activity screen) {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    @Test
    public void withoutAStatusPageOnlyTheTitleShowsAndTheStreamIsNotAskedAgain() throws Exception {
        forEachStation((run, screen) -> {
            String title = AppRun.stationData("_track_titles").get(screen.getClass().getSimpleName()).get(0);
            run.pages.remove("/7.html");
            View dialog = trackInfo(run, screen, 0);
            assertEquals(title, info(dialog, R.id.title_text));
            assertNull(info(dialog, R.id.shoutcast_text));
            close(screen);
            // The failed stream URL is remembered, so the page now served is not fetched.
            run.pages.put("/7.html", "<html><body>" + AppRun.STATUS_LINE + "</body></html>");
            dialog = trackInfo(run, screen, 0);
            assertEquals(title, info(dialog, R.id.title_text));
            assertNull(info(dialog, R.id.shoutcast_text));
            close(screen);

            // The wait dialog with no pending item, as after a restore, ends with the failure.
            ShadowToast.reset();
            screen.showDialog(3);
            AppRun.idle();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void anAssetRowShowsItsTitleAndAMissingAssetFallsBackToIt() throws Exception {
        forEachStation((run, screen) -> {
            // A playlist of assets, as a load by the station's manager delivers it.
            Playlist assets = new Playlist.PlaylistExpander(screen.getClass().getName(),
                    "Radio254427/radio_playlist_406940_260045_254427")
                    .expand(new String[] {"silence.wav", "missing.wav"}, new String[] {"Quiet", "Gone"},
                            new String[] {"Silence", ""}, new String[] {"asset", "asset"}).build();
            Class<?> manager = Class.forName(screen.getClass().getName() + "_PlaylistManager");
            for (Method method : manager.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                    method.setAccessible(true);
                    method.invoke(null, assets);
                }
            }
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("net.mivorio.dev260045.app406940."
                    + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            run.runServices();
            View dialog = trackInfo(run, screen, 0);
            assertEquals("Quiet", info(dialog, R.id.title_text));
            assertEquals("Silence", info(dialog, R.id.description_text));
            assertNull(info(dialog, R.id.shoutcast_text));
            close(screen);
            // Radio77659 reports a missing asset with a toast; the others show the title alone.
            dialog = trackInfo(run, screen, 1);
            if (screen instanceof Radio77659) {
                assertNull(dialog);
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("Gone", info(dialog, R.id.title_text));
                assertNull(info(dialog, R.id.artist_text));
                close(screen);
            }
        });
    }
}
