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

    public static boolean getBoolean2(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static int getInt2(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static long getLong2(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static String getString2(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static void putBoolean2(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public static void putInt2(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public static void putLong2(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public static void putString2(String key, String value) {
        getEditor().putString(key, value).commit();
    }
}
