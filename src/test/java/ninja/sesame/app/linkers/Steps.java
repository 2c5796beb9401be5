package ninja.sesame.app.linkers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.Sesame;
import standin.WebServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sesame started afresh with the stand-in web services up, its AsyncTasks held on a paused executor, so a test runs
 * the round trips to the server one after another.
 */
class Steps {
    final WebServices server;
    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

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

    /** The local broadcasts of this action sent from now on. */
    List<Intent> localBroadcasts(String action) {
        final List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(Sesame.getContext()).registerReceiver(receiver, new IntentFilter(action));
        return sent;
    }

    void stop() throws Exception {
        server.stop();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(Sesame.getContext()).unregisterReceiver(receiver);
        }
    }
}
