package com.mivenex.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Owns the BLE (GATT) link to the current vehicle's module. Frames go out as hex on the write
 * characteristic; notifications come back as hex to BLESend.onRecvice, RSSI readings to the
 * iBeacon distance filter, and link changes to BLESend and the shake detector.
 */
public class BluetoothControl {
    /** Module service and its characteristics: the app writes to WRITE and listens on NOTIFY. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, written to switch notifications on. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Fixed key of offline mode: the service UUID as 32 hex characters. Used as btkey (AES key)
     * and cut to 28 characters for passwords.
     */
    public static final String MY_SERVICE_UUID_KEY = "0000FFF000001000800000805F9B34FB";

    /** AES key of OF mode frames sent before the link is validated (32 hex characters). */
    private static final String MASK_KEY = "5A3C96E1B7F0482D1E6B9C0A73D5F284";

    /** Permission request code, the same the BLE screens use. */
    private static final int REQUEST_BLE = 705;

    /** Time (ms) of the last frame written. */
    public static long tmsend = 0;

    private static volatile BluetoothGatt _gatt = null;
    private static volatile BluetoothGattCharacteristic _write = null;
    private static volatile int _state = BluetoothProfile.STATE_DISCONNECTED;
    private static String _mac = "";

    /** Shake detector: runs while the link is up and the screen is on. */
    private static Shake _shake = null;
    /** Context the screen receiver is registered on. */
    private static Context _regctx = null;

    public BluetoothControl() {
    }

    /**
     * Shake intents: LOCK sends the lock command, UNLOCK the shake command, whose handler decides
     * (e.g. toggles lock and unlock) and plays the shake sound. Both only act on a validated
     * link. Shake.sendShare calls onReceive directly, possibly with a null context.
     */
    public static BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action)) {
                BLESend.Lock();
            } else if (BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action)) {
                BLESend.Shake();
            }
        }
    };

    /** Screen on/off goes to the BLE handler and starts or stops the shake detector. */
    private static BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            BLESend.setScreen(on);
            if (_shake != null) {
                if (on)
                    _shake.checkShake();
                else
                    _shake.releaseShake();
            }
        }
    };

    private static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks of a link already dropped are ignored. While connectGatt has not yet
            // returned, _gatt is still null and the state is CONNECTING.
            if (gatt != _gatt && (_gatt != null || _state != BluetoothProfile.STATE_CONNECTING))
                return;
            _gatt = gatt;
            Log.i("BluetoothControl", "state " + status + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _state = BluetoothProfile.STATE_CONNECTED;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != _gatt)
                return;
            BluetoothGattService srv = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
            if (srv == null || srv.getCharacteristic(WRITE_UUID) == null || srv.getCharacteristic(NOTIFY_UUID) == null) {
                Log.i("BluetoothControl", "no module service");
                disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = srv.getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor desc = notify.getDescriptor(CCC_UUID);
            if (desc != null) {
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The link counts as up once the descriptor write is answered.
                if (gatt.writeDescriptor(desc))
                    return;
            }
            linkUp(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == _gatt && _write == null && CCC_UUID.equals(descriptor.getUuid()))
                linkUp(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The handlers match upper-case frames ("FF00", "FF11"...).
            if (gatt == _gatt && value != null && value.length > 0)
                BLESend.onRecvice(Hex.bytesToHexString(value).toUpperCase());
        }

        /** Android before 13 calls this one, with the value held in the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (gatt == _gatt && status == BluetoothGatt.GATT_SUCCESS)
                MyApplication.gsIbeacon().addRssi(rssi);
        }
    };

    /**
     * Notifications are on: frames can go out. The handler starts validation right away instead
     * of waiting for its next timer tick.
     */
    private static void linkUp(BluetoothGatt gatt) {
        _write = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
        Log.i("BluetoothControl", "connected " + _mac);
        // Proximity zones need the device's distance thresholds (bt_dev, or the defaults).
        updateDisList();
        MyApplication.getInstance().onConnected();
        BLESend.setConnect(true);
        BLESend.sendValid();
        if (_shake != null)
            _shake.checkShake();
    }

    /**
     * The handler is told without resetting the PKE counters; setDisConnect records tid and time,
     * so that a quick reconnect to the same device keeps them (see BLESend.setConnect).
     */
    private static void linkDown() {
        Log.i("BluetoothControl", "disconnected " + _mac);
        BLESend.retsetConnect(false);
        BLESend.setDisConnect();
        if (_shake != null)
            _shake.releaseShake();
        MyApplication.getInstance().onDisconnect();
    }

    private static BluetoothAdapter getAdapter() {
        BluetoothManager bm = (BluetoothManager) MyApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** From Android 12 on, connecting and switching Bluetooth on need BLUETOOTH_CONNECT. */
    private static boolean canConnect(Context context) {
        return Build.VERSION.SDK_INT < 31 || granted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** On (re)showing the main screen, starts the link if BLE is on for the current device. */
    public static void init() {
        checkBLE(MyApplication.getInstance());
    }

    /** Link up: connected, notifications on, write characteristic found. */
    public static boolean isConnected() {
        return _state == BluetoothProfile.STATE_CONNECTED && _write != null;
    }

    /** GATT connection state, as BluetoothProfile.STATE_* (2 = connected). */
    public static int connState() {
        return _state;
    }

    /**
     * Writes one hex frame to the module. Returns whether the write was started; tmsend is then
     * the time of this frame.
     */
    public static boolean sendCfg(String cfg) {
        BluetoothGatt gatt = _gatt;
        BluetoothGattCharacteristic ch = _write;
        if (gatt == null || ch == null || cfg == null || cfg.isEmpty())
            return false;
        Log.i("BLE Send", cfg);
        ch.setValue(Hex.hex2byte(cfg));
        boolean res = gatt.writeCharacteristic(ch);
        if (res)
            tmsend = System.currentTimeMillis();
        return res;
    }

    /** Asks for an RSSI reading; the result goes to the iBeacon distance filter. */
    public static void onReadRemoteRssi() {
        BluetoothGatt gatt = _gatt;
        if (gatt != null && _state == BluetoothProfile.STATE_CONNECTED)
            gatt.readRemoteRssi();
    }

    /**
     * MAC of the current vehicle's module: the device picked on the BLE screen in offline mode,
     * otherwise the one the beacon scan found for the current tid.
     */
    private static String moduleMac() {
        return UtilsField.btOffline() ? UtilsBt.getBTMac() : UtilsVar.getBTMac(UtilsField.tid());
    }

    /**
     * Connects to the current vehicle's module, unless BLE is off for it, the adapter is off, no
     * module MAC is known, or a link to that module exists or is under way. A link to another
     * module is dropped first.
     */
    public static synchronized void connect() {
        MyApplication app = MyApplication.getInstance();
        BluetoothAdapter adapter = getAdapter();
        String mac = moduleMac();
        if (!UtilsField.bleEnable() || adapter == null || !adapter.isEnabled()
                || !BluetoothAdapter.checkBluetoothAddress(mac) || !canConnect(app))
            return;
        if (_gatt != null || _state != BluetoothProfile.STATE_DISCONNECTED) {
            if (mac.equals(_mac))
                return;
            disconnect();
        }
        _mac = mac;
        _state = BluetoothProfile.STATE_CONNECTING;
        app.onConnecting();
        Log.i("BluetoothControl", "connect " + mac);
        BluetoothGatt gatt = adapter.getRemoteDevice(mac).connectGatt(app, false, mGattCallback);
        if (_state != BluetoothProfile.STATE_DISCONNECTED)
            _gatt = gatt;
        else if (gatt != null)
            gatt.close();
    }

    /** Drops the link (or the attempt); BLESend hears of it if the link was connected. */
    public static void disconnect() {
        BluetoothGatt gatt;
        int state;
        synchronized (BluetoothControl.class) {
            gatt = _gatt;
            state = _state;
            _gatt = null;
            _write = null;
            _state = BluetoothProfile.STATE_DISCONNECTED;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (state == BluetoothProfile.STATE_CONNECTED)
            linkDown();
    }

    /**
     * Starts the link when BLE is used for the current device and Bluetooth is on. An existing
     * link that has not validated yet is made to validate again.
     */
    public static void checkBLE(Context context) {
        if (!UtilsField.supportBtBle() || !UtilsField.bleEnable() || isBLEOK(context) != 0)
            return;
        if (isConnected())
            BLESend.checkValid();
        else
            connect();
    }

    /**
     * The user chose to send the request over Bluetooth: switches Bluetooth on if needed, starts
     * the link and sends. Without a link the slot gets EC0175 (as SendBLE does).
     */
    public static void checkBLE(Context context, CmdRequest req) {
        if (isBLEOK(context) > 0)
            enableBLE(context);
        checkBLE(context);
        if (isConnected())
            BLESend.sendCmd(req);
        else
            UtilsMsg.response(req._slot, req._mode, "EC0175");
    }

    /** Requests the runtime permissions BLE scanning and connecting need, on the top activity. */
    public static void checkBlePermission() {
        Activity act = ConfigActivity.topActivity();
        if (act == null || Build.VERSION.SDK_INT < 23)
            return;
        ArrayList<String> need = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 31) {
            if (!granted(act, Manifest.permission.BLUETOOTH_SCAN))
                need.add(Manifest.permission.BLUETOOTH_SCAN);
            if (!granted(act, Manifest.permission.BLUETOOTH_CONNECT))
                need.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Beacon scanning needs location.
        if (!granted(act, Manifest.permission.ACCESS_FINE_LOCATION))
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!need.isEmpty())
            act.requestPermissions(need.toArray(new String[need.size()]), REQUEST_BLE);
    }

    /** Asks the user to switch Bluetooth on, if it is off. */
    public static void enableBLE(Context context) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || adapter.isEnabled() || !canConnect(context))
            return;
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same as isBLEOK; when Bluetooth is on, also starts the link. Returns below 0 without BLE,
     * 0 when on (the caller then tells the user to go near the car), above 0 when off.
     */
    public static int cmdCheckBLE(Activity activity) {
        int res = isBLEOK(activity);
        if (res == 0)
            checkBLE(activity);
        return res;
    }

    /** -1: no Bluetooth adapter; 1: Bluetooth is off and needs opening; 0: on. */
    public static int isBLEOK(Context context) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
            return -1;
        return adapter.isEnabled() ? 0 : 1;
    }

    /**
     * Whether a scanned device is the current vehicle's module: in offline mode the device picked
     * on the BLE screen (by MAC), otherwise by its advertised name (UtilsField.btname).
     */
    public static boolean checkDevice(BluetoothDevice device) {
        if (device == null)
            return false;
        if (UtilsField.btOffline()) {
            String mac = UtilsBt.getBTMac();
            return !mac.isEmpty() && mac.equalsIgnoreCase(device.getAddress());
        }
        String name = UtilsField.btname();
        return !name.isEmpty() && name.equals(device.getName());
    }

    /** AES key of OF mode frames sent before validation. */
    public static String getMask() {
        return MASK_KEY;
    }

    /**
     * Registers the screen receiver on the context and, through BluetoothLeService, the shake
     * receiver on the application; creates the shake detector.
     */
    public static synchronized void registerReceiver(Context context) {
        BluetoothLeService.checkReceiver();
        if (_regctx == context)
            return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mScreenReceiver, filter);
        _regctx = context;
        _shake = new Shake();
    }

    /** Undoes registerReceiver on the context; the shake receiver stays (see onTerminate). */
    public static synchronized void unregisterReceiver(Context context) {
        if (_regctx != context)
            return;
        context.unregisterReceiver(mScreenReceiver);
        _regctx = null;
        if (_shake != null) {
            _shake.releaseShake();
            _shake = null;
        }
    }

    /** Reloads the distance thresholds from the current device's bt_dev. */
    public static void updateDisList() {
        MyApplication.gsIbeacon().updateDisList();
    }

    /** Applies config.bleshakerate to the running shake detector. */
    public static void updateShake() {
        if (_shake != null)
            _shake.initShakeParm();
    }
}
