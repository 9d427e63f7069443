/*
 * Static helpers over the SharedPreferences from MainApplication.getPreference(). Typed getters
 * and setters log each key and value, and the named accessors for single settings are built on top
 * of them. On/off flags are stored as the strings "1" and "0", and the operator ID is stored as an
 * int. Writes use apply(), which updates memory at once and saves to disk in the background. Two
 * getter overloads take an explicit SharedPreferences for callers that hold only a Context.
 */
package com.calvinex.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvinex.plugin.Constants;
import com.calvinex.plugin.MainApplication;

import java.util.ArrayList;
import java.util.Map;

public class Preference{
    private static final String TAG = "TBPlayer/Preference";

    /**
     * Returns only the stored keys, not their values, in the map's iteration order, which is
     * unspecified.
     */
    public static String[] getAll() {
        final Map<String, ?> all = MainApplication.getPreference().getAll();
        final ArrayList<String> pref = new ArrayList<>();

        for (String key : all.keySet()) {
            pref.add(key);
        }

        return pref.toArray(new String[pref.size()]);
    }

    public static int getSetting(final String key, final int def) {
        return getSetting(MainApplication.getPreference(), key, def);
    }

    /**
     * SharedPreferences.getInt throws ClassCastException when the key holds a value of another
     * type, for example a string.
     */
    public static int getSetting(final SharedPreferences preferences, final String key, final int def) {
        final int value = preferences.getInt(key, def);

        // Every read is logged with its default and its result, so stored values show up in the
        // debug log.
        Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = " + value);

        return value;
    }

    public static String getSetting(final String key, final String def) {
        return getSetting(MainApplication.getPreference(), key, def);
    }

    /**
     * Same as the int version, but for strings; a null default is allowed, so callers can get null
     * back.
     */
    public static String getSetting(final SharedPreferences preferences, final String key, final String def) {
        final String value = preferences.getString(key, def);

        Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = " + value);

        return value;
    }

    /**
     * apply() makes the new value visible to the next read right away, even before it reaches
     * disk.
     */
    public static void setSetting(final String key, final String value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);

        final SharedPreferences.Editor editor = MainApplication.getPreference().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSetting(final String key, final int value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);

        final SharedPreferences.Editor editor = MainApplication.getPreference().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns true only when the key was absent, and then also stores defValue. For example, the
     * first call with ("language", "ru") saves "ru" and returns true, and a second call returns
     * false.
     */
    public static boolean checkSetting(final String key, final String defValue) {
        Log.d(TAG, "checkSetting key = " + key + ", defValue = " + defValue);

        // A null default marks a missing key, because a real stored string is never null here.
        final String value = MainApplication.getPreference().getString(key, null);

        if (value == null)
            setSetting(key, defValue);

        return value == null;
    }

    public static void removeSetting(final String key) {
        MainApplication.getPreference().edit().remove(key).apply();
    }

    public static boolean getAutostart() {
        // True only for the string "1"; any other value, and a missing key (default "0"), gives
        // false.
        return getSetting("autostart", "0").equals("1");
    }
    public static boolean getAutostart(Context context) {
        // Same check as above, but it reads the default preferences of the given context rather
        // than MainApplication.getPreference().
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return getSetting(preferences, "autostart", "0").equals("1");
    }

    public static boolean getDebugMode() {
        return getSetting("debug", "0").equals("1");
    }

    public static String getDecoder() {
        return getSetting("decoder", "hardware");
    }

    public static String getOrientation() {
        // The default is null, so callers must handle null when no orientation is stored.
        return getSetting("orientation", null);
    }

    public static void setOperatorID(int id) {
        setSetting("operator", id);
    }

    public static int getOperatorID() {
        // Returns 0 when no operator has been stored.
        return getSetting("operator", 0);
    }

    public static String getReportEmail() {
        // Falls back to Constants.DEFAULT_EMAIL_REPORT when the user has set no address.
        return getSetting("reportEmail", Constants.DEFAULT_EMAIL_REPORT);
    }

    public static String getLanguage() {
        return getSetting("language", "ru");
    }

    public static boolean getAutostartHLSCache() {
        return getSetting("autostart_hls_cache", "0").equals("1");
    }
}
