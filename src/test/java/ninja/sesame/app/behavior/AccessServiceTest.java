package ninja.sesame.app.behavior;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.AlarmClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.time.Duration;
import java.util.*;

import ninja.sesame.app.*;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.EventTracker;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;

import static android.view.accessibility.AccessibilityEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessServiceTest.ShadowNodeWithViewIds.class)
public class AccessServiceTest {

    /** The platform answers view-id lookups over the accessibility connection; here they search the node's subtree. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowNodeWithViewIds extends ShadowAccessibilityNodeInfo {
        @RealObject AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (viewId.equals(node.getViewIdResourceName())) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                found.addAll(node.getChild(i).findAccessibilityNodeInfosByViewId(viewId));
            }
            return found;
        }
    }

    private Application app;
    private AccessService service;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AccessService.class);
    }

    @Test
    public void connectingReportsTheStatusAndReturnsToTheFirstRun() {
        final List<String> status = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getAction());
            }
        }, new IntentFilter("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
        Prefs.putBoolean("ftux_return_lock_screen", true);

        Robolectric.setupService(AccessService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(1, status.size());
        assertEquals(9, Prefs.getInt("ftux_stage", -1));
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void windowOfALaunchableAppRecordsItsUseAndABackgroundPreview() throws Exception {
        Apps.install("com.whatsapp");
        GlobalState.screenOn = false;
        for (int i = 0; i < 2; i++) {
            event(TYPE_WINDOW_STATE_CHANGED, window("com.whatsapp"));
        }

        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals(1, whatsapp.openTimes.size); // the same app again only refreshes its last use
        assertTrue(whatsapp.lastUsed >= whatsapp.openTimes.items[0]);
        assertTrue(EventTracker.isBackgroundPreviewing());

        GlobalState.screenOn = true;
        event(TYPE_WINDOW_STATE_CHANGED, window("com.whatsapp"));
        assertFalse(EventTracker.isBackgroundPreviewing());
    }

    @Test
    public void alarmToastMakesTheAlarmDeepLink() {
        Link.App clock = Sesame.linkStore.getOrMake("com.google.android.deskclock", Link.Type.APP_LINK);
        long before = System.currentTimeMillis();
        event(TYPE_NOTIFICATION_STATE_CHANGED, null, "Alarm set for 1 hour and 30 minutes from now.");

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(before + 91 * 60 * 1000L);
        String id = String.format("deeplink://com.google.android.deskclock/content/alarm#%02d%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        assertEquals(Collections.singleton(id), clock.childIds);
        Link.StaticIntentDeepLink alarm = Sesame.linkStore.get(id);
        Intent setAlarm = alarm.getStoredIntent();
        assertEquals(AlarmClock.ACTION_SET_ALARM, setAlarm.getAction());
        assertEquals(at.get(Calendar.MINUTE), setAlarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertTrue(setAlarm.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertEquals("ninja.sesame.app.action.STORE_PERSISTENT_DATA", shadowOf(app).getBroadcastIntents().get(0).getAction());

        event(TYPE_NOTIFICATION_STATE_CHANGED, null, "Alarm set for one hour from now.");
        assertEquals(1, clock.childIds.size());
    }

    @Test
    public void chromeOmniboxClosingOverAPageMakesTheChromeDeepLink() throws Exception {
        String id = "deeplink://com.android.chrome/url#news.example.com";
        for (int pass = 0; pass < 2; pass++) {
            AccessibilityNodeInfo typing = window("com.android.chrome");
            shadowOf(typing).addChild(view("com.android.chrome:id/omnibox_results_container", "android.widget.ListView", null));
            event(TYPE_WINDOW_CONTENT_CHANGED, typing);
            AccessibilityNodeInfo page = window("com.android.chrome");
            shadowOf(page).addChild(view("com.android.chrome:id/url_bar", "android.widget.EditText", "news.example.com/today"));
            shadowOf(page).addChild(view(null, "android.webkit.WebView", null));
            event(TYPE_WINDOW_CONTENT_CHANGED, page);
            if (pass == 0) {
                assertNull(Sesame.linkStore.get(id)); // no link while Chrome is not in the store
                Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK);
            }
        }

        assertEquals(id, Prefs.getString("first_deep_link_com.android.chrome", null));
        assertTrue(Sesame.linkStore.<Link.App>get("com.android.chrome").childIds.contains(id));
        assertEquals(Uri.parse("http://news.example.com/today"), Sesame.linkStore.<Link.StaticIntentDeepLink>get(id).getStoredIntent().getData());
    }

    @Test
    public void spotifyClickOnAnArtistMarksItsLinkUsed() {
        String id = new Uri.Builder().scheme("deeplink").authority("com.spotify.music").path("artist").fragment("Queen").build().toString();
        Link.StaticIntentDeepLink queen = Sesame.linkStore.getOrMake(id, Link.Type.DEEP_LINK_STATIC_INTENT);
        event(TYPE_VIEW_CLICKED, window("com.spotify.music"), "Queen", "Artist");

        assertTrue(queen.lastUsed > 0);
    }

    @Test
    public void pendingIntentLaunchWaitsForUnlockAndCancelledOrDoneHandlersAreDropped() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        AccessibilityHandler old = new AccessibilityHandler.IntentLaunchHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://old.example")));
        Sesame.handlers.add(old);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        event(TYPE_VIEW_FOCUSED, window("com.example.notes"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(5, Sesame.handlers.size());

        // a newer launch replaces the pending one
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/1"));
        old.cancel();
        Sesame.handlers.add(new AccessibilityHandler.IntentLaunchHandler(chat));
        shadowOf(keyguard).setinRestrictedInputMode(false);
        for (int i = 0; i < 2; i++) {
            event(TYPE_VIEW_FOCUSED, window("com.example.notes"));
        }

        assertEquals(chat.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(4, Sesame.handlers.size()); // the permanent ones
    }

    // an event from the root's app, or a toast of the clock app without a root
    private void event(int type, AccessibilityNodeInfo root, String... texts) {
        String pkg = root == null ? "com.google.android.deskclock" : root.getPackageName().toString();
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(root == null ? "android.widget.Toast$TN" : pkg + ".MainActivity");
        event.getText().addAll(Arrays.asList(texts));
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo window(String pkg) {
        return view(null, "android.widget.FrameLayout", null, pkg);
    }

    private static AccessibilityNodeInfo view(String viewId, String className, String text, String... pkg) {
        AccessibilityNodeInfo view = AccessibilityNodeInfo.obtain();
        view.setViewIdResourceName(viewId);
        view.setClassName(className);
        view.setText(text);
        view.setPackageName(pkg.length > 0 ? pkg[0] : null);
        return view;
    }
}
