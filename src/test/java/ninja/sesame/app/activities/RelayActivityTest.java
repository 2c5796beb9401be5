package ninja.sesame.app.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
    }

    @Test
    public void contactCardRelaysTheChoiceOfNumberAndCallsIt() {
        Link.Contact ann = Sesame.linkStore.getOrMake("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        ann.displayName = "Ann";
        for (String number : new String[]{"5550102", "5550101"}) {
            Link.ContactPhoneCallDeepLink call = Sesame.linkStore.getOrMake("tel:" + number, Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
            call.normalizedNumber = call.displayNumber = number;
            call.parentId = ann.getId();
            ann.deepLinkIds.add(call.getId());
        }
        GlobalState.pendingLink = "lockscreen";
        ContactViewHolder holder = new ContactViewHolder(LayoutInflater.from(app).inflate(R.layout.li_contact, null));
        holder.bind(new ScoredLink(ann, 1f), null);
        holder.itemView.findViewById(R.id.li_callLink).performClick();

        Intent relay = shadowOf(app).getNextStartedActivity();
        assertEquals("ninja.sesame.app.action.RELAY_DIALOG", relay.getAction());
        RelayActivity activity = Robolectric.buildActivity(RelayActivity.class, relay).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Call", shadowOf(dialog).getTitle().toString());
        assertEquals("5550101", dialog.getListView().getItemAtPosition(0).toString());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550102", dial.getDataString());
        assertTrue(ann.lastUsed > 0);
        Map<String, String> hit = Tracker.hits.get(Tracker.hits.size() - 1);
        assertEquals("lockscreen/click/contactcard_call_searchopen/-1", hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&ev"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relayWithoutKnownLinksOrCancelledFinishes() {
        Intent relay = new Intent("ninja.sesame.app.action.RELAY_DIALOG").setClass(app, RelayActivity.class)
                .putExtra("ninja.sesame.app.extra.DATA", new String[]{"tel:404"});
        assertTrue(Robolectric.buildActivity(RelayActivity.class, relay).setup().get().isFinishing());

        Link.ContactPhoneCallDeepLink call = Sesame.linkStore.getOrMake("tel:1", Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
        call.displayNumber = "1";
        relay.putExtra("ninja.sesame.app.extra.DATA", new String[]{"tel:1"});
        RelayActivity activity = Robolectric.buildActivity(RelayActivity.class, relay).setup().get();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void homeLongPressOpensTheLockScreenForInstaLaunch() {
        ResolveInfo assist = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_ASSIST), PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(RelayActivity.class.getName(), assist.activityInfo.name);

        Prefs.putBoolean2("ftux_complete", true);
        GlobalState.pendingLink = "lockscreen";
        RelayActivity relay = Robolectric.buildActivity(RelayActivity.class, new Intent(Intent.ACTION_ASSIST)).setup().get();
        assertTrue(relay.isFinishing());
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lockScreen.getComponent().getClassName());
        Robolectric.buildActivity(LockScreenActivity.class, lockScreen).setup();
        assertEquals("instalaunch", GlobalState.pendingLink);
    }

    @Test
    public void quickSearchSearchesInsideTheAppAndKeepsTheSearchAsALink() throws Exception {
        Apps.install("com.whatsapp");
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.MainActivity");
        IntentFilter search = new IntentFilter(Intent.ACTION_SEARCH);
        search.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, search);
        Link.App whatsappLink = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        Intent intent = new Intent(app, QuickSearchActivity.class).putExtra("ninja.sesame.app.extra.DATA", "com.whatsapp");

        QuickSearchActivity activity = Robolectric.buildActivity(QuickSearchActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText query = (EditText) shadowOf(dialog).getView();
        assertEquals("Search Whatsapp", query.getHint().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // nothing typed: nothing to search
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        query.setText(" cats ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals("com.whatsapp", started.getPackage());
        assertEquals("cats", started.getStringExtra("query"));
        Link.StaticIntentDeepLink link = Sesame.linkStore.get("deeplink://com.whatsapp/quicksearch#cats");
        assertEquals("cats", link.displayLabel);
        assertTrue(whatsappLink.childIds.contains(link.getId()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ninja.sesame.app.action.STORE_PERSISTENT_DATA".equals(i.getAction())));
        assertTrue(activity.isFinishing());

        // without a package there is nothing to search
        assertTrue(Robolectric.buildActivity(QuickSearchActivity.class).setup().get().isFinishing());
    }
}
