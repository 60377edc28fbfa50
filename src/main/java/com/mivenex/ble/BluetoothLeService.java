package com.mivenex.ble;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.mivenex.Utils.MyApplication;

/**
 * BLE service entry: names the shake intents and makes sure BluetoothControl's receiver for them
 * is registered on the application before anyone broadcasts them.
 */
public class BluetoothLeService extends Service {

    /** Shake asks the car to lock. */
    public static final String ACTION_ShakeUtils_LOCK = "com.mivenex.ble.ACTION_ShakeUtils_LOCK";
    /** Shake asks the car to unlock. */
    public static final String ACTION_ShakeUtils_UNLOCK = "com.mivenex.ble.ACTION_ShakeUtils_UNLOCK";

    /** The application the receiver is registered on; a new application registers it again. */
    private static Context _regctx = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers BluetoothControl.mGattUpdateReceiver on the application for both shake actions,
     * once per application. MyApplication.onTerminate unregisters it.
     */
    public static synchronized void checkReceiver() {
        MyApplication app = MyApplication.getInstance();
        if (app == null || _regctx == app)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ShakeUtils_LOCK);
        filter.addAction(ACTION_ShakeUtils_UNLOCK);
        // Only this app sends these actions.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(BluetoothControl.mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            app.registerReceiver(BluetoothControl.mGattUpdateReceiver, filter);
        _regctx = app;
    }
}
