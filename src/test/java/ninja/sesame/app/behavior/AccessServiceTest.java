package ninja.sesame.app.behavior;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.EventTracker;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getAction());
            }
        }, new IntentFilter("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
        Prefs.putBoolean2("ftux_return_lock_screen", true);

        Robolectric.setupService(AccessService.class);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));

        assertEquals(1, status.size());
        assertEquals(9, Prefs.getInt2("ftux_stage", -1));
        assertFalse(Prefs.getBoolean2("ftux_return_lock_screen", true));
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void windowOfALaunchableAppRecordsItsUseAndABackgroundPreview() throws Exception {
        Apps.install("com.whatsapp");
        GlobalState.ridesUpdating = false;

        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp", "com.whatsapp.MainActivity", window("com.whatsapp"));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp", "com.whatsapp.MainActivity", window("com.whatsapp"));

        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals(1, whatsapp.openTimes.size); // the same app again only refreshes its last use
        assertTrue(whatsapp.lastUsed >= whatsapp.openTimes.items[0]);
        assertTrue(EventTracker.isBackgroundPreviewing());

        GlobalState.ridesUpdating = true;
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp", "com.whatsapp.MainActivity", window("com.whatsapp"));
        assertFalse(EventTracker.isBackgroundPreviewing());
    }

    @Test
    public void alarmToastMakesTheAlarmDeepLink() {
        Sesame.linkStore.getOrMake("com.google.android.deskclock", Link.Type.APP_LINK);

        long before = System.currentTimeMillis();
        alarmToast("Alarm set for 1 hour and 30 minutes from now.");

        Link.App clock = Sesame.linkStore.get("com.google.android.deskclock");
        assertEquals(1, clock.childIds.size());
        Link.StaticIntentDeepLink alarm = Sesame.linkStore.get(clock.childIds.iterator().next());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(before + 91 * 60 * 1000L);
        assertEquals(String.format("deeplink://com.google.android.deskclock/content/alarm#%02d%02d",
                at.get(java.util.Calendar.HOUR_OF_DAY), at.get(java.util.Calendar.MINUTE)), alarm.getId());
        assertTrue(alarm.displayLabel.startsWith("Set a new alarm for "));
        Intent setAlarm = alarm.getStoredIntent();
        assertEquals(AlarmClock.ACTION_SET_ALARM, setAlarm.getAction());
        assertEquals(at.get(java.util.Calendar.MINUTE), setAlarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertTrue(setAlarm.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertTrue(broadcasts().contains("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
    }

    @Test
    public void alarmToastWithoutNumbersOrFromAnotherAppMakesNoLink() {
        Link.App clock = Sesame.linkStore.getOrMake("com.google.android.deskclock", Link.Type.APP_LINK);
        Sesame.linkStore.getOrMake("com.example.notes", Link.Type.APP_LINK);

        alarmToast("Alarm set for one hour from now.");
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        other.setPackageName("com.example.notes");
        other.setClassName("android.widget.Toast$TN");
        other.getText().add("Saved for 5 minutes");
        service.onAccessibilityEvent(other);

        assertTrue(clock.childIds.isEmpty());
        assertTrue(Sesame.linkStore.<Link.App>get("com.example.notes").childIds.isEmpty());
    }

    @Test
    public void chromeOmniboxClosingOverAPageMakesTheChromeDeepLink() throws Exception {
        Apps.install("com.android.chrome");
        Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK);

        AccessibilityNodeInfo typing = window("com.android.chrome");
        shadowOf(typing).addChild(view("com.android.chrome:id/omnibox_results_container", "android.widget.ListView", null));
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", "android.widget.FrameLayout", typing);
        AccessibilityNodeInfo page = window("com.android.chrome");
        shadowOf(page).addChild(view("com.android.chrome:id/url_bar", "android.widget.EditText", "news.example.com/today"));
        shadowOf(page).addChild(view(null, "android.webkit.WebView", null));
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", "android.widget.FrameLayout", page);

        String id = "deeplink://com.android.chrome/url#news.example.com";
        assertEquals(id, Prefs.getString2("first_deep_link_com.android.chrome", null));
        assertTrue(Sesame.linkStore.<Link.App>get("com.android.chrome").childIds.contains(id));
        assertEquals(Uri.parse("http://news.example.com/today"), Sesame.linkStore.<Link.StaticIntentDeepLink>get(id).getStoredIntent().getData());
    }

    @Test
    public void spotifyClickOnAnArtistMarksItsLinkUsed() {
        String id = new Uri.Builder().scheme("deeplink").authority("com.spotify.music").path("artist").fragment("Queen").build().toString();
        Link.StaticIntentDeepLink queen = Sesame.linkStore.getOrMake(id, Link.Type.DEEP_LINK_STATIC_INTENT);

        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.spotify.music");
        click.getText().add("Queen");
        click.getText().add("Artist");
        shadowOf(service).setRootInActiveWindow(window("com.spotify.music"));
        service.onAccessibilityEvent(click);

        assertTrue(queen.lastUsed > 0);
    }

    @Test
    public void pendingIntentLaunchWaitsForUnlockAndCancelledOrDoneHandlersAreDropped() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        AccessibilityHandler old = new AccessibilityHandler.IntentLaunchHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://old.example")));
        Sesame.handlers.add(old);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example", "android.view.View", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(5, Sesame.handlers.size());

        // a newer launch replaces the pending one
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/1"));
        old.cancel();
        Sesame.handlers.add(new AccessibilityHandler.IntentLaunchHandler(chat));
        shadowOf(keyguard).setinRestrictedInputMode(false);
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example", "android.view.View", null);
        event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example", "android.view.View", null);

        assertEquals(chat.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(4, Sesame.handlers.size()); // the permanent ones
    }

    private void alarmToast(String text) {
        AccessibilityEvent toast = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.setPackageName("com.google.android.deskclock");
        toast.setClassName("android.widget.Toast$TN");
        toast.getText().add(text);
        service.onAccessibilityEvent(toast);
    }

    private void event(int type, String pkg, String className, AccessibilityNodeInfo root) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(className);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo window(String pkg) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setClassName("android.widget.FrameLayout");
        return root;
    }

    private static AccessibilityNodeInfo view(String viewId, String className, String text) {
        AccessibilityNodeInfo view = AccessibilityNodeInfo.obtain();
        view.setViewIdResourceName(viewId);
        view.setClassName(className);
        view.setText(text);
        return view;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
