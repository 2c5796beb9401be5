package ninja.sesame.app.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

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

import java.time.Duration;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.background.AccessibilityHandler;
import ninja.sesame.app.background.DelayedWorkReceiver;
import ninja.sesame.app.behavior.AccessService;
import ninja.sesame.app.behavior.NotificationWatchService;
import ninja.sesame.app.background.DispatchReceiver;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockScreenActivity screen;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        Tracker.hits.clear();
        Apps.install("com.whatsapp");
        Link.App whatsapp = Sesame.linkStore.getOrMake("com.whatsapp", Link.Type.APP_LINK);
        whatsapp.displayLabel = "WhatsApp";
        whatsapp.updateUsage();
    }

    private ActivityController<LockScreenActivity> open(boolean ftuxComplete) {
        Prefs.putBoolean2("ftux_complete", ftuxComplete);
        SystemHelper.startLockScreen(app);
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private int cards() {
        return ((RecyclerView) view(R.id.cardRecycler)).getAdapter().getItemCount();
    }

    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private float[] clock() {
        int[] at = new int[2];
        view(R.id.txtTime).getLocationOnScreen(at);
        return new float[] { at[0] + 5, at[1] + 5 };
    }

    private void tapClock(View target) {
        float[] at = clock();
        touch(target, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(target, MotionEvent.ACTION_UP, at[0], at[1]);
        idle();
    }

    private boolean hasHit(String label) {
        for (java.util.Map<String, String> hit : Tracker.hits) {
            if (label.equals(hit.get("&el"))) return true;
        }
        return false;
    }

    @Test
    public void statesFromOnStartAndClockTaps() {
        GlobalState.pendingLink = "lockscreen";
        open(true);
        View overlay = view(R.id.vgFullScreenOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, cards()); // covered: notifications only

        tapClock(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, cards()); // interactive: the recent app
        assertEquals("lockscreen", GlobalState.pendingLink);

        tapClock(view(R.id.bgTimeDate));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        tapClock(overlay);
        Prefs.putBoolean2("lock_screen_cover_enabled", false);
        tapClock(view(R.id.bgTimeDate));
        assertEquals(View.GONE, overlay.getVisibility());

        GlobalState.pendingLink = "instalaunch";
        open(true);
        assertEquals(View.GONE, view(R.id.bgTimeDate).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgMenuDots).getVisibility());
        assertEquals(1, cards());
        assertEquals("instalaunch", GlobalState.pendingLink);
    }

    @Test
    public void clockShowsTimeWithoutAmPmAndDateWithoutYear() {
        open(true);
        long now = System.currentTimeMillis();
        String time = DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_TIME);
        assertEquals(time.replaceAll("(?i)\\s*[ap]m$", ""), ((TextView) view(R.id.txtTime)).getText().toString());
        String date = DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        assertEquals(date, ((TextView) view(R.id.txtDate)).getText().toString());
    }

    @Test
    public void swipeFromTheClockExits() {
        GlobalState.pendingLink = "lockscreen";
        open(true);
        View overlay = view(R.id.vgFullScreenOverlay);
        float[] at = clock();
        touch(overlay, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(overlay, MotionEvent.ACTION_MOVE, at[0] + SystemHelper.getRealDisplayMetrics().widthPixels / 2f, at[1]);
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(Prefs.getBoolean2("lock_screen_show_swipe_tip", true));
        assertTrue(hasHit("exit_swipe"));
    }

    @Test
    public void overflowMenuItemsReachTheirTargets() throws Exception {
        WebServices services = new WebServices().start(); // the feedback item also sends a remote echo
        GlobalState.pendingLink = "instalaunch";
        open(true);
        view(R.id.imgMenuDots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();

        menu.getMenu().performIdentifierAction(R.id.menu_openSettings, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.menu_openSecurity, 0);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        menu.getMenu().performIdentifierAction(R.id.menu_openFeedback, 0);
        assertEquals("mailto:", shadowOf(app).getNextStartedActivity().getDataString());
        menu.getMenu().performIdentifierAction(R.id.menu_shareSesame, 0);
        assertEquals("ninja.sesame.app.referrals.ShareSesameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hasHit("click_menu"));

        menu.getMenu().performIdentifierAction(R.id.menu_saveWallpaper, 0);
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(102, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Sesame needs permission to save the wallpaper to your gallery.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.getMenu().performIdentifierAction(R.id.menu_saveWallpaper, 0);
        assertEquals("Unable to save wallpaper to your gallery. :(", ShadowToast.getTextOfLatestToast()); // no daily image yet
        services.stop();
    }

    @Test
    public void serviceWarningShowsWhileAServiceIsOff() {
        ActivityController<LockScreenActivity> controller = open(true);
        View warning = view(R.id.txtServiceWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "ninja.sesame.app/.behavior.AccessService");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "ninja.sesame.app/.behavior.NotificationWatchService");
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        controller.pause().resume();
        assertEquals(View.VISIBLE, warning.getVisibility());
        Prefs.putBoolean2("service_warning_enabled", false);
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
        Prefs.putBoolean2("service_warning_enabled", true);
        Prefs.putBoolean2("ftux_complete", false);
        controller.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void localBroadcastsRefreshAndHide() {
        GlobalState.pendingLink = "lockscreen";
        open(true);
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(app);
        ServiceController<NotificationWatchService> listener = Robolectric.buildService(NotificationWatchService.class).create();
        Notification message = new Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle("Ann")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build();
        shadowOf(listener.get()).addActiveNotification("com.whatsapp", 1, message);
        listener.get().storeNotification(listener.get().getActiveNotifications()[0]);
        lm.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_NOTIFICATIONS"));
        idle();
        assertEquals(1, cards()); // covered: the notification only
        listener.destroy();

        tapClock(view(R.id.vgFullScreenOverlay));
        Sesame.linkStore.<Link.App>getOrMake("com.google.android.gm", Link.Type.APP_LINK).updateUsage();
        lm.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED"));
        idle();
        assertEquals(2, cards()); // interactive: both recent apps

        lm.sendBroadcast(new Intent("ninja.sesame.app.action.HIDE_LOCK_SCREEN"));
        idle();
        assertTrue(shadowOf(screen).isTaskMovedToBack());
    }

    @Test
    public void resumeAndPauseHousekeeping() {
        Sesame.handlers.add(new AccessibilityHandler.IntentLaunchHandler(new Intent()));
        ActivityController<LockScreenActivity> controller = open(true);
        assertTrue(GlobalState.autoRefresh && GlobalState.verboseLogging);
        assertEquals(4, Sesame.handlers.size()); // the pending launch is dropped
        Intent prune = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("ninja.sesame.app.action.DELAYED_WORK", prune.getAction());
        assertEquals("ninja.sesame.app.extra.WORK_TYPE_PRUNE_OPEN_TIMES", prune.getStringExtra("ninja.sesame.app.extra.WORK_TYPE"));
        assertTrue(shadowOf(app).getReceiversForIntent(prune).get(0) instanceof DelayedWorkReceiver);

        controller.pause();
        Intent store = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("ninja.sesame.app.action.STORE_PERSISTENT_DATA", store.getAction());
        assertTrue(shadowOf(app).getReceiversForIntent(store).get(0) instanceof DispatchReceiver);
    }

    private void type(int... keys) {
        for (int key : keys) {
            view(key).performClick();
            idle();
        }
    }

    private boolean lit(int key) {
        for (int state : view(key).getDrawableState()) {
            if (state == R.attr.state_highlighted) return true;
        }
        return false;
    }

    private void tapFirstResult() {
        ((RecyclerView) view(R.id.cardRecycler)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.li_header).performClick();
    }

    private int dialogShown() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogLauncherActivity.class.getName(), dialog.getComponent().getClassName());
        return dialog.getIntExtra("ninja.sesame.app.extra.RESOURCE", -1);
    }

    private int stage() {
        return Prefs.getInt2("ftux_stage", -1);
    }

    @Test
    public void firstRunStagesSixToThirteen() throws Exception {
        Apps.install("com.android.settings");
        Sesame.linkStore.getOrMake("com.android.settings", Link.Type.APP_LINK);
        Sesame.linkStore.loadCommonLinks();
        Prefs.putInt2("ftux_stage", 6);
        ActivityController<LockScreenActivity> controller = open(false);
        assertEquals(null, ((RecyclerView) view(R.id.cardRecycler)).getAdapter());
        assertTrue(lit(R.id.key_S) && !lit(R.id.key_A));

        type(R.id.key_S);
        assertEquals(7, stage());
        assertTrue(lit(R.id.key_A));
        assertEquals(app.getString(R.string.ftux_as_banner_00).replaceAll("<[^>]*>", ""), ((TextView) view(R.id.ftux_txtAsBanner)).getText().toString());
        type(R.id.key_A, R.id.key_C, R.id.key_C);
        assertEquals(8, stage());
        tapFirstResult();
        assertEquals("deeplink://com.android.settings/common#AccessibilityServices", GlobalState.deviceId);
        controller.pause();
        assertEquals(10, stage());
        assertEquals(R.layout.ftux_as_dialog, dialogShown());

        Robolectric.setupService(AccessService.class);
        idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.resume();
        idle();
        assertEquals(9, stage());
        view(R.id.ftux_btnOk).performClick();
        idle();
        assertEquals(10, stage());
        assertTrue(lit(R.id.key_S));
        type(R.id.key_S, R.id.key_N, R.id.key_O, R.id.key_T);
        tapFirstResult();
        assertEquals("deeplink://com.android.settings/common#NotificationAccess", GlobalState.deviceId);
        controller.pause();
        assertEquals(12, stage());
        assertEquals(R.layout.ftux_ns_dialog, dialogShown());

        // the notification listener starts once access is granted: the launch options come next
        ServiceController<NotificationWatchService> listener = Robolectric.buildService(NotificationWatchService.class).create();
        assertEquals(11, stage());
        idle();
        controller.resume();
        idle();
        assertTrue(((SwitchCompat) view(R.id.ftux_switchLockScreen)).isChecked());
        view(R.id.ftux_btnOk).performClick();
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(R.layout.info_03_assist_dialog, dialogShown());
        assertTrue(Prefs.getBoolean2("lock_screen_enabled", false));
        controller.pause();
        assertEquals(12, stage());

        controller.resume();
        idle();
        assertTrue(Prefs.getBoolean2("ftux_complete", false));
        assertEquals(13, stage());
        View goodbye = (View) view(R.id.ftux_txtGoodbyeMessage).getParent();
        view(R.id.ftux_btnOk).performClick();
        assertEquals(null, goodbye.getParent());
        listener.destroy();
    }
}
