package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.mivenex.Controller.ConfigActivity;

/**
 * System screens for battery optimisation, so BLE keeps running in the background.
 */
public class PowerSaver {

    /**
     * The list of apps and their battery optimisation.
     */
    public static void powerSaverIntent(Activity act) {
        act.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * Asks the user to exempt this app from battery optimisation.
     */
    public static void requestChangeBatteryOptimizations() {
        Activity act = ConfigActivity.topActivity();
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + act.getPackageName()));
        act.startActivity(intent);
    }

    /**
     * This app's details screen (permissions, battery, background use).
     */
    public static void StartPowerSaverIntent(Activity act) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + act.getPackageName()));
        act.startActivity(intent);
    }

    /**
     * Auto-start is managed from the app's details screen; vendor screens are not looked up.
     */
    public static void jumpStartInterface(Activity act) {
        StartPowerSaverIntent(act);
    }

    /**
     * true while the app is still battery-optimised (so the user should be asked).
     */
    public static boolean isBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        Context context = MyApplication.getInstance();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
