package ninja.sesame.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.overlay.OverlayService;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static ninja.sesame.app.activities.FtuxActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServices services;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
        services = new WebServices().start();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    private ActivityController<MainActivity> open() {
        Prefs.putInt2("ftux_stage", 6);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return controller;
    }

    @Test
    public void settingsOpenAfterTheFirstRunAndTheSwitchesStoreTheirPrefs() throws Exception {
        Apps.install("com.whatsapp");
        ActivityController<MainActivity> controller = open();
        assertNotNull(main.getFragmentManager().findFragmentByTag("settings_fragment"));
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());
        assertEquals("[firstrun_settings]", labels());
        waitFor(() -> Sesame.linkStore.get("com.whatsapp") != null); // Sesame.onSettingsOpened refreshes the apps

        click(R.id.settings_lockScreenEnabled);
        click(R.id.settings_showLockScreenCover);
        ((View) view(R.id.settings_essentialServicesWarningEnabled).getParent()).performClick();
        assertFalse(Prefs.getBoolean2("lock_screen_enabled", true));
        assertFalse(Prefs.getBoolean2("lock_screen_cover_enabled", true));
        assertFalse(Prefs.getBoolean2("service_warning_enabled", true));

        // edge launch starts and stops the overlay
        click(R.id.settings_edgeLaunchEnabled);
        assertTrue(Prefs.getBoolean2("edge_launch_enabled", false));
        assertEquals(OverlayService.startIntent().getAction(), shadowOf(app).getNextStartedService().getAction());
        click(R.id.settings_edgeLaunchEnabled);
        assertEquals(OverlayService.stopIntent().getAction(), shadowOf(app).getNextStartedService().getAction());

        // the daily image row cancels the update, then schedules it again
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        View dailyImageRow = (View) view(R.id.settings_dailyImageEnabled).getParent();
        dailyImageRow.performClick();
        assertFalse(Prefs.getBoolean2("lock_screen_daily_img_enabled", true));
        assertNull(alarms.getNextScheduledAlarm());
        dailyImageRow.performClick();
        assertTrue(Prefs.getBoolean2("lock_screen_daily_img_enabled", false));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertTrue(labels().endsWith("edgelaunch_on, edgelaunch_off]"));

        // leaving the screen stores the links; coming back resets the first-run return flags
        Prefs.putBoolean2("return_settings", true);
        controller.pause().stop();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ninja.sesame.app.action.STORE_PERSISTENT_DATA".equals(i.getAction())));
        controller.restart().resume();
        assertFalse(Prefs.getBoolean2("return_settings", true));
        controller.pause().stop().destroy();
    }

    @Test
    public void showDelayDialogStoresTheDelayAndTheSummaryShowsItsLabel() {
        open();
        TextView summary = (TextView) view(R.id.settings_showDelaySummary);
        assertEquals("Immediately", summary.getText().toString());
        view(R.id.settings_showDelay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(8, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(15000L, Prefs.getLong2("lock_screen_show_delay", -1L));
        assertEquals("After 15 seconds", summary.getText().toString());
    }

    @Test
    public void rowsAndSystemSwitchesOpenTheirScreens() {
        open();
        view(R.id.settings_security).performClick();
        Intent security = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, security.getAction());
        assertTrue((security.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        view(R.id.settings_feedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // home long-press opens the assistant settings, then the instructions dialog comes up
        click(R.id.settings_homeLongPressEnabled);
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent dialog = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DialogLauncherActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(R.layout.info_03_assist_dialog, dialog.getIntExtra("ninja.sesame.app.extra.RESOURCE", -1));
        assertEquals("[firstrun_settings, homeinstalaunch_on]", labels());

        click(R.id.settings_accessibilityServiceEnabled);
        assertTrue(Prefs.getBoolean2("return_settings", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.settings_notificationServiceEnabled);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // the switches follow the real state when the services report it
        assertFalse(((SwitchCompat) view(R.id.settings_accessibilityServiceEnabled)).isChecked());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "ninja.sesame.app/.behavior.AccessService");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_SERVICE_STATUS"));
        idle();
        assertTrue(((SwitchCompat) view(R.id.settings_accessibilityServiceEnabled)).isChecked());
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

        view(R.id.settings_missingPermLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).getNextStartedActivityForResult();
        view(R.id.settings_missingPermOverlay).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:ninja.sesame.app", overlay.getDataString());
        view(R.id.settings_missingPermSpotify).performClick();
        assertEquals(1002, shadowOf(main).getNextStartedActivityForResult().requestCode);
        view(R.id.settings_missingPermReddit).performClick();
        assertEquals(RedditAuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a pref change or a granted permission hides the rows
        Prefs.putString2("reddit_auth_granted", "{}");
        assertEquals(View.GONE, view(R.id.settings_missingPermReddit).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.putString2("spotify_auth_granted", "{}");
        assertEquals(View.GONE, view(R.id.settings_missingPermissions).getVisibility());

        // the contacts grant refreshes the contacts
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new android.content.IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !updates.isEmpty());
    }

    @Test
    public void spotifyCodeIsExchangedAndEachErrorShowsItsDialog() throws Exception {
        services.answer("api.example/app/auth/spotify_exchange.php", "{\"access_token\":\"t\",\"refresh_token\":\"r\",\"expires_in\":3600}");
        open();
        result(new Intent().putExtra("type", "CODE").putExtra("code", "c0de"));
        waitFor(() -> Prefs.getString2("spotify_auth_granted", null) != null);
        assertEquals("code=c0de&redirect_uri=sesame%3A%2F%2Fcom.spotify.music%2Fcallback%2Foauth2",
                services.received("api.example/app/auth/spotify_exchange.php").get(0).body);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Good job!"));

        Apps.install("com.spotify.music");
        AlertDialog denied = result(new Intent().putExtra("type", "ERROR").putExtra("error", "access_denied"));
        assertTrue(shadowOf(denied).getMessage().toString().startsWith("Are you sure?"));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Enable permission" asks again
        idle();
        assertEquals(1002, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertTrue(shadowOf(result(null)).getMessage().toString().startsWith("Are you sure?")); // cancelled

        AlertDialog notLoggedIn = result(new Intent().putExtra("type", "ERROR").putExtra("error", "not_logged_in"));
        assertEquals("Open Spotify", notLoggedIn.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        notLoggedIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.spotify.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AlertDialog internal = result(new Intent().putExtra("type", "ERROR").putExtra("error", "internal_error"));
        assertTrue(shadowOf(internal).getMessage().toString().contains("check your connection"));
        assertEquals(View.GONE, internal.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        AlertDialog other = result(new Intent().putExtra("type", "ERROR").putExtra("error", "invalid_scope"));
        assertTrue(shadowOf(other).getMessage().toString().startsWith("We tried to connect to Spotify but were unable to."));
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

    private static String labels() {
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : new ArrayList<>(Tracker.hits)) {
            labels.add(hit.get("&el"));
        }
        return labels.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
