/*
 * Runs a Bluetooth LE command session with one device: it builds framed, optionally AES-encrypted
 * hex commands, sends them through BluetoothControl, rebuilds received hex chunks into fixed
 * 40-character frames and dispatches them by type. The session moves through static modes:
 * setConnect(true) sets MODE_GET_RAND, and each checkThread tick resends the type-33 login until a
 * 33 reply stores the random key in btrand and sets MODE_VALID. sendCmd transmits only in
 * MODE_VALID and keeps a single pending CmdRequest in _req under _cmdlock. onMessage completes
 * that request when a reply's sequence matches, and runThread fails it on timeout. Mode, sequence
 * counter and keys are static, so all instances share one session.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every frame is 20 bytes (40 hex characters), and the static fields hold the login state for the
 * whole process.
 */
public class BleOFBT1 extends IBleCmd {
    /**
     * The order of these values matters, because the code tests btmode < MODE_VALID to mean "not
     * yet logged in".
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static int btmode = MODE_UNKNOWN;
    /**
     * When true, outgoing frames are AES-encrypted with header 11 before login and 12 after it,
     * and parseMsg decrypts incoming 11/12 frames.
     */
    public static boolean btencode = true;
    /**
     * Frame sequence number, incremented before each frame is built and wrapped so it stays in
     * 0..255: after 255 the next frame uses 0.
     */
    static int gsSequence = 0;
    static String btrand = "";//蓝牙随机码
    static String btrandkey = "";
    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static int gsi = 0;

    /**
     * Guards _req, which sendCmd writes and the onMessage reply branches complete and null.
     */
    private Lock _cmdlock = new ReentrantLock();
    /**
     * Held only in onMessage's default reply branch, nested inside _cmdlock.
     */
    private Lock _seqlock = new ReentrantLock();
    private Timer _timer;
    /**
     * Time of the last runThread tick, compared against _thtime and the request's _expire.
     */
    private long _stimer;

    int _init;
    /**
     * Password sent by request 303330; it is saved only once the device answers with type 30.
     */
    String _setpaswd;
    char _spaswd;
    String _uuid;

    CmdRequest _req;//当前命令
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Receive buffer of hex text; onRecvice appends chunks and getResponse cuts whole frames off
     * its front.
     */
    String buf;
    /**
     * Expected frame length in hex characters: 0 means no frame is in progress, and 40 means one
     * 20-byte frame.
     */
    int mlen = 0;
    /**
     * Set to 1 while the password dialog is open, so that later ticks do not stack a second
     * dialog; both dialog buttons reset it.
     */
    int _clrlock = 0;

    public BleOFBT1() {
        super();
    }

    /**
     * tryLock on this lock lets a concurrent sendValid skip instead of waiting; clear also takes
     * it.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Advances only on ticks while not logged in; login is resent on every fourth count and RSSI
     * is read on even counts.
     */
    private int _validseq = 0;

    /**
     * 根据配置的模式生成连接密码
     */
    int getkey() {
        String key = UtilsField.btkey();
        _uuid = UtilsUUID.getClientBtMac();
        String mode = MyApplication.gsAppCfg().get("application.btble.OF.mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "01" + UtilsBt.getBlePaswd();
        } else if (mode.equals("02") && !key.isEmpty()) {
            _paswd = "02" + key.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "03" + (UtilsBt.getBlePaswd() + "00000000000000").substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * 未登录时发送登录命令
     */
    @Override
    public void sendValid() {
        // Login is attempted only in GET_RAND or SET_RAND, never while UNKNOWN or already VALID.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN && _lock.tryLock()) {
            // A null _paswd is derived lazily; an empty one set after a failure is not re-derived,
            // so control falls to the dialog branch.
            if (_paswd == null)
                getkey();
            if (_paswd != null && !_paswd.isEmpty()) {
                String cmd = getCmd("33", _paswd, btencode);
                BluetoothControl.sendCfg(cmd);
            }
            //密码无效,输入密码连接
            else if (_clrlock == 0 && !UtilsBt.getBTMac().isEmpty()) {
                // Set before the dialog is posted, so ticks that run while it is open skip this
                // branch.
                _clrlock = 1;
                sendGetPaswd();
            }
            _lock.unlock();
        }

        // Inside a runThread tick this re-enters runThread once: _validseq moves from a multiple
        // of 4 to one past it, so sendValid is not called again and the recursion stops.
        checkThread();
    }

    String _paswd;

    /**
     * Posts a non-cancelable password dialog on the top activity's UI thread. Cancel disconnects
     * and wipes the stored MAC and password. Connect needs at least 4 characters; it saves the
     * input, rebuilds _paswd through getkey and sends the login frame directly.
     */
    public void sendGetPaswd() {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码")
                        .setIcon(android.R.drawable.ic_dialog_info).setView(
                        inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsBt.setBTMac("");
                                UtilsBt.setPaswd("");
                                // Leaving _paswd empty, together with the cleared MAC, keeps
                                // sendValid from reopening the dialog on later ticks.
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paswd = inputServer.getText().toString();
                        if (paswd.length() < 4) {
                            //密码至少4位
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(paswd);
                            getkey();
                            String cmd = getCmd("33", _paswd, btencode);
                            BluetoothControl.sendCfg(cmd);
                        }
                        // Reset after either outcome; after a too-short entry the dialog still
                        // closes, so a later tick can prompt again.
                        _clrlock = 0;
                    }
                });
                builder.setCancelable(false);//点击对话框以外的区域对话框不会消失
                builder.show();
            }
        });
    }

    @Override
    public void setConnect(boolean con) {
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    long _stime;
    long _thtime;

    /**
     * 发送命令
     */
    @Override
    public void sendCmd(CmdRequest req) {
        // The tick runs first, so a pending request that has timed out is answered before it is
        // replaced.
        checkThread();
        // When not logged in, the request's header handler is notified and nothing is sent.
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
            //通知消息头
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
            return;
        }
        _cmdlock.lock();
        try {
        _req = req;
        // Cleared so that getCmd stamps this frame's sequence number on the request; onMessage
        // matches replies against it.
        _req._seq = "";
        // Unknown request codes yield an empty string and are answered immediately with EC0179.
        String cmd = getCmd(req._trcd, req._keys);

        _stime = System.currentTimeMillis();
        // Hard 5-second reply window, checked by runThread.
        _thtime = _stime + 5 * 1000;
        if (cmd.isEmpty()) {
            MyApplication.gsTxnRecv().clear();
            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0179");
            CmdHelper.sendMessage(req._slot, 0, MyApplication.gsTxnRecv());
        } else
            BluetoothControl.sendCfg(cmd);
        } finally {
            _cmdlock.unlock();
        }
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // A 33 reply gives 2 sequence characters plus 30 body characters, 32 in all, so any
            // other btrand length keeps the login retries running.
            if (btmode < MODE_VALID || btrand.length() != 32)
            {
                _validseq++;
                if (_validseq % 4 == 0)
                {
                    sendValid();
                }
            }
            // Because _validseq stops moving once logged in, its parity then fixes whether RSSI is
            // read on every tick or on none.
            if (_validseq % 2 == 0)//读信号强度
                BluetoothControl.onReadRemoteRssi();
        }
        try {
            if (_req != null) {
                // The request fails with EC0177 once the 5-second window passes or once the tick
                // time goes beyond _expire minus 3, whichever happens first.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            // Even when the response path throws, the waiting indicator is hidden.
            UtilsDialog.hideWaiting();
        }
        return;
    }

    /**
     * The firmware hooks have empty bodies here, and bleLock, bleUnLock and bleShake just return
     * 0.
     */
    @Override
    public void sendFirmInfo(String call) {

    }

    @Override
    public void sendFirm(String call) {

    }

    @Override
    public void sendFirmCheck(String call) {

    }

    @Override
    public void sendFirmUpdate(String call) {

    }

    @Override
    public void initFrimUpdate(OnBleMsg call, int flat) {

    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    //报文格式: FF + 加密方式(00:无加密,11:固定密钥加密,12:随机密钥加密) + 类型 + 序号 + 数据 + 校验和(256和)
    public String getCmd(String type, String msg, boolean code) {
        UtilsField.btkey(null);
        gsSequence++;
        if (gsSequence > 255)
            gsSequence = 0;
        String ss = (msg + "000000000000000000000000000000").substring(0, 30);
        // Only the first frame built for a pending request stamps its sequence; sendCmd empties
        // _seq beforehand.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
        String head;
        if (!code)
            head = "00";
        else if (btmode < MODE_VALID)
            head = "11";
        else
            head = "12";
        String snd = String.format("FF%s%s%02X%s", head, type, gsSequence, ss);
        char[] send = Hex.hex2char(snd);
        int snum = 0;
        // Example: the plain frame FF 00 34 01 followed by 15 zero bytes sums to 255+0+52+1 = 308,
        // and 308 % 256 = 0x34.
        for (int i = 0, len = send.length; i < len; i++)
            snum = snum + send[i];
        snum = snum % 256;

        if (code) {
            // The header bytes FF, encryption mode and type stay in clear; only sequence and
            // payload are encrypted.
            snd = String.format("%02X%s", gsSequence, ss);
            String ky;
            if (btmode < MODE_VALID)
                ky = BluetoothControl.getMask();
            else
                ky = btrand;
            String enmsg = AESEbcHelper.encrypt(snd, ky);
            snd = String.format("FF%s%s%s", head, type, enmsg);
        } else {
            ss = String.format("FF%s%s%02X%s", head, type, gsSequence, ss);
            snd = ss;
        }

        ss = String.format("%s%02X", snd, snum);
        return ss;
    }

    /**
     * Type-34 frame with an all-zero payload.
     */
    public String cmdTimer() {
        boolean code = btencode;
        String ss = getCmd("34", "", code);
        return ss;
    }

    //登录
    public String cmdValid() {
        boolean code = btencode;
        String ss;
        ss = getCmd("33", _paswd,code);
        return ss;
    }

    //寻车
    public String cmdBeacon(String ss) {
        boolean code = this.btencode;
        return getCmd("39", ss,code);
    }

    //锁定
    public String cmdLock(String ss) {
        boolean code = this.btencode;
        return getCmd("12", ss,code);
    }

    //解锁
    public String cmdUnLock(String ss) {
        boolean code = this.btencode;
        return getCmd("12", ss,code);
    }

    //开后背箱
    public String cmdTrunkOpen() {
        boolean code = this.btencode;
        return getCmd("12", "08000000",code);
    }

    //关后背箱
    public String cmdTrunkClose() {
        boolean code = this.btencode;
        return getCmd("12", "00080000",code);
    }

    //启动
    public String cmdStart(String ss) {
        boolean code = this.btencode;
        TreeNode t = UtilsField.curdev();
        String delay = "1E";
        if (t != null) {
            t.get("stopdelay");
            delay = String.format("%02X", t.getInt("stopdelay"));
        }
        if (delay.equals("00"))
            delay = "1E";
        return getCmd("12", ss + delay,code);
    }

    //熄火
    public String cmdStop(String ss) {
        boolean code = this.btencode;
        return getCmd("12", ss,code);
    }

    public String cmdPainc() {
        boolean code = this.btencode;
        return getCmd("12", "00000100",code);
    }

    /**
     * 接收数据,丢弃包头标识之前的数据,收满一包后处理
     */
    @Override
    public boolean onRecvice(String ss) {
        boolean b = false;
        if (mlen > 0 && buf.substring(0, 2).equals("FF") &&
                (buf.substring(2, 4).equals("00")
                || buf.substring(2, 4).equals("11")
                || buf.substring(2, 4).equals("12")))
            buf = buf + ss;
        else {
            buf = buf + ss;
            while (buf.length() >= 6 && (
                    !buf.substring(0, 2).equals("FF")
                            || !(buf.substring(2, 4).equals("00")
                            || buf.substring(2, 4).equals("11")
                            || buf.substring(2, 4).equals("12"))))
                buf = buf.substring(2);

            // Every frame is assumed to be 40 characters; no length field is read.
            if (buf.length() >= 2)
                mlen = 40;

        }
        // Only one frame is handled per call; any surplus stays in buf for the next chunk.
        if (mlen > 0 && buf.length() >= mlen) {
            onMessage();
            b = true;
        }
        return b;
    }

    //解析设备状态
    public void parserStatus(BtMsg msg) {
        // Body layout: bytes 1–3 and 5, then byte 4, form the first 10 characters of vst; after
        // them come volt (byte 6), speed (byte 7), fuel (byte 8) and a 4-byte mileage, all in hex.
        TreeNode t = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);
        if (t == null || msg.msg.length() < 10)
            return;
        TreeNode st = t.node("lloc");
        try {
            if ((b[0] & 0x01) > 0)
            {
            }
            String vst = st.get("vst");
            // A missing, wrong-length or all-zero previous vst is replaced by a default, so that
            // its tail from index 10 can be reused.
            if (vst.isEmpty() || vst.length() != 16)
                vst = "0000001000000000";
            else if (vst.equals("0000000000000000"))
                vst = "0000001000000000";

            vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
            st.set("vst", vst);
            // These three keys are read before parseVstStatus and written back afterwards, so they
            // keep their earlier values.
            String gsmol = st.get("gsmol");
            String gsmst = st.get("gsmst");
            String gpsol = st.get("gpsol");
            UtilsField.parseVstStatus(st);
            st.set("gsmol", gsmol);
            st.set("gpsol", gpsol);
            st.set("gsmst", gsmst);
            st.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            st.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            st.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));

            st.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));

            st.set("tid", UtilsField.tid());
            IAction.Delegate call = ConnTcpStatus.getWait();
            UtilsField.updateDevStatus(st);
            // A caller waiting on the accessory state is finished and cleared only when the parsed
            // state equals the awaited flag.
            if (call != null) {
                if (UtilsField.getStAcc(st)
                        == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分析接收的消息
     */
    public void onMessage() {
        // Dispatches by frame type: 69 updates status, 33 stores the login key, and 30, 38, 35 and
        // all other types complete the pending request with return code 000000.
        BtMsg msg = new BtMsg();
        if (!getResponse(msg))
            return;
        if (msg.trcd == null || msg.type == null)
            return;
        if (msg.type.equals("69"))//状态更新
        {
            parserStatus(msg);
        } else if (msg.type.equals("33"))//登录应答,保存随机密钥
        {
            // Sequence plus body gives the 32-character key that is used for header-12 frames from
            // now on.
            btrand = msg.trsq + msg.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
        } else if (msg.type.equals("30"))
        {
            UtilsBt.setPaswd(_setpaswd);//保存密码
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (_req != null) {
                if (_req._hbs != null)
                    _req._hbs.sendEmptyMessage(0);//返回发送结果
                _req._bleparm = "suc";//用于检测指定命令的执行结果
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                _req = null;
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("38"))
        {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (_req != null ) {
                // A successful 303331 request pushes the Bluetooth idle time 60 seconds ahead.
                if (_req._trcd.equals("303331"))
                    MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60 * 1000);
                if (_req._hbs != null)
                    _req._hbs.sendEmptyMessage(0);//返回发送结果
                _req._bleparm = "suc";//用于检测指定命令的执行结果
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                _req = null;
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("35"))
        {
            _cmdlock.lock();
            if (_req != null) {
                if (_req._seq == null && msg.trcd.equals("35")) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);//返回发送结果
                    _req._bleparm = "suc";//用于检测指定命令的执行结果
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (_req != null && _req._seq.equals(msg.trsq)) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);//返回发送结果
                    _req._bleparm = "suc";//用于检测指定命令的执行结果
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else {
                    UtilsDialog.hideWaiting();
                }
            }
            _cmdlock.unlock();
        } else
        {
            // For any other type, a reply whose sequence does not match leaves the request pending
            // until runThread times it out.
            _cmdlock.lock();
            if (_req != null) {
                _seqlock.lock();
                if (_req._seq == null && msg.trcd.equals("12")) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);//返回发送结果
                    _req._bleparm = "suc";//用于检测指定命令的执行结果
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (_req._seq.equals(msg.trsq)) {
                    if (_req._hbs != null)
                        _req._hbs.sendEmptyMessage(0);//返回发送结果
                    _req._bleparm = "suc";//用于检测指定命令的执行结果
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _seqlock.unlock();
            }
            _cmdlock.unlock();
        }
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        String ss = "";
        if (buf.length() >= mlen) {
            ss = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
        } else
            return false;

        return parseMsg(ss, msg);
    }

    public boolean parseMsg(String ss, BtMsg msg) {
        String data = ss;
        if (data.length() < 6)
            return false;

        // These two fixed frames clear the stored password and set SET_RAND, which makes the next
        // sendValid open the password dialog instead of logging in.
        if (data.equals("FF01010101010101010101010101010101010101"))
        {
            UtilsBt.setPaswd("");
            _paswd = "";
            btmode = MODE_SET_RAND;
            return false;
        } else if (data.equals("FF02020202020202020202020202020202020202"))
        {
            UtilsBt.setPaswd("");
            _paswd = "";
            btmode = MODE_SET_RAND;
            return false;
        }
        //封包校验
        if (!chkRsp(data)) {
            return false;
        }
        try {
            msg.pack = data;
            //第3-4位为加密方式: 11 固定密钥加密, 12 随机密钥加密
            if (BleOFBT1.btencode) {
                // Between the 6-character header and the checksum must lie whole 32-character
                // blocks (40−8 = 32, so one block); 11 frames decrypt with the mask and 12 frames
                // with btrand, while 00 frames stay as they are.
                String enc = data.substring(2, 4);
                if (enc.equals("11")) {
                    String enmsg = data.substring(6, data.length() - 2);
                    if (enmsg.length() % 32 != 0) {
                        return false;
                    }
                    String btkey = BluetoothControl.getMask();
                    //消息内容
                    String cnt = AESEbcHelper.decrypt(enmsg, btkey);
                    data = data.substring(0, 6) + cnt + data.substring(data.length() - 2);
                } else if (enc.equals("12")) {
                    String enmsg = data.substring(6, data.length() - 2);
                    if (enmsg.length() % 32 != 0) {
                        return false;
                    }
                    String cnt = AESEbcHelper.decrypt(enmsg, btrand);
                    data = data.substring(0, 6) + cnt + data.substring(data.length() - 2);
                }
            }
            // After decryption, type is at 4..6, sequence at 6..8, and the body runs up to the
            // checksum.
            msg.type = data.substring(4, 6);//消息名称
            msg.trsq = data.substring(6, 8);//消息序列
            msg.msg = data.substring(8, data.length() - 2);//消息内容
            msg.trcd = msg.type;
            if (msg.msg == null)
                msg.msg = "";
        } catch (StringIndexOutOfBoundsException e) {
            // Index errors are logged but still return true with fields possibly unset; onMessage
            // then drops frames whose type or trcd is null.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean chkRsp(String msg) {
        return true;
    }

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    //是否已连接
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * 组合CMD命令字串
     *
     */
    @Override
    public String getCmd(String trcd, TreeNode t) {
        String s = "";
        if (trcd.equals("303130")) {
            s = cmdTrunkOpen();
        } else if (trcd.equals("303131")) {
            s = cmdTrunkClose();
        } else if (trcd.equals("303096")) {
            if (t.get("mode").equals("1"))
                s = getCmd("12", "02000000",btencode);
            else
                s = getCmd("12", "00020000",btencode);
        } else if (trcd.equals("303124"))
        {
            s = cmdStop("00002000");
        } else if (trcd.equals("303125"))
        {
            s = cmdStop("00020000");
        } else if (trcd.equals("303126"))
        {
            s = cmdStop("00030000");
        } else if (trcd.equals("303127"))
        {
            s = cmdStop("00070000");
        } else if (trcd.equals("303120"))
        {
            s = cmdStart("020000");
        } else if (trcd.equals("303121"))
        {
            s = cmdStart("030000");
        } else if (trcd.equals("303122"))
        {
            s = cmdStart("070000");
        } else if (trcd.equals("303101"))
        {
            s = cmdPainc();
        } else if (trcd.equals("303103"))
        {
            s = cmdStart("00004000");
        } else if (trcd.equals("303098"))
        {
            if (t.get("mode").equals("1"))
                s = cmdLock("00010000");
            else {
                s = cmdUnLock("01000000");
            }
        } else if (trcd.equals("303110"))
        {
            s = cmdLock("00010000");
        } else if (trcd.equals("303111"))
        {
            s = cmdLock("00050000");
        } else if (trcd.equals("303115"))
        {
            s = cmdUnLock("01000000");
        } else if (trcd.equals("303116"))
        {
            s = cmdUnLock("05000000");
        } else if (trcd.equals("303112"))
        {
            s = cmdBeacon("01000000");
        } else if (trcd.equals("303117"))
        {
            s = cmdBeacon("00000000");
        } else if (trcd.equals("303132"))
        {
            s = cmdStart("00040000");
        } else if (trcd.equals("303133"))
        {
            s = cmdStart("04000000");
        } else if (trcd.equals("303112")) {
            s = cmdBeacon("01000000000A");
        } else if (trcd.equals("303117")) {
            s = cmdBeacon("00000000000B");
        }
        // 蓝牙钥匙
        else if (trcd.equals("303330"))//设置密码
        {
            // Payload is the configured mode, the first 14 characters of the new password and the
            // client MAC; a password shorter than 14 characters throws here.
            String ss = MyApplication.gsAppCfg().get("application.btble.OF.mode");
            _setpaswd = t.get("paswd");
            ss = ss + _setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac();
            ss = getCmd("30", ss, btencode);
            s = ss;
        } else if (trcd.equals("303331"))
        {
            // Payload is "01", idx as two decimal digits, the first 3 bytes of the name as hex and
            // 14 password characters; for example, name "ab" becomes "616230".
            String ss = "01" + String.format("%02d", t.getInt("idx"));
            ss = ss + Hex.bytesToHexString((t.get("pname") + "000000").getBytes()).substring(0, 6);
            ss = ss + t.get("paswd").substring(0, 14);
            ss = getCmd("38", ss, btencode);
            s = ss;
        } else if (trcd.equals("303332"))
        {
            // Payload "02" plus the two-digit slot index.
            String ss = "02" + String.format("%02d", t.getInt("idx"));
            ss = getCmd("38", ss, btencode);
            s = ss;
        } else if (trcd.equals("303333"))
        {
            String ss = "0300";
            ss = getCmd("38", ss, btencode);
            s = ss;
        } else if (trcd.equals("303334"))
        {
            // Payload "0400" plus the first 13 characters of the encoded password.
            String ss = "0400";
            ss = ss + Password.encode(t.get("paswd")).substring(0, 13);
            ss = getCmd("38", ss, btencode);
            s = ss;
        }
        return s;
    }

}
