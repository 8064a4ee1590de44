/*
 * Reports device facts: the device name from global settings, the package name from the framework
 * activity, and the default locale and time zone.
 */
package com.valvizo.SexyAppFramework;

import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

public class AndroidUtil {

    /**
     * The name the user gave the device, or its model when it has none.
     */
    public static String getDeviceName() {
        // Reads the setting through the framework activity's content resolver.
        String name = Settings.Global.getString(SexyAppFrameworkActivity.instance().getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }

    public static String getPackageName() {
        return SexyAppFrameworkActivity.getAndroidPackageName();
    }

    public static String getLocale() {
        // Locale.toString gives forms such as en_US.
        return Locale.getDefault().toString();
    }

    public static String getTimezone() {
        // Zone IDs look like Europe/Paris.
        return TimeZone.getDefault().getID();
    }
}
