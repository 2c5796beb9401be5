package ninja.sesame.app;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Holds the app's AsyncTasks until asked, then runs them and the main looper in turns until both are idle,
 * so a chain of background requests and main-thread callbacks completes within the test.
 */
public class Settle {

    private final PausedExecutorService tasks = new PausedExecutorService();

    public Settle() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the held tasks and what the main looper has due, in turns, until neither has anything left. */
    public void run() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.runAll() == 0) {
                return;
            }
        }
    }

    /** Lets this much time pass on the main looper, running what falls due, and settles again. */
    public void after(Duration time) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }
}
