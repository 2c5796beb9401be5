package ninja.sesame.app.input;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.recycler.adapters.HomeCardsAdapter;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.recycler.ride.RideViewHolder;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockScreenActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Apps.install("com.whatsapp", "com.ubercab");
        for (String pkg : new String[] { "com.whatsapp", "com.ubercab" }) {
            Link.App a = Sesame.linkStore.getOrMake(pkg, Link.Type.APP_LINK);
            a.displayLabel = SystemHelper.getAppLabel(pkg);
            LinkUtils.createStaticDeepLink(a, null);
        }
        Sesame.linkStore.<Link.App>get("com.whatsapp").updateUsage();
        Link.StaticIntentDeepLink chat = Sesame.linkStore.getOrMake("deeplink://com.whatsapp/chat#ann", Link.Type.DEEP_LINK_STATIC_INTENT);
        chat.parentId = "com.whatsapp";
        chat.displayLabel = "Ann chat";
        chat.intentUri = app.getPackageManager().getLaunchIntentForPackage("com.whatsapp").putExtra("chat", "ann").toUri(Intent.URI_INTENT_SCHEME);
        Link.Contact ann = Sesame.linkStore.getOrMake("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        ann.displayName = "Ann Lee";

        Prefs.putBoolean2("ftux_complete", true);
        GlobalState.pendingLink = "instalaunch";
        SystemHelper.startLockScreen(app);
        screen = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.cardRecycler);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void type(int... keys) {
        for (int key : keys) {
            screen.findViewById(key).performClick();
        }
        idle();
    }

    private RecyclerView.ViewHolder row(int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    private String label(int position) {
        return ((TextView) row(position).itemView.findViewById(R.id.li_displayLabel)).getText().toString();
    }

    @Test
    public void typingSearchesAndATapLaunches() {
        type(R.id.key_A, R.id.key_N);
        assertTrue(list.getAdapter() instanceof SearchAdapter);
        assertEquals("an", ((TextView) screen.findViewById(R.id.txtQuery)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(0) instanceof ContactViewHolder);
        assertEquals("Ann Lee", label(0));
        assertEquals("Whatsapp: Ann chat", label(1));

        type(R.id.key_Backspace);
        assertEquals(4, list.getAdapter().getItemCount()); // the apps (by their canonical deep links) match too

        type(R.id.key_Backspace, R.id.key_U, R.id.key_B);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(row(0) instanceof RideViewHolder);
        assertEquals("Ubercab", ((TextView) row(0).itemView.findViewById(R.id.li_txtAppLabel)).getText().toString());

        type(R.id.btnClear);
        assertTrue(list.getAdapter() instanceof HomeCardsAdapter);
        assertEquals(View.GONE, screen.findViewById(R.id.queryDisplay).getVisibility());

        type(R.id.key_C, R.id.key_H);
        long before = System.currentTimeMillis();
        row(0).itemView.findViewById(R.id.li_header).performClick();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("ann", launched.getStringExtra("chat"));
        Link chat = Sesame.linkStore.get("deeplink://com.whatsapp/chat#ann");
        assertEquals(1, chat.openedFromSearchCount);
        assertTrue(chat.lastUsed >= before);
        assertEquals(2, Sesame.linkStore.get("com.whatsapp").openTimes.size); // the app's use is counted too

        type(R.id.key_Backspace, R.id.key_Backspace, R.id.key_Backspace);
        assertTrue(list.getAdapter() instanceof HomeCardsAdapter);
    }
}
