package ninja.sesame.app;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.DateTimeView;

import java.lang.reflect.Field;

import ninja.sesame.app.background.EventTracker;
import ninja.sesame.app.background.LocationProvider;
import ninja.sesame.app.models.RideComparison;
import ninja.sesame.app.util.Prefs;

/**
 * Robolectric keeps one class loader for all tests, so the process-wide state that Sesame sets up once per process
 * is set up again here for each test, as a new process would.
 */
public class Fresh {

    public static void start() throws Exception {
        reset(Sesame.class, "initialized", false);
        reset(Prefs.class, "prefs", null);
        reset(Prefs.class, "editor", null);
        reset(EventTracker.class, "lastWindowLaunchable", false);
        reset(LocationProvider.class, "lastLocation", null);
        reset(LocationProvider.class, "fetching", false);
        reset(LocalBroadcastManager.class, "mInstance", null);
        Field timeViews = DateTimeView.class.getDeclaredField("sReceiverInfo");
        timeViews.setAccessible(true);
        ((ThreadLocal<?>) timeViews.get(null)).remove();
        Sesame.linkStore = new Sesame.LinkStore();
        Sesame.handlers.clear();
        AppCaches.alarmPackages.clear();
        AppCaches.infoCardTemplates.clear();
        AppCaches.quickSearchTemplates.clear();
        GlobalState.lastOpenTimesPrune = -1;
        GlobalState.screenOn = false;
        GlobalState.leavingSesame = true;
        GlobalState.nothingLaunched = false;
        GlobalState.lastLaunchedId = null;
        GlobalState.leftWithBack = false;
        GlobalState.launchSource = null;
        GlobalState.screenOffSinceResume = true;
        GlobalState.expandedCards.clear();
        GlobalState.rideComparison = new RideComparison();
        Sesame.initialize();
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
