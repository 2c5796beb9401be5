package ninja.sesame.app.background;

import android.view.accessibility.AccessibilityEvent;

import ninja.sesame.app.GlobalState;
import ninja.sesame.app.util.AppUtils;

/**
 * Keeps track of the window changes the accessibility service sees.
 */
public class EventTracker {
    private static String lastWindowPackage = "";
    private static boolean lastWindowLaunchable = false;
    private static boolean lastWindowScreenOn = true;

    public static void record(AccessibilityEvent event, boolean launchableWindowChange) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }
        lastWindowPackage = AppUtils.nullToEmpty(event.getPackageName());
        lastWindowLaunchable = launchableWindowChange;
        lastWindowScreenOn = GlobalState.screenOn;
    }

    // true when another app brought its window to the front while the screen was off (an alarm, a call, ...)
    public static boolean isBackgroundPreviewing() {
        return lastWindowLaunchable && !lastWindowScreenOn && !lastWindowPackage.equals("ninja.sesame.app");
    }
}
