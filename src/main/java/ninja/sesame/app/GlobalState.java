/*
 * Mutable static flags and values that track screen, launch and resume state, plus the expansion
 * state of each card and the shared ride comparison.
 */
package ninja.sesame.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ninja.sesame.app.models.RideComparison;

public class GlobalState {
    public static long lastOpenTimesPrune = -1;
    public static boolean screenOn;
    public static boolean leavingSesame = true;
    public static boolean nothingLaunched = false;
    public static String lastLaunchedId = null;
    public static boolean leftWithBack = false;
    public static String launchSource = null;
    public static boolean screenOffSinceResume = true;
    /**
     * Sized from Sesame.linkStore when this class first loads, so the store must exist by then;
     * ConcurrentHashMap rejects null keys and null values.
     */
    public static Map<String, Boolean> expandedCards = new ConcurrentHashMap<>(Sesame.linkStore.size());

    public static RideComparison rideComparison = new RideComparison();
}
