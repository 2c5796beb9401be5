package ninja.sesame.app.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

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
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.recycler.ride.ContactViewHolder;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.views.TitleColorSpan;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ninja.sesame.app.activities.Ui.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
    }

    @Test
    public void dialogLauncherShowsTheLayoutItIsGivenUntilOk() {
        Intent intent = new Intent(app, DialogLauncherActivity.class).putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.info_03_assist_dialog);
        DialogLauncherActivity dialog = Robolectric.buildActivity(DialogLauncherActivity.class, intent).setup().get();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.txtMessage)).getText();
        TitleColorSpan bold = text.getSpans(0, text.length(), TitleColorSpan.class)[0]; // the HTML's <b>
        assertEquals("Sesame", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.ftux_btnOk).performClick();
        assertTrue(dialog.isFinishing());

        // without a layout it finishes at once
        assertTrue(Robolectric.buildActivity(DialogLauncherActivity.class).setup().get().isFinishing());
    }

    @Test
    public void dismissKeyguardFinishesAfterItsDelay() {
        DismissKeyguardActivity activity = Robolectric.buildActivity(DismissKeyguardActivity.class).setup().get();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        idle(400);
        assertFalse(activity.isFinishing());
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactCardRelaysTheChoiceOfNumberAndCallsIt() {
        Link.Contact ann = Sesame.linkStore.getOrMake("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        for (String number : new String[]{"5550102", "5550101"}) {
            Link.ContactPhoneCallDeepLink call = Sesame.linkStore.getOrMake("tel:" + number, Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
            call.normalizedNumber = call.displayNumber = number;
            call.parentId = ann.getId();
            ann.deepLinkIds.add(call.getId());
        }
        GlobalState.launchSource = "lockscreen";
        ContactViewHolder holder = new ContactViewHolder(LayoutInflater.from(app).inflate(R.layout.li_contact, null));
        holder.bind(new ScoredLink(ann, 1f), null);
        holder.itemView.findViewById(R.id.li_callLink).performClick();

        RelayActivity relay = Robolectric.buildActivity(RelayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Call", shadowOf(dialog).getTitle().toString());
        assertEquals("5550101", dialog.getListView().getItemAtPosition(0).toString());
        shadowOf(dialog).clickOnItem(1);
        idle(0);
        assertEquals("tel:5550102", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(ann.lastUsed > 0);
        Map<String, String> hit = Tracker.hits.get(0);
        assertEquals("lockscreen click contactcard_call_searchopen -1", hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el") + " " + hit.get("&ev"));
        assertTrue(relay.isFinishing());
    }

    @Test
    public void homeLongPressOpensTheLockScreenForInstaLaunch() {
        assertEquals(RelayActivity.class.getName(), app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_ASSIST), 0).activityInfo.name);
        Prefs.putBoolean("ftux_complete", true);
        GlobalState.launchSource = "lockscreen";
        RelayActivity relay = Robolectric.buildActivity(RelayActivity.class, new Intent(Intent.ACTION_ASSIST)).setup().get();
        assertTrue(relay.isFinishing());
        Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("instalaunch", GlobalState.launchSource);
    }

    @Test
    public void quickSearchSearchesInsideTheAppAndKeepsTheSearchAsALink() throws Exception {
        Apps.install("com.whatsapp", "com.google.android.gm");
        IntentFilter search = new IntentFilter(Intent.ACTION_SEARCH);
        search.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.whatsapp", "com.whatsapp.MainActivity"), search);
        Fresh.start(); // Sesame starts with the apps installed
        Sesame.linkStore.<Link.App>getOrMake("com.google.android.gm", Link.Type.APP_LINK).updateUsage();
        Link.App whatsapp = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        whatsapp.updateUsage(); // the most recent
        LockScreenActivity screen = LockScreens.open("instalaunch", true).get(); // the recent apps' cards
        assertEquals(View.INVISIBLE, LockScreens.row(screen, 1).itemView.findViewById(R.id.li_iconDecor).getVisibility()); // no search in Gmail
        View icon = LockScreens.row(screen, 0).itemView.findViewById(R.id.li_icon);
        assertEquals(View.VISIBLE, ((View) icon.getParent()).findViewById(R.id.li_iconDecor).getVisibility());
        assertTrue(icon.performLongClick());

        QuickSearchActivity activity = Robolectric.buildActivity(QuickSearchActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText query = (EditText) shadowOf(dialog).getView();
        assertEquals("Search Whatsapp", query.getHint().toString());
        query.setText(" cats ");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH + " com.whatsapp cats", started.getAction() + " " + started.getPackage() + " " + started.getStringExtra("query"));
        assertTrue(whatsapp.childIds.contains("deeplink://com.whatsapp/quicksearch#cats"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ninja.sesame.app.action.STORE_PERSISTENT_DATA".equals(i.getAction())));
        assertTrue(activity.isFinishing());

        // without a package there is nothing to search
        assertTrue(Robolectric.buildActivity(QuickSearchActivity.class).setup().get().isFinishing());
    }
}
