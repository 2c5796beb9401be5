package ninja.sesame.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.List;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.Settle;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static ninja.sesame.app.activities.Ui.idle;
import static ninja.sesame.app.activities.Ui.labels;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtuxActivityTest {
    private static final String EXCHANGE = "api.example/app/auth/spotify_exchange.php";
    private List<Intent> linkUpdates;
    private WebServices services;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
        services = new WebServices().start().answer(EXCHANGE, "{\"error\":\"stand-in\"}");
        linkUpdates = Ui.local("ninja.sesame.app.action.LINK_DATA_UPDATED");
    }

    @After
    public void tearDown() {
        services.stop();
    }

    @Test
    public void firstRunScansAppsAsksForPermissionsAndSpotifyThenWelcomes() throws Exception {
        Apps.install("com.whatsapp", "com.spotify.music");
        Prefs.putInt("ftux_stage", 0);
        ActivityController<FtuxActivity> controller = Robolectric.buildActivity(FtuxActivity.class).setup();
        FtuxActivity ftux = controller.get();
        // stage 0: each launchable app (Sesame's own too) becomes an app link with its canonical deep link
        idle(0);
        Link.App whatsapp = Sesame.linkStore.get("com.whatsapp");
        assertEquals("Whatsapp [deeplink://com.whatsapp/canonical]", whatsapp.getDisplayLabel() + " " + whatsapp.childIds);
        assertEquals("Scanning apps: 3 of 3", ((TextView) ftux.findViewById(R.id.ftux_txtScanning)).getText().toString());

        // stage 1 after 2.5 s plays the animation (at most 2.5 s), then 2 s on the permission primer
        Thread.sleep(100); // the frames load in the background
        idle(2500);
        assertEquals(1, stage());
        assertNotNull(((ImageView) ftux.findViewById(R.id.ftux_imgAnim)).getDrawable());
        idle(4600);
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(primer).getMessage().toString().contains("and to Spotify"));
        primer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // stage 3 asks for contacts and calling; while it waits for the answer, a pause keeps the stage
        ShadowActivity.PermissionsRequest request = shadowOf(ftux).getLastRequestedPermission();
        assertEquals("100 [" + READ_CONTACTS + ", " + CALL_PHONE + "]", request.requestCode + " " + List.of(request.requestedPermissions));
        controller.pause().resume();
        assertEquals(3, stage());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        ftux.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        Ui.waitFor(() -> !linkUpdates.isEmpty()); // the contacts were refreshed

        // stage 4 opens Spotify's sign-in; its code goes to the exchange
        shadowOf(ftux).receiveResult(signIn(ftux), Activity.RESULT_OK, new Intent().putExtra("type", "CODE").putExtra("code", "c0de"));
        Ui.waitFor(() -> !services.received(EXCHANGE).isEmpty());
        assertEquals("code=c0de&redirect_uri=sesame%3A%2F%2Fcom.spotify.music%2Fcallback%2Foauth2", services.received(EXCHANGE).get(0).body);

        // stage 5: the welcome screen; OK sets stage 6 and goes back to the lock screen that started it
        idle(0);
        assertTrue(((TextView) ftux.findViewById(R.id.ftux_txtWelcomeMessage)).getText().toString().startsWith("Sesame finds"));
        ftux.findViewById(R.id.ftux_btnOk).performClick();
        assertEquals(6, stage());
        assertFalse(Prefs.getBoolean("ftux_complete", true));
        assertTrue(ftux.isFinishing());
        assertEquals("[firstrun_view_init, firstrun_view_permissionsprimer, firstrun_grantperm_contacts_yes, "
                + "firstrun_grantperm_calling_no, firstrun_grantperm_spotify_yes, firstrun_view_welcome, firstrun_click_welcome]", labels());
    }

    @Test
    public void theShownFrameStaysWhileTheNextOneDecodes() {
        Settle tasks = new Settle(); // holds the loading and decoding of the frames
        Prefs.putInt("ftux_stage", 0);
        FtuxActivity ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        tasks.run();
        idle(2500); // stage 1: the first frame shows
        ImageView animation = (ImageView) ftux.findViewById(R.id.ftux_imgAnim);
        Bitmap first = ((BitmapDrawable) animation.getDrawable()).getBitmap();
        idle(400); // its time is up while the second frame still decodes
        assertFalse(first.isRecycled());
        tasks.run();
        assertNotSame(first, ((BitmapDrawable) animation.getDrawable()).getBitmap());
    }

    @Test
    public void withoutSpotifyDeniedPermissionsLeadStraightToWelcome() throws Exception {
        Prefs.putInt("ftux_stage", 2);
        FtuxActivity ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(primer).getMessage().toString().contains("Spotify"));
        primer.cancel();
        idle(0);

        String[] asked = shadowOf(ftux).getLastRequestedPermission().requestedPermissions;
        ftux.onRequestPermissionsResult(100, asked, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle(0);
        assertNull(signIn(ftux));
        assertNotNull(ftux.findViewById(R.id.ftux_btnOk));
        assertTrue(labels().contains("firstrun_grantperm_contacts_no, firstrun_grantperm_calling_no"));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgainAndASpotifyErrorStillWelcomes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, CALL_PHONE);
        Apps.install("com.spotify.music");
        Prefs.putInt("ftux_stage", 3);
        FtuxActivity ftux = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        idle(0);
        assertNull(shadowOf(ftux).getLastRequestedPermission());
        shadowOf(ftux).receiveResult(signIn(ftux), Activity.RESULT_OK, new Intent().putExtra("type", "ERROR").putExtra("error", "access_denied"));
        idle(0);
        assertEquals(5, stage());
        assertTrue(labels().endsWith("firstrun_grantperm_spotify_no, firstrun_view_welcome]"));
        assertTrue(services.received(EXCHANGE).isEmpty());
    }

    @Test
    public void pauseAndBackFollowTheStage() {
        Prefs.putInt("ftux_stage", 0);
        GlobalState.leftWithBack = false;
        ActivityController<FtuxActivity> controller = Robolectric.buildActivity(FtuxActivity.class).setup();
        controller.get().onBackPressed(); // while scanning, back goes home and the scan goes on
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(controller.get().isFinishing());
        assertTrue(GlobalState.leftWithBack);
        controller.pause(); // leaving during the scan comes back at the permission primer
        assertEquals(2, stage());
        controller.stop().destroy();
        idle(5000); // the scan and the animation end with the activity
        assertEquals(2, stage());

        Prefs.putInt("ftux_stage", 5);
        FtuxActivity welcome = Robolectric.buildActivity(FtuxActivity.class).setup().get();
        welcome.onBackPressed();
        assertEquals(6, stage());
        assertTrue(welcome.isFinishing());
        assertTrue(Robolectric.buildActivity(FtuxActivity.class).setup().pause().get().isFinishing()); // stage 6
    }

    private static int stage() {
        return Prefs.getInt("ftux_stage", -1);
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
}
