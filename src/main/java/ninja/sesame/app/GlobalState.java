package ninja.sesame.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ninja.sesame.app.models.RideComparison;

public class GlobalState {
    public static long lastRideCheck = -1;
    public static boolean ridesUpdating;
    public static boolean autoRefresh = true;
    public static boolean verboseLogging = false;
    public static String deviceId = null;
    public static boolean notificationsEnabled = false;
    public static String pendingLink = null;
    public static boolean showHints = true;
    public static Map<String, Boolean> appEnabledFlags = new ConcurrentHashMap<>(Sesame.linkStore.size());

    public static RideComparison rideComparison = new RideComparison();
}
