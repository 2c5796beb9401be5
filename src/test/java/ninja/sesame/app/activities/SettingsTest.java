package ninja.sesame.app.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ninja.sesame.app.activities.Ui.idle;
import static ninja.sesame.app.activities.Ui.labels;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
    }

    @Test
    public void settingsOpenAfterTheFirstRunAndTheSwitchesStoreTheirPrefs() throws Exception {
        Apps.install("com.whatsapp");
        open();
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());
        Ui.waitFor(() -> Sesame.linkStore.get("com.whatsapp") != null); // Sesame.onSettingsOpened refreshes the apps

        click(R.id.settings_lockScreenEnabled);
        click(R.id.settings_showLockScreenCover);
        ((View) view(R.id.settings_essentialServicesWarningEnabled).getParent()).performClick();
        assertFalse(Prefs.getBoolean("lock_screen_enabled", true) || Prefs.getBoolean("lock_screen_cover_enabled", true)
                || Prefs.getBoolean("service_warning_enabled", true));

        // edge launch starts and stops the overlay
        click(R.id.settings_edgeLaunchEnabled);
        assertTrue(Prefs.getBoolean("edge_launch_enabled", false));
        assertEquals("ninja.sesame.app.action.EDGE_LAUNCH_START", shadowOf(app).getNextStartedService().getAction());
        click(R.id.settings_edgeLaunchEnabled);
        assertEquals("ninja.sesame.app.action.EDGE_LAUNCH_STOP", shadowOf(app).getNextStartedService().getAction());
        assertEquals("[firstrun_settings, edgelaunch_on, edgelaunch_off]", labels());

        // the daily image row cancels the update, then schedules it again
        ShadowAlarmManager alarms = alarms();
        View dailyImageRow = (View) view(R.id.settings_dailyImageEnabled).getParent();
        dailyImageRow.performClick();
        assertFalse(Prefs.getBoolean("lock_screen_daily_img_enabled", true));
        assertNull(alarms.getNextScheduledAlarm());
        dailyImageRow.performClick();
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void showDelayRowsAndHomeLongPressDoTheirActions() {
        open();
        TextView summary = (TextView) view(R.id.settings_showDelaySummary);
        assertEquals("Immediately", summary.getText().toString());
        click(R.id.settings_showDelay);
        AlertDialog delays = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(delays).clickOnItem(2);
        delays.getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(15000L, Prefs.getLong("lock_screen_show_delay", -1L));
        assertEquals("After 15 seconds", summary.getText().toString());

        click(R.id.settings_security);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.settings_feedback);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // home long-press opens the assistant settings, then the instructions dialog comes up
        click(R.id.settings_homeLongPressEnabled);
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Intent dialog = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(DialogLauncherActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(R.layout.info_03_assist_dialog, dialog.getIntExtra("ninja.sesame.app.extra.RESOURCE", -1));
        assertTrue(labels().endsWith("homeinstalaunch_on]"));

        // the switches follow the services when these report
        SwitchCompat accessibility = (SwitchCompat) view(R.id.settings_accessibilityServiceEnabled);
        assertFalse(accessibility.isChecked());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "ninja.sesame.app/.behavior.AccessService");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
        idle(0);
        assertTrue(accessibility.isChecked());
    }

    @Test
    public void missingPermissionRowsShowWhatIsMissingAndAskForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Apps.install("com.spotify.music");
        open();
        for (int id : new int[]{R.id.settings_missingPermContacts, R.id.settings_missingPermCalling, R.id.settings_missingPermLocation,
                R.id.settings_missingPermOverlay, R.id.settings_missingPermSpotify, R.id.settings_missingPermReddit}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }

        click(R.id.settings_missingPermLocation);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        click(R.id.settings_missingPermOverlay);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:ninja.sesame.app", overlay.getAction() + " " + overlay.getDataString());
        click(R.id.settings_missingPermReddit);
        assertEquals(RedditAuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a pref change or a granted permission hides its row
        Prefs.putString("reddit_auth_granted", "{}");
        assertEquals(View.GONE, view(R.id.settings_missingPermReddit).getVisibility());
        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE, ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.putString("spotify_auth_granted", "{}");
        assertEquals(View.GONE, view(R.id.settings_missingPermissions).getVisibility());

        // the contacts grant refreshes the contacts
        java.util.List<Intent> updates = Ui.local("ninja.sesame.app.action.LINK_DATA_UPDATED");
        main.onRequestPermissionsResult(100, new String[]{READ_CONTACTS}, new int[]{0});
        Ui.waitFor(() -> !updates.isEmpty());
    }

    @Test
    public void spotifyCodeIsExchangedAndEachErrorShowsItsDialog() throws Exception {
        WebServices services = new WebServices().start()
                .answer("api.example/app/auth/spotify_exchange.php", "{\"access_token\":\"t\",\"expires_in\":3600}");
        open();
        result(new Intent().putExtra("type", "CODE").putExtra("code", "c0de"));
        Ui.waitFor(() -> Prefs.getString("spotify_auth_granted", null) != null);
        assertTrue(services.received("api.example/app/auth/spotify_exchange.php").get(0).body.startsWith("code=c0de&"));
        services.stop();

        Apps.install("com.spotify.music");
        AlertDialog denied = result(error("access_denied"));
        assertTrue(shadowOf(denied).getMessage().toString().startsWith("Are you sure?"));
        denied.getButton(BUTTON_POSITIVE).performClick(); // "Enable permission" asks again
        idle(0);
        assertEquals(1002, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(shadowOf(result(null)).getMessage().toString().startsWith("Are you sure?")); // cancelled

        AlertDialog notLoggedIn = result(error("not_logged_in"));
        notLoggedIn.getButton(BUTTON_POSITIVE).performClick(); // "Open Spotify"
        idle(0);
        assertEquals("com.spotify.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AlertDialog internal = result(error("internal_error"));
        assertTrue(shadowOf(internal).getMessage().toString().contains("check your connection"));
        assertEquals(View.GONE, internal.getButton(BUTTON_POSITIVE).getVisibility());
        assertTrue(shadowOf(result(error("invalid_scope"))).getMessage().toString().contains("were unable to"));
    }

    private void open() {
        Prefs.putInt("ftux_stage", 6);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static Intent error(String error) {
        return new Intent().putExtra("type", "ERROR").putExtra("error", error);
    }

    private AlertDialog result(Intent data) {
        main.onActivityResult(1002, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }
}
