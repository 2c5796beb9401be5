package ninja.sesame.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/** Installs launchable apps into Robolectric's package manager, as a phone would have them. */
public class Apps {

    public static void install(String... packageNames) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        for (String pkg : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.name = pkg + ".App";
            info.applicationInfo.nonLocalizedLabel = label(pkg);
            spm.installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            spm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(main, filter);
        }
    }

    private static String label(String pkg) {
        String last = pkg.substring(pkg.lastIndexOf('.') + 1);
        return Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }
}
