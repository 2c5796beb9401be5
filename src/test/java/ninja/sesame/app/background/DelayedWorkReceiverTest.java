package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.SystemHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkReceiverTest {
    private static final String WORK = "ninja.sesame.app.extra.WORK_TYPE";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        GlobalState.lastRideCheck = -1;
        Tracker.hits.clear();
    }

    @Test
    public void screenCheckArmsAppTrackingWhichReportsTheTrackedAppOpened() throws Exception {
        Link.App chrome = Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK);
        GlobalState.ridesUpdating = true;
        GlobalState.pendingLink = "lockscreen";

        SystemHelper.scheduleScreenCheck(null);
        fire("WORK_TYPE_CHECK_SCREEN");
        chrome.updateUsage();
        fire("WORK_TYPE_TRACK_APP");

        Map<String, String> hit = Tracker.hits.get(Tracker.hits.size() - 1);
        assertEquals("lockscreen", hit.get("&ec"));
        assertEquals("exit_system_com.android.chrome_open", hit.get("&el"));
    }

    @Test
    public void eachKindOfDelayedWorkKeepsItsOwnAlarm() {
        GlobalState.ridesUpdating = true;
        SystemHelper.scheduleScreenCheck(null);
        work("WORK_TYPE_CHECK_SCREEN");
        work("WORK_TYPE_PRUNE_OPEN_TIMES");

        assertEquals(Arrays.asList("ninja.sesame.app.extra.WORK_TYPE_CHECK_SCREEN", "ninja.sesame.app.extra.WORK_TYPE_TRACK_APP",
                "ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES"), armedWork());
    }

    @Test
    public void pruneDropsOpenTimesOlderThanThreeWeeksAtMostEveryFifteenMinutes() {
        long now = System.currentTimeMillis();
        Link.App app1 = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        for (long t : new long[] { now - 30 * DAY, now - 22 * DAY, now - 20 * DAY, now - DAY }) {
            app1.openTimes.add(t);
        }

        work("WORK_TYPE_PRUNE_OPEN_TIMES");
        assertArrayEquals(new long[] { now - 20 * DAY, now - DAY }, Arrays.copyOf(app1.openTimes.items, app1.openTimes.size));
        long armedAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(armedAt >= now + 15 * 60 * 1000L);

        // again within fifteen minutes: nothing is pruned and the alarm stays at the boundary
        app1.openTimes.items[0] = now - 30 * DAY;
        work("WORK_TYPE_PRUNE_OPEN_TIMES");
        assertEquals(2, app1.openTimes.size);
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - armedAt) < 1000);
    }

    private void work(String type) {
        app.sendBroadcast(new Intent("ninja.sesame.app.action.DELAYED_WORK").putExtra(WORK, "ninja.sesame.app.extra." + type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fire(String type) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getStringExtra(WORK).endsWith(type)) {
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + type);
    }

    private List<String> armedWork() {
        List<String> types = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            types.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(WORK));
        }
        return types;
    }
}
