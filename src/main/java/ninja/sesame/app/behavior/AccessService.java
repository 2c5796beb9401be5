/*
 * An accessibility service that brings up the app's shared state, tells the UI through a local
 * broadcast when it starts or stops, and moves first-run flags in Prefs forward. For each
 * accessibility event it builds a Node tree from the active window and offers the tree and event
 * to every handler in Sesame.handlers, dropping the ones that are finished. It then recycles the
 * tree and records the event with EventTracker. The event is flagged when it is a window state
 * change whose package has a launch intent. Exceptions thrown while handling an event are reported
 * together with the event as JSON.
 */
package ninja.sesame.app.behavior;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.google.gson.JsonElement;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.EventTracker;
import ninja.sesame.app.models.Node;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.NodeTreeUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class AccessService extends AccessibilityService {
    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate() {
        super.onCreate();

        // Must run before Sesame.getContext() is used on the next line.
        Sesame.initialize();

        // Tell the GUI that the service has started
        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));

        // First-run and lock screen stuff
        if (Prefs.getBoolean("firstrun_grantperm_accessibility", true)) {
            Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_accessibility");
        }
        // Written on every create, so the first-run analytics event is sent only on the first
        // creation.
        Prefs.putBoolean("firstrun_grantperm_accessibility", false);

        // The flag is cleared first so a later restart does not repeat this. The stage and
        // completion prefs are set before the lock screen is started half a second later on the
        // main looper.
        if (Prefs.getBoolean("ftux_return_lock_screen", false)) {
            Prefs.putBoolean("ftux_return_lock_screen", false);
            Prefs.putInt("ftux_stage", 9);
            Prefs.putBoolean("ftux_complete", false);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemHelper.startLockScreen(Sesame.getContext());
                }
            }, 500);

            Toast.makeText(this, "Good job!", Toast.LENGTH_SHORT).show();
        }

        if (Prefs.getBoolean("return_settings", false)) {
            Prefs.putBoolean("return_settings", false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // a new one; NEW_TASK is required because the activity is started from a
                    // service context.
                    Intent intent = new Intent(AccessService.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }, 500);

            Toast.makeText(this, "Good job!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tell the GUI that the service has stopped
        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));

        // Save persistent data (fail-safe)
        sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Generate a node tree from the active window's root
            AccessibilityNodeInfo root = getRootInActiveWindow();
            Node node = NodeTreeUtils.buildNode(root, null, 0);

            // Loop over all handlers for each event and try to handle them
            for (int index = 0; index < Sesame.handlers.size(); index++) {
                AccessibilityHandler handler = Sesame.handlers.get(index);
                // A handler that is already finished is not run, but the check below still removes
                // it.
                if (!handler.isFinished() && handler.matches(this, event, node)) {
                    handler.perform(this, event, node);
                }
                if (handler.isFinished()) {
                    // The post-decrement steps the index back after the list shifts, so the
                    // handler that moves into this slot is not skipped.
                    Sesame.handlers.remove(index--);
                }
            }

            // Read before recycling, since the root belongs to the tree that is recycled next.
            String rootPackage = root != null ? AppUtils.nullToEmpty(root.getPackageName()) : "";

            // Try not to waste anyone's memory
            if (node != null) {
                // Nodes are recycled right after the handlers run, so handlers must not keep
                // references to them past perform.
                NodeTreeUtils.recycleNode(node);
            }

            // Record the event, flagging window changes to launchable apps
            boolean isStateChange = event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            boolean isLaunchable = getPackageManager().getLaunchIntentForPackage(rootPackage) != null;
            EventTracker.record(event, isStateChange && isLaunchable);
        } catch (Throwable e) {
            // The event is serialized to JSON and added to the report.
            JsonElement details = JsonUtils.gson.toJsonTree(event);
            String report = AppUtils.buildErrorReport(String.format("Sesame safety net for %s", getClass().getCanonicalName()), e, details);
            DebugLog.reportError(report);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
    }
}
