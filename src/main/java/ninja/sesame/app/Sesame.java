package ninja.sesame.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.google.gson.JsonElement;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.BackgroundTasks;
import ninja.sesame.app.background.DailyImageScheduler;
import ninja.sesame.app.background.ScreenOnOffReceiver;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.QuickSearchTemplate;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;

public class Sesame extends Application {
    private static Context context;
    private static boolean initialized = false;

    public static LinkStore linkStore = new LinkStore();

    public static List<AccessibilityHandler> handlers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        initialize();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        linkStore.loadFromFile();

        AppCaches.typefaceRegular = TypefaceUtils.loadFromAsset(context, "fonts/Regular.ttf");
        AppCaches.typefaceBold = TypefaceUtils.loadFromAsset(context, "fonts/Bold.ttf");
        AppCaches.typefaceItalic = TypefaceUtils.loadFromAsset(context, "fonts/Italic.ttf");
        AppCaches.typefaceMedium = TypefaceUtils.loadFromAsset(context, "fonts/Medium.ttf");
        AppCaches.typefaceLight = TypefaceUtils.loadFromAsset(context, "fonts/Light.ttf");
        AppCaches.typefaceCondensed = TypefaceUtils.loadFromAsset(context, "fonts/Condensed.ttf");
        AppCaches.typefaceIcon = TypefaceUtils.loadFromAsset(context, "fonts/Icon.ttf");

        try {
            AppConfig.installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable t) {
            DebugLog.logError("could not read install time: %s", t.getLocalizedMessage());
        }
        AppConfig.deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        AppConfig.uid = AppConfig.deviceId;

        // alarm apps whose "alarm set" toasts become alarm links
        AppCaches.alarmPackages.add("com.android.deskclock");
        AppCaches.alarmPackages.add("com.google.android.deskclock");

        // apps that answer a search intent can be quick-searched
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEARCH), 0)) {
            AppCaches.quickSearchTemplates.put(info.activityInfo.packageName, new QuickSearchTemplate());
        }

        handlers.add(new AccessibilityHandler.AppLaunchHandler());
        handlers.add(new AccessibilityHandler.AlarmToastHandler());
        handlers.add(new AccessibilityHandler.ChromeOmniboxHandler());
        handlers.add(new AccessibilityHandler.SpotifyHandler());

        ScreenOnOffReceiver.register();
        DailyImageScheduler.schedule();
    }

    public static void onSettingsOpened() {
        new BackgroundTasks.AppRefreshTask().execute();
    }

    /**
     * All links, keyed by link id. Used from the main thread and from background tasks.
     */
    public static class LinkStore {
        private static final String FILE_NAME = "links.json";

        private final Map<String, Link> links = new ConcurrentHashMap<>();

        public <T extends Link> T get(String id) {
            if (id == null) {
                return null;
            }
            return (T) links.get(id);
        }

        public synchronized <T extends Link> T getOrMake(String id, Link.Type type) {
            Link link = links.get(id);
            if (link == null) {
                link = Link.makeNew(type);
                link.id = id;
                if (link instanceof Link.Contact) {
                    ((Link.Contact) link).lookupUri = id;
                }
                links.put(id, link);
            }
            return (T) link;
        }

        public void put(Link link) {
            links.put(link.getId(), link);
        }

        public <T extends Link> List<T> gatherLinks(Collection<String> ids) {
            List<T> result = new ArrayList<>();
            for (String id : ids) {
                Link link = get(id);
                if (link != null) {
                    result.add((T) link);
                }
            }
            return result;
        }

        public List<Link> gatherAllLinks() {
            return new ArrayList<>(links.values());
        }

        public <T extends Link> List<T> gatherAllLinks(Link.Type type) {
            List<T> result = new ArrayList<>();
            for (Link link : links.values()) {
                if (link.getType() == type) {
                    result.add((T) link);
                }
            }
            return result;
        }

        // links that are not deep links of another link
        public Iterable<Link> gatherShallowLinks() {
            List<Link> result = new ArrayList<>();
            for (Link link : links.values()) {
                if (!link.isDeepLink()) {
                    result.add(link);
                }
            }
            return result;
        }

        public int countUsedLinks(Link.Type type) {
            int count = 0;
            for (Link link : links.values()) {
                if (link.getType() == type && link.lastUsed != -1L) {
                    count++;
                }
            }
            return count;
        }

        public void removeTree(String id) {
            Link link = links.remove(id);
            if (link != null) {
                for (String childId : link.childIds) {
                    removeTree(childId);
                }
            }
        }

        public void removeSolo(String id) {
            links.remove(id);
        }

        public void removeAllById(Collection<String> ids) {
            for (String id : ids) {
                removeSolo(id);
            }
        }

        // settings pages that the first-run flow and the search point to
        public void loadCommonLinks() {
            addSettingsLink("AccessibilityServices", "Accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS);
            addSettingsLink("NotificationAccess", "Notification Access", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }

        // this build has no additional links
        public void loadLinkExtras() {
        }

        private void addSettingsLink(String name, String label, String action) {
            String settingsPkg = "com.android.settings";
            Link.StaticIntentDeepLink link = getOrMake("deeplink://" + settingsPkg + "/common#" + name, Link.Type.DEEP_LINK_STATIC_INTENT);
            link.parentId = settingsPkg;
            link.displayLabel = label;
            link.searchLabels = new String[] { "Settings: " + label };
            link.iconUri = SystemHelper.getAppIconUri(settingsPkg);
            link.intentUri = new Intent(action).toUri(Intent.URI_INTENT_SCHEME);

            Link settings = get(settingsPkg);
            if (settings != null) {
                settings.childIds.add(link.getId());
            }
        }

        public synchronized void saveToFile() {
            try {
                File file = new File(context.getFilesDir(), FILE_NAME);
                FileUtils.writeStringToFile(file, JsonUtils.gson.toJson(links, JsonUtils.linkMapType), "UTF-8");
            } catch (Throwable t) {
                DebugLog.logError("could not save link data: %s", t.getLocalizedMessage());
                DebugLog.logStackTrace(t);
            }
        }

        private synchronized void loadFromFile() {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.exists()) {
                return;
            }
            try {
                Map<String, Link> loaded = JsonUtils.gson.fromJson(FileUtils.readFileToString(file, "UTF-8"), JsonUtils.linkMapType);
                for (Map.Entry<String, Link> entry : loaded.entrySet()) {
                    if (entry.getValue() != null) {
                        links.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Throwable t) {
                DebugLog.logError("could not load link data: %s", t.getLocalizedMessage());
                DebugLog.logStackTrace(t);
            }
        }

        public JsonElement getJson() {
            return JsonUtils.gson.toJsonTree(links, JsonUtils.linkMapType);
        }

        public int size() {
            return links.size();
        }
    }
}
