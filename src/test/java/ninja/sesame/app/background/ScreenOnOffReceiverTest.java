package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnOffReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private final List<String> hides = new ArrayList<>();
    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hides.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        LocalBroadcastManager.getInstance(app).registerReceiver(hideReceiver, new IntentFilter("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        screen(Intent.ACTION_SCREEN_ON);
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(hideReceiver);
    }

    @Test
    public void screenOffShowsTheLockScreenAtOnce() {
        screen(Intent.ACTION_SCREEN_OFF);

        assertFalse(GlobalState.ridesUpdating);
        assertEquals("lockscreen", GlobalState.pendingLink);
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAShowDelayTheLockScreenWaitsAndScreenOnInsideTheDelayCancelsIt() {
        Prefs.putLong2("lock_screen_show_delay", 60000L);
        long off = System.currentTimeMillis();
        screen(Intent.ACTION_SCREEN_OFF);

        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= off + 60000L);
        assertEquals(LockScreenActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(GlobalState.ridesUpdating);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aCallStartedWhileTheScreenWasOffHidesTheLockScreen() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        screen(Intent.ACTION_SCREEN_OFF);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(1, hides.size());

        // no lock screen over a call in progress
        shadowOf(app).clearNextStartedActivities();
        screen(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
