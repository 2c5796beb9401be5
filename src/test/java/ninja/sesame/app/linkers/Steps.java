package ninja.sesame.app.linkers;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ninja.sesame.app.Fresh;
import standin.WebServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sesame started afresh with the stand-in web services up, its AsyncTasks held on a paused executor, so a test runs
 * the round trips to the server one after another.
 */
class Steps {
    final WebServices server;
    private final PausedExecutorService executor = new PausedExecutorService();

    Steps() throws Exception {
        Fresh.start();
        server = new WebServices().start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Runs what waits on the main looper, then the background tasks queued so far, then what they hand back. */
    void step() {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until no background task is left. */
    void settle() {
        for (int i = 0; i < 20 && (i == 0 || executor.hasQueuedTasks()); i++) {
            step();
        }
    }

    String echoes() {
        StringBuilder all = new StringBuilder();
        for (WebServices.Request r : server.received("launcher-service.example/app/remote_echo.php")) {
            all.append(r.decodedBody).append('\n');
        }
        return all.toString();
    }

    void stop() {
        server.stop();
    }
}
