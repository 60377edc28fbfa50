/*
 * Returns the device maker, model and Android release from android.os.Build, unchanged.
 */
package com.mivenex.Utils;

import android.os.Build;

public class HardwareUtils {

    public static String getBuildManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    public static String getBuildRelease() {
        return Build.VERSION.RELEASE;
    }
}
