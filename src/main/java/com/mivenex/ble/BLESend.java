/*
 * Picks a Bluetooth command handler (an IBleCmd implementation) from the current device's type
 * code and routes the app's BLE calls to it. Each static method fetches the shared instance
 * through MyApplication.gsBleSend() and runs check(), which rebuilds the handler whenever the type
 * code changes. Calls are dropped, or return -1, false or an empty string, when no handler fits.
 * Static fields hold timing and lock counters: setDisConnect records the time and
 * UtilsField.tid(), and setConnect reads them to decide whether to reset the counters and the
 * beacon state.
 */
package com.mivenex.ble;

import android.content.Context;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

//BLE发送
public class BLESend {

    /**
     * Time in milliseconds of the last counter reset in setConnect or of the last setDisConnect,
     * used for the 4000 ms window.
     */
    public static long _lastconn = 0;
    /**
     * The UtilsField.tid() value saved at disconnect, so setConnect can tell whether the device
     * changed while disconnected.
     */
    public static String _ltid = "";
    /**
     * Lock and unlock counters and timestamps that setConnect sets back to zero on a reset.
     */
    public static int _locked = 0;
    public static int _unlocked = 0;
    public static long _tmlock = 0;
    public static long _tmunlock = 0;
    public static long _timeunlock = 0;
    public static long _timelock = 0;
    public static long _timmlock = 0;
    /**
     * _bleins starts empty, so the first check() with a non-empty type code replaces this default
     * handler.
     */
    private IBleCmd _ble = new BleBt03();
    public String _bleins = "";

    public static byte[] scanRecord = null;

    /**
     * Returns true only when a handler exists for the current type code, building a new one when
     * the cached code in _bleins differs or no handler exists.
     */
    private boolean check() {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) {
            // With no current device, the config is reloaded once and the lookup is retried before
            // giving up.
            MyApplication.chkReloadConfig();
            dev = UtilsField.curdev();
            if (dev == null)
                return false;
        }
        // In offline Bluetooth mode the type code comes from the app config instead of the
        // device's "dtype".
        String dt = UtilsField.btOffline() ? MyApplication.gsAppCfg().get("application.btble.OF.dtype") : dev.get("dtype");

        // A mismatch clears the old handler first; if no branch below matches, _ble stays null and
        // the next call tries again.
        if (!_bleins.equals(dt) || _ble == null) {
            if (_ble != null) {
                MyApplication.gsBleSend()._ble.clear();
                _ble = null;
            }
            if (UtilsField.btOffline()) {
                dt = MyApplication.gsAppCfg().get("application.btble.OF.dtype");
                // Offline codes must be exactly 5 characters, and the handler is chosen from the
                // last three: "ABBT1" gives "BT1" and BleOFBT1.
                if (dt.length() == 5) {
                    String flg = dt.substring(2, 5);
                    if (flg.equals("BT1")) {
                        _ble = new BleOFBT1();
                        _bleins = dt;
                    } else if (flg.equals("CY2")) {
                        _ble = new BleOFCY2();
                        _bleins = dt;
                    }
                }
            } else {
                // Online codes need at least 5 characters: tp is the first two and flg the third,
                // so "YZ2xx" gives tp "YZ", flg "2" and BleYZ02.
                if (dt.length() >= 5) {
                    String flg = dt.substring(2, 3);
                    String tp = dt.substring(0, 2);
                    if (dt.substring(0, 2).equals("CY")) {
                        _ble = new BleCY02();
                        _bleins = dt;
                    } else if (tp.equals("TF")) {
                        if (flg.equals("1")) {
                            _ble = new BleTf01();
                            _bleins = dt;
                        } else if (flg.equals("2")) {
                        }
                    } else if (tp.equals("YZ")) {
                        if (flg.equals("1")) {
                            _ble = new BleYZ01();
                            _bleins = dt;
                        } else if (flg.equals("2")) {
                            _ble = new BleYZ02();
                            _bleins = dt;
                        } else {
                            // Any YZ flag other than 1 or 2 falls back to BleYZ00.
                            _ble = new BleYZ00();
                            _bleins = dt;
                        }
                    } else if (tp.equals("TD")) {
                        _ble = new BleTD01();
                        _bleins = dt;
                    } else if (tp.equals("BT")) {
                        if (flg.equals("0")) {
                            _ble = new BleBt01();
                            _bleins = dt;
                        } else if (flg.equals("1")) {
                            _ble = new BleBt01();
                            _bleins = dt;
                        } else if (flg.equals("3")) {
                            _ble = new BleBt03();
                            _bleins = dt;
                        } else if (flg.equals("4")) {
                            _ble = new BleTD01();
                            _bleins = dt;
                        } else if (flg.equals("5")) {
                            _ble = new BleNx01();
                            _bleins = dt;
                        }
                    } else if (tp.equals("TQ")) {
                        if (flg.equals("1")) {
                            _ble = new BleNx01();
                            _bleins = dt;
                        } else if (flg.equals("2")) {
                            _ble = new BleZD01();
                            _bleins = dt;
                        } else if (flg.equals("3")) {
                            _ble = new BleTQ03();
                            _bleins = dt;
                        } else if (flg.equals("5")) {
                            _ble = new BleTQ05();
                            _bleins = dt;
                        }
                    } else if (tp.equals("NX")) {
                        _ble = new BleNx01();
                        _bleins = dt;
                    }
                }
            }
        }
        // False here makes every caller below skip the handler.
        return _ble != null;
    }

    public static String getValid() {
        if (MyApplication.gsBleSend().check())
            return MyApplication.gsBleSend()._ble.getValid();
        return "";
    }

    /**
     * Skipped while the Bluetooth link is down, so the handler's check runs only when connected.
     */
    public static void checkThread() {
        if (!BluetoothControl.isConnected())
            return;
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.checkThread();
        }
    }

    /**
     * With no handler, the caller is still released: req._hb gets message 0, or the waiting dialog
     * is hidden when there is no handler to notify.
     */
    public static void sendCmd(CmdRequest req) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendCmd(req);
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            } else
                UtilsDialog.hideWaiting();
        }
    }

    public static void sendValid() {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendValid();
        }
    }

    public static void onRecvice(String msg) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.onRecvice(msg);
        }
    }

    public static boolean isValid() {
        if (MyApplication.gsBleSend().check())
            return MyApplication.gsBleSend()._ble.isValid();
        return false;
    }

    public static boolean isConnected() {
        return BluetoothControl.isConnected();
    }

    /**
     * True for any positive result from isBLEOK.
     */
    public static boolean needOpenBLE(Context context) {
        int res = BluetoothControl.isBLEOK(context);
        return res > 0;
    }

    public static void setScreen(boolean on) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.setScreen(on);
        }
    }

    /**
     * After delegating, the counters and beacon are reset when more than 4000 ms have passed since
     * _lastconn, when tid differs from the one saved at disconnect, or when the beacon distance is
     * 3. For example, disconnect at t=10000 and reconnect at t=12000 with the same tid keeps the
     * counters, unless the distance is 3.
     */
    public static void setConnect(boolean con) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.setConnect(con);
            long t = System.currentTimeMillis();
            if (t - _lastconn > 4000 || _ltid != null && !_ltid.equals(UtilsField.tid())
                    || MyApplication.gsIbeacon().getDistance() == 3) {
                MyApplication.gsIbeacon().init();
                _lastconn = t;
                _locked = 0;
                _unlocked = 0;
                _tmlock = 0;
                _tmunlock = 0;
                _timelock = 0;
                _timeunlock = 0;
            }
        }
    }

    /**
     * Passes the connect flag to the handler without the timing check or counter reset done in
     * setConnect.
     */
    public static void retsetConnect(boolean con) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.setConnect(con);
        }
    }

    /**
     * Saves the time and tid that the next setConnect compares against.
     */
    public static void setDisConnect() {
        long t = System.currentTimeMillis();
        _ltid = UtilsField.tid();
        _lastconn = t;
    }

    public static void sendFirmInfo(String call) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendFirmInfo(call);
        }
    }

    public static void sendFirm(String call) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendFirm(call);
        }
    }

    public static void sendFirmCheck(String call) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendFirmCheck(call);
        }
    }

    public static void sendFirmUpdate(String call) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.sendFirmUpdate(call);
        }
    }

    public static void initFrimUpdate(IBleCmd.OnBleMsg call, int flat) {
        if (MyApplication.gsBleSend().check()) {
            MyApplication.gsBleSend()._ble.initFrimUpdate(call, flat);
        }
    }

    /**
     * -1 means no handler or a handler that is not yet valid; otherwise the handler's own result
     * is returned.
     */
    public static int bleLockSet() {
        if (MyApplication.gsBleSend().check() && MyApplication.gsBleSend()._ble.isValid()) {
            return MyApplication.gsBleSend()._ble.sendBleLockSet();
        }
        return -1;
    }

    public static int bleLock() {
        if (MyApplication.gsBleSend().check() && MyApplication.gsBleSend()._ble.isValid()) {
            return MyApplication.gsBleSend()._ble.sendBleLock();
        }
        return -1;
    }

    public static int bleUnlock() {
        if (MyApplication.gsBleSend().check() && MyApplication.gsBleSend()._ble.isValid()) {
            return MyApplication.gsBleSend()._ble.sendBleUnlock();
        }
        return -1;
    }

    public static void Shake() {
        if (MyApplication.gsBleSend().check() && MyApplication.gsBleSend()._ble.isValid()) {
            MyApplication.gsBleSend()._ble.sendShake();
        }
    }

    /**
     * Runs only when UtilsField reports BLE PKE or shake mode. The request is built with the
     * server endpoints and an expiry of now plus the timeout, so a 30000 ms timeout sent at t
     * expires at t+30000, and it goes straight to the handler without an isValid check.
     */
    public static void Lock() {
        if (MyApplication.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake())) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303110";
            MyApplication.gsBleSend()._ble.sendCmd(req);
        }
    }

    /**
     * Same request as Lock but with code "303115", under the same PKE-or-shake gate.
     */
    public static void Unlock() {
        if (MyApplication.gsBleSend().check() && (UtilsField.isBlePke() || UtilsField.isShake())) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303115";
            MyApplication.gsBleSend()._ble.sendCmd(req);
        }
    }

    /**
     * 强制开锁
     */
    public static void BleForceUnlock() {
        // Unlike Lock and Unlock there is no PKE or shake gate, and _tmsend also records the send
        // time.
        if (MyApplication.gsBleSend().check()) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._tmsend = System.currentTimeMillis();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303117";
            MyApplication.gsBleSend()._ble.sendCmd(req);
        }
    }

    /**
     * Asks a handler that is not valid to connect again, without the counter reset that setConnect
     * performs.
     */
    public static void checkValid() {
        if (MyApplication.gsBleSend().check()) {
            if (!MyApplication.gsBleSend()._ble.isValid()) {
                MyApplication.gsBleSend()._ble.setConnect(true);
            }
        }
    }
}
