package ninja.sesame.app;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.DateTimeView;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for all tests, so the process-wide state that Sesame sets up once per process
 * is set up again here for each test, as a new process would.
 */
public class Fresh {

    public static void start() throws Exception {
        Field initialized = Sesame.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        for (String name : new String[] { "prefs", "editor" }) {
            Field cached = ninja.sesame.app.util.Prefs.class.getDeclaredField(name);
            cached.setAccessible(true);
            cached.set(null, null);
        }
        Field preview = ninja.sesame.app.background.EventTracker.class.getDeclaredField("lastWindowLaunchable");
        preview.setAccessible(true);
        preview.set(null, false);
        Sesame.linkStore = new Sesame.LinkStore();
        Sesame.handlers.clear();
        AppCaches.hiddenPackages.clear();
        AppCaches.infoCardTemplates.clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field timeViews = DateTimeView.class.getDeclaredField("sReceiverInfo");
        timeViews.setAccessible(true);
        ((ThreadLocal<?>) timeViews.get(null)).remove();
        Sesame.initialize();
    }
}
