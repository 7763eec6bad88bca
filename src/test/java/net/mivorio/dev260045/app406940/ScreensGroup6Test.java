package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;

// The track-info failure paths of Radio77652, Radio77654 and Radio77655, through their joined helpers.
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup6Test {
    static final List<Class<? extends Activity>> STATIONS =
            Arrays.asList(Radio77652.class, Radio77654.class, Radio77655.class);

    // Picks Track info on the first row and waits for the info dialog; returns its view.
    private static View trackInfo(Activity screen, AppRun run) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(0).createContextMenu(menu);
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
                View dialog = trackInfo(screen, run);
                assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                // Removed, not dismissed: Robolectric prepares a managed dialog only when it makes it.
                screen.removeDialog(2);
                // The page is back, but the remembered stream is not fetched again.
                run.pages.put("/7.html", page);
                dialog = trackInfo(screen, run);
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
}
