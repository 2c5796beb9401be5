/*
 * Process-wide static holders for loaded typefaces, one component info, sets of package names, and
 * maps of quick-search templates, info-card templates and named string maps, read and written
 * directly by other code.
 */
package ninja.sesame.app;

import android.content.pm.ComponentInfo;
import android.graphics.Typeface;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ninja.sesame.app.models.InfoCardTemplate;
import ninja.sesame.app.models.QuickSearchTemplate;

public class AppCaches {

    public static Typeface typefaceRegular;
    public static Typeface typefaceBold;
    public static Typeface typefaceItalic;
    public static Typeface typefaceMedium;
    public static Typeface typefaceLight;
    public static Typeface typefaceCondensed;
    public static Typeface typefaceIcon;

    public static ComponentInfo componentInfo;

    /**
     * TreeSet keeps the package names in sorted order and throws NullPointerException when asked
     * to add a null name.
     */
    public static Set<String> pinnedPackages = new TreeSet<>();

    public static Set<String> alarmPackages = new TreeSet<>();

    public static Map<String, QuickSearchTemplate> quickSearchTemplates = new TreeMap<>();

    public static Map<String, InfoCardTemplate> infoCardTemplates = new TreeMap<>();

    public static Map<String, Map<String, String>> variableMaps = new TreeMap<>();
}
