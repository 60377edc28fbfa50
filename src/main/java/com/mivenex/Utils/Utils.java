/*
 * Checks permissions against the application context and requests only the missing ones on
 * ConfigActivity's top activity. Each kind uses its own request code, which Android passes back to
 * that activity's result callback; results are not read here. The other helpers stand alone:
 * wall-clock ms, a manifest meta-data lookup that turns a missing package, bundle or key into "",
 * and a main-thread test.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions (asked on the top activity), time, manifest meta-data and thread checks.
 */
public class Utils {
    static final int REQUEST_WRITE = 1;
    static final int REQUEST_CAMERA = 2;
    static final int REQUEST_PERMISSION = 3;

    private static boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(MyApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only checks; requestWrite asks.
     */
    public static boolean canWrite() {
        return granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestWrite() {
        if (!canWrite())
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
    }

    public static void canCamera() {
        if (!granted(Manifest.permission.CAMERA))
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * After login: asks for location (BLE scan, maps) and storage, whichever is not granted yet.
     */
    public static void checkPermission() {
        // Coarse location is asked along with fine; whatever is still missing goes into one dialog
        // under REQUEST_PERMISSION.
        String[] all = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> need = new ArrayList<String>();
        for (String p : all) {
            if (!granted(p))
                need.add(p);
        }
        // When everything is granted, no request and no dialog happen.
        if (!need.isEmpty())
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), need.toArray(new String[need.size()]), REQUEST_PERMISSION);
    }

    /**
     * Despite the name, milliseconds: Command compares it with CTRL_DELAY (2000 ms).
     */
    public static long currentTimeSecond() {
        return System.currentTimeMillis();
    }

    /**
     * The application's meta-data value, "" when it is missing.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data. A numeric value comes back
            // through toString, e.g. 5 as "5".
            Object val = ai.metaData != null ? ai.metaData.get(key) : null;
            return val != null ? val.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isInMainThread() {
        // A thread without a Looper gets null here, which never equals the main Looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
