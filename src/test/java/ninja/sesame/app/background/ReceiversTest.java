package ninja.sesame.app.background;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.Tracker;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.*;

import ninja.sesame.app.*;
import ninja.sesame.app.activities.*;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.*;
import standin.WebServices;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ScreenOnOffReceiver, DelayedWorkReceiver and DispatchReceiver, given the broadcasts the system and the app send. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String WORK = "ninja.sesame.app.extra.WORK_TYPE";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private ShadowAlarmManager alarms;
    private final List<String> hides = new ArrayList<>();
    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            hides.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        DailyImageScheduler.cancel();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        LocalBroadcastManager.getInstance(app).registerReceiver(hideReceiver, new IntentFilter("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        GlobalState.lastOpenTimesPrune = -1;
        send(new Intent(ACTION_SCREEN_ON));
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(hideReceiver);
    }

    @Test
    public void screenOffShowsTheLockScreenAtOnce() {
        send(new Intent(ACTION_SCREEN_OFF));

        assertFalse(GlobalState.screenOn);
        assertEquals("lockscreen", GlobalState.launchSource);
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAShowDelayTheLockScreenWaitsAndScreenOnInsideTheDelayCancelsIt() {
        Prefs.putLong("lock_screen_show_delay", 60000L);
        long off = System.currentTimeMillis();
        send(new Intent(ACTION_SCREEN_OFF));

        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= off + 60000L);
        assertEquals(LockScreenActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        send(new Intent(ACTION_SCREEN_ON));
        assertTrue(GlobalState.screenOn);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aCallStartedWhileTheScreenWasOffHidesTheLockScreen() {
        send(new Intent(ACTION_SCREEN_OFF));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        send(new Intent(ACTION_SCREEN_ON));
        assertEquals(1, hides.size());

        // no lock screen over a call in progress
        shadowOf(app).clearNextStartedActivities();
        send(new Intent(ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenCheckArmsAppTrackingWhichReportsTheTrackedAppOpenedAndEachWorkKeepsItsAlarm() throws Exception {
        Link.App chrome = Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK);
        GlobalState.launchSource = "lockscreen";
        SystemHelper.scheduleScreenCheck(null);
        fire("WORK_TYPE_CHECK_SCREEN");
        send(new Intent("ninja.sesame.app.action.DELAYED_WORK").putExtra(WORK, "ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES"));
        assertEquals(3, alarms.getScheduledAlarms().size());

        chrome.updateUsage();
        fire("WORK_TYPE_TRACK_APP");
        Map<String, String> hit = Tracker.hits.get(Tracker.hits.size() - 1);
        assertEquals("lockscreen", hit.get("&ec"));
        assertEquals("exit_system_com.android.chrome_open", hit.get("&el"));
    }

    @Test
    public void pruneDropsOpenTimesOlderThanThreeWeeksAtMostEveryFifteenMinutes() {
        long now = System.currentTimeMillis();
        Link.App whatsapp = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        for (long t : new long[] { now - 30 * DAY, now - 22 * DAY, now - 20 * DAY, now - DAY }) {
            whatsapp.openTimes.add(t);
        }

        // as the boot does
        send(new Intent(ACTION_BOOT_COMPLETED));
        assertArrayEquals(new long[] { now - 20 * DAY, now - DAY }, Arrays.copyOf(whatsapp.openTimes.items, whatsapp.openTimes.size));
        long armedAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(armedAt >= now + 15 * 60 * 1000L);

        // again within fifteen minutes: nothing is pruned and the alarm stays at the boundary
        whatsapp.openTimes.items[0] = now - 30 * DAY;
        send(new Intent(ACTION_BOOT_COMPLETED));
        assertEquals(2, whatsapp.openTimes.size);
        assertEquals(armedAt, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void bootShowsTheLockScreenOverTheKeyguard() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        send(new Intent(ACTION_BOOT_COMPLETED));
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInstalledAppGetsStoredLinksWhichAReplacementKeepsAndAnUninstallRemoves() throws Exception {
        Apps.install("com.whatsapp");
        packageChange(Intent.ACTION_PACKAGE_ADDED, false);

        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals("Whatsapp", whatsapp.displayLabel);
        Link.StaticIntentDeepLink open = Sesame.linkStore.get(whatsapp.childIds.iterator().next());
        assertEquals("com.whatsapp", open.getStoredIntent().getComponent().getPackageName());
        assertTrue(storedLinks().contains(open.getId()));

        packageChange(Intent.ACTION_PACKAGE_REMOVED, true);
        assertNotNull(Sesame.linkStore.get("com.whatsapp"));
        packageChange(Intent.ACTION_PACKAGE_REMOVED, false);
        assertNull(Sesame.linkStore.get("com.whatsapp"));
        assertNull(Sesame.linkStore.get(open.getId()));
        assertFalse(storedLinks().contains("com.whatsapp"));
    }

    @Test
    public void settingsFeedbackTimeChangeAndCrashReportActions() throws Exception {
        send(new Intent("ninja.sesame.app.action.OPEN_SETTINGS"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        send(new Intent("ninja.sesame.app.action.SEND_FEEDBACK_EMAIL"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Sesame Hotline", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals("ninja.sesame.app.action.UPDATE_DAILY_IMAGE", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        WebServices services = new WebServices().start().answer("launcher-service.example/app/report_error.php", "{}");
        try {
            send(new Intent("ninja.sesame.app.action.REPORT_CRASH").putExtra("ninja.sesame.app.extra.DATA", "{\"message\":\"boom\"}"));
            for (int i = 0; i < 50 && services.received("launcher-service.example/app/report_error.php").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("{\"message\":\"boom\"}", services.received("launcher-service.example/app/report_error.php").get(0).decodedBody);
        } finally {
            services.stop();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Robolectric joins a receiver's intent filters into one without their data schemes, so the "package:" broadcasts
    // the system sends go to the receiver directly
    private void packageChange(String action, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:com.whatsapp"));
        new DispatchReceiver().onReceive(app, replacing ? intent.putExtra(Intent.EXTRA_REPLACING, true) : intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedLinks() throws Exception {
        return FileUtils.readFileToString(new File(app.getFilesDir(), "links.json"), "UTF-8");
    }

    private void fire(String type) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getStringExtra(WORK).endsWith(type)) {
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
