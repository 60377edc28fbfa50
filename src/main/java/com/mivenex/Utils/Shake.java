/*
 * Turns phone shakes into lock and unlock requests for a connected Bluetooth device. initScreen
 * stores the context and registers one receiver for screen broadcasts. Screen-on starts a
 * ShakeUtils sensor listener that reports back to this object; screen-off stops it and resets the
 * login through UtilsField. hearShake counts quick successive shakes and, once the threshold is
 * reached, passes an unlock intent straight to the Bluetooth control receiver. initScreen must run
 * first, because the send methods and checkScreen use the stored context.
 */
package com.mivenex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

import org.altbeacon.beacon.logging.LogManager;

public class Shake implements ShakeUtils.Listener {
    static Shake gsShake = null;
    /**
     * These timers and the shake count are static, so every instance shares one counting state:
     * _lsshake is the time of the last counted shake and _lslock marks the last completed gesture.
     */
    private static long _lsshake = 0, _lslock = 0;
    private static int _scount = 0;
    Context context = null;
    private ShakeUtils mShakeUtils;
    public boolean scroonon = false;

    public void initScreen(Context ctx)
    {
        context = ctx;
        gsShake = this;

        IntentFilter mScreenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mScreenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        context.registerReceiver(mScreenOReceiver, mScreenOnFilter);

        IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        mScreenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        context.registerReceiver(mScreenOReceiver, mScreenOffFilter);

        IntentFilter mScreenRegister = new IntentFilter("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
        context.registerReceiver(mScreenOReceiver, mScreenRegister);
    }

    private synchronized void initShake()
    {
        // Nothing starts unless a device is connected, the screen flag is set and shake is
        // enabled. initShake reads the scroonon field, while checkShake asks MyApplication.
        if(BluetoothControl.isConnected() == false || scroonon == false || UtilsField.btShake() == false) {
            LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake());
            return;
        }

        if(mShakeUtils == null) {
            SensorManager sensorManager = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            mShakeUtils = new ShakeUtils(this);
            initShakeParm();

            // If the sensor cannot start, the field goes back to null so a later call can try
            // again.
            if(mShakeUtils.start(sensorManager) == false)
                mShakeUtils = null;
            LogManager.e("ShakeUtils", "start" + mShakeUtils);
        }else{
            LogManager.e("ShakeUtils", "Running" + mShakeUtils);
        }
    }

    public synchronized void checkShake()
    {
        boolean open = isScreenOn();
        if(BluetoothControl.isConnected() == false || open == false || UtilsField.btShake() == false) {
            LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake() + " on" + open);
            return;
        }

        if(mShakeUtils == null) {
            SensorManager sensorManager = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            mShakeUtils = new ShakeUtils(this);
            initShakeParm();

            if(mShakeUtils.start(sensorManager) == false)
                mShakeUtils = null;
            LogManager.e("ShakeUtils", "start" + mShakeUtils);
        }else{
            LogManager.e("ShakeUtils", "Running" + mShakeUtils);
        }
    }

    public void initShakeParm() {
        if(mShakeUtils != null) {
            TreeNode note = MyApplication.gsRuntime();
            if (note.getInt("config.bleshakerate") > 0) {
                // The gate reads config.bleshakerate, but the factor comes from config.btpkerate
                // as a percentage, and a factor below 0.3 becomes 1. Example: 50 gives 0.5 and a
                // sensitivity of 6.5, while 20 gives 0.2, which becomes 1 and a sensitivity of 13.
                float btrate = note.getFloat("config.btpkerate") / 100.0f;
                if(btrate < 0.3)
                    btrate = 1f;
                mShakeUtils.setSensitivity(13 * btrate);
            }
        }
    }

    private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                scroonon = true;
                initShake();
                LogManager.e("ShakeUtils service", "SCREEN_ON");
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                scroonon = false;
                releaseShake();
                LogManager.e("ShakeUtils service", "SCREEN_OFF");
                UtilsField.setLogin(0);
            } else if (action.equals("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY")) {
            	LogManager.e("ShakeUtils service", "FLAG_RECEIVER_REGISTERED_ONLY");
            }
        }
    };

    public synchronized void checkScreen() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            // Any exception leaves scroonon at its previous value.
            scroonon = pm.isScreenOn();
        } catch (Exception e) {

        }
    }

    public static boolean isScreenOn()
    {
        return MyApplication.isScreenOn();
    }

    public synchronized void releaseShake()
    {
        if(mShakeUtils != null) {
            mShakeUtils.stop();
            mShakeUtils = null;
            LogManager.e("ShakeUtils", "stope");
        }else
            LogManager.e("ShakeUtils", "stoped");
    }

    Handler _hp2 = null;
    Runnable _hpr = null;

    /**
     * Schedules one check of _scount 900 ms later on the main thread, and further calls do nothing
     * while a check is pending because _hp2 is non-null. A count of exactly 3 sends unlock, 4 or
     * more sends lock, and any other count is left as it is.
     */
    public void postCheck()
    {
        synchronized (this) {
            if (_hp2 == null) {
                _hp2 = new Handler(Looper.getMainLooper());
                _hpr = new Runnable() {
                    @Override
                    public void run() {
                        if (_scount == 3)
                        {
                            _scount = 0;
                            sendShareUnlock();
                        }else if(_scount >= 4)
                        {
                            _scount = 0;
                            sendShareLock();
                        }

                        _hp2 = null;
                        _hpr = null;
                    }
                };

                _hp2.postDelayed(_hpr, 900);
            }
        }
    }
    @Override
    public void hearShake() {
        synchronized (this) {
            // 处理摇一摇事件
            long now = System.currentTimeMillis();
            int scount = MyApplication.gsAppCfg().getInt("application.config.shakecount");
            Log.e("lzhShakeUtils service", "摇一摇");

            // A shake more than 1.2 s after the last counted shake and more than 3 s after _lslock
            // starts a new count at 1. A shake within 1 s of the previous one adds to a running
            // count. Shakes between 1 and 1.2 s apart are ignored.
            if (now - _lsshake > 1200 && now - _lslock > 3000) {
                _lsshake = now;
                _scount = 1;
            } else if (_scount > 0 && now - _lsshake < 1000) {
                _lsshake = now;
                _scount++;

                // A configured count above 0 sets the threshold; otherwise two quick shakes
                // trigger.
                if (scount > 0) {
                    if (_scount == scount) {
                        sendShare();
                        _scount = 0;
                        // Moving _lslock 1.5 s into the past lets a new count start 1.5 s after
                        // the gesture. Example: a gesture at t=10000 sets _lslock to 8500, so the
                        // next count can start after t=11500.
                        _lslock = now - 1500;
                    }
                } else {
                    if (_scount == 2) {
                        sendShare();
                        _scount = 0;
                        _lslock = now - 1500;
                    }
                }
            }
        }
    }

    public void sendShareLock() {
        // Lock and unlock each need their own runtime switch set to "1" and go out as broadcasts
        // with a shake sound. sendShare instead needs a current device and a valid BLE sender, and
        // calls the receiver's onReceive directly.
        if(MyApplication.gsRuntime().get("config.shakelock").equals("1")) {
            BluetoothLeService.checkReceiver();
            Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK);
            context.sendBroadcast(intent);
            MediaUtil.onMP("shake", context, 1);
        }
    }

    public void sendShareUnlock() {
        if(MyApplication.gsRuntime().get("config.shakeunlock").equals("1")) {
            BluetoothLeService.checkReceiver();
            Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
            context.sendBroadcast(intent);
            MediaUtil.onMP("shake", context, 1);
        }
    }

    public void sendShare() {
        TreeNode curdev = UtilsField.curdev();
        if (curdev == null || !BLESend.isValid())
            return;

        BluetoothLeService.checkReceiver();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        BluetoothControl.mGattUpdateReceiver.onReceive(context, intent);
    }
}
