/*
 * Repeats a task on the main thread's Handler every 500 ms while it is started. Calling stop ends
 * the repetition.
 */
package com.mivorio.dev540689.app529331;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * The tick runs the task and then reposts itself only while running is true. A stop called
     * from inside the task therefore ends the chain.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            if (running) {
                handler.postDelayed(tick, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start, not at once. A start call while
            // already running posts nothing extra.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // removeCallbacks drops any tick still pending. Clearing running first also stops a tick
        // that is executing at that moment from posting again.
        handler.removeCallbacks(tick);
    }
}
