package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.models.Link;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootShowsTheLockScreenOverTheKeyguardAndAsksForPruning() {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ninja.sesame.app.extra.WORK_TYPE"));
    }

    @Test
    public void anInstalledAppGetsItsLinksWhichAreStored() throws Exception {
        Apps.install("com.whatsapp");

        packageChange(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.whatsapp")));

        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals("Whatsapp", whatsapp.displayLabel);
        assertEquals(1, whatsapp.childIds.size());
        Link.StaticIntentDeepLink open = Sesame.linkStore.get(whatsapp.childIds.iterator().next());
        assertEquals("com.whatsapp", open.getStoredIntent().getComponent().getPackageName());
        String stored = FileUtils.readFileToString(new File(app.getFilesDir(), "links.json"), "UTF-8");
        assertTrue(stored.contains(open.getId()));
    }

    @Test
    public void anUninstalledAppLosesItsLinksButAReplacedOneKeepsThem() throws Exception {
        Apps.install("com.whatsapp");
        packageChange(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.whatsapp")));
        String child = Sesame.linkStore.<Link.App>get("com.whatsapp").childIds.iterator().next();

        packageChange(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")).putExtra(Intent.EXTRA_REPLACING, true));
        assertNotNull(Sesame.linkStore.get("com.whatsapp"));

        packageChange(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")));
        assertNull(Sesame.linkStore.get("com.whatsapp"));
        assertNull(Sesame.linkStore.get(child));
        String stored = FileUtils.readFileToString(new File(app.getFilesDir(), "links.json"), "UTF-8");
        assertTrue(!stored.contains("com.whatsapp"));
    }

    @Test
    public void settingsFeedbackAndTimeChangeActions() {
        send(new Intent("ninja.sesame.app.action.OPEN_SETTINGS"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        send(new Intent("ninja.sesame.app.action.SEND_FEEDBACK_EMAIL"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Sesame Hotline", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals("ninja.sesame.app.action.UPDATE_DAILY_IMAGE", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void crashReportGoesToTheErrorReportService() throws Exception {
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

    // Robolectric joins a receiver's intent filters into one without their data schemes, so the "package:" broadcasts
    // the system sends go to the receiver directly
    private void packageChange(Intent intent) {
        new DispatchReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
