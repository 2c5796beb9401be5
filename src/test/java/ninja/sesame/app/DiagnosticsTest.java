package ninja.sesame.app;

import android.os.Build;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ninja.sesame.app.util.Analytics;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private WebServices services;
    private Settle settle;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        services = new WebServices().start();
        settle = new Settle();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void remoteEchoAndErrorReportReachTheServer() {
        DebugLog.sendRemoteEcho("ERROR: %s failed %d times", "sync", 3);
        DebugLog.reportError("crash report\nat Sesame");
        settle.run();

        String echo = services.received("launcher-service.example/app/remote_echo.php").get(0).decodedBody;
        assertTrue(echo, echo.startsWith("SSM[5324] sesame:S54:A" + Build.VERSION.SDK_INT + ": "));
        assertTrue(echo, echo.endsWith(": ERROR: sync failed 3 times"));
        WebServices.Request report = services.received("launcher-service.example/app/report_error.php").get(0);
        assertEquals("POST", report.method);
        assertEquals("crash report\nat Sesame", report.decodedBody);
    }

    @Test
    public void analyticsEventsReachTheTracker() {
        Tracker.hits.clear();

        Analytics.sendEvent("lockscreen", "click", "com.whatsapp", 2);
        Analytics.sendEvent("edgelaunch", "show", null);

        Map<String, String> hit = Tracker.hits.get(0);
        assertEquals("event", hit.get("&t"));
        assertEquals("lockscreen", hit.get("&ec"));
        assertEquals("click", hit.get("&ea"));
        assertEquals("com.whatsapp", hit.get("&el"));
        assertEquals("2", hit.get("&ev"));
        assertEquals(AppConfig.uid, hit.get("&uid"));
        assertEquals("show", Tracker.hits.get(1).get("&ea"));
        assertEquals(null, Tracker.hits.get(1).get("&ev"));
    }
}
