package ninja.sesame.app.behavior;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.*;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.Settle;
import ninja.sesame.app.models.Link;
import standin.WebServices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationWatchServiceTest.ShadowPendingIntentWithIntent.class)
public class NotificationWatchServiceTest {

    /** PendingIntent.getIntent() is a hidden platform call that answers for the sender's own intents; here it does too. */
    @Implements(PendingIntent.class)
    public static class ShadowPendingIntentWithIntent extends ShadowPendingIntent {
        @Implementation
        protected Intent getIntent() {
            return getSavedIntent();
        }
    }

    /** A listener whose link to the system fails. */
    public static class UnboundWatchService extends NotificationWatchService {
        @Override
        public StatusBarNotification[] getActiveNotifications() {
            throw new IllegalStateException("not bound");
        }
    }

    private Application app;
    private NotificationWatchService service;
    private final List<String> updates = new ArrayList<>();
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updates.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(updateReceiver, new IntentFilter("ninja.sesame.app.action.UPDATE_NOTIFICATIONS"));
        service = Robolectric.setupService(NotificationWatchService.class);
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(updateReceiver);
        service.onDestroy();
    }

    @Test
    public void keepsTheNotificationsTheCardsShowAndCancelsOnRequest() {
        shadowOf(service).addActiveNotification("com.whatsapp", 1, message("Ann: hi"));
        service.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, NotificationWatchService.getInstance());
        assertEquals(1, service.getNotifications().size());

        shadowOf(service).addActiveNotification("com.example.mail", 2, message("New mail"));
        local(new Intent("ninja.sesame.app.action.REQUEST_NOTIFICATIONS"));
        assertEquals(2, service.getNotifications().size());
        assertEquals(2, updates.size());

        StatusBarNotification mail = service.getActiveNotifications()[1];
        local(new Intent("ninja.sesame.app.action.CANCEL_NOTIFICATION").putExtra("ninja.sesame.app.extra.DATA", mail));
        assertEquals(1, service.getActiveNotifications().length);

        service.onNotificationRemoved(mail);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getNotifications().size());
        assertEquals(3, updates.size());

        service.onDestroy();
        assertNull(NotificationWatchService.getInstance());
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith("STORE_PERSISTENT_DATA"));
    }

    @Test
    public void hangoutsNotificationsBecomeConversationLinks() {
        Link.App talk = Sesame.linkStore.getOrMake("com.google.android.talk", Link.Type.APP_LINK);
        Notification n = message("Ann: lunch?");
        n.extras.putString("android.title", "Ann");
        n.contentIntent = PendingIntent.getActivity(app, 1, new Intent(Intent.ACTION_VIEW).putExtra("conversation_id", "convo42"), 0);
        n.deleteIntent = PendingIntent.getBroadcast(app, 0, new Intent("dismiss").putExtra("conversationIdSetString", "convo42"), 0);
        shadowOf(service).addActiveNotification("com.google.android.talk", 7, n);
        StatusBarNotification sbn = service.getActiveNotifications()[0];

        service.onNotificationPosted(sbn);

        String id = "deeplink://com.google.android.talk/convo#convo42";
        assertTrue(talk.childIds.contains(id));
        Link.StaticIntentDeepLink convo = Sesame.linkStore.get(id);
        assertEquals("Ann", convo.displayLabel);
        assertEquals("convo42", convo.getStoredIntent().getStringExtra("conversation_id"));

        convo.lastUsed = 0;
        service.onNotificationRemoved(sbn);
        assertTrue(convo.lastUsed > 0);
        assertTrue(service.isEmpty());

        // without their conversation ids, one message and several still reach the cards
        shadowOf(Looper.getMainLooper()).idle();
        updates.clear();
        Notification single = message("Bob: hi"), several = message("2 new messages");
        single.extras.putString("android.title", "Bob");
        several.extras.putCharSequenceArray("android.textLines", new CharSequence[] { "Bob: hi", "Cy: yo" });
        for (Notification bare : new Notification[] { single, several }) {
            bare.deleteIntent = PendingIntent.getBroadcast(app, 0, new Intent("dismiss.bare"), 0);
            shadowOf(service).addActiveNotification("com.google.android.talk", 8, bare);
            StatusBarNotification[] active = service.getActiveNotifications();
            service.onNotificationPosted(active[active.length - 1]);
            service.onNotificationRemoved(active[active.length - 1]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, updates.size());
        assertEquals(Collections.singleton(id), talk.childIds);
    }

    @Test
    public void aListenerThatCannotReadItsNotificationsReportsIt() throws Exception {
        WebServices services = new WebServices().start();
        Settle settle = new Settle();
        Robolectric.setupService(UnboundWatchService.class).onListenerConnected();
        settle.run();
        assertTrue(services.received("launcher-service.example/app/report_error.php").get(0).decodedBody.contains("not bound"));
        services.stop();
    }

    private static void local(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification message(String text) {
        Notification n = new Notification.Builder(app, "chats").setContentText(text).setCategory(Notification.CATEGORY_MESSAGE).build();
        n.contentView = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), 0);
        return n;
    }
}
