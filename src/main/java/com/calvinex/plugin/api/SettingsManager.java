/*
 * Exposes the key/value settings kept by Preference through the manager interface. The method slot
 * carries the setting key, and the param slot carries the default on read or the new value on
 * write.
 */
package com.calvinex.plugin.api;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.utils.Preference;

public class SettingsManager extends AbstractManager {
    public static final String NAME = "settings";

    public SettingsManager() {
    }


    @Override
    public String name() {
        return NAME;
    }


    @Override
    public boolean has(String key, String defaultValue) {
        // A null key with a null default is a query about the manager itself. Otherwise the result
        // is true only when a non-empty key has a stored value, which is detected by passing a
        // null default.
        if (key == null && defaultValue == null) {
            return true;
        }

        return key != null && !key.isEmpty() && Preference.getSetting(key, null) != null;
    }

    @Override
    public String get(String key, String defaultValue) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        // A null default is replaced with "" before lookup, so a missing key reads as "".
        if (defaultValue == null) {
            return Preference.getSetting(key, "");
        }
        return Preference.getSetting(key, defaultValue);
    }

    @Override
    public void set(String key, String value) {
        // A null value deletes the key. A null key is ignored entirely.
        if (key != null && value != null) {
            Preference.setSetting(key, value);
        }
        else if (key != null) {
            Preference.removeSetting(key);
        }
    }

    @Override
    public String[] methods() {
        // Unlike the other managers, methods reports whatever Preference.getAll returns rather
        // than a fixed list.
        return Preference.getAll();
    }

}
