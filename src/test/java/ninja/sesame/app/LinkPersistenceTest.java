package ninja.sesame.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ninja.sesame.app.models.Link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkPersistenceTest {

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    @Test
    public void storeDataSavesEveryLinkTypeAndTheNextStartLoadsItBack() throws Exception {
        Link.App app = make("com.whatsapp", Link.Type.APP_LINK);
        app.iconUri = Uri.parse("android.resource://com.whatsapp/1");
        app.updateUsage();
        app.updateUsage();
        Link.Contact ann = make("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        ann.displayName = "Ann";
        Link.ContactPhoneCallDeepLink call = make("call-1", Link.Type.DEEP_LINK_CONTACT_PHONE_CALL);
        call.normalizedNumber = "+15550100";
        Link.ContactEmailDeepLink email = make("email-1", Link.Type.DEEP_LINK_CONTACT_EMAIL);
        email.address = "ann@mail.example";
        make("sms-1", Link.Type.DEEP_LINK_CONTACT_PHONE_SMS).parentId = ann.getId();
        ann.deepLinkIds.addAll(Arrays.asList("call-1", "sms-1", "email-1"));
        Link.StaticIntentDeepLink chat = make("deeplink://com.whatsapp/contact#+15550100", Link.Type.DEEP_LINK_STATIC_INTENT);
        chat.intentUri = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550100")).toUri(Intent.URI_INTENT_SCHEME);
        app.childIds.add(chat.getId());
        make("deeplink://com.android.chrome/url#news.example.com", Link.Type.DEEP_LINK_DELAYED_INTENT);
        Link.Obsolete.ChromeDeepLink oldPage = Link.makeNew(Link.Type.DEEP_LINK_CHROME_URL);
        oldPage.url = "http://old.example.com";
        Sesame.linkStore.put(oldPage);
        Link.Obsolete.HangoutsDeepLink convo = Link.makeNew(Link.Type.DEEP_LINK_HANGOUTS_CONVO);
        convo.conversationId = "convo42";
        Sesame.linkStore.put(convo);
        String saved = Sesame.linkStore.getJson().toString();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA"));
        shadowOf(Looper.getMainLooper()).idle();
        Fresh.start();

        assertEquals(9, Sesame.linkStore.size());
        assertEquals(saved, Sesame.linkStore.getJson().toString());
        Link.App loaded = Sesame.linkStore.get("com.whatsapp");
        assertEquals(Uri.parse("sms:+15550100"), Sesame.linkStore.<Link.StaticIntentDeepLink>get(chat.getId()).getStoredIntent().getData());
        assertEquals(Link.Type.DEEP_LINK_HANGOUTS_CONVO, Sesame.linkStore.get(convo.getId()).getType());

        // a loaded app keeps counting its uses
        loaded.updateUsage();
        assertEquals(3, loaded.openTimes.size);
    }

    private static <T extends Link> T make(String id, Link.Type type) {
        return Sesame.linkStore.getOrMake(id, type);
    }
}
