/*
 * Static dispatcher that checks a command and hands it to a transport sender: TCP, background TCP,
 * TCP status, Bluetooth, SMS or HTTPS. send() applies gates in order: login, Bluetooth-offline
 * link, pending password reset, empty code and device binding. It then sends at once or after a
 * paced delay through intsend, which picks the transport from _mode. Most getX methods build a new
 * sender on every call and store it in the matching static field; the background TCP sender is
 * built once. The statics _trcd, _lstime and _sttime record the last code and send times.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class Command {
    static CmdBuilder   _build;
    static ICommand _cmd;
    static ICommand _tcp;
    static ICommand _tcpbg;
    static ICommand _sms;
    static ICommand _bt;
    static ICommand _https;
    static ICommand _tcpst;

    static int _mode;
    /**
     * Time of the last paced command in Utils.currentTimeSecond units. getDelay and checkDelay
     * share it.
     */
    static long mLastCmd = 0;


    public final static int CMD_UNKNOWN = 0;
    public final static int CMD_LOCK = 1;
    public final static int CMD_UNLOCK = 2;
    public final static int CMD_TRUNK = 3;
    public final static int CMD_PAINC = 4;
    public final static int CMD_START = 5;
    public final static int CMD_STOP = 6;
    public final static int CMD_CAMERA = 7;
    public final static int CMD_SIGN1 = 8;
    public final static int CMD_SIGN2 = 9;

    public final static int MODE_UNKNOWN = 0;
    public final static int MODE_SILENT = 1;    //静默运行，不显示任何提示信息
    public final static int MODE_TOAST = 2;     //显示提示信息

    public final static int CTRL_TCP = 0;       //走TCP方式下发指令
    public final static int CTRL_BT = 1;        //走蓝牙方式下发指令
    public final static int CTRL_SMS = 2;       //走短信方式下发指令
    public final static int CTRL_WWW = 3;       //走https下发指令

    public final static int TIME_OUT = 10;      //秒
    public final static int CTRL_DELAY = 2000;       //指令时间间隔
    public final static int CTRL_DELAY_FIND = 5000;       //指令时间间隔 查车


    public static String  _trcd="";
    public static long _lstime = 0;
    public static long _sttime = 0;
    /**
     * Latch so the login prompt appears once. A later successful login check clears it.
     */
    public static boolean _showlogin = false;        //显示登录
    public static String  _lstrcd = "";


    /**
     * Returns true when logged in. The first failing call hides the waiting dialog, releases the
     * slot and asks the top activity for login. Later failing calls return false without doing
     * anything until the latch clears.
     */
    public static boolean checkLogin(int slot) {
        if(UtilsField.login() > 0) {
            _showlogin = false;
            return true;
        }
        else if(!_showlogin){
            _showlogin = true;
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(slot);

            ConfigActivity.topActivity().checkLogin(true);
            return false;
        }

        return false;
    }

    /**
     * Returns the wait needed to keep commands CTRL_DELAY apart, measured from the previous call.
     * A gap of 500 gives 1500, and a gap of 2500 gives 0. The current time is always recorded.
     */
    public static long getDelay(String trcd) {
        long   ldelay = 0;

        long ltm = Utils.currentTimeSecond();

        ldelay = ltm - mLastCmd;
        if(ldelay < Command.CTRL_DELAY)
            ldelay = Command.CTRL_DELAY - ldelay;
        else
            ldelay = 0;

        mLastCmd = ltm;
        return ldelay;
    }

    /**
     * Blocks the calling thread. A gap below CTRL_DELAY sleeps for CTRL_DELAY_FIND minus the gap,
     * so a gap of 500 sleeps 4500. It always returns true.
     */
    public static boolean checkDelay() {
        long   ldelay = 0;
        long ltm = Utils.currentTimeSecond();

        ldelay = ltm - mLastCmd;
        if(ldelay < Command.CTRL_DELAY)
            ldelay = CTRL_DELAY_FIND - ldelay;
        else
            ldelay = 0;

        if(ldelay > 0) {
            SystemClock.sleep(ldelay);
        }

        mLastCmd = ltm;
        return true;
    }


    //-------------------------------------------------------------------------
    public static void intsend(final String trcd, final TreeNode node, final TreeNode keys, final int mode, final int slot) {
        getCmd();
        _trcd = trcd;
        ControllerHelper.addLoadingText("lang.tips.command");
        _cmd.send(trcd,node,keys,mode,slot);
    }

    //-------------------------------------------------------------------------
    public static void send(final String trcd, final TreeNode node, final TreeNode keys, final int mode, final int slot) {
        if(!checkLogin(slot))
            return;

        // In Bluetooth-offline mode without a valid BLE link nothing is sent. An existing
        // connection answers the slot with EC0173; otherwise a rescan starts.
        if(UtilsField.btOffline() && !BLESend.isValid() ) {    //蓝牙不在服务状态，重新连接
            UtilsDialog.hideWaiting();
            if(BluetoothControl.isConnected())
                UtilsMsg.response(slot,1,"EC0173"); //蓝牙已经连接
            else {
                SendAction.bleOflScan();
            }
            return;
        }

        // A pending password reset answers the slot with EC0130 instead of sending.
        if(UtilsVar.getResetPaswd() > 0) {
            UtilsMsg.response(slot,1,"EC0130");
            return;
        }

        // Placed after the earlier gates, so the substring checks below never see a null or empty
        // code.
        if(trcd == null || trcd.isEmpty()) {
            UtilsDialog.hideWaiting();
            return;
        }

        if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) { //车辆控制指令下发,取消后台播放
            MediaUtil.onCalcel();
        }

        if(!UtilsField.btOffline())
        {
            ConnTcpStatus.checkConn();  //TCP连接失败判断

            // Without a bound device id, only the four listed codes may pass. Any other code hides
            // the dialog and starts binding.
            if (UtilsField.tid().isEmpty() && !trcd.equals("80010002") && !trcd.equals("100102")
                    && !trcd.equals("100101") && !trcd.equals("100103")) {
                UtilsDialog.hideWaiting();
                SendAction.bindDevice();
                return;
            }
        }
        //根据配置表操作,添加车辆控制延时发送
        if(MyApplication.gsAppCfg().getInt("application.system.cmddelay") > 0) {
            long delay = getDelay(trcd);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    intsend(trcd,node,keys,mode,slot);
                }
            }, delay);
        }
        else {
            // Codes with prefix "303" and at least six characters also record _trcd for the TCP
            // check thread.
            if(trcd.length() >= 6 && trcd.substring(0,3).equals("303")) { //车辆控制指令下的 添加检测tcp通讯有没有异常
                _trcd = trcd;
                ConnTcpStatus.checkThread();

                // _sttime is in seconds and is set only for 303120.
                if (trcd.equals("303120"))
                    _sttime = System.currentTimeMillis() / 1000;
            }

            // _lstime is in milliseconds and is set for every immediate send.
            _lstime = System.currentTimeMillis();
            intsend(trcd,node,keys,mode,slot);
        }
    }

    //-------------------------------------------------------------------------
    public static void sendHttp(final String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
        // Unlike send, no login, binding or reset gate runs before an HTTPS send.
        if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) { //车辆控制指令下发,取消后台播放
            MediaUtil.onCalcel();
        }

        getHttps();

        _trcd = trcd;
        ControllerHelper.addLoadingText("lang.tips.command");
        if(_https == null) {
            UtilsMsg.response(slot,mode,"EC0110");
        }
        else
            _https.send(trcd,node,keys,mode,slot);
    }

    //-------------------------------------------------------------------------
    public static void sendBt(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
        // Always uses Bluetooth whatever _mode is. Binding is required only outside
        // Bluetooth-offline mode.
        if(!checkLogin(slot))
            return;

        if(!UtilsField.btOffline() && UtilsField.tid().isEmpty()) {
            UtilsDialog.hideWaiting();
            SendAction.bindDevice();
            return;
        }

        if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) { //车辆控制指令下发,取消后台播放
            MediaUtil.onCalcel();
        }

        getBt();
        if(_bt == null) {
            UtilsMsg.response(slot,mode,"EC0110");
        }
        else
            _bt.send(trcd,node,keys,mode,slot);
    }

    //-------------------------------------------------------------------------
    public static void sendTcp(final String trcd, final TreeNode node, final TreeNode keys, final int mode, final int slot) {

        // Always uses TCP and skips send's gates. The delayed and immediate branches run the same
        // body.
        if(MyApplication.gsAppCfg().getInt("application.system.cmddelay") > 0) {
            long delay = getDelay(trcd);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    _trcd = trcd;
                    getTcp();

                    ControllerHelper.addLoadingText("lang.tips.command");
                    if(_tcp == null) {
                        UtilsMsg.response(slot,mode,"EC0110");
                    }
                    else  {
                        ConnTcpStatus.checkConn();
                        _tcp.send(trcd,node,keys,mode,slot);
                    }
                }
            }, delay);
        }
        else {
            _trcd = trcd;
            getTcp();

            ControllerHelper.addLoadingText("lang.tips.command");
            if(_tcp == null) {
                UtilsMsg.response(slot,mode,"EC0110");
            }
            else  {
                ConnTcpStatus.checkConn();
                _tcp.send(trcd,node,keys,mode,slot);
            }
        }
    }

    //-------------------------------------------------------------------------
    public static void sendTcpBg(final String trcd, final TreeNode node, final TreeNode keys, final int mode, final int slot) {
        // The background TCP sender is created once and reused, unlike the other transports.
        if(_tcpbg == null)
            _tcpbg = new SendTcpBg();

        if(_tcpbg == null) {
            UtilsMsg.response(slot,mode,"EC0110");
        }
        else
            _tcpbg.send(trcd,node,keys,mode,slot);
    }

    //-------------------------------------------------------------------------
    public static void sendTcpStatus(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
        // Rebuilds the status sender and sends without any gate.
        getTcpStatus();
        _tcpst.send(trcd,node,keys,mode,slot);
    }

    //-------------------------------------------------------------------------
    public static void sendAlarm(String trcd, TreeNode node, TreeNode keys, int mode, int slot) {
        getTcp();
        if(_tcp == null) {
            UtilsMsg.response(slot,mode,"EC0110");
        }
    }


    //-------------------------------------------------------------------------
    public static void setCtrlMode(int mode) {
        if(mode == CTRL_BT)
            _cmd = _bt;
        else if(mode == CTRL_SMS)
            _cmd = _sms;
        else
            _cmd = _tcp;

        _mode = mode;
    }

    //-------------------------------------------------------------------------
    public static int getMode() {
        return _mode;
    }

    //-------------------------------------------------------------------------
    public static ICommand getCmd() {
        // Any mode other than CTRL_BT or CTRL_SMS, including CTRL_WWW, routes to TCP.
        if(_mode == CTRL_BT)
            _cmd = getBt();
        else if(_mode == CTRL_SMS)
            _cmd = getSms();
        else
            _cmd = getTcp();

        return _cmd;
    }

    //-------------------------------------------------------------------------
    public static ICommand getTcp() {
        _tcp = new SendTcp();
        return _tcp;
    }

    //-------------------------------------------------------------------------
    public static ICommand getTcpStatus() {
        _tcpst = new SendTcpStatus();
        return _tcpst;
    }

    //-------------------------------------------------------------------------
    public static ICommand getBt() {
        _bt = new SendBLE();
        return _bt;
    }

    //-------------------------------------------------------------------------
    public static ICommand getSms() {
        _sms = new SendSms();
        return _sms;
    }

    //-------------------------------------------------------------------------
    public static ICommand getHttps() {
        _https = new SendHttps();
        return _https;
    }
}
