/*
 * Keeps a fixed list of package entries and answers through onList whether a given package and
 * class name hits any of them. Every entry is built with a null class name.
 */
package ninja.sesame.app.models;

public class LinkBlacklist {
    /**
     * Deciding a hit is left to PackageClass.match; this table only supplies the package names.
     */
    private static final PackageClass [] BLACKLIST = {
        new PackageClass("android", null),
        new PackageClass("com.actionlauncher.playstore", null),
        new PackageClass("com.android.documentsu", null),
        new PackageClass("com.android.keyguard", null),
        new PackageClass("com.android.packageinstaller", null),
        new PackageClass("com.android.phone", null),
        new PackageClass("com.android.providers.downloads", null),
        new PackageClass("com.android.providers.media", null),
        new PackageClass("com.android.systemui", null),
        new PackageClass("com.google.android.inputmethod.latin", null),
        new PackageClass("com.google.android.launcher", null),
        new PackageClass("com.htc.CustomizationSetup", null),
        new PackageClass("com.htc.dotmatrix", null),
        new PackageClass("com.htc.feedback", null),
        new PackageClass("com.htc.launcher", null),
        new PackageClass("com.htc.lockscreen", null),
        new PackageClass("com.htc.reminderview.res", null),
        new PackageClass("com.htc.tetheringguard", null),
        new PackageClass("com.movial.ipservice", null),
        new PackageClass("com.movial.wificall", null),
        new PackageClass("com.nero.android.htc.sync", null),
        new PackageClass("com.nuance.swype.trial", null),
        new PackageClass("com.teslacoilsw.launcher", null)
    };

    public static boolean onList(String packageName, String className) {
        boolean onList = false;
        // Stops at the first matching entry. With no match, all 23 entries are tried and false is
        // returned.
        for (int ii = 0; ii < BLACKLIST.length; ii++) {
            if (BLACKLIST[ii].match(packageName, className)) {
                onList = true;
                break;
            }
        }
        return onList;
    }
}
