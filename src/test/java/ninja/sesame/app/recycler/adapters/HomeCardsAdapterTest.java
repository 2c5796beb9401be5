package ninja.sesame.app.recycler.adapters;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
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

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.AppConfig;
import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.recycler.ride.AppLinksViewHolder;
import ninja.sesame.app.recycler.ride.InfoCardViewHolder;
import ninja.sesame.app.recycler.ride.NotificationViewHolder;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // room for every card
public class HomeCardsAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Link.App used(String pkg, long minutesAgo) {
        Link.App a = Sesame.linkStore.getOrMake(pkg, Link.Type.APP_LINK);
        a.displayLabel = pkg;
        a.lastUsed = System.currentTimeMillis() - minutesAgo * 60000L;
        a.openTimes.add(a.lastUsed);
        return a;
    }

    private static InfoCardTemplate card(String id) {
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
        return card;
    }

    private RecyclerView.ViewHolder row(int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String label(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.li_displayLabel)).getText().toString();
    }

    private void swipe(View item) {
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = { 10, 30, 60, 120, 240, 400 };
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        idle();
    }

    @Test
    public void lockScreenCardsShowInfoNotificationsAndRecentApps() throws Exception {
        Apps.install("com.whatsapp", "com.google.android.gm");
        Link.App whatsapp = used("com.whatsapp", 1);
        used("com.google.android.gm", 120);
        Sesame.linkStore.getOrMake("com.android.chrome", Link.Type.APP_LINK); // never used: no card
        LinkUtils.createStaticDeepLink(whatsapp, null);
        for (String chat : new String[] { "ann", "bob" }) {
            Link.StaticIntentDeepLink link = Sesame.linkStore.getOrMake("deeplink://com.whatsapp/chat#" + chat, Link.Type.DEEP_LINK_STATIC_INTENT);
            link.parentId = whatsapp.getId();
            link.displayLabel = "Chat " + chat;
            whatsapp.childIds.add(link.getId());
        }
        card("info://test#hello").displayConditions.afterLinkCount = 1;

        ServiceController<NotificationWatchService> listener = Robolectric.buildService(NotificationWatchService.class).create();
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        Notification message = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Ann").setContentText("Lunch?").setContentIntent(open).setDeleteIntent(open).build();
        shadowOf(listener.get()).addActiveNotification("com.whatsapp", 7, message);

        Prefs.putBoolean2("ftux_complete", true);
        Prefs.putBoolean2("lock_screen_cover_enabled", false); // without the cover, notifications and links show together
        GlobalState.pendingLink = "lockscreen";
        SystemHelper.startLockScreen(app);
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        list = (RecyclerView) screen.findViewById(R.id.cardRecycler);

        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Card info://test#hello", ((TextView) row(0).itemView.findViewById(R.id.info_txtMessage)).getText().toString());
        NotificationViewHolder notification = (NotificationViewHolder) row(1);
        assertEquals(1, ((ViewGroup) notification.itemView.findViewById(R.id.li_additionalLinksContainer)).getChildCount());
        AppLinksViewHolder recent = (AppLinksViewHolder) row(2);
        assertEquals("com.whatsapp", label(recent)); // used a minute ago, before the one used two hours ago
        assertEquals("com.google.android.gm", label(row(3)));
        ViewGroup more = (ViewGroup) recent.itemView.findViewById(R.id.li_additionalLinksContainer);
        recent.itemView.findViewById(R.id.li_expandArrowClickArea).performClick();
        idle();
        assertEquals(2, more.getChildCount()); // the two links after the label's own

        swipe(notification.itemView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, listener.get().getActiveNotifications().length);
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
        card("chromeDeepLink").displayConditions.afterFirstDeepLink = "com.android.chrome";
        card("oneApp").displayConditions.afterLinkCount = 1;
        card("twoApps").displayConditions.afterLinkCount = 2;
        card("day").displayConditions.afterInstall = 86400000L;
        card("week").displayConditions.afterInstall = 7 * 86400000L;
        card("midnight").displayConditions.afterTimeOfDay = 0;
        card("never").displayConditions.afterTimeOfDay = 2400;
        card("whatsappUsed").displayConditions.afterFirstUse = new String[] { "com.whatsapp" };
        card("gmailUsed").displayConditions.afterFirstUse = new String[] { "com.google.android.gm" };
        InfoCardTemplate seen = card("seen");
        seen.displayConditions.afterLinkCount = 1;
        Prefs.putLong2("last_displayed_seen", 1L);
        InfoCardTemplate other = card("other");
        other.displayConditions.afterLinkCount = 1;
        other.displayConditions.notIfShowing = new String[] { "oneApp" };

        assertEquals(new TreeSet<>(Arrays.asList("day", "midnight", "oneApp", "whatsappUsed")), shownCards());
        Prefs.putString2("first_deep_link_com.android.chrome", "deeplink://com.android.chrome/url#example.com");
        assertTrue(shownCards().contains("chromeDeepLink"));
    }
}
