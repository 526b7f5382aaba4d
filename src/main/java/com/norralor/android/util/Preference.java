/*
 * Static wrappers over one SharedPreferences file named after the app's package: typed save and
 * get pairs plus remove and removeAll. Each save or remove opens an editor, makes one change and
 * calls apply(), which updates the in-memory values at once and writes to disk asynchronously, so
 * a get straight after a save sees the new value. Every method takes a Context, but the file name
 * comes from MainApp.
 */
package com.norralor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norralor.android.MainApp;

public class Preference {

    /**
     * Computed once when the class loads, so MainApp.getInstance() must already return the
     * application before any Preference method is first used.
     */
    public static String package_name = MainApp.getInstance().getPackageName();


    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();

    }

    public static void saveFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();

    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();

    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();

    }

    /**
     * Getters return defaultValue when the key is absent; a key stored under a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).getFloat(key, defaultValue);
    }

    /**
     * The primitive result is boxed, so this never returns null.
     */
    public static Boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();

    }

    public static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    public static void removeAll(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(package_name,
                Context.MODE_PRIVATE).edit();
        // clear() drops every key in this file, including the user and banner entries written by
        // other classes.
        editor.clear();
        editor.apply();
    }


}
