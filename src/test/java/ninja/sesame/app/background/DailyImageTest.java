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
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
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
    private static final String AWAITING = "daily_img_awaiting_network";

    private Application app;
    private WebServices services;
    private File imageFile;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        services = new WebServices().start();
        services.answer(DAILY_IMAGE, picture(3));
        imageFile = new File(app.getFilesDir(), "daily_image");
        Prefs.putBoolean("ftux_complete", true);
        GlobalState.launchSource = null;
    }

    @After
    public void tearDown() {
        services.stop();
    }

    private static byte[] picture(int width) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    // width of the picture the window shows, 0 for none
    private static int shownWidth(Activity activity) {
        Drawable background = shadowOf(activity.getWindow()).getBackgroundDrawable();
        return background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap().getWidth() : 0;
    }

    private static LockScreenActivity lockScreen() {
        return Robolectric.buildActivity(LockScreenActivity.class).setup().get();
    }

    private ShadowAlarmManager.ScheduledAlarm dailyAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("ninja.sesame.app.action.UPDATE_DAILY_IMAGE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static long nextMidnight() {
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void midnightAlarmFetchesTheDayImageWhichTheLockScreenThenShows() throws Exception {
        Prefs.putBoolean(AWAITING, true);
        // armed when the app starts
        assertEquals(AlarmManager.RTC, dailyAlarm().type);
        assertEquals(nextMidnight(), dailyAlarm().triggerAtTime);
        LockScreenActivity lockScreen = lockScreen();
        assertEquals(0, shownWidth(lockScreen));

        dailyAlarm().operation.send();
        await(() -> shownWidth(lockScreen) == 3);
        assertEquals("date=" + LocalDate.now(), services.received(DAILY_IMAGE).get(0).query);
        assertFalse(Prefs.getBoolean(AWAITING, true));
        assertEquals(nextMidnight(), dailyAlarm().triggerAtTime);
        assertEquals(3, shownWidth(Robolectric.buildActivity(ShareSesameActivity.class).setup().get()));
    }

    @Test
    public void offlineUpdateWaitsForTheNextWifiConnection() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        dailyAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getBoolean(AWAITING, false));
        assertEquals(0, services.received(DAILY_IMAGE).size());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> imageFile.exists() && !Prefs.getBoolean(AWAITING, true));
    }

    @Test
    public void settingsSwitchStopsAndRestartsTheDailyImage() throws Exception {
        FileUtils.writeByteArrayToFile(imageFile, picture(4));
        LockScreenActivity lockScreen = lockScreen();
        assertEquals(4, shownWidth(lockScreen));
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();

        settings.findViewById(R.id.settings_dailyImageEnabled).performClick();
        app.sendBroadcast(new Intent("ninja.sesame.app.action.UPDATE_DAILY_IMAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dailyAlarm());
        assertEquals(0, shownWidth(lockScreen));
        assertEquals(0, services.received(DAILY_IMAGE).size());

        settings.findViewById(R.id.settings_dailyImageEnabled).performClick();
        assertEquals(nextMidnight(), dailyAlarm().triggerAtTime);
        await(() -> shownWidth(lockScreen) == 3);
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
        FileUtils.writeByteArrayToFile(imageFile, picture(3));

        assertEquals(0, shownWidth(lockScreen()));
        assertEquals("Not enough memory to display HD wallpaper.", ShadowToast.getTextOfLatestToast());
        lockScreen();
        assertEquals(0, shownWidth(Robolectric.buildActivity(ShareSesameActivity.class).setup().get()));
        assertEquals(1, ShadowToast.shownToastCount());
        await(() -> services.received(REMOTE_ECHO).size() == 2);
        assertTrue(services.received(REMOTE_ECHO).get(0).decodedBody.contains("OOM when setting daily image in LockScreenActivity"));
    }

    @Test
    public void lockScreenMenuSavesTheWallpaperToTheGalleryOnceAllowed() throws Exception {
        LockScreenActivity lockScreen = lockScreen();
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

        FileUtils.writeByteArrayToFile(imageFile, picture(3));
        lockScreen.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Wallpaper saved!", ShadowToast.getTextOfLatestToast());
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("Sesame", saved.getParentFile().getName());
        assertTrue(FileUtils.contentEquals(imageFile, saved));
    }
}
