package ninja.sesame.app.input;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.recycler.adapters.HomeCardsAdapter;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.recycler.ride.RideViewHolder;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.SystemHelper;

import static ninja.sesame.app.LockScreens.row;
import static ninja.sesame.app.LockScreens.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSearchTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keysSearchTheLinksAndATapLaunchesOne() throws Exception {
        Fresh.start();
        Apps.install("com.whatsapp", "com.ubercab");
        for (String pkg : new String[] { "com.whatsapp", "com.ubercab" }) {
            Link.App app = Sesame.linkStore.getOrMake(pkg, Link.Type.APP_LINK);
            app.displayLabel = SystemHelper.getAppLabel(pkg);
            LinkUtils.createStaticDeepLink(app, null);
        }
        Link.StaticIntentDeepLink chat = Sesame.linkStore.getOrMake("deeplink://com.whatsapp/chat#ann", Link.Type.DEEP_LINK_STATIC_INTENT);
        chat.parentId = "com.whatsapp";
        chat.displayLabel = "Ann chat";
        chat.intentUri = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.whatsapp")
                .putExtra("chat", "ann").toUri(Intent.URI_INTENT_SCHEME);
        Sesame.linkStore.<Link.Contact>getOrMake("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK).displayName = "Ann Lee";
        LockScreenActivity screen = LockScreens.open("instalaunch", true).get();
        RecyclerView list = LockScreens.cards(screen);

        tap(screen, R.id.key_A, R.id.key_N);
        assertTrue(list.getAdapter() instanceof SearchAdapter);
        assertEquals("an", text(screen.getWindow().getDecorView(), R.id.txtQuery));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(screen, 0) instanceof ContactViewHolder);
        assertEquals("Ann Lee", text(row(screen, 0).itemView, R.id.li_displayLabel));
        assertEquals("Whatsapp: Ann chat", text(row(screen, 1).itemView, R.id.li_displayLabel));
        tap(screen, R.id.key_Backspace);
        assertEquals(4, list.getAdapter().getItemCount()); // "a": the apps match too, by their canonical deep links
        tap(screen, R.id.key_Backspace, R.id.key_U, R.id.key_B);
        assertTrue(row(screen, 0) instanceof RideViewHolder);
        assertEquals("Ubercab", text(row(screen, 0).itemView, R.id.li_txtAppLabel));
        tap(screen, R.id.btnClear);
        assertTrue(list.getAdapter() instanceof HomeCardsAdapter);

        tap(screen, R.id.key_C, R.id.key_H);
        LockScreens.tapRow(screen, 0);
        assertEquals("ann", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("chat"));
        assertEquals(1, chat.openedFromSearchCount);
        assertTrue(chat.lastUsed > 0);
        assertEquals(1, Sesame.linkStore.get("com.whatsapp").openTimes.size); // the app's use is counted too
        tap(screen, R.id.key_Backspace, R.id.key_Backspace);
        assertEquals(0, list.getAdapter().getItemCount()); // an empty query finds nothing
        tap(screen, R.id.key_Backspace);
        assertTrue(list.getAdapter() instanceof HomeCardsAdapter);
    }
}
