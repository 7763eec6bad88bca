package net.mivorio.dev260045.app406940;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start: the launcher lists the stations and opens the one tapped.
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherListsTheStationAndATapOpensItWithItsTracks() throws Exception {
        try (AppRun run = new AppRun()) {
            ListView list = (ListView) run.startApp().findViewById(R.id.stations);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Radio 187499", list.getAdapter().getItem(0));

            Radio187499 station = run.openStation();
            Toolbar toolbar = (Toolbar) station.findViewById(R.id.toolbar);
            assertEquals("Radio 187499", toolbar.getTitle());
            // The manager found no saved playlist, so it expanded the station's playlist file.
            RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(2, recycler.getAdapter().getItemCount());
            assertEquals("Radio 187499", ((TextView) run.row(1).findViewById(R.id.row_title)).getText());
            assertEquals("Live stream", ((TextView) run.row(1).findViewById(R.id.row_description)).getText());
        }
    }
}
