/*
 * Builds the station list in onCreate from the package's own manifest. Every activity except this
 * one is listed: its class name goes into stationClasses and its label into titles in the same
 * loop, so a row's position indexes both lists. A tap starts the activity whose class name sits at
 * that position, through an explicit intent.
 */
package net.mivorio.dev260045.app406940;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the station screens' parent: lists the station activities registered in
 * the manifest by their labels (RadioNNNN_activity_title) and opens the one tapped.
 */
public class StationListActivity extends AppCompatActivity
{
    /**
     * Filled only in onCreate and read by the click listener; its order must match the adapter's
     * titles.
     */
    private final List<String> stationClasses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        List<String> titles = new ArrayList<String>();
        PackageManager packageManager = getPackageManager();
        try {
            ActivityInfo[] activities = packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Class names are compared, so the list never offers this activity itself.
                if (!info.name.equals(getClass().getName())) {
                    stationClasses.add(info.name);
                    // loadLabel resolves the manifest label against the package's resources.
                    titles.add(info.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }

        ListView list = (ListView) findViewById(R.id.stations);
        // Uses the plain one-line platform row layout, showing one title per row.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName uses this activity's package; the class name comes from the
                // manifest entry at the tapped position.
                startActivity(new Intent().setClassName(StationListActivity.this, stationClasses.get(position)));
            }
        });
    }
}
