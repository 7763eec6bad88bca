/*
 * Ticks on the main looper whatever thread calls start or stop. The first tick comes one interval
 * after start, not at once.
 */
package net.mivorio.dev260045.app406940;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink
 * the paused position.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    /**
     * Each run calls the tick and then posts itself again, so removeCallbacks on this one Runnable
     * ends the whole chain.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    // Starting again restarts the interval; it never runs two loops.
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
