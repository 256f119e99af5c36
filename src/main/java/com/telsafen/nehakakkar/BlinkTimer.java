/*
 * Runs a Runnable on the main looper every 500 ms between start() and stop(), because each tick
 * posts the next one.
 */
package com.telsafen.nehakakkar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens blink their
 * current time with it while paused.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    /**
     * Ties the ticks to the main thread, whichever thread starts the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    public BlinkTimer(final Runnable tick) {
        step = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reschedules after the tick has run, so ticks are at least 500 ms apart.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts ticking; a running timer goes on as it was. */
    public void start() {
        // The running flag stops a second start() from posting a second chain; the first tick
        // comes after a full interval.
        if (!running) {
            running = true;
            handler.postDelayed(step, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removes the pending tick, so no further ticks run once this returns.
        handler.removeCallbacks(step);
    }
}
