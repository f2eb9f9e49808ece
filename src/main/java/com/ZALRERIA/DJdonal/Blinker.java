/*
 * Repeats a task on the main looper every 500 ms by having the posted runnable re-post itself
 * while running is true; stop clears the flag and removes any pending post.
 */
package com.ZALRERIA.DJdonal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
final class Blinker {

    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            public void run() {
                // The flag check means a tick that still runs after stop neither calls the task
                // nor posts again, so the chain ends.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, INTERVAL_MILLISECS);
                }
            }
        };
    }

    void start() {
        // The guard keeps a second start from posting a second chain, which would double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
