package ninja.sesame.app.background;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.PopupMenu;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.referrals.ShareSesameActivity;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyImageTest {
    private static final String DAILY_IMAGE = "launcher-service.example/app/daily_image.php";
    private static final String REMOTE_ECHO = "launcher-service.example/app/remote_echo.php";

    private Application app;
    private WebServices services;
    private ShadowAlarmManager alarms;
    private File imageFile;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        services = new WebServices().start();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        imageFile = new File(app.getFilesDir(), "daily_image");
        Prefs.putBoolean2("ftux_complete", true);
        GlobalState.pendingLink = null;
    }

    @After
    public void tearDown() {
        services.stop();
    }

    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private static Drawable background(Activity activity) {
        return shadowOf(activity.getWindow()).getBackgroundDrawable();
    }

    private static long nextMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("ninja.sesame.app.action.UPDATE_DAILY_IMAGE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void fireDailyAlarm() throws Exception {
        dailyAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void midnightAlarmFetchesTheDayImageWhichTheLockScreenThenShows() throws Exception {
        services.answer(DAILY_IMAGE, picture(3, 2));
        Prefs.putBoolean2("daily_img_awaiting_network", true);

        // armed when the app starts, for the next local midnight
        ShadowAlarmManager.ScheduledAlarm alarm = dailyAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(nextMidnight(), alarm.triggerAtTime);

        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertTrue(background(lockScreen) instanceof ColorDrawable);

        fireDailyAlarm();
        await(() -> background(lockScreen) instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) background(lockScreen)).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        List<WebServices.Request> fetched = services.received(DAILY_IMAGE);
        assertEquals(1, fetched.size());
        assertEquals("date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), fetched.get(0).query);
        assertFalse(Prefs.getBoolean2("daily_img_awaiting_network", true));
        // and armed again for the next day
        assertEquals(nextMidnight(), dailyAlarm().triggerAtTime);

        ShareSesameActivity share = Robolectric.buildActivity(ShareSesameActivity.class).setup().get();
        assertEquals(3, ((BitmapDrawable) background(share)).getBitmap().getWidth());
    }

    @Test
    public void offlineUpdateWaitsForTheNextWifiConnection() throws Exception {
        services.answer(DAILY_IMAGE, picture(3, 2));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);

        fireDailyAlarm();
        assertTrue(Prefs.getBoolean2("daily_img_awaiting_network", false));
        assertEquals(0, services.received(DAILY_IMAGE).size());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> imageFile.exists() && !Prefs.getBoolean2("daily_img_awaiting_network", true));
        assertEquals(1, services.received(DAILY_IMAGE).size());
    }

    @Test
    public void settingsSwitchStopsAndRestartsTheDailyImage() throws Exception {
        services.answer(DAILY_IMAGE, picture(3, 2));
        FileUtils.writeByteArrayToFile(imageFile, picture(4, 4));
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertTrue(background(lockScreen) instanceof BitmapDrawable);
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();

        settings.findViewById(R.id.settings_dailyImageEnabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dailyAlarm());
        assertTrue(background(lockScreen) instanceof ColorDrawable);
        app.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_DAILY_IMAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dailyAlarm());
        assertEquals(0, services.received(DAILY_IMAGE).size());

        settings.findViewById(R.id.settings_dailyImageEnabled).performClick();
        assertEquals(nextMidnight(), dailyAlarm().triggerAtTime);
        await(() -> background(lockScreen) instanceof BitmapDrawable && ((BitmapDrawable) background(lockScreen)).getBitmap().getWidth() == 3);
    }

    @Implements(BitmapFactory.class)
    public static class OutOfMemoryBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName) {
            throw new OutOfMemoryError("Failed to allocate");
        }
    }

    @Test
    @Config(shadows = OutOfMemoryBitmapFactory.class)
    public void imageTooBigForMemoryLeavesScreensTransparentAndIsToldOnce() throws Exception {
        services.answer(REMOTE_ECHO, "{}");
        FileUtils.writeByteArrayToFile(imageFile, picture(3, 2));

        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertTrue(background(lockScreen) instanceof ColorDrawable);
        assertEquals("Not enough memory to display HD wallpaper.", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(LockScreenActivity.class).setup();
        ShareSesameActivity share = Robolectric.buildActivity(ShareSesameActivity.class).setup().get();
        assertTrue(background(share) instanceof ColorDrawable);
        assertEquals(1, ShadowToast.shownToastCount());
        await(() -> services.received(REMOTE_ECHO).size() == 2);
        assertTrue(services.received(REMOTE_ECHO).get(0).decodedBody.contains("OOM when setting daily image in LockScreenActivity"));
    }

    @Test
    public void lockScreenMenuSavesTheWallpaperToTheGalleryOnceAllowed() throws Exception {
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        lockScreen.findViewById(R.id.imgMenuDots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();

        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_saveWallpaper));
        assertEquals(102, shadowOf(lockScreen).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        lockScreen.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sesame needs permission to save the wallpaper to your gallery.", ShadowToast.getTextOfLatestToast());

        // without a daily image there is nothing to save
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_saveWallpaper));
        assertEquals("Unable to save wallpaper to your gallery. :(", ShadowToast.getTextOfLatestToast());

        FileUtils.writeByteArrayToFile(imageFile, picture(3, 2));
        lockScreen.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Wallpaper saved!", ShadowToast.getTextOfLatestToast());
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("Sesame", saved.getParentFile().getName());
        assertTrue(FileUtils.contentEquals(imageFile, saved));
    }
}
