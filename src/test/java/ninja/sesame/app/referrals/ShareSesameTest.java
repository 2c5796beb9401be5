package ninja.sesame.app.referrals;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareSesameTest {
    private Application app;
    private ShareSesameActivity share;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        Tracker.hits.clear();
        // the platform's SMS service names the default subscription; here the manager is given one
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        contact("Ann Lee", "Mobile", "+15550001", "Home", "+15550009");
        contact("Bob Stone", "Mobile", "+15550002", "mobile", "+15550003");
        contact("Carl Home", "Home", "+15550004");
    }

    // SMS links (type, number, type, number...) as the contacts refresh makes them; earlier names are contacted more
    private static void contact(String name, String... typesAndNumbers) {
        Link.Contact contact = Sesame.linkStore.getOrMake("content://com.android.contacts/contacts/lookup/" + name, Link.Type.CONTACT_LINK);
        contact.displayName = name;
        contact.timesContacted = 100 - name.charAt(0);
        for (int i = 0; i < typesAndNumbers.length; i += 2) {
            Link.ContactPhoneSmsDeepLink sms = (Link.ContactPhoneSmsDeepLink) Link.makeNew(Link.Type.DEEP_LINK_CONTACT_PHONE_SMS);
            sms.id = name + "/sms/" + i;
            sms.parentId = contact.getId();
            sms.displayNumber = typesAndNumbers[i + 1];
            sms.normalizedNumber = typesAndNumbers[i + 1];
            sms.numberType = typesAndNumbers[i];
            Sesame.linkStore.put(sms);
            contact.childIds.add(sms.getId());
        }
    }

    private void open() {
        share = Robolectric.buildActivity(ShareSesameActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        share.findViewById(id).performClick();
        idle();
    }

    private List<String> shownContacts() {
        RecyclerView list = (RecyclerView) share.findViewById(R.id.share_contactsRecycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.li_displayLabel)).getText().toString());
        }
        return names;
    }

    private void tapContact(int position) {
        ((RecyclerView) share.findViewById(R.id.share_contactsRecycler)).getChildAt(position).performClick();
        idle();
    }

    private static String lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress();
    }

    private static boolean sent(String label) {
        return Tracker.hits.stream().anyMatch(hit -> "referralflow".equals(hit.get("&ea")) && label.equals(hit.get("&el")));
    }

    @Test
    public void pickedContactsGetTheReferralSms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        open();
        assertEquals(List.of("Ann Lee", "Bob Stone"), shownContacts());
        assertTrue(sent("view_selectfriends"));

        click(R.id.share_imgSearch);
        EditText search = (EditText) share.findViewById(R.id.share_txtSearchTerm);
        // matched on its lower-case letters only
        search.setText("a. L2\uD835\uDCB6");
        idle();
        assertEquals(List.of("Ann Lee"), shownContacts());
        tapContact(0);
        assertEquals("1 selected", ((TextView) share.findViewById(R.id.share_txtSelectedCount)).getText().toString());
        click(R.id.share_imgClear);
        tapContact(1);

        click(R.id.share_imgNext);
        assertTrue(sent("view_messagereview"));
        assertEquals("2 selected", ((TextView) share.findViewById(R.id.share_txtSelectedCount)).getText().toString());
        String longer = " Sesame finds apps, contacts and shortcuts as you type, right from the lock screen, and learns what you use.";
        ((EditText) share.findViewById(R.id.share_txtMessage)).append(longer); // more than one SMS holds
        click(R.id.share_imgSend);
        assertEquals("+15550001", lastSms());
        List<String> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts();
        assertEquals(2, parts.size());
        assertEquals("I open my apps and shortcuts with Sesame, it is great. Try it!" + longer, String.join("", parts));

        // Bob has two mobile numbers: the user picks one
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a phone number for Bob Stone", shadowOf(chooser).getTitle().toString());
        assertEquals(2, shadowOf(chooser).getItems().length);
        shadowOf(chooser).clickOnItem(1);
        assertEquals("+15550003", lastSms());
        assertEquals("Message sent. You're the best!", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("sent"));
        assertEquals("2", Tracker.hits.get(Tracker.hits.size() - 1).get("&ev"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(share.isFinishing());
    }

    @Test
    public void sendingWaitsForTheSmsPermission() {
        open();
        tapContact(0);
        assertEquals(List.of("Ann Lee", "Bob Stone"), shownContacts());
        click(R.id.share_imgNext);
        click(R.id.share_imgSend);
        assertEquals(120, shadowOf(share).getLastRequestedPermission().requestCode);

        String[] sms = {Manifest.permission.SEND_SMS};
        share.onRequestPermissionsResult(120, sms, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        share.onRequestPermissionsResult(120, sms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("+15550001", lastSms());

        click(R.id.share_imgBack); // back to the contacts during the celebration
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(share.isFinishing());
    }

    @Test
    public void aContactWithoutAMobileNumberAnyMoreGetsNoSmsAndNoCelebration() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        open();
        tapContact(0);
        click(R.id.share_imgNext);
        Sesame.linkStore.<Link.ContactPhoneSmsDeepLink>get("Ann Lee/sms/0").numberType = "Home"; // changed by a contacts refresh
        click(R.id.share_imgSend);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(share.isFinishing());
    }
}
