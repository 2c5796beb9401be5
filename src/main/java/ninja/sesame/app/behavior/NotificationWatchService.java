/*
 * A notification listener that mirrors the posted notifications into a map keyed by
 * NotificationHelper.getNotificationKey and exposes itself through a static instance so other code
 * can read a filtered copy. Posts and removals update the map, forward Hangouts notifications to
 * HangoutsNotifications, and send UPDATE_NOTIFICATIONS locally so the UI refreshes. Two local
 * receivers, registered in onCreate and unregistered in onDestroy, let the app cancel a
 * notification or request a full resync from getActiveNotifications. Failures other than
 * SecurityException are reported, except in the resync receiver, which instead re-requests itself
 * after two seconds. onCreate also moves the same first-run prefs forward as the accessibility
 * service, with its own stage value.
 */
package ninja.sesame.app.behavior;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.linkers.HangoutsNotifications;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.NotificationHelper;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

public class NotificationWatchService extends NotificationListenerService {
    /**
     * Set in onCreate and again in each listener callback, and cleared in onDestroy, so
     * getInstance returns null while the service is not running.
     */
    private static NotificationWatchService instance;

    public static NotificationWatchService getInstance() {
        return instance;
    }

    // Map of all currently posted Status bar notifications
    private Map<String, StatusBarNotification> notificationMap = new ConcurrentHashMap<>();

    public void storeNotification(StatusBarNotification sbn) {
        String key = NotificationHelper.getNotificationKey(sbn);
        notificationMap.put(key, sbn);
    }

    public boolean removeNotification(StatusBarNotification sbn) {
        String key = NotificationHelper.getNotificationKey(sbn);
        // Returns false when no notification was stored under this key.
        return notificationMap.remove(key) != null;
    }

    // Gets a filtered list of notifications
    public List<StatusBarNotification> getNotifications() {
        // The values are copied into a new list, so filtering works on that copy and leaves the
        // map untouched.
        ArrayList<StatusBarNotification> list = new ArrayList<>(notificationMap.values());
        NotificationHelper.filterNotifications(list);
        return list;
    }

    // Quick check whether any notifications are stored
    public boolean isEmpty() {
        // Checks the unfiltered map, so this can be false while getNotifications() still returns
        // an empty list after filtering.
        return notificationMap.isEmpty();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate() {
        super.onCreate();

        // Set before anything else, so getInstance works as soon as the service exists.
        instance = this;
        Sesame.initialize();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Sesame.getContext());

        // Tell the GUI that the service has started
        broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));

        // Both receivers registered here must be unregistered in onDestroy, or they stay
        // registered after the service is gone.
        broadcastManager.registerReceiver(cancelReceiver, new IntentFilter("ninja.sesame.app.action.CANCEL_NOTIFICATION"));

        broadcastManager.registerReceiver(requestReceiver, new IntentFilter("ninja.sesame.app.action.REQUEST_NOTIFICATIONS"));

        // First-run and lock screen stuff
        if (Prefs.getBoolean("firstrun_grantperm_notifications", true)) {
            Analytics.sendEvent("lockscreen", "ftux", "firstrun_grantperm_notifications");
        }
        Prefs.putBoolean("firstrun_grantperm_notifications", false);

        if (Prefs.getBoolean("ftux_return_lock_screen", false)) {
            Prefs.putBoolean("ftux_return_lock_screen", false);
            // Same flow as in the accessibility service, but with stage 11 written.
            Prefs.putInt("ftux_stage", 11);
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
                    Intent intent = new Intent(NotificationWatchService.this, MainActivity.class);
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
        // Cleared so getInstance stops handing out a destroyed service.
        instance = null;

        // Tell the GUI that the service has stopped
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Sesame.getContext());

        broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));

        broadcastManager.unregisterReceiver(cancelReceiver);
        broadcastManager.unregisterReceiver(requestReceiver);

        // Save persistent data (fail-safe)
        sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
    }

    @Override
    public void onListenerConnected() {
        // Declared outside the try so the catch can put it in the report; it is still null if
        // getActiveNotifications threw.
        StatusBarNotification[] sbns = null;
        try {
            instance = this;
            // The system can throw SecurityException here when the listener is not bound; the
            // catch ignores that case without a report.
            sbns = getActiveNotifications();
            if (sbns != null) {
                // Only adds or replaces entries; map entries for notifications that are no longer
                // active stay until onNotificationRemoved takes them out.
                for (StatusBarNotification sbn : sbns) {
                    storeNotification(sbn);
                    String packageName = sbn.getPackageName();
                    if (packageName.equals("com.google.android.talk")) {
                        HangoutsNotifications.onHangoutsPosted(sbn);
                    }
                }
                // Sent only when the system returned a non-null array.
                LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_NOTIFICATIONS")); // Tell the GUI that we updated
            }
        } catch (Throwable e) {
            // A SecurityException is swallowed silently; every other Throwable is reported with
            // the fetched array as JSON.
            if (!(e instanceof SecurityException)) {
                JsonElement details = JsonUtils.gson.toJsonTree(sbns);
                String report = AppUtils.buildErrorReport(String.format("Sesame safety net for %s.onListenerConnected", getClass().getCanonicalName()), e, details);
                DebugLog.reportError(report);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            instance = this;
            // Stored before the Hangouts dispatch, so the map is already current if the next call
            // fails.
            storeNotification(sbn);
            String packageName = sbn.getPackageName();
            if (packageName.equals("com.google.android.talk")) {
                HangoutsNotifications.onHangoutsPosted(sbn);
            }
            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_NOTIFICATIONS")); // Tell the GUI that we updated
        } catch (Throwable e) {
            if (!(e instanceof SecurityException)) {
                JsonElement details = JsonUtils.gson.toJsonTree(sbn);
                String report = AppUtils.buildErrorReport(String.format("Sesame safety net for %s.onNotificationPosted", getClass().getCanonicalName()), e, details);
                DebugLog.reportError(report);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            instance = this;
            // The return value is ignored, so removing an unknown key still forwards Hangouts
            // removals and sends the UI update.
            removeNotification(sbn);
            String packageName = sbn.getPackageName();
            if (packageName.equals("com.google.android.talk")) {
                HangoutsNotifications.onHangoutsRemoved(sbn);
            }
            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_NOTIFICATIONS")); // Tell the GUI that we updated
        } catch (Throwable e) {
            if (!(e instanceof SecurityException)) {
                JsonElement details = JsonUtils.gson.toJsonTree(sbn);
                String report = AppUtils.buildErrorReport(String.format("Sesame safety net for %s.onNotificationRemoved", getClass().getCanonicalName()), e, details);
                DebugLog.reportError(report);
            }
        }
    }

    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the StatusBarNotification to arrive as the DATA parcelable extra.
            StatusBarNotification sbn = intent.getParcelableExtra("ninja.sesame.app.extra.DATA");
            // From Lollipop on, a notification is cancelled by its key; older releases use the
            // package, tag and id triple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.getKey());
            } else {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            }
        }
    };

    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Same resync as onListenerConnected, triggered on demand by a local
                // REQUEST_NOTIFICATIONS broadcast.
                StatusBarNotification[] sbns = getActiveNotifications();
                if (sbns != null) {
                    for (StatusBarNotification sbn : sbns) {
                        storeNotification(sbn);
                        String packageName = sbn.getPackageName();
                        if (packageName.equals("com.google.android.talk")) {
                            HangoutsNotifications.onHangoutsPosted(sbn);
                        }
                    }
                    LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_NOTIFICATIONS")); // Tell the GUI that we got the update
                }
            } catch (Throwable e) {
                // A lost listener permission (SecurityException) is not retried;
                // any other failure re-requests the notifications after 2 seconds
                if (!(e instanceof SecurityException)) {
                    // The retry broadcast reaches this same receiver, so it repeats every two
                    // seconds for as long as non-security failures continue.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.REQUEST_NOTIFICATIONS"));
                        }
                    }, 2000);
                }
            }
        }
    };
}
