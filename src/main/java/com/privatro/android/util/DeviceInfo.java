/*
 * Static accessors for the device model, the OS release, the Settings.Secure Android ID and fixed
 * app version values. getDeviceInfo joins the model, OS and version name into three
 * newline-separated lines.
 */
package com.privatro.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private DeviceInfo() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Both version values are literals rather than read from the installed package, so they change
     * only when edited here.
     */
    public static String getAppVersion() {
        return "3.5.11";
    }

    public static int getAppVersionCode() {
        return 65;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return String.format("Device: %s\nOS Version: %s\nApp Version: %s",getDeviceModel(),
                getOsVersion(), getAppVersion());
    }
}
