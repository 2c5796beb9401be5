package ninja.sesame.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtuxActivityTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
    private final List<Intent> linkUpdates = new ArrayList<>();
    private WebServices services;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
        services = new WebServices().start().answer("api.example/app/auth/spotify_exchange.php", "{\"error\":\"stand-in\"}");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                linkUpdates.add(intent);
            }
        }, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void firstRunScansAppsAsksForPermissionsAndSpotifyThenWelcomes() throws Exception {
        Apps.install("com.whatsapp", "com.spotify.music");
        Prefs.putInt2("ftux_stage", 0);
        ActivityController<FtuxActivity> controller = Robolectric.buildActivity(FtuxActivity.class).setup();
        FtuxActivity ftux = controller.get();

        // stage 0: every launchable app becomes an app link with its canonical deep link, then the common links
        idle(Duration.ZERO);
        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals("Whatsapp", whatsapp.getDisplayLabel());
        Link canonical = Sesame.linkStore.get(whatsapp.childIds.iterator().next());
        assertEquals("com.whatsapp", canonical.parentId);
        assertNotNull(Sesame.linkStore.get("deeplink://com.android.settings/common#AccessibilityServices"));
        assertEquals("Scanning apps: 3 of 3", text(ftux, R.id.ftux_txtScanning));
        assertEquals(0, Prefs.getInt2("ftux_stage", -1));

        // stage 1 after 2.5 s plays the animation, which ends in at most 2.5 s; 2 s later the permission primer
        Thread.sleep(100); // the frames load in the background
        idle(Duration.ofMillis(2500));
        assertEquals(1, Prefs.getInt2("ftux_stage", -1));
        assertNotNull(((ImageView) ftux.findViewById(R.id.ftux_imgAnim)).getDrawable());
        idle(Duration.ofMillis(4600));
        assertEquals(2, Prefs.getInt2("ftux_stage", -1));
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(primer).getMessage().toString().contains("and to Spotify"));
        primer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);

        // stage 3 asks for contacts and calling; the contacts grant refreshes the contacts
        ShadowActivity.PermissionsRequest request = shadowOf(ftux).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[1]);
        controller.pause().resume(); // the system dialog over it: awaiting a result keeps the stage
        assertEquals(3, Prefs.getInt2("ftux_stage", -1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ftux.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{GRANTED, DENIED});
        waitFor(() -> !linkUpdates.isEmpty());

        // stage 4 opens Spotify's sign-in; its code goes to the exchange
        Intent signIn = signIn(ftux);
        assertEquals("com.spotify.music/callback/oauth2", Uri.parse(signIn.getStringExtra("redirect_uri")).getAuthority() + Uri.parse(signIn.getStringExtra("redirect_uri")).getPath());
        shadowOf(ftux).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("type", "CODE").putExtra("code", "c0de"));
        waitFor(() -> !services.received("api.example/app/auth/spotify_exchange.php").isEmpty());
        assertEquals("code=c0de&redirect_uri=sesame%3A%2F%2Fcom.spotify.music%2Fcallback%2Foauth2",
                services.received("api.example/app/auth/spotify_exchange.php").get(0).body);

        // stage 5: the welcome screen; OK sets stage 6 and goes back to the lock screen that started it
        idle(Duration.ZERO);
        assertEquals(5, Prefs.getInt2("ftux_stage", -1));
        assertTrue(text(ftux, R.id.ftux_txtWelcomeMessage).startsWith("Sesame finds your apps"));
        ftux.findViewById(R.id.ftux_btnOk).performClick();
        assertEquals(6, Prefs.getInt2("ftux_stage", -1));
        assertFalse(Prefs.getBoolean2("ftux_complete", true));
        assertTrue(ftux.isFinishing());
        assertEquals("[firstrun_view_init, firstrun_view_permissionsprimer, firstrun_grantperm_contacts_yes, "
                + "firstrun_grantperm_calling_no, firstrun_grantperm_spotify_yes, firstrun_view_welcome, firstrun_click_welcome]", labels());
    }

    @Test
    public void withoutSpotifyTheDeniedPermissionsLeadStraightToWelcome() throws Exception {
        Prefs.putInt2("ftux_stage", 2);
        FtuxActivity ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(primer).getMessage().toString().contains("Spotify"));
        primer.cancel();
        idle(Duration.ZERO);

        ShadowActivity.PermissionsRequest request = shadowOf(ftux).getLastRequestedPermission();
        ftux.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{DENIED, DENIED});
        idle(Duration.ZERO);

        // stage 4 has no Spotify to ask, so it goes on to the welcome screen; no contacts were read
        assertNull(signIn(ftux));
        assertEquals(5, Prefs.getInt2("ftux_stage", -1));
        assertNotNull(ftux.findViewById(R.id.ftux_btnOk));
        Thread.sleep(200);
        idle(Duration.ZERO);
        assertTrue(linkUpdates.isEmpty());
        assertTrue(labels().contains("firstrun_grantperm_contacts_no, firstrun_grantperm_calling_no"));
    }

    @Test
    public void grantedPermissionsSkipTheRequestAndASpotifyErrorStillWelcomes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Prefs.putInt2("ftux_stage", 3);
        FtuxActivity ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        idle(Duration.ZERO);
        assertEquals(5, Prefs.getInt2("ftux_stage", -1)); // no Spotify: straight on

        Apps.install("com.spotify.music");
        Prefs.putInt2("ftux_stage", 3);
        ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        idle(Duration.ZERO);
        assertNull(shadowOf(ftux).getLastRequestedPermission());
        Intent signIn = signIn(ftux);
        shadowOf(ftux).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("type", "ERROR").putExtra("error", "access_denied"));
        idle(Duration.ZERO);
        assertEquals(5, Prefs.getInt2("ftux_stage", -1));
        assertTrue(labels().endsWith("firstrun_view_welcome, firstrun_grantperm_spotify_no]"));
        assertTrue(services.received("api.example/app/auth/spotify_exchange.php").isEmpty());
    }

    @Test
    public void pauseAndBackFollowTheStage() throws Exception {
        Prefs.putInt2("ftux_stage", 0);
        GlobalState.notificationsEnabled = false;
        ActivityController<FtuxActivity> controller = Robolectric.buildActivity(FtuxActivity.class).setup();
        controller.get().onBackPressed(); // while scanning, back goes home and the scan goes on
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(controller.get().isFinishing());
        assertTrue(GlobalState.notificationsEnabled);
        controller.pause(); // leaving during the scan resumes at the permission primer
        assertEquals(2, Prefs.getInt2("ftux_stage", -1));

        Prefs.putInt2("ftux_stage", 5);
        FtuxActivity welcome = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        welcome.onBackPressed();
        assertEquals(6, Prefs.getInt2("ftux_stage", -1));
        assertTrue(welcome.isFinishing());

        Prefs.putInt2("ftux_stage", 6);
        controller = Robolectric.buildActivity(FtuxActivity.class).setup();
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    /** The Spotify sign-in the activity started, past the permission requests; null if none. */
    private static Intent signIn(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if ("com.spotify.sdk.android.authentication.LOGIN".equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String labels() {
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : new ArrayList<>(Tracker.hits)) {
            labels.add(hit.get("&el"));
        }
        return labels.toString();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
