package ninja.sesame.app.background;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.*;

import ninja.sesame.app.*;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshTasksTest {

    /** A contacts provider keeping the rows inserted into it; it answers "column = ?" selections. */
    public static class ContactsProvider extends ContentProvider {
        private final Map<String, List<ContentValues>> tables = new HashMap<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            tables.computeIfAbsent(uri.getPath(), path -> new ArrayList<>()).add(values);
            return uri;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String column = selection.split("=")[0].trim();
            for (ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<>())) {
                if (args[0].equals(row.getAsString(column))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private final List<String> updates = new ArrayList<>();
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updates.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(updateReceiver, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(updateReceiver);
    }

    @Test
    public void contactsBecomeContactLinksWithTheirCallSmsAndEmailLinks() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentResolver contacts = app.getContentResolver();
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, contact("ann", "Ann"));
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, contact("bob", "Bob")); // nothing to call or write
        contacts.insert(Email.CONTENT_URI, row(Email.LOOKUP_KEY, "ann", Email.DATA, "ann@mail.example", Email.TYPE, Email.TYPE_WORK));
        contacts.insert(Phone.CONTENT_URI, row(Phone.LOOKUP_KEY, "ann", Phone.DATA, "555 0100", Phone.NORMALIZED_NUMBER, "+15550100",
                Phone.TYPE, Phone.TYPE_MOBILE, Phone.RAW_CONTACT_ID, 7));
        contacts.insert(ContactsContract.RawContacts.CONTENT_URI, row(ContactsContract.RawContacts._ID, 7,
                ContactsContract.RawContacts.ACCOUNT_TYPE, "com.whatsapp"));
        Link.App whatsapp = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);

        new BackgroundTasks.ContactRefreshTask().execute();
        waitFor(updates, 1);

        Link.Contact ann = Sesame.linkStore.get("content://com.android.contacts/contacts/lookup/ann");
        assertEquals("Ann", ann.displayName);
        assertEquals(3, ann.timesContacted);
        Set<String> deepLinks = new TreeSet<>();
        for (Link link : Sesame.linkStore.<Link>gatherLinks(ann.deepLinkIds)) {
            assertEquals(ann.getId(), link.parentId);
            deepLinks.add(link.getType() + " " + link.getDisplayLabel());
        }
        assertEquals("[DEEP_LINK_CONTACT_EMAIL ann@mail.example (Work), DEEP_LINK_CONTACT_PHONE_CALL 555 0100 (Mobile), "
                + "DEEP_LINK_CONTACT_PHONE_SMS 555 0100 (Mobile)]", deepLinks.toString());
        assertNull(Sesame.linkStore.get("content://com.android.contacts/contacts/lookup/bob"));
        assertTrue(whatsapp.childIds.contains("deeplink://com.whatsapp/contact#+15550100"));
    }

    @Test
    public void openingSettingsRefreshesTheAppLinks() throws Exception {
        Apps.install("com.whatsapp");
        Sesame.linkStore.getOrMake("com.uninstalled.app", Link.Type.APP_LINK);
        Prefs.putInt("ftux_stage", 13);
        Prefs.putBoolean("ftux_complete", true);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(updates, 1);

        assertNull(Sesame.linkStore.get("com.uninstalled.app"));
        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals("Whatsapp", whatsapp.displayLabel);
        assertEquals(1, whatsapp.childIds.size());
        assertNotNull(Sesame.linkStore.get("deeplink://com.android.settings/common#AccessibilityServices"));
        assertTrue(new File(app.getFilesDir(), "links.json").exists());
    }

    private static void waitFor(List<String> updates, int count) throws InterruptedException {
        for (int i = 0; i < 100 && updates.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, updates.size());
    }

    private static ContentValues contact(String lookupKey, String name) {
        return row(ContactsContract.Contacts.LOOKUP_KEY, lookupKey, Phone.DISPLAY_NAME_PRIMARY, name,
                ContactsContract.Contacts.IN_VISIBLE_GROUP, 1, ContactsContract.Contacts.TIMES_CONTACTED, 3);
    }

    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }
}
