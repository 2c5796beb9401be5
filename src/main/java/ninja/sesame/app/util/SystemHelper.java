/*
 * Static helpers over Android system services, mostly reached through the application context from
 * Sesame.getContext(); the launch methods use the context they are given. Package queries share
 * one PackageManager getter and return null, an empty label or false instead of throwing when a
 * lookup fails. Screen helpers read the default display and the power and keyguard state, and
 * getRealDisplayMetrics caches its result in a static field. Launch helpers start activities or
 * schedule alarms, and most of them then send OverlayService its reset intent. Settings checks
 * look for this app's package name as a substring of secure-settings strings.
 */
package ninja.sesame.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import ninja.sesame.app.Sesame;
import ninja.sesame.app.AppConfig;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.activities.DismissKeyguardActivity;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.overlay.OverlayService;

public class SystemHelper {
  /**
   * Matched by substring against secure-settings values, and used as the package in the fallback
   * icon URI.
   */
  private static final String SESAME_PACKAGE = "ninja.sesame.app";

  /**
   * Filled once by getRealDisplayMetrics and never reset, so later display changes are not picked
   * up.
   */
  private static DisplayMetrics displayMetrics = null;

  private static PackageManager getPackageManager() {
    return Sesame.getContext().getPackageManager();
  }

  /**
   * Returns null rather than throwing for an unknown package, so every caller must handle null.
   */
  private static ApplicationInfo getAppInfo(String packageName) {
    final PackageManager pm = getPackageManager();

    ApplicationInfo info;
    try {
      info = pm.getApplicationInfo(packageName, 0);

    } catch (PackageManager.NameNotFoundException e) {
      DebugLog.logError("WARN: no app info for %s: %s", packageName, e.getLocalizedMessage());
      info = null;
    }

    return info;
  }

  /**
   * Flags 0 asks for no extra metadata; a missing component gives null without any log entry.
   */
  public static ActivityInfo getActivityInfo(String packageName, String activityName) {
    ActivityInfo info;
    try {
      info = getPackageManager().getActivityInfo(new ComponentName(packageName, activityName), 0);
    } catch (PackageManager.NameNotFoundException e) {
      info = null;
    }

    return info;
  }

  public static boolean isPackageInstalled(String packageName) {
    final PackageManager pm = getPackageManager();

    try {
      // The returned PackageInfo is discarded; only the absence of NameNotFoundException matters.
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    catch (Throwable e) {
      // Only unexpected errors are reported remotely; a plain missing package stays silent.
      DebugLog.sendRemoteEcho("WARN: failed to getPackageInfo for %s: %s", packageName, e.getLocalizedMessage());
    }
    // any failure other than a missing package still counts as installed
    return true;
  }

  public static String getAppLabel(String packageName) {
    final PackageManager pm = getPackageManager();

    String appName;
    try {
      // Prefers the launcher activity's label; getLaunchIntentForPackage returns null for a
      // package without a launcher entry, and the resulting exception falls through to the
      // application label.
      final ActivityInfo actInfo = pm.getActivityInfo(pm.getLaunchIntentForPackage(packageName).getComponent(), 0);
      final CharSequence str = actInfo.loadLabel(pm);
      // Collapses each run of whitespace, newlines included, to one space, so "My\n  App" becomes
      // "My App".
      appName = AppUtils.nullToEmpty(str).replaceAll("\\s+", " ");

    }
    catch (Throwable e0) {
      try {
        // getAppInfo yields null for an unknown package, so loadLabel throws and the label ends up
        // empty.
        final ApplicationInfo appInfo = getAppInfo(packageName);
        final CharSequence str = appInfo.loadLabel(pm);
        appName = AppUtils.nullToEmpty(str).replaceAll("\\s+"," ");

      }
      catch (Throwable e1) {
        appName = "";
      }
    }

    return appName;
  }

  public static Uri getAppIconUri(String packageName) {
    final ApplicationInfo info = getAppInfo(packageName);
    final String scheme = "android.resource://";
    final String sesameResourcePrefix = scheme + SESAME_PACKAGE + "/";

    final String iconUri = (info == null || info.icon == 0) ?
      sesameResourcePrefix + 2130837714 :
      scheme + packageName + "/" + info.icon;

    return Uri.parse(iconUri);
  }

  public static Drawable getAppIcon(String packageName) {
    Drawable icon;
    try {
      final ApplicationInfo appInfo = getAppInfo(packageName);
      // Any failure here is reported remotely and gives a null icon.
      icon = getPackageManager().getApplicationIcon(appInfo);
    }
    catch (Throwable e) {
      DebugLog.sendRemoteEcho(
        "WARN: could not get app icon for %s: %s", packageName, e.getLocalizedMessage());
      icon = null;
    }

    return icon;
  }

  public static Uri getResourceUri(String packageName, int resourceId) {
    return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resourceId);
  }

  public static Drawable loadDrawableFromUri(Uri uri) {
    final Context context = Sesame.getContext();

    InputStream stream = null;
    Drawable d = null;
    try {
      // Returns null when the URI cannot be opened or decoded.
      stream = context.getContentResolver().openInputStream(uri);
      d = Drawable.createFromStream(stream, uri.toString());
    } catch (FileNotFoundException e) {
      DebugLog.logError("ERROR[1/2]: failed to load Drawable from resource %s", uri);
      DebugLog.logError("ERROR[2/2]: %s", e.getLocalizedMessage());

    } catch (Throwable e) {
      DebugLog.logError("ERROR: failed to create Drawable %s", uri);
    } finally {
      // closeQuietly accepts null, so this also runs when openInputStream failed and no stream was
      // assigned.
      IOUtils.closeQuietly(stream);
    }

    return d;
  }

  public static Intent extractIntent(PendingIntent pendingIntent) {
    Intent i;
    try {
      if (pendingIntent == null) {
        i = null;
      }
      else {
        // Reads the wrapped Intent by reflection; a failure to find or invoke the method is logged
        // and yields null.
        final Method getIntentMethod =
          PendingIntent.class.getDeclaredMethod("getIntent");
        i = (Intent) getIntentMethod.invoke(pendingIntent);
      }
    }
    catch (Exception e) {
      DebugLog.logError("ERROR: " + e.getLocalizedMessage());
      i = null;
    }

    return i;
  }

  public static Bundle getNotificationExtras(Notification n) {
    Bundle b;
    if (n == null) {
      b = null;
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      b = n.extras;
    }
    else {
      try {
        final Method extrasMethod =
          Notification.class.getDeclaredMethod("extras");
        b = (Bundle) extrasMethod.invoke(n);
      }
      catch (Exception e) {
        DebugLog.logError("ERROR: " + e.getLocalizedMessage());
        b = null;
      }
    }

    return b;
  }

  public static float dpToPx(float dp) {
    // Uses the system density without rounding, so 10dp at density 2.0 gives 20px.
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return dp * displayMetrics.density;
  }

  /**
   * Get a Point representing the size of the display, in pixels.
   */
  public static Point getScreenSize(Point targetPoint) {
    final Context context = Sesame.getContext();
    // Fills the caller's Point to spare an allocation, or a new one when null is passed.
    if (targetPoint == null) targetPoint = new Point();
    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    // getSize reports the area available to apps, which can be smaller than getRealSize when
    // system decorations such as a navigation bar take space.
    display.getSize(targetPoint);
    return targetPoint;
  }

  public static boolean isScreenActiveAndUnlocked() {
    final Context context = Sesame.getContext();
    final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // True while the lock screen is showing or restricting input.
    final boolean locked = km.inKeyguardRestrictedInputMode();
    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    final boolean active;
    // isInteractive supersedes isScreenOn from API 20; both tell whether the device is awake.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      active = pm.isInteractive();
    } else {
      active = pm.isScreenOn();
    }
    return active && !locked;
  }

  public static DisplayMetrics getRealDisplayMetrics() {
    // Computed on the first call only; every later call returns the same shared, mutable instance.
    if (displayMetrics == null) {
      final Context context = Sesame.getContext();
      displayMetrics = new DisplayMetrics();
      final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      final Display d = wm.getDefaultDisplay();
      d.getRealMetrics(displayMetrics);
    }
    return displayMetrics;
  }

  /**
   * Get a Point representing the real size of the display, in pixels.
   */
  public static Point getRealScreenSize(Point targetPoint) {
    final Context context = Sesame.getContext();
    if (targetPoint == null) targetPoint = new Point();
    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    // getRealSize includes system decorations; getNavigationBarHeight compares it with
    // getScreenSize.
    display.getRealSize(targetPoint);
    return targetPoint;
  }

  /**
   * True if the screen is currently on.
   */
  public static boolean isScreenOn() {
    final Context context = Sesame.getContext();
    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      return pm.isInteractive();
    }
    else {
      return pm.isScreenOn();
    }
  }

  /**
   * Get the orientation of the current configuration:
   * Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
   */
  public static int getOrientation() {
    final Context context = Sesame.getContext();
    return context.getResources().getConfiguration().orientation;
  }

  /**
   * Get the status-bar size in pixels.
   */
  public static int getStatusBarHeight() {
    final Context context = Sesame.getContext();
    final Resources resources = context.getResources();
    int statusBarHeight;

    // Looks up the platform dimen by name; an id of 0 means the resource is not found, and the
    // height is then 0.
    int resourceId = resources.getIdentifier(
      "status_bar_height",
      "dimen",
      "android"
    );
    if (resourceId > 0) {
      statusBarHeight = resources.getDimensionPixelSize(resourceId);
    }
    else {
      statusBarHeight = 0;
    }

    return statusBarHeight;
  }

  /**
   * Get the navigation-bar size in pixels.
   */
  public static int getNavigationBarHeight() {
    int navigationBarHeight;

    final Point screen = getScreenSize(new Point());
    final Point realScreen = getRealScreenSize(new Point());

    // A navigation bar is assumed when usable and real sizes differ in either dimension, e.g.
    // 1080x1794 against 1080x1920; the height then comes from the platform dimen, not from that
    // 126px difference.
    final boolean navBarPresent = !(screen.x == realScreen.x && screen.y == realScreen.y);
    if (!navBarPresent) {
      navigationBarHeight = 0;

    }
    else {
      final Context context = Sesame.getContext();
      final Resources resources = context.getResources();

      final int resourceId = resources.getIdentifier(
        "navigation_bar_height",
        "dimen",
        "android"
      );
      if (resourceId > 0) {
        navigationBarHeight = resources.getDimensionPixelSize(resourceId);
      }
      else {
        navigationBarHeight = 0;
      }
    }

    return navigationBarHeight;
  }

  public static boolean isAccessibilityServiceEnabled() {
    final Context context = Sesame.getContext();
    final ContentResolver cr = context.getContentResolver();
    final String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
    // The setting lists enabled components separated by colons; any entry containing this app's
    // package name counts as enabled, and an unset value gives false.
    final String enabledAccessibilityServices = Settings.Secure.getString(cr, key);
    if (enabledAccessibilityServices == null) {
      return false;
    }
    else {
      if (enabledAccessibilityServices.contains(SESAME_PACKAGE)) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  public static boolean isNotificationListenerEnabled() {
    final Context context = Sesame.getContext();
    final ContentResolver cr = context.getContentResolver();
    // Same substring test as for accessibility, using the raw secure-settings key name.
    final String key = "enabled_notification_listeners";
    final String notificationListeners = Settings.Secure.getString(cr, key);
    if (notificationListeners == null) {
      return false;
    }
    else {
      if (notificationListeners.contains(SESAME_PACKAGE)) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  public static void resetFtuxFlags() {
    // Sets both flags back to false.
    final boolean DEFAULT_VALUE = false;
    Prefs.putBoolean("ftux_return_lock_screen", DEFAULT_VALUE);
    Prefs.putBoolean("return_settings", DEFAULT_VALUE);
  }

  public static boolean hasPermission(String permission) {
    final Context context = Sesame.getContext();
    // The support-library compat call lets the same check run on every API level.
    return android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  @SuppressLint("NewApi")
  public static boolean canDrawOverlays() {
    boolean result;
    // Before API 23 overlay permission is granted at install, so it is reported as allowed.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      result = true;
    }
    else {
      result = Settings.canDrawOverlays(Sesame.getContext());
    }

    return result;
  }

  public static boolean isDefaultAssistant() {
    final Context context = Sesame.getContext();
    boolean result;
    // From API 23 the chosen assistant is a secure setting holding a component string; earlier
    // releases resolve the default ACTION_ASSIST handler and compare its package exactly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final ContentResolver c = context.getContentResolver();
      final String assistantKey = "assistant";
      final String assistant = Settings.Secure.getString(c, assistantKey);
      result = assistant != null && assistant.contains(SESAME_PACKAGE);
    }
    else {
      final Intent assistIntent = new Intent(Intent.ACTION_ASSIST);
      final PackageManager pm = getPackageManager();
      final int flags = PackageManager.MATCH_DEFAULT_ONLY;
      final ResolveInfo assistResolveInfo = pm.resolveActivity(assistIntent, flags);
      result =
        assistResolveInfo != null &&
        assistResolveInfo.activityInfo != null &&
        assistResolveInfo.activityInfo.packageName != null &&
        assistResolveInfo.activityInfo.packageName.equals(SESAME_PACKAGE)
      ;
    }

    return result;
  }

  public static boolean isOnWifi() {
    final Context context = Sesame.getContext();
    final ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // False with no active network; mobile, ethernet or any other type also give false.
    final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return
      activeNetwork != null &&
      activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /* Launch Stuff: */

  public static void startActivityFromContext(Context context, Class activityClass) {
    Intent intent = new Intent(context, activityClass);
    // A non-Activity context has no task to join, so without NEW_TASK startActivity throws.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  public static void scheduleIntent(Context context, Intent intent, long offsetFromNow) {
    // The request code is fixed, and FLAG_ONE_SHOT lets the PendingIntent be sent only once.
    final PendingIntent pi = PendingIntent.getActivity(
      context,
      /* requestCode= */ 1001,
      intent,
      PendingIntent.FLAG_ONE_SHOT
    );
    final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // From KitKat plain set may be batched and delayed, so delays under 5 seconds use setExact: an
    // offset of 3000 is exact, 6000 is not.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && offsetFromNow < 5000) {
      am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offsetFromNow, pi);
    }
    else {
      am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offsetFromNow, pi);
    }
  }

  public static void startLockScreen(Context context) {
    startLockScreenWithExtras(context, null);
  }

  public static void startLockScreenWithExtras(Context context, Bundle extras) {
    final Intent lockScreenIntent = new Intent(context, LockScreenActivity.class);
    // NEW_TASK allows non-activity contexts, REORDER_TO_FRONT brings an existing lock screen
    // forward instead of stacking another, and EXCLUDE_FROM_RECENTS keeps it out of the recents
    // list.
    lockScreenIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
    );
    lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    if (extras != null) {
      lockScreenIntent.putExtras(extras);
    }
    context.startActivity(lockScreenIntent);
    // The overlay is reset after the launch, as launchApp and sendFeedbackEmail also do.
    context.startService(OverlayService.resetIntent());
  }

  /**
   * Returns whether DismissKeyguardActivity was started; launches from the lock screen and from
   * elsewhere follow separate rules.
   */
  public static boolean dismissKeyguardIfNeeded(Context context, boolean launchingFromLockScreen) {
    boolean dismissed;

    final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    final boolean locked = km.inKeyguardRestrictedInputMode();
    final boolean kgLocked = km.isKeyguardLocked();
    final boolean kgSecure = km.isKeyguardSecure();

    if (launchingFromLockScreen) {
      // From the lock screen dismissal needs all three: the screen went off since the last resume,
      // some keyguard state is set, and the device comes from one specific manufacturer.
      final boolean inhibitByUser = locked || kgLocked || kgSecure;
      final boolean needsHacking = Build.MANUFACTURER.equalsIgnoreCase("lge");
      dismissed = GlobalState.screenOffSinceResume && inhibitByUser && needsHacking;

    } else {
      // Elsewhere nothing happens if nothing was launched and the user did not leave with back, if
      // the app is not being left, if the screen is off, or if the keyguard is not secure.
      final boolean inhibitByUser = GlobalState.nothingLaunched && !GlobalState.leftWithBack;
      if (inhibitByUser || !GlobalState.leavingSesame || !GlobalState.screenOn) {
        dismissed = false;
      }
      else if (!kgSecure) {
        dismissed = false;
      }
      else {
        // only devices on this list get the keyguard dismissed
        final String manufacturer = Build.MANUFACTURER.toLowerCase();
        final String model = Build.MODEL.toLowerCase();
        // One manufacturer qualifies only from API 23; the other manufacturers and any model name
        // containing the listed text qualify on every release.
        final boolean isBrandNew =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
          manufacturer.equals("samsung")
        ;
        final boolean support = model.contains("nexus") ||
          manufacturer.equals("asus") ||
          manufacturer.equals("motorola") ||
          manufacturer.equals("sony") ||
          manufacturer.equals("unknown") ||
          manufacturer.equals("xiaomi") ||
          isBrandNew
        ;
        dismissed = support;
      }
    }

    if (dismissed) {
      final Intent intent = new Intent(context, DismissKeyguardActivity.class);
      context.startActivity(intent);
    }

    return dismissed;
  }

  public static void launchApp(String packageName) {
    final Context context = Sesame.getContext();
    // Null when the package has no launcher activity or is not installed; the user then gets a
    // toast and the error is reported remotely.
    final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null) {
      DebugLog.sendRemoteEcho("ERROR: no launch intent for package " + packageName);
      final String message = "Couldn't launch the app! Sorry. The error has been reported.";
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      context.startService(OverlayService.resetIntent());
    }
  }

  public static void openMainActivity(Context context) {
    startActivityFromContext(context, MainActivity.class);
  }

  /* Email: */

  public static void sendFeedbackEmail(Context context) {
    // The diagnostic payload, with device details and the compressed link store, goes only to the
    // remote echo log; the email itself carries just recipients, subject and greeting.
    final JsonObject payload = new JsonObject();
    payload.addProperty("timestamp", AppUtils.formatTime(System.currentTimeMillis()));
    payload.addProperty("deviceId", AppConfig.deviceId);
    payload.addProperty("sesameVersionCode", 54);
    payload.addProperty("androidApi", Build.VERSION.SDK_INT);
    payload.addProperty("deviceManufacturer", Build.MANUFACTURER);
    payload.addProperty("deviceModel", Build.MODEL);
    payload.addProperty("linkData", AppUtils.compressToBase64(Sesame.linkStore.getJson().toString()));
    final String bodyText = payload.toString();
    DebugLog.sendRemoteEcho(bodyText);

    final Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse("mailto:"));
    intent.putExtra(
      Intent.EXTRA_EMAIL,
      new String[] {
        "contact-one" + "@" + "mail.example",
        "contact-two" + "@" + "mail.example"
      }
    );
    intent.putExtra(Intent.EXTRA_SUBJECT, "Sesame Hotline");
    intent.putExtra(Intent.EXTRA_TEXT, "Hey Alex and Sam, \n\n");

    // Without an email app startActivity throws ActivityNotFoundException, which becomes a toast;
    // the overlay reset is skipped in that case.
    try {
      context.startActivity(intent);
      context.startService(OverlayService.resetIntent());
    } catch (ActivityNotFoundException e) {
      Toast.makeText(
        context,
        "Feedback is sent through email. You need to have an email app installed!",
        Toast.LENGTH_LONG
      ).show();
    }
  }

  public static void scheduleScreenCheck(List<ScoredLink> orderedLinks) {
    final Context c = Sesame.getContext();

    // Ranks stay -1 when the list is null; otherwise indexOfLink gives each of three fixed
    // packages' positions in the ordered list.
    int talkRank = -1;
    int chromeRank = -1;
    int spotifyRank = -1;
    if (orderedLinks != null) {
      talkRank = LinkUtils.indexOfLink(orderedLinks, "com.google.android.talk");
      chromeRank = LinkUtils.indexOfLink(orderedLinks, "com.android.chrome");
      spotifyRank = LinkUtils.indexOfLink(orderedLinks, "com.spotify.music");
    }
    final long now = System.currentTimeMillis();
    final Intent i = new Intent("ninja.sesame.app.action.DELAYED_WORK");
    i.putExtra("ninja.sesame.app.extra.WORK_TYPE", "ninja.sesame.app.extra.WORK_TYPE_CHECK_SCREEN");
    i.putExtra("ninja.sesame.app.extra.TIME", now);
    i.putExtra("ninja.sesame.app.extra.APP_RANKcom.google.android.talk", talkRank);
    i.putExtra("ninja.sesame.app.extra.APP_RANKcom.android.chrome", chromeRank);
    i.putExtra("ninja.sesame.app.extra.APP_RANKcom.spotify.music", spotifyRank);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new call replaces the
    // extras and the earlier alarm instead of adding a second one.
    final PendingIntent pi = PendingIntent.getBroadcast(
      c,
      0,
      i,
      PendingIntent.FLAG_UPDATE_CURRENT
    );
    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    final long offset = 2000L;
    // Fires about 2 seconds after the recorded time; this inexact set may run later on KitKat and
    // above.
    am.set(AlarmManager.RTC_WAKEUP, offset + now, pi);
  }
}
