package ninja.sesame.app;

import java.lang.reflect.Field;

import ninja.sesame.app.util.Prefs;

/**
 * Robolectric keeps one class loader for all tests, so the process-wide state that Sesame sets up once per process
 * is set up again here for each test, as a new process would.
 */
public class Fresh {

    public static void start() throws Exception {
        Field initialized = Sesame.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Sesame.linkStore = new Sesame.LinkStore();
        Sesame.handlers.clear();
        AppCaches.hiddenPackages.clear();
        AppCaches.infoCardTemplates.clear();
        for (String cached : new String[]{"prefs", "editor"}) {
            Field field = Prefs.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
        Sesame.initialize();
    }
}
