package ninja.sesame.app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.util.Prefs;

/**
 * Fetches the lock screen's Daily Image once a day and puts it on windows.
 */
public class DailyImageScheduler {
    private static File getImageFile() {
        return new File(Sesame.getContext().getFilesDir(), "daily_image");
    }

    private static boolean isEnabled() {
        return Prefs.getBoolean("lock_screen_daily_img_enabled", true);
    }

    private static PendingIntent getUpdateIntent(Context context) {
        Intent intent = new Intent("ninja.sesame.app.action.UPDATE_DAILY_IMAGE");
        return PendingIntent.getBroadcast(context, 120, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // arms the update for the next local midnight
    public static void schedule() {
        if (!isEnabled()) {
            return;
        }
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        Context context = Sesame.getContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, midnight.getTimeInMillis(), getUpdateIntent(context));
    }

    public static void cancel() {
        Context context = Sesame.getContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getUpdateIntent(context));
    }

    public static void updateDailyImage() {
        if (!isEnabled()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) Sesame.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Prefs.putBoolean("daily_img_awaiting_network", true);
            return;
        }

        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        new ImageFetchTask().execute("https://launcher-service.example/app/daily_image.php?date=" + day);
    }

    private static class ImageFetchTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            InputStream inStream = null;
            try {
                HttpURLConnection cn = (HttpURLConnection) new URL(params[0]).openConnection();
                inStream = cn.getInputStream();

                // download next to the current image, then swap it in
                File imageFile = getImageFile();
                File tempFile = new File(imageFile.getPath() + ".tmp");
                FileUtils.copyInputStreamToFile(inStream, tempFile);
                return tempFile.length() > 0 && tempFile.renameTo(imageFile);
            } catch (Throwable t) {
                DebugLog.logError("ERROR: could not fetch the Daily Image: %s", t.getLocalizedMessage());
                return false;
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Prefs.putBoolean("daily_img_awaiting_network", !success);
            if (success) {
                LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(new Intent("ninja.sesame.app.action.DAILY_IMAGE_UPDATED"));
            }
        }
    }

    // puts the Daily Image on the window, or a transparent background without one
    public static OutOfMemoryError applyDailyImage(Window window) {
        Bitmap image = null;
        File imageFile = getImageFile();
        try {
            if (isEnabled() && imageFile.exists()) {
                image = BitmapFactory.decodeFile(imageFile.getPath());
            }
        } catch (OutOfMemoryError e) {
            return e;
        }

        if (image == null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            window.setBackgroundDrawable(new BitmapDrawable(window.getContext().getResources(), image));
        }
        return null;
    }

    // copies the Daily Image into the gallery
    public static boolean saveWallpaper() {
        File imageFile = getImageFile();
        if (!imageFile.exists()) {
            return false;
        }
        try {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File savedFile = new File(new File(picturesDir, "Sesame"), "sesame_daily_" + System.currentTimeMillis() + ".jpg");
            FileUtils.copyFile(imageFile, savedFile);
            MediaScannerConnection.scanFile(Sesame.getContext(), new String[] { savedFile.getPath() }, null, null);
            return true;
        } catch (Throwable t) {
            DebugLog.logError("ERROR: could not save the Daily Image: %s", t.getLocalizedMessage());
            return false;
        }
    }
}
