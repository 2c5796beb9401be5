package ninja.sesame.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.models.Link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SesameTest {

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    @Test
    public void startsAndReadsBackTheLinksSavedToItsFile() throws Exception {
        assertNotNull(AppCaches.typefaceRegular);
        assertEquals(4, Sesame.handlers.size());

        Link.App app = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        app.displayLabel = "WhatsApp";
        app.updateUsage();
        Link.StaticIntentDeepLink chat = Sesame.linkStore.getOrMake("deeplink://com.whatsapp/chat", Link.Type.DEEP_LINK_STATIC_INTENT);
        chat.parentId = app.getId();
        chat.intentUri = new Intent(Intent.ACTION_VIEW).toUri(Intent.URI_INTENT_SCHEME);
        app.deepLinkIds.add(chat.getId());
        Link.Contact ann = Sesame.linkStore.getOrMake("content://com.android.contacts/contacts/lookup/ann", Link.Type.CONTACT_LINK);
        ann.displayName = "Ann";
        String saved = Sesame.linkStore.getJson().toString();
        Sesame.linkStore.saveToFile();

        Fresh.start();

        assertEquals(3, Sesame.linkStore.size());
        assertEquals(saved, Sesame.linkStore.getJson().toString());
        Link.App loaded = Sesame.linkStore.get("com.whatsapp");
        assertEquals(app.lastUsed, loaded.lastUsed);
        assertTrue(loaded.deepLinkIds.contains(chat.getId()));
        assertEquals("Ann", ((Link.Contact) Sesame.linkStore.get(ann.getId())).displayName);
    }

    @Test
    public void launcherActivityOpensThroughTheRealApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Sesame);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // before the first run is complete, the launcher hands over to the lock screen
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
