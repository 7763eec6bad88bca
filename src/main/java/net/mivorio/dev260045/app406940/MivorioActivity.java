/*
 * Shared lifecycle for the station screens. onCreate calls the subclass's setContentView before
 * looking up R.id.toolbar, and an enabled, present toolbar becomes the action bar; Up is shown on
 * it only when isParentReachable says so. Up itself is resolved when it is clicked, through
 * findParentClass over getParentClassNamesArray. Each resume logs the analytics type and title and
 * schedules onDelayedAdLoad, which pause and destroy both cancel.
 */
package net.mivorio.dev260045.app406940;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the station screens: lays out the screen and its toolbar before the station's own
 * onCreate code looks up its views, leads Up to the parent named by getParentClassNamesArray,
 * logs the screen view and asks for the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final String TAG = "MivorioActivity";

    // The ad is loaded again this long after the screen resumes.
    private static final long AD_LOAD_DELAY_MS = 2000;

    /**
     * Built with the looper of the constructing thread, which is the main thread for an activity,
     * so onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();

    /**
     * A single instance, so removeCallbacks finds exactly the post made in onResume.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether Up has somewhere to go: whether one of the activity's parent class names
     * names an existing activity. The answer is kept per activity class and variant.
     */
    public static class ParentChecker
    {
        /**
         * An answer is computed once per key and never refreshed. The method is synchronized
         * because a HashMap gives no guarantees under concurrent writes.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public synchronized boolean isParentReachable(MivorioActivity activity, String variant) {
            // The variant only splits the cache: findParentClass does not use it.
            String key = activity.getClass().getName() + "/" + variant;
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    // The first parent class name that names an activity class, or null.
    static Class<?> findParentClass(MivorioActivity activity) {
        // Names are tried in array order. A name that loads but is not an Activity is skipped like
        // a missing one, and a null or empty array gives null.
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
        }
        return null;
    }

    // Lays out the screen; the stations call setContentView(R.layout.audio_main).
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's colour and its text colour once the screen is built; -1 stands
     * for "none" in both.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    // Called some time after the screen shows.
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, which searches the layout just set. A layout without
        // R.id.toolbar simply gets no action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // isParentReachable returns false here, so Up stays hidden unless a subclass
                    // overrides it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the station's onCreate has inflated its controls. No palette is taken from
        // the toolbar, so both colours are "none".
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only the first, with the subclass's analytics type and
        // title, both empty by default.
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // Each resume posts a fresh load and onPause removes it, so the ad loads only after the
        // screen has stayed resumed for the whole delay.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing again does nothing when onPause already did, and it leaves no pending post to
        // outlive the activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        // With no action bar (toolbar disabled or absent from the layout), the title goes to the
        // window instead.
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
        else {
            setTitle(stringRes);
        }
    }

    /**
     * Ends a station's onCreateOptionsMenu, after it has inflated its own menu with the inflater.
     * The flag is false in every caller.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // inflater and flag are not used; the result is whatever the framework's own
        // onCreateOptionsMenu returns for menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the parent screen, or just close this one.
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP reuses a parent instance already in the task,
                // closing the screens above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // This runs in both branches, so with no parent class Up acts like Back. It does not
            // consult isParentReachable.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
