/*
 * Dispatches alarm-delivered broadcasts to one of three jobs, chosen by a work-type extra. A
 * screen check, run only while the screen is on, schedules a track job eight seconds later that
 * carries the same trigger time and three app ranks. The track job compares each app's lastUsed in
 * Sesame.linkStore with that time and sends one analytics click event. The prune job trims old
 * entries from every link's openTimes and reschedules itself on a fifteen-minute cycle measured
 * from GlobalState.lastOpenTimesPrune. Any Throwable is caught and reported with the intent's URI,
 * so a failing job does not escape onReceive.
 */
package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;

/**
 * Handles delayed work requests entering via AlarmManager.
 */
public class DelayedWorkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A work type other than the three compared below matches no branch, and the broadcast
            // does nothing.
            String workType = AppUtils.nullToEmpty(intent.getStringExtra("ninja.sesame.app.extra.WORK_TYPE"));
            if (workType.equals("ninja.sesame.app.extra.WORK_TYPE_CHECK_SCREEN")) {
                scheduleAppTracking(context, intent);
            } else if (workType.equals("ninja.sesame.app.extra.WORK_TYPE_TRACK_APP")) {
                trackAppOpen(context, intent);
            } else if (workType.equals("ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES")) {
                prunePendingOpenTimes(context);
            }
        } catch (Throwable e) {
            String intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
            String report = AppUtils.buildErrorReport(String.format("Sesame safety net for %s", getClass().getCanonicalName()), e, intentUri);
            DebugLog.reportError(report);
        }
    }

    private void scheduleAppTracking(Context context, Intent intent) {
        // With the screen off nothing is scheduled, so no track job follows this check.
        if (GlobalState.screenOn) {
            // The two-seconds-ago default applies only when the sender gave no TIME extra; the
            // value is passed on unchanged as the lower bound that lastUsed is compared against.
            long triggerTime = intent.getLongExtra("ninja.sesame.app.extra.TIME", System.currentTimeMillis() - 2000);
            // A rank of -1 means no rank was supplied; it is copied on so trackAppOpen can leave
            // the value out of the event.
            int hangoutsRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.google.android.talk", -1);
            int chromeRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.android.chrome", -1);
            int spotifyRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.spotify.music", -1);

            // Check which app was opened 8 seconds from now
            Intent recheck = new Intent("ninja.sesame.app.action.DELAYED_WORK");
            recheck.putExtra("ninja.sesame.app.extra.WORK_TYPE", "ninja.sesame.app.extra.WORK_TYPE_TRACK_APP");
            recheck.putExtra("ninja.sesame.app.extra.APP_RANKcom.google.android.talk", hangoutsRank);
            recheck.putExtra("ninja.sesame.app.extra.APP_RANKcom.android.chrome", chromeRank);
            recheck.putExtra("ninja.sesame.app.extra.APP_RANKcom.spotify.music", spotifyRank);
            recheck.putExtra("ninja.sesame.app.extra.TIME", triggerTime);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer check
            // overwrites the extras of a pending track alarm, and set() with the same
            // PendingIntent replaces its earlier time instead of adding a second alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, recheck, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 8000,
                    alarmIntent
            );
        }
    }

    private void trackAppOpen(Context context, Intent intent) {
        // The ten-seconds-ago fallback roughly spans the eight-second delay plus the check step's
        // two-second default.
        long triggerTime = intent.getLongExtra("ninja.sesame.app.extra.TIME", System.currentTimeMillis() - 10000);
        int hangoutsRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.google.android.talk", -1);
        int chromeRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.android.chrome", -1);
        int spotifyRank = intent.getIntExtra("ninja.sesame.app.extra.APP_RANKcom.spotify.music", -1);

        // Check if one of the tracked apps was launched since then
        boolean appOpened = false;
        int openedRank = -1;
        String action = "exit_system";
        Link.App chrome = (Link.App) Sesame.linkStore.get("com.android.chrome");
        Link.App hangouts = (Link.App) Sesame.linkStore.get("com.google.android.talk");
        Link.App spotify = (Link.App) Sesame.linkStore.get("com.spotify.music");
        // Apps are tested in the order Chrome, Hangouts, Spotify, and only the first one used at
        // or after triggerTime is reported; an app missing from the store is skipped.
        if (chrome != null && chrome.lastUsed >= triggerTime) {
            appOpened = true;
            openedRank = chromeRank;
            // The action becomes "exit_system_com.android.chrome_open"; with no match it stays
            // "exit_system".
            action += "_com.android.chrome_open";
        } else if (hangouts != null && hangouts.lastUsed >= triggerTime) {
            appOpened = true;
            openedRank = hangoutsRank;
            action += "_com.google.android.talk_open";
        } else if (spotify != null && spotify.lastUsed >= triggerTime) {
            appOpened = true;
            openedRank = spotifyRank;
            action += "_com.spotify.music_open";
        }

        // Log instrumentation
        if (appOpened && openedRank != -1) {
            Analytics.sendEvent(GlobalState.launchSource, "click", action, openedRank);
        } else {
            Analytics.sendEvent(GlobalState.launchSource, "click", action);
        }
    }

    private void prunePendingOpenTimes(Context context) {
        // Schedule the next invocation of this for 15 minutes from now
        long now = System.currentTimeMillis();
        // 15 * 60 * 1000 = 900000 ms, which is both the minimum gap between prunes and the normal
        // reschedule delay.
        long delay = 15 * 60 * 1000;
        // An alarm that arrives before 15 minutes have passed since the last prune skips pruning
        // and only reschedules for the remaining time.
        if (now - GlobalState.lastOpenTimesPrune > delay) {
            // 3 * 7 * 24 * 60 * 60 * 1000 = 1814400000 ms; entries older than this limit are
            // dropped.
            long timeLimit = now - (3 * 7 * 24 * 60 * 60 * 1000L); // three weeks ago

            // Prune it
            for (Link link : Sesame.linkStore.gatherAllLinks()) {
                long[] times = link.openTimes.items;

                int size = link.openTimes.size; // Can't use this after we alter the array below this line
                // Scanning from the end finds the last entry older than the limit, and every entry
                // after it is kept. Example: times [old, old, new, new], size 4: indexes 3 and 2
                // are new, index 1 is old, so indexes 2..3 move to 0..1 and the size becomes 2. If
                // no entry is old, nothing changes.
                for (int lastIndex = size - 1; lastIndex >= 0; lastIndex--) {
                    if (times[lastIndex] < timeLimit) {
                        // Slots past the new size keep stale values but lie outside size.
                        System.arraycopy(times, lastIndex + 1, times, 0, (size - 1) - lastIndex);
                        link.openTimes.size = (size - 1) - lastIndex;
                        break;
                    }
                }
            }

            // Run again in 15 minutes
            GlobalState.lastOpenTimesPrune = now;
        } else {
            // Run again at 15 minute boundary
            delay = delay - (now - GlobalState.lastOpenTimesPrune);
        }

        // Reached on both paths. Example: a prune 10 minutes ago leaves a 5-minute delay, so the
        // cycle stays on the 15-minute boundary.
        Intent recheck = new Intent("ninja.sesame.app.action.DELAYED_WORK");
        recheck.putExtra("ninja.sesame.app.extra.WORK_TYPE", "ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES");
        // Request code 2 keeps this alarm apart from the track alarm's code 1. RTC does not wake
        // the device, so a sleeping device delivers the alarm when it next wakes.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 2, recheck, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.RTC,
                now + delay,
                alarmIntent
        );
    }
}
