/*
 * Sends event hits to Google Analytics through one Tracker that is created lazily on the first
 * send and kept in static fields for the life of the process. Both sendEvent overloads call
 * ensureTracker before building the hit, so callers need no setup step. The two overloads differ
 * only in whether a numeric value is attached to the event.
 */
package ninja.sesame.app.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ninja.sesame.app.AppConfig;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;

public class Analytics {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static void sendEvent(String category, String action, String label, long value) {
        ensureTracker();
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build()
        );
    }

    public static void sendEvent(String category, String action, String label) {
        ensureTracker();
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
    }

    /**
     * Creates the GoogleAnalytics instance and then the tracker only when each is still null, so
     * after the first send every later call reuses both.
     */
    private static void ensureTracker() {
        if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(Sesame.getContext());
        }

        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.analytics_tracker_config);
            // Every hit from this tracker carries AppConfig.uid under the "&uid" parameter,
            // because it is set once when the tracker is made.
            tracker.set("&uid", AppConfig.uid);
        }
    }

}
