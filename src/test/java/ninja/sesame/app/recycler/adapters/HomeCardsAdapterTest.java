package ninja.sesame.app.recycler.adapters;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.AppConfig;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.recycler.ride.InfoCardViewHolder;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;

import static ninja.sesame.app.LockScreens.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every card
public class HomeCardsAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    private static Link.App used(String pkg, long minutesAgo) {
        Link.App link = Sesame.linkStore.getOrMake(pkg, Link.Type.APP_LINK);
        link.displayLabel = pkg;
        link.lastUsed = System.currentTimeMillis() - minutesAgo * 60000L;
        link.openTimes.add(link.lastUsed);
        return link;
    }

    private static InfoCardTemplate.DisplayConditions card(String id) {
        InfoCardTemplate card = new InfoCardTemplate();
        card.id = id;
        card.contentLayout = "ninja.sesame.app:layout/info_card_basic";
        InfoCardTemplate.ContentElement text = new InfoCardTemplate.ContentElement();
        text.id = "ninja.sesame.app:id/info_txtMessage";
        text.type = "android.widget.TextView";
        text.src = "Card <b>" + id + "</b>";
        card.content = new InfoCardTemplate.ContentElement[] { text };
        card.displayConditions = new InfoCardTemplate.DisplayConditions();
        AppCaches.infoCardTemplates.put(id, card);
        return card.displayConditions;
    }

    private Notification message() {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW).setPackage("com.whatsapp"), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Ann").setContentIntent(open).setDeleteIntent(open).build();
    }

    /** A finger on the activity's window: down on the view, then up dx to the right. */
    private static void finger(Activity screen, View on, float dx) {
        int[] at = new int[2];
        on.getLocationInWindow(at);
        float x = at[0] + 10, y = at[1] + on.getHeight() / 2f;
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < 6 && dx > 0; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 6, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        LockScreens.idle();
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void lockScreenShowsInfoNotificationAndRecentAppCards() {
        Link.App whatsapp = used("com.whatsapp", 1);
        used("com.google.android.gm", 120);
        Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK); // never used: no card
        LinkUtils.createStaticDeepLink(whatsapp, new Intent());
        for (String chat : new String[] { "ann", "bob" }) {
            Link.StaticIntentDeepLink link = Sesame.linkStore.getOrMake("deeplink://com.whatsapp/chat#" + chat, Link.Type.DEEP_LINK_STATIC_INTENT);
            link.displayLabel = "Chat " + chat;
            whatsapp.childIds.add(link.getId());
        }
        card("hello").afterLinkCount = 1;
        AppCaches.infoCardTemplates.get("hello").onClickIntent = new Intent(Intent.ACTION_VIEW).setPackage("com.example.gone").toUri(Intent.URI_INTENT_SCHEME);
        ServiceController<NotificationWatchService> listener = Robolectric.buildService(NotificationWatchService.class).create();
        shadowOf(listener.get()).addActiveNotification("com.whatsapp", 7, message());

        LockScreenActivity screen = LockScreens.open("lockscreen", true).get(); // covered: the notification only
        RecyclerView list = LockScreens.cards(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        View notification = row(screen, 0).itemView; // built from the notification, which has no RemoteViews of its own
        assertEquals(1, ((ViewGroup) notification.findViewById(R.id.li_additionalLinksContainer)).getChildCount());
        shadowOf(app).clearNextStartedActivities();
        finger(screen, notification, 0); // a tap on the card, through the cover
        assertEquals("com.whatsapp", shadowOf(app).getNextStartedActivity().getPackage());
        finger(screen, row(screen, 0).itemView, 360); // a swipe to the right
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, listener.get().getActiveNotifications().length); // cancelled

        shadowOf(listener.get()).addActiveNotification("com.whatsapp", 8, message());
        listener.get().onNotificationPosted(listener.get().getActiveNotifications()[0]); // the listener tells the lock screen
        LockScreens.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        finger(screen, screen.findViewById(R.id.txtTime), 0); // a tap elsewhere uncovers: links instead of notifications
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Card hello", text(row(screen, 0), R.id.info_txtMessage));
        assertEquals("com.whatsapp", text(row(screen, 1), R.id.li_displayLabel)); // used a minute ago
        assertEquals("com.google.android.gm", text(row(screen, 2), R.id.li_displayLabel)); // two hours ago
        row(screen, 1).itemView.findViewById(R.id.li_expandArrowClickArea).performClick();
        LockScreens.idle();
        assertEquals(2, ((ViewGroup) row(screen, 1).itemView.findViewById(R.id.li_additionalLinksContainer)).getChildCount());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).checkActivities(true);
        ((View) row(screen, 0).itemView.findViewById(R.id.info_txtMessage).getParent()).performClick(); // its app is gone: nothing opens
        assertNull(shadowOf(app).getNextStartedActivity());
        listener.destroy();
    }

    private Set<String> shownCards() {
        RecyclerView cards = new RecyclerView(app);
        cards.setLayoutManager(new LinearLayoutManager(app));
        HomeCardsAdapter adapter = new HomeCardsAdapter();
        cards.setAdapter(adapter);
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == R.layout.li_info_card_container) {
                InfoCardViewHolder holder = (InfoCardViewHolder) adapter.createViewHolder(cards, R.layout.li_info_card_container);
                adapter.bindViewHolder(holder, i);
                ids.add(holder.infoCard.id);
            }
        }
        return ids;
    }

    @Test
    public void infoCardsShowByTheirDisplayConditions() {
        used("com.whatsapp", 1);
        AppConfig.installTime = System.currentTimeMillis() - 2 * 86400000L;
        card("chrome").afterFirstDeepLink = "com.android.chrome";
        card("oneApp").afterLinkCount = 1;
        card("twoApps").afterLinkCount = 2;
        card("day").afterInstall = 86400000L;
        card("week").afterInstall = 7 * 86400000L;
        card("midnight").afterTimeOfDay = 0;
        card("never").afterTimeOfDay = 2400;
        card("whatsappUsed").afterFirstUse = new String[] { "com.whatsapp" };
        card("gmailUsed").afterFirstUse = new String[] { "com.google.android.gm" };
        card("seen").afterLinkCount = 1;
        Prefs.putLong("last_displayed_seen", 1L);
        InfoCardTemplate.DisplayConditions other = card("other");
        other.afterLinkCount = 1;
        other.notIfShowing = new String[] { "oneApp" };

        assertEquals(new TreeSet<>(Arrays.asList("day", "midnight", "oneApp", "whatsappUsed")), shownCards());
        Prefs.putString("first_deep_link_com.android.chrome", "deeplink://com.android.chrome/url#example.com");
        assertTrue(shownCards().contains("chrome"));
    }
}
