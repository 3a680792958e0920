package com.belvotor.laguexolengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step over and over, delayMillis apart, while it is scheduled. The owner posts runnable
 * to handler and sets scheduled; reset() stops it.
 */
class BlinkTask {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    boolean scheduled;
    final Runnable runnable;

    BlinkTask(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Checked after the step runs, so clearing scheduled inside the step ends the loop
                // without another post.
                if (scheduled) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void reset() {
        // Removes the pending repeat; with scheduled false, a run already under way will not post
        // itself again.
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}
