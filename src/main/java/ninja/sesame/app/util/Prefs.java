/*
 * Wraps one private SharedPreferences file named "app_preferences", created on first use and then
 * cached along with a single Editor. Reads go straight to the preferences. Each put writes one key
 * and calls commit, which saves to storage synchronously before returning. Listeners are
 * registered on the same cached instance and are held only weakly, so callers must keep their own
 * reference to a listener for it to keep firing.
 */
package ninja.sesame.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import ninja.sesame.app.Sesame;

/**
 * Provides access to shared preferences.
 */
public class Prefs {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private static SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = Sesame.getContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        return prefs;
    }

    private static SharedPreferences.Editor getEditor() {
        if (editor == null)
            editor = getPrefs().edit();
        return editor;
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public static void putInt(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public static void putLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public static void putString(String key, String value) {
        getEditor().putString(key, value).commit();
    }
}
