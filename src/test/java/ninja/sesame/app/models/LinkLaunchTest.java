package ninja.sesame.app.models;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.behavior.AccessService;
import standin.WebServices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkLaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Apps.install("com.whatsapp");
    }

    private static <T extends Link> T link(String id, Link.Type type) {
        return Sesame.linkStore.getOrMake(id, type);
    }

    private String whatsappChat() {
        return app.getPackageManager().getLaunchIntentForPackage("com.whatsapp").putExtra("chat", "ann").toUri(Intent.URI_INTENT_SCHEME);
    }

    /** Launches the link, checks the flags the lock screen reads and gives the activity it started. */
    private Intent launch(Link link) {
        GlobalState.leavingSesame = false;
        GlobalState.nothingLaunched = true;
        link.launchLink(app);
        assertTrue(GlobalState.leavingSesame && !GlobalState.nothingLaunched);
        assertEquals(link.getId(), GlobalState.lastLaunchedId);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachLinkStartsTheIntentItBuilds() {
        Intent started = launch(link("com.whatsapp", Link.Type.APP_LINK));
        assertEquals("com.whatsapp", started.getComponent().getPackageName());
        assertEquals("ninja.sesame.app.action.EDGE_LAUNCH_RESET", shadowOf(app).getNextStartedService().getAction());
        Link.Contact ann = link("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        assertEquals(ann.lookupUri, launch(ann).getDataString());

        Link.StaticIntentDeepLink chat = link("deeplink://com.whatsapp/chat", Link.Type.DEEP_LINK_STATIC_INTENT);
        chat.intentUri = whatsappChat();
        assertEquals("ann", launch(chat).getStringExtra("chat"));
        chat.intentUri = new Intent("com.whatsapp.action.SYNC").toUri(Intent.URI_INTENT_SCHEME);
        assertNull(launch(chat)); // no activity takes it: it is broadcast
        assertEquals("com.whatsapp.action.SYNC", shadowOf(app).getBroadcastIntents().get(0).getAction());

        Link.ContactPhoneCallDeepLink call = link("tel:5550100", Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
        call.normalizedNumber = "+15550100";
        started = launch(call);
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+15550100", started.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(Intent.ACTION_CALL, launch(call).getAction());

        Link.ContactPhoneSmsDeepLink sms = link("sms:5550100", Link.Type.DEEP_LINK_CONTACT_PHONE_SMS);
        sms.normalizedNumber = "+15550100";
        assertEquals("sms:+15550100", launch(sms).getDataString());
        Link.ContactEmailDeepLink email = link("mailto:ann@mail.example", Link.Type.DEEP_LINK_CONTACT_EMAIL);
        email.address = "ann@mail.example";
        started = launch(email);
        assertEquals("mailto:", started.getDataString());
        assertArrayEquals(new String[] { "ann@mail.example" }, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void delayedLinkGoesHomeAndOpensOnceUnlocked() {
        Link.DelayedIntentDeepLink chat = link("deeplink://com.whatsapp/chat#ann", Link.Type.DEEP_LINK_DELAYED_INTENT);
        chat.intentUri = whatsappChat();
        AccessibilityHandler earlier = new AccessibilityHandler.IntentLaunchHandler(new Intent());
        Sesame.handlers.add(earlier);
        assertTrue(launch(chat).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(earlier.isFinished()); // called off

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        AccessService service = Robolectric.setupService(AccessService.class);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals("ann", shadowOf(app).getNextStartedActivity().getStringExtra("chat"));
        for (AccessibilityHandler handler : Sesame.handlers) {
            assertFalse(handler instanceof AccessibilityHandler.IntentLaunchHandler); // once only
        }
    }

    @Test
    public void appThatIsGoneIsReportedInsteadOfLaunched() throws Exception {
        WebServices services = new WebServices().start();
        GlobalState.lastLaunchedId = null;
        link("com.example.removed", Link.Type.APP_LINK).launchLink(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(GlobalState.lastLaunchedId);
        assertEquals("Couldn't launch the app! Sorry. The error has been reported.", ShadowToast.getTextOfLatestToast());
        String report = "launcher-service.example/app/report_error.php";
        for (int i = 0; i < 50 && services.received(report).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(services.received(report).get(0).decodedBody.contains("could not launch package com.example.removed"));

        for (Link.Type type : new Link.Type[] { Link.Type.DEEP_LINK_STATIC_INTENT, Link.Type.DEEP_LINK_DELAYED_INTENT }) {
            Link.StaticIntentDeepLink broken = link("deeplink://com.whatsapp/broken" + type, type);
            broken.intentUri = "intent:#Intent;i.count=one;end"; // a stored intent that no longer parses
            broken.launchLink(app);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        services.stop();
    }
}
