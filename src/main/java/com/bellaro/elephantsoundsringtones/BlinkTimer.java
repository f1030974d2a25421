/*
 * Repeats a task at a fixed half-second interval on the Looper of the creating thread, until
 * stop() removes the pending tick.
 */
package com.bellaro.elephantsoundsringtones;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created the timer, from start until stop.
 */
public class BlinkTimer {
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the timer must be made on
     * a thread that has one.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task means the 500 ms gap is measured from the end of each
                // run.
                handler.postDelayed(this, 500);
            }
        };
    }

    /** A second start restarts the ticks instead of running two at once. */
    public void start() {
        stop();
        handler.postDelayed(tick, 500);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
