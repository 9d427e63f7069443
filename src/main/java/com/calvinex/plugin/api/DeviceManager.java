/*
 * Answers read-only device and app queries from scripts: get maps each supported method name to
 * one Utils call and returns the result as a string, while set does nothing. The diagonal query is
 * the only one that uses the activity passed to the constructor.
 */
package com.calvinex.plugin.api;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.MainActivity;
import com.calvinex.plugin.utils.Utils;

import java.util.Arrays;

public class DeviceManager extends AbstractManager {

    public static final String NAME = "device";
    public static final String METHOD_BUILD = "build";
    public static final String METHOD_SERIAL_ID = "serial_id";
    public static final String METHOD_DEVICE_ID = "device_id";
    public static final String METHOD_DEVICE_MAC = "device_mac";
    public static final String METHOD_DEVICE_NAME = "device_name";
    public static final String METHOD_DIAGONAL = "diagonal";
    public static final String METHOD_VERSION = "version";
    public static final String[] METHODS = new String[]{METHOD_BUILD,METHOD_SERIAL_ID,METHOD_DEVICE_ID,
            METHOD_DEVICE_MAC, METHOD_DEVICE_NAME, METHOD_DIAGONAL, METHOD_VERSION};

    private final MainActivity mActivity;

    public DeviceManager(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public String  name() {
        return NAME;
    }

    @Override
    public boolean has(String method, String argument) {
        // A null method is treated as supported; any other name must be one of the seven in
        // METHODS.
        return (method == null) || Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String argument) {
        // Null and unrecognised method names both yield an empty string rather than null, so
        // callers always receive a string.
        if (method == null) return "";
        String value= "";
        // Numeric results such as the version code and the screen diagonal are turned into text
        // with String.valueOf, e.g. a version code of 12 becomes "12".
        if (method.equals(METHOD_BUILD)) value = String.valueOf(Utils.getVersionCode());
        else if (method.equals(METHOD_DEVICE_NAME)) value = Utils.getDeviceName();
        else if (method.equals(METHOD_VERSION)) value = Utils.getVersionName();
        else if (method.equals(METHOD_DEVICE_ID)) value = Utils.getAndroidID();
        else if (method.equals(METHOD_DEVICE_MAC)) value = Utils.getDeviceMAC();
        else if (method.equals(METHOD_SERIAL_ID)) value = Utils.getHWID();
        else if (method.equals(METHOD_DIAGONAL)) value = String.valueOf(Utils.getDiagonalInches(mActivity));
        return value;
    }

    @Override
    public void set(String method, String argument) {
        // No device property is writable; every set call is ignored whatever its arguments.
        return;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }
}
