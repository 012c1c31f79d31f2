/*
 * Wraps the caller's action in a runnable that posts itself again after each run. The handler,
 * delayMillis and running are read on every repeat, so the owner can change them between runs.
 */
package seven.turkish.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a runnable every delayMillis on the main thread while running is set. The owner starts
 * it by posting runnable and setting running, and stops it by removing runnable and clearing
 * running.
 */
final class BlinkController {

    final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the given action, then posts itself again after delayMillis while running. */
    final Runnable runnable;
    long delayMillis = 500L;
    boolean running;

    BlinkController(final Runnable r) {
        runnable = new Runnable() {
            @Override
            public void run() {
                r.run();
                // Checked after the action, so an action that clears running ends the cycle. A
                // post that is already queued still runs once unless it is removed from the
                // handler.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
