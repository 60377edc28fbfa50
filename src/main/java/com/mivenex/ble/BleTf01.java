/*
 * Drives a Bluetooth device over a hex-string frame protocol in which each frame is FF, an
 * encryption marker, a type byte, a sequence byte with payload, and a trailing checksum byte. On
 * connect the mode moves from getting the random value toward MODE_VALID: runThread resends the
 * type-33 validation frame until a type-33 reply stores the session value in btrand. After that,
 * payloads are AES-encrypted with btrand. sendCmd maps a request code to a frame through getCmd,
 * records it as the pending request with a two-second deadline, and onRecvice reassembles
 * 40-character replies for onMessage. onMessage either updates device status or completes the
 * pending request, and runThread expires requests that get no reply. Mode, sequence and session
 * values are static, so every instance shares them.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTf01 extends IBleCmd {
    /**
     * Handshake states in rising order. Code compares them with < and >=, so any mode between
     * MODE_UNKNOWN and MODE_VALID still sends the validation frame.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static int btmode = MODE_UNKNOWN; //蓝牙模式

    /**
     * When true, getCmd encrypts outgoing payloads and parseMsg decrypts frames whose marker is 11
     * or 12.
     */
    public static boolean btencode = true; //是否加密
    /**
     * Shared frame sequence. getCmd increments it before use and wraps it to 0 past 255, so it
     * always fits the two hex digits of the sequence byte.
     */
    static int gsSequence = 0;
    /**
     * Session key as hex, taken from a type-33 reply. runThread only treats the link as validated
     * when it is exactly 32 characters.
     */
    static String btrand = "";
    static String btrandkey = "";
    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static int gsi = 0;

    char _spaswd;
    int _init; //初始化数据

    private long _stimer; //当前时间, 毫秒
    private Timer _timer; //定时器
    String _paswd; //查询密码
    String _setpaswd;

    /**
     * _cmdlock guards _req between sendCmd and onMessage, and _seqlock is taken inside it while a
     * reply is matched.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * Pending request. runThread clears it on timeout or expiry, and onMessage clears it when a
     * matching reply arrives.
     */
    CmdRequest _req; //当前请求
    long _stime; //发送时间
    /**
     * Set to _stime plus 2000 ms; runThread reports a timeout once the clock passes it.
     */
    long _thtime; //超时时间

    /**
     * buf collects received hex text. mlen is the length of the frame being awaited, and 0 means
     * the reader is still looking for a frame start.
     */
    String buf = "";
    final String gsFill = "00000000000000000000000000000000";
    int mlen = 0;

    private Lock _lock = new ReentrantLock();

    @Override
    public void sendCmd(CmdRequest req) {
        // Runs the periodic check first, so a stale pending request is timed out before it is
        // replaced.
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            _req = req;
            // An empty _seq tells getCmd to fill in the sequence number it uses, so the reply can
            // be matched by its sequence byte.
            _req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime+2000;

            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);

            ControllerHelper.addLoadingText("lang.tips.response");

            _cmdlock.unlock();
        }
        else {
            // Without a validated connection the request's _hb handler is signalled at once and
            // nothing stays pending.
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }

    int getkey() {
        // Needs btkey() to hold at least 30 characters, or substring throws. cmdValid later
        // overwrites _paswd.
        _paswd = UtilsField.btkey().substring(0, 30);
        return 0;
    }
    @Override
    public void sendValid() {
        // Sends the validation frame only in MODE_GET_RAND or MODE_SET_RAND.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            String cmd = cmdValid(); //设置密码
            BluetoothControl.sendCfg(cmd);
        }
        checkThread();
    }
    @Override
    public void setConnect(boolean con) {
        // Disconnect resets the mode and cancels the timer. Connect restarts the handshake at
        // MODE_GET_RAND and loads the key.
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        }
        else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }


    /**
     * Only one frame is handed on per call. Any text beyond mlen stays in buf, and mlen returns to
     * 0 so the next call scans again. Returns true when a complete frame reached onMessage.
     */
    @Override
    public boolean onRecvice(String msg) {
        boolean ret = false;
        if (mlen > 0) {
            buf += msg;
        }
        else {
            buf += msg;
            // Drops one byte (two characters) at a time until the buffer starts with FF or fewer
            // than 6 characters remain. For example, "00A1FF11…" loses "00" and "A1".
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("FF")) {
                    break;
                }
                buf = buf.substring(2);
            }
            if (buf.length() >= 2) {
                // Any buffer of two or more characters commits to a fixed 40-character frame: FF
                // and marker, type, a 32-character sequence-and-payload block, and the checksum.
                mlen = 40; //2, 4, 32, 2
            }
        }
        if (mlen > 0) {
            if (buf.length() >= mlen) {
                onMessage();
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Requires a current device and at least five payload bytes. The trsq field picks the update:
     * 35 sets the lock state from trcd, 24 clears acc and eng, 26 sets both, and 27 sets the trunk
     * from trcd.
     */
    public void parserStatus(IBleCmd.BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] temp = Hex.hex2char(msg.msg);
        if (dev != null && msg.msg.length() >= 10) {
            TreeNode lloc = dev.node("lloc");
            try {
                int st = temp[0];
                int vt = st & 1;
                if (vt > 0) {

                }
                if (msg.trsq.equals("35")) {
                    if (msg.trcd.equals("01")) {
                        lloc.set("lockst", "1");
                    }
                    else {
                        lloc.set("lockst", "0");
                    }
                }
                else if (msg.trsq.equals("24")) {
                    lloc.set("acc", "0");
                    lloc.set("eng", "0");
                }
                else if (msg.trsq.equals("26")) {
                    lloc.set("acc", "1");
                    lloc.set("eng", "1");
                }
                else if (msg.trsq.equals("27")) {
                    if (msg.trcd.equals("01")) {
                        lloc.set("trunk", "1");
                    }
                    else {
                        lloc.set("trunk", "0");
                    }
                }
                UtilsField.parseVstStatus(lloc);
                UtilsField.sendUpdate(0, null);

                // The waiting callback is fetched before the status is parsed. It completes only
                // when the parsed acc state equals the awaited flag, and it is cleared so it fires
                // once.
                IAction.Delegate call = ConnTcpStatus.getWait();
                UtilsField.parseStatus(lloc);
                UtilsField.updateDevStatus(lloc);
                if (call != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }
            catch (NullPointerException ex0) {
                ex0.printStackTrace();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Type 69 carries status. Type 33 ends the handshake. Type 35 and every other type complete
     * the pending request when its sequence matches trsq, or when _seq is null and trcd is 35 (or
     * 12 for the other types).
     */
    public void onMessage() {
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();

        if (getResponse(msg)) {
            if (msg.trcd != null && msg.type != null) {
                if (msg.type.equals("69")) {
                    parserStatus(msg);
                }
                else if (msg.type.equals("33")) {
                    // The sequence byte plus payload of a 40-character frame gives 2 + 30 = 32
                    // characters, the length runThread requires.
                    btrand = msg.trsq + msg.msg;
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    // Releases BLESend so queued sends can continue once the link is validated.
                    BLESend.Unlock();
                }
                else if (msg.type.equals("35")) {
                    _cmdlock.lock();
                    if (_req != null) {
                        _seqlock.lock();
                        if (_req._seq == null && msg.trcd.equals("35")) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            MyApplication.gsTxnRecv().clear();
                            // A success reply clears the shared receive tree, sets result code
                            // "000000" and posts it to the request's slot.
                            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                            CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        else if (_req._seq.equals(msg.trsq)) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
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
                else {
                    _cmdlock.lock();
                    if (_req != null) {
                        _seqlock.lock();
                        if (_req._seq == null && msg.trcd.equals("12")) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            MyApplication.gsTxnRecv().clear();
                            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                            CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        else if (_req._seq.equals(msg.trsq)) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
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
        }
    }
    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        boolean ret = false;
        // Cuts exactly mlen characters off the front of buf and resets mlen, so onRecvice
        // resynchronises on the next frame.
        if (buf.length() >= mlen) {
            String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            ret = parseMsg(rsp, msg);
        }
        return ret;
    }
    public boolean parseMsg(String rsp, IBleCmd.BtMsg msg) {
        boolean ret = false;
        if (rsp.length() >= 6) {
            // This prefix only moves the mode to MODE_SET_RAND and returns false, so onMessage
            // does nothing with it.
            if (rsp.substring(0, 8).equals("FF050200")) {
                btmode = MODE_SET_RAND;
            }
            else if (chkRsp(rsp)) {
                try {
                    msg.pack = rsp;
                    if (btencode) {
                        String sk = rsp.substring(2, 4);
                        if (sk.equals("11")) {
                            String en = rsp.substring(6, rsp.length()-2);
                            // The ciphertext must be whole 16-byte AES blocks (32 hex characters
                            // each), or the frame is rejected. A 40-character frame gives 40 - 6 -
                            // 2 = 32, which is one block.
                            if (en.length() % 32 == 0) {
                                UtilsField.btkey(null);
                                String btkey = "00000000000000000000000000000000";
                                String dn = AESEbcHelper.decrypt(en, btkey);
                                // Rebuilds the frame as its 6-character header, the plaintext and
                                // the checksum, so the field offsets below apply to both encrypted
                                // and plain frames.
                                rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length()-2);
                            }
                            else {
                                return ret;
                            }
                        }
                        else if (sk.equals("12")) {
                            String en = rsp.substring(6, rsp.length()-2);
                            if (en.length() % 32 == 0) {
                                String dn = AESEbcHelper.decrypt(en, btrand);
                                rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length()-2);
                            }
                            else {
                                return ret;
                            }
                        }
                    }
                    // Characters 4–6 are the type, 6–8 the sequence, and the rest up to the
                    // checksum is the payload. trcd simply copies the type.
                    msg.type = rsp.substring(4, 6);
                    msg.trsq = rsp.substring(6, 8);
                    msg.msg = rsp.substring(8, rsp.length()-2);
                    msg.trcd = msg.type;
                    if (msg.msg == null) {
                        msg.msg = "";
                    }
                }
                catch (StringIndexOutOfBoundsException ex0) {
                    ex0.printStackTrace();
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                // Set even after a caught index exception, so fields may remain null. onMessage
                // checks trcd and type for that.
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Accepts every frame without examining it.
     */
    public boolean chkRsp(String msg) {
        return true;
    }


    @Override
    public void clear() {
        // The timer is dropped under the lock, so a second call finds null and does nothing.
        _lock.lock();
        // 关闭定时器,回收它的资源
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }
    @Override
    public void checkThread() {
        runThread();
    }
    /**
     * Called from sendCmd, sendValid and setConnect. When validated it requests RSSI. Otherwise it
     * resends the validation frame on every fourth call: _validseq values 1 to 3 skip it and 4
     * sends it.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis(); //当前毫秒数

        if (BluetoothControl.isConnected()) {
            if (btmode >= MODE_VALID && btrand.length() == 32) {
                BluetoothControl.onReadRemoteRssi(); //Valid
            }
            else {
                _validseq++;
                if (_validseq % 4 == 0) {
                    sendValid(); //Random
                }
            }
        }
        if (_req != null) {
            // Past the two-second deadline, _hb is signalled or, if absent, error EC0174 is
            // returned to the slot. Past _expire minus 3 the request is dropped without a reply.
            if (_stimer > _thtime) {
                if (_req._hb != null) {
                    _req._hb.sendEmptyMessage(0);
                }
                else {
                    UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                }
                _req = null;
            }
            else if (_stimer > _req._expire-3) {
                _req = null;
            }
        }
    }
    private int _validseq = 0;

    public String getCmd(String type, String msg, boolean en) {
        UtilsField.btkey(null);
        //帧格式: FF, 加密标记, 类型, 序号+内容, 校验
        gsSequence++;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        // Pads or truncates the payload to 30 hex characters. Sequence plus payload is then 32
        // characters, exactly one AES block.
        String msg0 = (msg + "000000000000000000000000000000").substring(0, 30);
        if (_req != null && _req._seq.isEmpty()) {
            // Records the sequence as two upper-case hex digits, for example gsSequence 10 gives
            // "0A".
            _req._seq = String.format("%02X", gsSequence);
        }
        String cmd;
        // Marker 11 uses a fixed key before validation, 12 uses btrand after it, and 00 sends
        // plaintext.
        if (en) {
            if (btmode < MODE_VALID) {
                cmd = String.format("FF11%s%02X%s", type, gsSequence, msg0);
            }
            else {
                cmd = String.format("FF12%s%02X%s", type, gsSequence, msg0);
            }
        }
        else {
            cmd = String.format("FF00%s%02X%s", type, gsSequence, msg0);
        }
        // 校验和按明文帧计算
        char[] temp = Hex.hex2char(cmd);
        int len = temp.length;
        int sum = 0;
        for (int k = 0; k < len; k++) {
            sum += temp[k];
        }
        sum %= 256;
        if (en) {
            // Only the sequence and payload are encrypted. FF, the marker and the type stay in
            // clear, so the result is 2 + 2 + 2 + 32 + 2 = 40 characters.
            cmd = String.format("%02X%s", gsSequence, msg0);
            String enmsg, key;
            if (btmode < MODE_VALID) {
                UtilsField.btkey(null);
                key = "00000000000000000000000000000000";
            }
            else {
                key = btrand;
            }
            enmsg = AESEbcHelper.encrypt(cmd, key);
            if (btmode < MODE_VALID) {
                cmd = String.format("FF11%s%s", type, enmsg);
            }
            else {
                cmd = String.format("FF12%s%s", type, enmsg);
            }
        }
        else {
            cmd = String.format("FF00%s%02X%s", type, gsSequence, msg0);
        }

        return String.format("%s%02X", cmd, sum);
    }
    public String cmdTimer() {
        // Type 34 with an empty payload, which getCmd pads with zeros.
        String cmd = getCmd("34", "", btencode);
        return cmd;
    }
    public String cmdValid() {
        // Overwrites the key-derived _paswd set by getkey before building the type-33 frame.
        _paswd = "000000000000000000000000000000";
        String cmd = getCmd("33", _paswd, btencode); //设置密码
        return cmd;
    }
    public String cmdBeacon(String msg) {
        String cmd = getCmd("36", msg, btencode);
        return cmd;
    }
    public String cmdMake(String msg) {
        String cmd = getCmd("35", msg, btencode);
        return cmd;
    }
    public String cmdStart(String msg) {
        // Appends a one-byte stop delay from the device's stopdelay as two hex digits. For
        // example, 10 gives "0A", and 0 or no device gives 1E.
        TreeNode dev = UtilsField.curdev();
        String delay = "1E";
        if (dev != null) {
            dev.get("stopdelay");
            delay = String.format("%02X", dev.getInt("stopdelay"));
        }
        if(delay.equals("00")) delay = "1E";
        String cmd = getCmd("12", msg+delay, btencode); //启动
        return cmd;
    }
    public String cmdStop(String msg) {
        String cmd = getCmd("12", msg, btencode); //取消
        return cmd;
    }

    @Override
    public void sendFirmInfo(String ver) {

    }
    @Override
    public void sendFirm(String path) {

    }
    @Override
    public void sendFirmCheck(String call) {
    }
    @Override
    public void sendFirmUpdate(String call) {

    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg msg, int gtype) {

    }
    /**
     * A type-12 frame with a fixed payload, the same type cmdStart and cmdStop use.
     */
    public String cmdPainc() {
        String cmd = getCmd("12", "00000100", btencode);
        return cmd;
    }
    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }
    @Override
    public String getValid() {
        return cmdValid();
    }
    @Override
    public String getCmd(String trcd, TreeNode node) {
        String mcmd = "";
        if (trcd.equals("303130")) {
            mcmd = cmdMake("08000000");
        }
        else if (trcd.equals("303131")) {
            mcmd = cmdMake("00080000");
        }
        else if (trcd.equals("303124")) {
            mcmd = cmdMake("00002000");
        }
        else if (trcd.equals("303125")) {
            mcmd = cmdMake("00020000");
        }
        else if (trcd.equals("303126")) {
            mcmd = cmdMake("00030000");
        }
        else if (trcd.equals("303127")) {
            mcmd = cmdMake("00070000");
        }
        else if (trcd.equals("303120")) {
            mcmd = cmdMake("020000");
        }
        else if (trcd.equals("303121")) {
            mcmd = cmdMake("030000");
        }
        else if (trcd.equals("303122")) {
            mcmd = cmdMake("070000");
        }
        else if (trcd.equals("303101")) {
            mcmd = cmdPainc();
        }
        else if (trcd.equals("303103")) {
            mcmd = cmdMake("00004000");
        }
        else if (trcd.equals("303110")) {
            mcmd = cmdMake("00010000");
        }
        else if (trcd.equals("303111")) {
            mcmd = cmdMake("00050000");
        }
        else if (trcd.equals("303115")) {
            mcmd = cmdMake("01000000");
        }
        else if (trcd.equals("303116")) {
            mcmd = cmdMake("05000000");
        }
        else if (trcd.equals("303112")) {
            mcmd = cmdMake("01000000");
        }
        else if (trcd.equals("303117")) {
            mcmd = cmdMake("00000000");
        }
        else if (trcd.equals("303132")) {
            mcmd = cmdMake("00040000");
        }
        else if (trcd.equals("303133")) {
            mcmd = cmdMake("04000000");
        }
        return mcmd;
    }
    @Override
    public int bleLock()  {
        return 0;
    }
    @Override
    public int bleUnLock()  {
        return 0;
    }
    @Override
    public int bleShake()  {
        return 0;
    }
}
