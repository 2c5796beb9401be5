package ninja.sesame.app.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.behavior.AccessService;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import standin.WebServices;

import static ninja.sesame.app.LockScreens.idle;
import static ninja.sesame.app.LockScreens.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockScreenActivity screen;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Sesame.linkStore.<Link.App>getOrMake("com.whatsapp", Link.Type.APP_LINK).updateUsage();
    }

    private ActivityController<LockScreenActivity> open(String launchSource, boolean ftuxComplete) {
        ActivityController<LockScreenActivity> controller = LockScreens.open(launchSource, ftuxComplete);
        screen = controller.get();
        return controller;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private int cards() {
        return LockScreens.cards(screen).getAdapter().getItemCount();
    }

    /** A touch on the clock, dx to the right. */
    private void touch(View target, int action, float dx) {
        int[] at = new int[2];
        view(R.id.txtTime).getLocationOnScreen(at);
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5 + dx, at[1] + 5, 0));
    }

    private void tapClock(View target) {
        touch(target, MotionEvent.ACTION_DOWN, 0);
        touch(target, MotionEvent.ACTION_UP, 0);
        idle();
    }

    @Test
    public void statesFromOnStartTapsOnTheClockAndItsText() {
        open("lockscreen", true);
        View overlay = view(R.id.vgFullScreenOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, cards()); // covered: notifications only
        tapClock(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, cards()); // interactive: the recent app
        tapClock(view(R.id.bgTimeDate));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        tapClock(overlay);
        Prefs.putBoolean("lock_screen_cover_enabled", false);
        tapClock(view(R.id.bgTimeDate));
        assertEquals(View.GONE, overlay.getVisibility());

        open("instalaunch", true);
        assertEquals(View.GONE, view(R.id.bgTimeDate).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgMenuDots).getVisibility());
        assertEquals(1, cards());
        long now = System.currentTimeMillis(); // the clock: time without AM/PM, date without year
        String time = DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_TIME).replaceAll("(?i)\\s*[ap]m$", "");
        assertEquals(time, ((TextView) view(R.id.txtTime)).getText().toString());
        String date = DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        assertEquals(date, ((TextView) view(R.id.txtDate)).getText().toString());
    }

    @Test
    public void swipeFromTheClockExits() {
        open("lockscreen", true);
        touch(view(R.id.vgFullScreenOverlay), MotionEvent.ACTION_DOWN, 0);
        touch(view(R.id.vgFullScreenOverlay), MotionEvent.ACTION_MOVE, SystemHelper.getRealDisplayMetrics().widthPixels / 2f);
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(Prefs.getBoolean("lock_screen_show_swipe_tip", true));
    }

    @Test
    public void overflowMenuItemsReachTheirTargets() throws Exception {
        WebServices services = new WebServices().start(); // feedback also sends a remote echo
        open("instalaunch", true);
        view(R.id.imgMenuDots).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.menu_openSettings, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_openSecurity, 0);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        menu.performIdentifierAction(R.id.menu_openFeedback, 0);
        assertEquals("mailto:", shadowOf(app).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.menu_shareSesame, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().endsWith("ShareSesameActivity"));

        menu.performIdentifierAction(R.id.menu_saveWallpaper, 0);
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(102, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
        assertEquals("Sesame needs permission to save the wallpaper to your gallery.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.performIdentifierAction(R.id.menu_saveWallpaper, 0);
        assertEquals("Unable to save wallpaper to your gallery. :(", ShadowToast.getTextOfLatestToast()); // no daily image yet
        services.stop();
    }

    @Test
    public void serviceWarningShowsWhileAServiceIsOff() {
        ActivityController<LockScreenActivity> controller = open("lockscreen", true);
        View warning = view(R.id.txtServiceWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "ninja.sesame.app/.behavior.AccessService");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "ninja.sesame.app/.behavior.NotificationWatchService");
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        Prefs.putBoolean("service_warning_enabled", false);
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
        Prefs.putBoolean("service_warning_enabled", true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void localBroadcastsRefreshAndHide() {
        open("instalaunch", true);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Sesame.linkStore.<Link.App>getOrMake("com.google.android.gm", Link.Type.APP_LINK).updateUsage();
        broadcasts.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        idle();
        assertEquals(2, cards());
        broadcasts.sendBroadcast(new Intent("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        idle();
        assertTrue(shadowOf(screen).isTaskMovedToBack());
    }

    @Test
    public void resumeAndPauseHousekeeping() {
        Sesame.handlers.add(new AccessibilityHandler.IntentLaunchHandler(new Intent()));
        ActivityController<LockScreenActivity> controller = open("lockscreen", true);
        assertTrue(GlobalState.leavingSesame && GlobalState.nothingLaunched);
        assertEquals(4, Sesame.handlers.size()); // the pending launch is dropped
        Intent prune = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES", prune.getStringExtra("ninja.sesame.app.extra.WORK_TYPE"));
        assertTrue(shadowOf(app).getReceiversForIntent(prune).get(0) instanceof ninja.sesame.app.background.DelayedWorkReceiver);
        controller.pause();
        Intent store = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("ninja.sesame.app.action.STORE_PERSISTENT_DATA", store.getAction());
        assertTrue(shadowOf(app).getReceiversForIntent(store).get(0) instanceof ninja.sesame.app.background.DispatchReceiver);
    }

    private boolean lit(int key) {
        for (int state : view(key).getDrawableState()) {
            if (state == R.attr.state_highlighted) return true;
        }
        return false;
    }

    private int stage() {
        return Prefs.getInt("ftux_stage", -1);
    }

    /** Fires the alarm that opens the dialog launcher and gives the layout it shows. */
    private int dialogShown() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogLauncherActivity.class.getName(), dialog.getComponent().getClassName());
        return dialog.getIntExtra("ninja.sesame.app.extra.RESOURCE", -1);
    }

    @Test
    public void firstRunStagesSixToThirteen() {
        Sesame.linkStore.getOrMake("com.android.settings", Link.Type.APP_LINK);
        Sesame.linkStore.loadCommonLinks();
        Prefs.putInt("ftux_stage", 6);
        ActivityController<LockScreenActivity> controller = open(null, false);
        assertNull(LockScreens.cards(screen).getAdapter());
        assertTrue(lit(R.id.key_S) && !lit(R.id.key_A));
        tap(screen, R.id.key_S);
        assertEquals(7, stage());
        assertTrue(lit(R.id.key_A));
        assertEquals(View.VISIBLE, view(R.id.ftux_txtAsBanner).getVisibility());
        tap(screen, R.id.key_A, R.id.key_C, R.id.key_C);
        assertEquals(8, stage());
        LockScreens.tapRow(screen, 0); // "Settings: Accessibility"
        controller.pause();
        assertEquals(10, stage());
        assertEquals(R.layout.ftux_as_dialog, dialogShown());

        Robolectric.setupService(AccessService.class); // access granted
        idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.resume();
        idle();
        assertEquals(9, stage());
        tap(screen, R.id.ftux_btnOk);
        assertEquals(10, stage());
        assertTrue(lit(R.id.key_S));
        tap(screen, R.id.key_S, R.id.key_N, R.id.key_O, R.id.key_T);
        LockScreens.tapRow(screen, 0); // "Settings: Notification Access"
        controller.pause();
        assertEquals(11, stage()); // the launch options come next
        assertEquals(R.layout.ftux_ns_dialog, dialogShown());

        ServiceController<NotificationWatchService> listener = Robolectric.buildService(NotificationWatchService.class).create(); // access granted
        assertEquals(11, stage());
        idle();
        controller.resume();
        idle();
        assertTrue(((SwitchCompat) view(R.id.ftux_switchLockScreen)).isChecked());
        view(R.id.ftux_btnOk).performClick(); // both launch options on: the voice input settings come next
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(R.layout.info_03_assist_dialog, dialogShown());
        assertTrue(Prefs.getBoolean("lock_screen_enabled", false));
        controller.pause();
        assertEquals(12, stage());

        controller.resume();
        idle();
        assertTrue(Prefs.getBoolean("ftux_complete", false));
        assertEquals(13, stage());
        View goodbye = (View) view(R.id.ftux_txtGoodbyeMessage).getParent();
        view(R.id.ftux_btnOk).performClick();
        assertNull(goodbye.getParent());
        listener.destroy();
    }
}
